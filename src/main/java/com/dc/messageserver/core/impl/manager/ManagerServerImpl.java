/*
 * Accepts TCP connections on a management port and hands each accepted socket to a registered
 * AcceptListener. The constructor binds the socket at once. start() spawns one background thread
 * that loops on accept() while the started flag is true. stop() clears that flag and closes the
 * socket, which unblocks the pending accept() and ends the loop. setServerTransportListener must
 * be called before start(), since the accept thread passes every socket to the listener.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.AcceptListener;
import com.dc.messageserver.core.interfaces.manager.IManagerServer;
import com.dc.messageserver.core.interfaces.manager.ManagerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManagerServerImpl implements IManagerServer {
    private static MyLog logger = MyLogHelper.getFactory().getLog(ManagerServerImpl.class);
    private ServerSocket serverSocket;
    private AcceptListener listener;
    /**
     * A backlog of 0 or less makes ServerSocket fall back to its implementation's default queue
     * length.
     */
    private static int backlog = 0;
    /**
     * Shared by start(), stop() and the accept thread; compareAndSet on it keeps the body of start
     * or stop from running twice.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private Executor threadPool = Executors.newFixedThreadPool(20);

    public ManagerServerImpl(String host, int port) throws ManagerException {
        try {
            serverSocket = new ServerSocket();
            // Binds to the given port on all local addresses; host appears only in the log message
            // below.
            serverSocket.bind(new InetSocketAddress(port), backlog);

            if (logger.isInfoEnabled())
                logger.info("manager server listenning at " + host + ":" + port);

        } catch (Exception e) {

        	e.printStackTrace();
            throw new ManagerException(e);
        }

    }

    public void setServerTransportListener(AcceptListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws ServerException {
        if (isStarted.compareAndSet(false, true)) {
            new Thread(new Runnable() {

                public void run() {
                    while (isStarted.get()) {
                        try {
                            // An IOException from accept() after stop() has closed the socket is
                            // swallowed, and the loop then exits because isStarted is false; while
                            // still started, the loop just tries again.
                            Socket s = serverSocket.accept();
                            listener.onAccept(s);
                        } catch (IOException e) {
                            //when stop() is called
                        } catch (ManagerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

    }

    @Override
    public void stop() throws ServerException {
        if (isStarted.compareAndSet(true, false)) {
            try {
                close();

            } catch (IOException e) {
                throw new ServerException(e.getMessage());
            }
            if (logger.isInfoEnabled())
                logger.info("stop managerServer finish...");
        }
    }

    private void close() throws IOException {
        serverSocket.close();
    }
}
