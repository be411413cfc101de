<%@ page contentType="text/html; charset=UTF-8"
	import="com.dc.messageserver.core.impl.*,com.dc.messageserver.core.impl.config.BrokerBean" %>
<%
	ServerManager sm = ServerManager.instance();
	BrokerBean broker = ServerManager.getBrokerBean();
%>
<html>
<head><title>MessageServer <%= broker.getBrokername() %></title></head>
<body>
<h2>Broker <%= broker.getBrokername() %>, version <%= sm.getVersion() %></h2>
<h3>Queues</h3>
<table border="1">
<tr><th>Queue</th><th>Port</th><th>Depth</th><th>Receivers</th></tr>
<% for (String name : broker.getQueues().keySet()) {
	Queue q = sm.getQueue(name); %>
<tr><td><%= name %></td><td><%= broker.getConnectorByQueueName(name).getPort() %></td>
<td><%= q.getProcessor().getQueueMessageList().size() %></td><td><%= q.getQueueRegisterInfo().getReceiverCount() %></td></tr>
<% } %>
</table>
<h3>Topics</h3>
<table border="1">
<tr><th>Topic</th><th>Port</th><th>Subscribers</th><th>Messages</th></tr>
<% for (String name : broker.getTopics().keySet()) {
	Topic t = sm.getTopic(name); %>
<tr><td><%= name %></td><td><%= broker.getConnectorByTopicName(name).getPort() %></td>
<td><%= t.getTopicRegisterInfo().getSubscriberCount() %></td><td><%= t.getProcessor().getMessageCount() %></td></tr>
<% } %>
</table>
</body>
</html>
