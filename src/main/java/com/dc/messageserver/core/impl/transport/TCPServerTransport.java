/*
 * Listens for TCP connections and turns each accepted socket into a TCPTransport that it hands to
 * the AcceptListener. The constructor opens a non-blocking server channel and takes a
 * SelectorThread from SelectorManager. start binds the port from the URI and registers the channel
 * for OP_ACCEPT with this transport passed along, and acceptChannel is then the accept path.
 * acceptChannel calls the listener without a null check, so setAcceptListener must run before the
 * first connection is accepted. stop and close release the channel and wake the selector.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

class TCPServerTransport implements ServerTransport {
    /**
     * Messages from this class are logged under the TCPTransport logger name.
     */
    private static MyLog log = MyLogHelper.getFactory()
            .getLog(TCPTransport.class);

    private URI localURI;
    private AcceptListener acceptListener = null;
    private SelectorThread selectorThread;
    private ServerSocketChannel serverSocketChannel;
    private ServerSocket serverSocket;

    TCPServerTransport(URI uri) throws IOException {
        this.localURI = uri;
        this.serverSocketChannel = ServerSocketChannel.open();
        this.serverSocketChannel.configureBlocking(false);
        this.serverSocket = serverSocketChannel.socket();
        this.selectorThread = SelectorManager.getInstance().getSelector();
    }

    private void bind() throws IOException {
    	// the host part of the URI is not used; the socket binds to the wildcard address
    	String host = localURI.getHost();
    	SocketAddress localAddr = null;
    	if(host.trim().equalsIgnoreCase("localhost")){
    		localAddr = new InetSocketAddress(localURI.getPort());
    	}else{
    		localAddr = new InetSocketAddress(localURI.getPort());
    	}
        // Binding uses the socket's default backlog; a port already in use throws here, and start
        // turns that into a ServerException.
        serverSocket.bind(localAddr);
        // Registration comes after bind, so the selector only watches a channel that is already
        // listening.
        selectorThread.registChannel(serverSocketChannel, SelectionKey.OP_ACCEPT, this);
        if (log.isInfoEnabled()) {
            log.info("listening at url [" + localAddr + "]");
        }
    }

    public void close() throws IOException {
        if (serverSocketChannel != null) {
            serverSocketChannel.close();
            // a registered channel frees its port only when its selector selects again
            selectorThread.selector.wakeup();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /**
     * With a null URI only an error is logged, so start returns normally although nothing is
     * listening.
     */
    private void connect() throws IOException {
        if (this.localURI != null) {
            bind();
        } else {
            log.error("server cannot bind to local, because localURI is null...");
        }
    }

    public AcceptListener getAcceptListener() {
        return acceptListener;
    }

    public synchronized void acceptChannel() {
        SocketChannel clientChannel;
        try {
            // On this non-blocking channel accept returns null when no connection is pending, so a
            // call with nothing waiting does nothing.
            clientChannel = serverSocketChannel.accept();
            if (clientChannel != null) {
                // The new transport is handed over as constructed: it is neither started nor
                // registered with a selector here.
                Transport client = new TCPTransport(clientChannel);
                this.getAcceptListener().onAccept(client);
            }
        } catch (IOException e) {
            // An accept failure is printed and swallowed, so the caller never sees it.
            e.printStackTrace();
        } // end of try-catch
    }

    public void setAcceptListener(AcceptListener listener) {
        this.acceptListener = listener;
    }

    public void start() throws ServerException {
        try {
            connect();
        } catch (Exception e) {
            log.error("Start TcpTransport failed. Please check the address ["
                    + localURI + "] is enable.");
            // Only the message text of the cause is carried into the ServerException.
            throw new ServerException(e.getMessage());
        }
    }

    /**
     * Any Throwable from close is logged and dropped, so stop never throws.
     */
    public void stop() {
        try {
            close();
        } catch (Throwable e) {
            log.error("stop tcp transport failed...");
        }
    }
}
