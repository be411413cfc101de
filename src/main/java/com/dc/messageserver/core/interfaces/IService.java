/*
 * A lifecycle with start and stop, where either can fail with ServerException.
 */
package com.dc.messageserver.core.interfaces;

public interface IService {
	void start() throws ServerException;

	void stop() throws ServerException;
}
