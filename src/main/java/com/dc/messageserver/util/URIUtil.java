package com.dc.messageserver.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 生成通道地址，形如 tcp://host:port
 */
public class URIUtil {
	public static final String TCP = "tcp";

	public static URI createURI(String protocol, String host, int port)
			throws URISyntaxException {
		// A port of -1 leaves the port out of the address.
		return new URI(protocol, null, host, port, null, null, null);
	}

	public static URI createTcpURI(String host, int port)
			throws URISyntaxException {
		return createURI(TCP, host, port);
	}
}
