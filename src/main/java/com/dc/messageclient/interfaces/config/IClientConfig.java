/*
 * Declares read access to client settings: the server's IP and admin port, which getServerURI
 * combines, plus a test case bean and a local-use flag.
 */
package com.dc.messageclient.interfaces.config;

import com.dc.messageclient.impl.config.TestCaseBean;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 客户端配置（client.xml）
 */
public interface IClientConfig {
	String getServerIp();

	int getServerPort();

	/**
	 * 由Host和Port组成的服务器管理端口地址
	 */
	URI getServerURI() throws URISyntaxException;

	TestCaseBean getTestCase();

	boolean isUseLocal();
}
