/*
 * Contract for deciding how a client connection reaches its server, returning one DeployMode.
 */
package com.dc.messageclient.impl.deploy;

import com.dc.messageclient.interfaces.Connection;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;

public interface IAffirmDeployMode {

	DeployMode getDeployMode(Connection conn) throws IOException, ServerException;
}
