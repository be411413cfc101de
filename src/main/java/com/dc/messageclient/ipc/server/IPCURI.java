package com.dc.messageclient.ipc.server;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * MyIPCQ queue uri. 
 * example:ipc://default.out_localin#//?size=2073600&page=50&bufferSize=102400
 * size:the memory size 
 * page:MyIPCQ page number
 * bufferSize:the buffer size in MyIPCQ
 *
 */
public class IPCURI{
	private URI uri = null;
	/**
	 * 
	 * @param _uri like ipc://default.out_localin-2342//?size=2073600&page=50&bufferSize=102400
	 * @throws URISyntaxException
	 */
	public IPCURI(String _uri) throws URISyntaxException{
		uri = new URI(_uri);
	}
	
	public IPCURI(URI _uri) throws URISyntaxException{
		uri = _uri;
	}
	
	/**
	 * The parameters are written in the order size, page, bufferSize, and the getters below depend
	 * on that order.
	 */
	public IPCURI(String queueName, int size, int page, int bufferSize) throws URISyntaxException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ipc://");
		buffer.append(queueName);
		buffer.append("//?");
		buffer.append("size=");
		buffer.append(size);
		buffer.append("&");
		buffer.append("page=");
		buffer.append(page);
		buffer.append("&");
		buffer.append("bufferSize=");
		buffer.append(bufferSize);
		uri = new URI(buffer.toString());
	}

	/**
	 * Takes the text between the second '=' and the second '&'; for
	 * ...?size=4096&page=50&bufferSize=1024 that is 50. An '=' or '&' in the queue name would
	 * shift these positions.
	 */
	public int getPage(){
		String query = this.getQueryString();
//		query is the whole uri, like ipc://name//?size=2073600&page=50&bufferSize=102400
		int firstEq = query.indexOf("=");
		int firstSplit = query.indexOf("&");
		int secondEq = query.indexOf("=", firstEq+1);
		int secondSplit = query.indexOf("&", firstSplit+1);
		String pageStr = query.substring(secondEq+1, secondSplit);
		return Integer.parseInt(pageStr);
	}
	
	public int getSize(){
		String query = this.getQueryString();
		// Reads from the first '=' to the first '&', which gives 4096 in the example above.
		int firstEq = query.indexOf("=");
		int split = query.indexOf("&");
		String sizeStr = query.substring(firstEq+1, split);
		return Integer.parseInt(sizeStr);
	}
	
	public int getBufferSize(){
		String query = this.getQueryString();
		// Everything after the last '=' is taken, so bufferSize must stay the final parameter.
		int lastEq = query.lastIndexOf("=");
		String bufferSizeStr = query.substring(lastEq+1, query.length());
		return Integer.parseInt(bufferSizeStr);
	}

	private String getQueryString(){
		return uri.toString();
	}
	
	public URI getURI(){
		return uri;
	}
	
	public String getQueueName(){
		// The name is the text between the "//" after the scheme and the next "//", e.g.
		// default.out_localin# for the sample in main.
		String str = uri.toString();
		int first = str.indexOf("//");
		int second = str.indexOf("//", first+2);
		return str.substring(first+2, second);
	}
	@Override
	public String toString(){
		return uri.toString();
	}
	
	@Override
	public int hashCode(){
		return uri.hashCode();
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj==null||!(obj instanceof IPCURI))
			return false;
		return uri.equals(((IPCURI) obj).uri);
	}
	
	/**
	 * Prints the parsed parts of a sample uri and checks that two instances built from the same
	 * string compare equal.
	 */
	public static void main(String[] args) throws URISyntaxException{
		String ipc = "ipc://default.out_localin#//?size=4096&page=50&bufferSize=1024";
		IPCURI uri = new IPCURI(new URI(ipc));
		IPCURI uri1 = new IPCURI(new URI(ipc));
		System.out.println("getHost()=="+uri.getQueueName());
		System.out.println("getPage()=="+uri.getPage());
		System.out.println("getSize()=="+uri.getSize());
		System.out.println(uri);
		System.out.println(uri.getQueueName());
		System.out.println(uri.getSize());
		System.out.println(uri.getPage());
		System.out.println(uri.getBufferSize());
		System.out.println(uri.equals(uri1));
	}
}
