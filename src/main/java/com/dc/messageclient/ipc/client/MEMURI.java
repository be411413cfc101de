package com.dc.messageclient.ipc.client;

import java.net.URI;
import java.net.URISyntaxException;

public class MEMURI {
	private URI uri = null;

	public MEMURI(String queueName) throws URISyntaxException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("mem://");
		buffer.append(queueName);
		this.uri = new URI(buffer.toString());
	}

	public MEMURI(URI uri) throws URISyntaxException {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	public String getQueueName() {
		String str = uri.toString();
		int first = str.indexOf("//");
		return str.substring(first + 2);
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	/**
	 * Equality and hashing rely only on the wrapped URI, so two instances with the same URI are
	 * equal map keys.
	 */
	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof MEMURI) {
				return uri.equals(((MEMURI) obj).uri);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
