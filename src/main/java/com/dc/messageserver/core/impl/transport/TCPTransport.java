/*
 * Carries length-prefixed binary messages over one non-blocking TCP socket, which is either
 * accepted by a server or opened to a remote URI. Each frame is an optional validation tag, then a
 * four-byte length, then the payload. Sends build the whole frame in writerBuffer under writelock
 * and drain it to the socket. readMessage, serialized by readLock, reads one frame and hands its
 * payload to the TransportListener. start connects if needed and registers the channel for
 * OP_READ, stop closes once and drops the transport from TransportMap, and onError stops the
 * transport and reports to the exception listener.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.SimpleMessageValid;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.IMOMMessageValid;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.IntByteConvertor;
import com.dc.messageserver.util.TransportMap;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPTransport implements Transport {
    private static MyLog logger = MyLogHelper.getFactory().getLog(
            TCPTransport.class);

    private boolean isUseLocalHost;
    private MessageSelector messageSelector;
    /**
     * Reused for every read; its 10260-byte capacity caps each chunk that readMessage pulls from
     * the socket, while bufferSize only sizes writerBuffer.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(10260);
    private URI remoteURI;
    private long writeTimeout = 1000;
    private Socket socket;
    private SocketChannel socketChannel;
    private SelectorThread selectorThread;
    private TransportListener transportListener;
    private TransportExceptionListener exceptionListener = null;

    /**
     * Grows by doubling in writeToBuffer and is never reduced, so writerBuffer keeps its largest
     * size.
     */
    private int bufferSize = 10260;

    private ByteBuffer writerBuffer = ByteBuffer.allocate(bufferSize);
    /**
     * Cleared by close; onError tests it so that a second error does not stop and report again.
     */
    private volatile boolean running = true;
    /**
     * Guards start and stop so that connect and close each run once per start.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    private MyLog log = MyLogHelper.getFactory().getLog(TCPTransport.class);
    /**
     * Empty arrays used only as monitors: readLock serializes readMessage, and writelock keeps
     * concurrent sends from mixing frames in writerBuffer.
     */
    private byte[] readLock = new byte[0];
    private byte[] writelock = new byte[0];
    
    private IMOMMessageValid messageValid = new SimpleMessageValid();
    /**
     * Read once per instance at construction. When the message.valid property is true, sends
     * prefix each frame with the tag and reads validate the channel first, so both ends need the
     * same setting.
     */
    private String valid = System.getProperty("message.valid", "false");
    private boolean msgValid = Boolean.valueOf(valid);

    /**
     * Wraps a channel already connected by an accept; remoteURI stays null, which connect and
     * isClosed use to tell the two kinds apart.
     */
    TCPTransport(SocketChannel socketChannel) throws IOException {
        this.socketChannel = socketChannel;
        this.socket = socketChannel.socket();
        this.socket.setTcpNoDelay(true);//小包及时发送
        socketChannel.configureBlocking(false);
        selectorThread = SelectorManager.getInstance().getSelector();
    }

    TCPTransport(URI remoteURI) throws IOException {
        this.remoteURI = remoteURI;
        this.socketChannel = SocketChannel.open();
        this.socketChannel.configureBlocking(false);
        this.socket = socketChannel.socket();
        this.socket.setTcpNoDelay(true);
        this.selectorThread = SelectorManager.getInstance().getSelector();
    }

    public void close() throws IOException {
        Selector selector = selectorThread.getSelector();
        SelectionKey key = socketChannel.keyFor(selector);
        // no key when the channel was never registered, e.g. its connect failed
        if (key != null) {
            synchronized (key) {
                key.cancel();
            }
        }
        if (running) {
            running = false;
        }
        if (socket != null) {
            // an unconnected socket has no output to shut down, and shutdownOutput would throw
            if (socket.isConnected()) {
                socket.shutdownOutput();
            }
            socket.close();
        }
        if (socketChannel != null) {
            socketChannel.close();
        }
    }

    /**
     * For a client transport the connect is issued non-blocking, and finishConnect is polled in a
     * busy loop until it succeeds or throws; an accepted transport goes straight to registration.
     */
    private void connect() throws IOException, InterruptedException {
        if (this.remoteURI != null) {
            String host = resolveHostName(remoteURI.getHost());
            SocketAddress sockAddr = new InetSocketAddress(host, remoteURI
                    .getPort());
            socketChannel.connect(sockAddr);
            while (!socketChannel.finishConnect()) {
            }
            if (log.isInfoEnabled()) {
                log.info("finish connect to remote url " + sockAddr);
            }
        }
        // The channel is registered for OP_READ, with this transport passed along, only after the
        // connection is complete.
        selectorThread.registChannel(socketChannel, SelectionKey.OP_READ, this);
    }

    public String getLocalAddress() {
        try {
            return socketChannel.socket().getLocalAddress().toString() + ":"
                    + socketChannel.socket().getLocalPort();
        } catch (Throwable e) {
            return "";
        }
    }

    public String getRemoteAddress() {
        try {
            SocketAddress remoteSocketAddress = socketChannel.socket()
                    .getRemoteSocketAddress();
            if (remoteSocketAddress == null) {
                return "";
            }
            return remoteSocketAddress.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public TransportListener getTransportListener() {
        return transportListener;
    }

    /**
     * Replaces the host with localhost only when isUseLocalHost is true and the host equals this
     * machine's own host name; the field starts false, and otherwise the host is returned
     * unchanged.
     */
    private String resolveHostName(String host) throws UnknownHostException {
        String localName = InetAddress.getLocalHost().getHostName();
        if (localName != null && isUseLocalHost && localName.equals(host)) {
            return "localhost";
        } else {
            return host;
        }
    }
    
    /**
     * Blocks until the first readMessage call or an onError has notified syn, then returns whether
     * a read has happened, so after an error with no read it returns false. If the flag is already
     * set it returns at once without locking.
     */
    public boolean check(){
    	if(!addtoMapFinish.get()){
    		synchronized (syn) {
    			if(!addtoMapFinish.get())
					try {
						syn.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
    	}
    	return addtoMapFinish.get();
    }

    /**
     * Set true only by the first readMessage, through compareAndSet, so that path notifies syn
     * once.
     */
    private AtomicBoolean addtoMapFinish = new AtomicBoolean();
    private byte[] syn = new byte[0];
    
    public void readMessage() {
    	if(addtoMapFinish.compareAndSet(false, true))
    	{
    		synchronized (syn) {
    			syn.notify();
			}
    	}
        byte[] msg = null;
        // 消息长度
        int msgLength = 0;
        log.info("read message  from " + this + "begin.");
        synchronized (readLock) {
        	
        	// The validator inspects the channel before the length is read; any exception it
        	// throws is treated like a socket error and stops the transport.
        	if(msgValid && (messageValid != null)){
    			try {
    				messageValid.isValid(socketChannel);
    			} catch (Exception e) {
    				onError(e);
    				return;
    			}
    		}
        	        	
        	readBuffer.clear();
        	// Limiting to four bytes keeps the read from consuming the start of the payload.
        	readBuffer.limit(4);
            int total = 0;
            try {
                while (total < 4) {
                    // On the non-blocking channel read can return 0, so this loop spins until all
                    // four bytes arrive.
                    int count = socketChannel.read(readBuffer);
                    if (count == -1) {
                        onError(new EOFException());
                        return;
                    }
                    total += count;
                }
            } catch (IOException ioe) {
                onError(ioe);
                return;
            }
            readBuffer.flip();

            // The absolute getInt reads the four bytes as big-endian, the ByteBuffer default, and
            // leaves the position unchanged.
            msgLength = readBuffer.getInt(0);
            
            // oversized length prefix: the message is ignored
            if(msgLength>= 1246907721){
            		return;
            }

            // A zero length ends the read quietly, with no payload, no listener call and no error.
            if(msgLength == 0) return;
            if (msgLength < 0) {
                onError(new IOException(this + "  message length = " + msgLength));
                return;
            }
            int capacity = this.readBuffer.capacity();
            // the array grows with the bytes actually received
            msg = new byte[Math.min(msgLength, capacity)];
            int offset = 0;
            // Each pass reads at most one buffer capacity. For a 25000-byte message, msg starts at
            // 10260 bytes. The second chunk needs 20520, so msg doubles to 20520. The last chunk
            // of 4480 needs 25000, and doubling to 41040 is capped at msgLength, giving 25000.
            while (offset < msgLength) {
                int len = Math.min(capacity, msgLength - offset);
                if (msg.length < offset + len) {
                    long newSize = Math.max((long) offset + len, (long) msg.length * 2);
                    msg = Arrays.copyOf(msg, (int) Math.min((long) msgLength, newSize));
                }
                // A failed chunk has already called onError, so the partial message is dropped
                // without reaching the listener.
                if (!this.readChunk(msg, len, offset)) {
                    return;
                }
                offset += len;
            }
        }
        log.info("read message  from " + this + " finish!\n length is" + msgLength);
        // The single heartbeat byte has already been consumed, so the next frame starts aligned.
        if (msgLength == 1) {// 心跳
            return;
        }
        // The listener is called outside readLock, with the payload only and the length prefix
        // removed.
        this.getTransportListener().onCommand(msg);
    }

    /**
     * Notifying syn first wakes any thread blocked in check even when the transport is already
     * stopped; the running test then keeps a second error from stopping and reporting again.
     */
    private void onError(Exception ioe) {
    	synchronized(syn){
    		syn.notify();
    	}
        if (!running) {
            return;
        }
        this.stop();
        if (exceptionListener != null) {
            exceptionListener.onAsyncException(ioe);
        } // end of if
    }

    private void readBuffer(byte[] msg, int limited, int offset) {
        readChunk(msg, limited, offset);
    }

    /**
     * Fills readBuffer with exactly limited bytes, spinning on zero-byte reads, then copies them
     * into msg at offset, so limited must not exceed readBuffer's capacity. It returns false after
     * reporting end of stream or an IOException through onError.
     */
    private boolean readChunk(byte[] msg, int limited, int offset) {
        int total = 0;
        readBuffer.clear();
        readBuffer.limit(limited);
        while (total < limited) {
            try {
                int count = socketChannel.read(readBuffer);
                if (count == -1) {
                    this.onError(new EOFException());
                    return false;
                }
                total += count;
            } catch (IOException e) {
                this.log.error(" read message from" + this + " error...");
                this.onError(e);
                return false;
            }
        }
        readBuffer.flip();
        readBuffer.get(msg, offset, limited);
        return true;
    }

    /**
     * The length prefix counts only the payload, not the tag or the prefix itself; if building the
     * frame fails, nothing is written and the exception is only printed.
     */
    public void sendOneWay(byte[] marshal) throws IOException {
        int length = marshal.length;
        byte[] bytesLength = new byte[4];
        boolean bError = false;
        synchronized (writelock) {
            try {
                IntByteConvertor.int2Byte(length, bytesLength, 0);
                if(msgValid && (messageValid != null)){
            		byte[] tag = messageValid.getTag();
            		this.writeToBuffer(tag);
            	}
                this.writeToBuffer(bytesLength);
                this.writeToBuffer(marshal);
            } catch (Exception e) {
                bError = true;
                e.printStackTrace();
            }
            if (!bError) {
                this.writeToChannel();
            }
        }
        if (log.isInfoEnabled()) {
            log.info("sendoneway marshal finish.");
        }
    }

    public void sendOneWay(DCMessage message) throws IOException {
        boolean bError = false;
        synchronized (writelock) {
            try {
                byte[] header = message.getHeader();
                byte[] appHeader = (byte[]) message.getAppHeader();
                byte[] appBody = (byte[]) message.getAppBody();
                // The frame length is the sum of the three parts, which are written back to back
                // after it.
                int length = header.length + appHeader.length
                        + appBody.length;
                byte[] appHeaderLength = new byte[4];
                IntByteConvertor.int2Byte(length, appHeaderLength, 0);
                if(msgValid && (messageValid != null)){
            		byte[] tag = messageValid.getTag();
            		this.writeToBuffer(tag);
            	}
                this.writeToBuffer(appHeaderLength);
                this.writeToBuffer(header);
                this.writeToBuffer(appHeader);
                this.writeToBuffer(appBody);
            } catch (Throwable e) {
                bError = true;
                e.printStackTrace();
            } // end try-catch
            this.writeToChannel();// 即使出现异常也要将其写出去.
        }
        if (log.isInfoEnabled()) {
            log.info("send DCmessage finished ");
        }
    }

    /**
     * 将bytes分片处理 如果buffer的大小大于原始字节的大小：一次性写入buffer. 否则分批写入buffer.
     * 
     * @param marshal
     * @throws IOException
     */
    private void sendPartsMessage(byte[] marshal) throws IOException {
        int capacity = writerBuffer.capacity();
        if (capacity < 4) {
            String errorMsg = "Size of WriterBuffe is too small...";
            this.log.error(errorMsg);
            throw new IOException(errorMsg);
        }
        if (capacity >= marshal.length) {
            writerByteBuffer(marshal, marshal.length, 0);
        } else {

            int loop = marshal.length / capacity;
            int i = 0;
            for (i = 0; i < loop; i++) {
                writerByteBuffer(marshal, capacity, i * capacity);
            }
            int offset = i * capacity;
            int remainBytes = marshal.length - offset;
            if (remainBytes > 0) {
                writerByteBuffer(marshal, remainBytes, offset);
            }
        }
    }

    /**
     * Doubles bufferSize and copies the pending bytes into a new buffer until seqs fits after the
     * current position, so a whole frame of any size ends up in one buffer. For example, with
     * 10000 bytes pending in a 10260-byte buffer, a 600-byte part triggers one doubling to 20520.
     */
    private void writeToBuffer(byte[] seqs) {
        int limit = writerBuffer.limit();
        int position = writerBuffer.position();
        while (limit - position < seqs.length) {
            ByteBuffer src = writerBuffer;
            src.flip();
            bufferSize = bufferSize * 2;
            this.writerBuffer = ByteBuffer.allocate(bufferSize);
            this.writerBuffer.put(src);
            limit = writerBuffer.limit();
            position = writerBuffer.position();
            src = null;
        }
        writerBuffer.put(seqs);
        if (log.isInfoEnabled()) {
            log.info("write bytes to buffer finish.");
        }
    }

    /**
     * Writes the flipped buffer until it is empty, retrying zero-byte writes without waiting. The
     * finally clears writerBuffer even when the write throws, so the next send starts with an
     * empty buffer.
     */
    private void writeToChannel() throws IOException {
        writerBuffer.flip();
        int attempts = 0;
        try {
            while (writerBuffer.hasRemaining()) {
                int len = socketChannel.write(writerBuffer);
                if (len < 0) {// 远程连接断开.清除writeBuffer
                    throw new EOFException();
                }
                if (len == 0) {
                    attempts++;
                    logger.info("retry write to channel for times " + attempts);
                } else {
                    attempts = 0;
                }
            }
        } finally {
            writerBuffer.clear();
        }
        if (log.isInfoEnabled()) {
            log.info("write buffer to channel finish.");
        }
    }

    private void writerByteBuffer(byte[] marshal, int capacity, int offset)
            throws IOException {
        writerBuffer.put(marshal, offset, capacity);
        writeToChannel();

    }

    public void setSelector(MessageSelector selector) {
        messageSelector = selector;
    }

    public void setTransportListener(TransportListener listener) {
        this.transportListener = listener;
    }

    /**
     * Only the first call after construction or after a stop connects; a failure is logged and
     * rethrown as ServerException, and isStarted stays true.
     */
    public void start() throws ServerException {
        if (isStarted.compareAndSet(false, true)) {
            try {
                this.connect();
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Start TCP transport error.", e);
                throw new ServerException("Start TCP transport error.");
            }
        }
    }

    /**
     * close runs only if the transport was started, but the TransportMap entry is removed on every
     * call.
     */
    public void stop() {
        if (isStarted.compareAndSet(true, false)) {
            try {
                this.close();
                log.info("stop channel " + this + " finish.");
            } catch (Throwable e) {
                log.error("Stop channel " + this + " error!", e);
            }
        }
        TransportMap.getInstance().remove(this);
    }

    public MessageSelector getSelector() {
        return messageSelector;
    }

    public void setTransportExceptionListener(
            TransportExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }
    
    public TransportExceptionListener getTransportExceptionListener(){
        return this.exceptionListener;
    }

    /**
     * An accepted transport counts as closed only from socket state; a client transport also
     * counts as closed when it has not been started.
     */
    public boolean isClosed() {
        boolean netFailed = socket.isClosed() || !socketChannel.isConnected();
        if (remoteURI == null) {
            return netFailed;
        } else {
            return !isStarted.get() || netFailed;
        }
    }

    @Override
    public String toString() {
        // Falls back to the hash code when no channel socket is available for the address text.
        if (socketChannel != null && socketChannel.socket() != null) {
            return "localAddress:[" + this.getLocalAddress() + "] remoteAddress["
                    + this.getRemoteAddress() + "]";
        } else {
            return String.valueOf(this.hashCode());
        }
    }
    
    public void setMessageValid(IMOMMessageValid messageValid) {
		this.messageValid = messageValid;
	}
    
}
