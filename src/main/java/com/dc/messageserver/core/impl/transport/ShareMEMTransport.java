/*
 * Implements the Transport contract without moving any data: each method either does nothing or
 * returns a fixed value, and the constructor does not keep the URI it is given.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;

public class ShareMEMTransport implements Transport {
    private MyLog log = MyLogHelper.getFactory().getLog(ShareMEMTransport.class);

    public ShareMEMTransport(URI remoteUri) {
    }

    /**
     * Returns an empty string, while getRemoteAddress, getSelector and both listener getters
     * return null, so callers must not assume non-null results from this transport.
     */
    public String getLocalAddress() {
        return "";
    }

    public String getRemoteAddress() {
        return null;
    }

    public MessageSelector getSelector() {
        return null;
    }

    public TransportExceptionListener getTransportExceptionListener() {
        return null;
    }

    public TransportListener getTransportListener() {
        return null;
    }

    /**
     * Reports the transport as open on every call, since no state records a start or stop.
     */
    public boolean isClosed() {
        return false;
    }

    public void readMessage() {
    }

    /**
     * Both send overloads discard their argument and return normally.
     */
    public void sendOneWay(byte[] command) throws IOException {
    }

    public void sendOneWay(DCMessage message) throws IOException {
    }

    public void setSelector(MessageSelector selector) {

    }

    public void setTransportExceptionListener(TransportExceptionListener exceptionListener) {

    }

    public void setTransportListener(TransportListener transportListener) {

    }

    public void start() throws ServerException {

    }

    public void stop() throws ServerException {
    }
}
