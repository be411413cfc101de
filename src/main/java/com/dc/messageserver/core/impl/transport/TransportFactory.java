/*
 * Builds transports from URIs, with the scheme choosing the kind. ipc gives an IPC sender or
 * receiver transport for the LINUX and AIX cases of OS.getOS(), and mem gives a memory-queue
 * sender or receiver. Everything else, including ipc under the other cases, gives a TCPTransport.
 * For ipc and mem the listener's type only chooses between sender and receiver, and the listener
 * is not attached, while the TCP transport receives it through setTransportListener. Server
 * transports are always TCP.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCReceiverTransport;
import com.dc.messageclient.ipc.server.IPCSenderTransport;
import com.dc.messageserver.core.impl.memory.AbstractMemoryQTransport;
import com.dc.messageserver.core.impl.memory.MemoryQReceiveTransport;
import com.dc.messageserver.core.impl.memory.MemoryQSenderTransport;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class TransportFactory {
    private static TransportFactory instance;
    private MyLog log = MyLogHelper.getFactory().getLog(TransportFactory.class);

    private TransportFactory() {
    }

    /**
     * Created on the first call and returned unchanged after that.
     */
    public static TransportFactory getInstance() {
        if (instance == null) {
            instance = new TransportFactory();
        }
        return instance;
    }

    /**
     * The listener is set before the transport is returned, so it is in place before start binds
     * and accepts.
     */
    public ServerTransport getServerTransport(URI local,
            AcceptListener listener) throws IOException {
        TCPServerTransport serverTransport = new TCPServerTransport(local);
        serverTransport.setAcceptListener(listener);
        return serverTransport;
        
    }
    
    /**
     * Scheme comparison ignores case; a URI without a scheme makes getScheme return null, and
     * these checks then throw NullPointerException.
     */
    public static boolean isIPC(URI uri){
        return uri.getScheme().equalsIgnoreCase("ipc");
    }
    public static boolean isMEM(URI uri){
        return uri.getScheme().equalsIgnoreCase("mem");
    }

    public Transport getTransport(URI remote, TransportListener listener)
            throws IOException {
        if(isIPC(remote)){
            OS os = OS.getOS();
            switch(os){
                case LINUX:
                    AbstractIPCTransport transport = null;
                    try {
                        // Sender is tested before Receiver, so a listener that is both gets a
                        // sender transport, and a listener that is neither yields null.
                        if(listener instanceof Sender) {
                            transport = new IPCSenderTransport(remote, false);
                        } else if(listener instanceof Receiver){
                            transport = new IPCReceiverTransport(remote, false);
                        } 
                        return transport;                           
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // The syntax error is printed and replaced by an IOException with no
                        // message or cause.
                        throw new IOException();
                    }                    
                case AIX:
                    transport = null;
                    try {
                        if(listener instanceof Sender) {
                            transport = new IPCSenderTransport(remote, false);
                        } else if(listener instanceof Receiver){
                            transport = new IPCReceiverTransport(remote, false);
                        } 
                        return transport;                           
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        throw new IOException();
                    }  
                    
                // These cases only log and break, so an ipc URI falls through to the TCP transport
                // below.
                case WINDOWS:
                    if(log.isDebugEnabled())
                        log.debug("OS -->"+OS.WINDOWS);
                    break;
                case UNIX:
                    if(log.isDebugEnabled())
                        log.debug("OS -->"+OS.UNIX);
                    break;                   
                case OTHERS:
                    if(log.isDebugEnabled())
                        log.debug("OS -->"+OS.OTHERS);
                    break;                   
            }            
        } else if(isMEM(remote)){
            AbstractMemoryQTransport transport = null;
            // Uses the same selection as for ipc: the result is null when the listener is neither
            // Sender nor Receiver.
            if(listener instanceof Sender) {
                transport = new MemoryQSenderTransport(remote);
            } else if(listener instanceof Receiver){
                transport = new MemoryQReceiveTransport(remote);
            } 
            return transport;           
        }
        // The TCP transport is returned unstarted; the caller must call start to connect and
        // register it.
        Transport transport = new TCPTransport(remote);
        transport.setTransportListener(listener);
        return transport;

    }
}
