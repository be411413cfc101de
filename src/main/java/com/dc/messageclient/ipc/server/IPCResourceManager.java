/*
 * Keeps process-wide registries, keyed by IPCURI, of accepted sender transports, of receiver
 * transports, and of one IPCQResource per queue uri. Callers reach them through the single
 * instance from getInstance. Check-in fills the queue resource map, and building a transport for
 * the same uri reads it back, so the add must come first.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ServerException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPCResourceManager {
	private static IPCResourceManager mgr = new IPCResourceManager();
	private static MyLog log = MyLogHelper.getFactory().getLog(IPCResourceManager.class);
	public static IPCResourceManager getInstance(){
		return mgr;
	}
	
	/**
	 * Each uri maps to a list so several transports can share one queue uri; a list is only
	 * changed while its map's lock is held.
	 */
	private Map<IPCURI, LinkedList<IPCQTransportResource>> senders = new ConcurrentHashMap<IPCURI, LinkedList<IPCQTransportResource>>();
	private Map<IPCURI, LinkedList<IPCQTransportResource>> receivers = new ConcurrentHashMap<IPCURI, LinkedList<IPCQTransportResource>>();
	private Map<IPCURI, IPCQResource> ipcqs =  new ConcurrentHashMap<IPCURI, IPCQResource>();
	/**
	 * Get, append and put run under one lock, so two concurrent adds for a new uri cannot each
	 * create a list and lose an entry.
	 */
	public void addSender(IPCURI uri, IPCQTransportResource rs){
		synchronized(senders){
		LinkedList<IPCQTransportResource> list = this.senders.get(uri);
			if(list==null)
				list = new LinkedList<IPCQTransportResource>();
			list.add(rs);
			this.senders.put(uri, list);
		}
	}
	
	public void addReceiver(IPCURI uri, IPCQTransportResource rs){
		synchronized(receivers){
		LinkedList<IPCQTransportResource> list = this.receivers.get(uri);
			if(list==null)
				list = new LinkedList<IPCQTransportResource>();
			list.add(rs);
			this.receivers.put(uri, list);
		}
	}
	
	public int unregisterSender(IPCURI uri) throws ServerException{
		synchronized(senders){
			// The first sender is dropped and the list stays in the map while senders remain.
			// Returns 0 when no sender was registered, otherwise how many remain.
			LinkedList<IPCQTransportResource> rs = this.senders.remove(uri);
			if(rs!=null){
				rs.removeFirst();
				if(!rs.isEmpty())
					this.senders.put(uri, rs);
			}
			if(log.isDebugEnabled()){
				log.debug("Unregister sender with uri " + uri + " successfully.");
			}
			if(rs==null)
				return 0;
			else
				return rs.size();
		}

	}

	/**
	 * Removes the whole list at once, unlike unregisterSender which drops one entry; returns null
	 * when nothing was registered for the uri.
	 */
	public List<IPCQTransportResource> unregisterReceiver(IPCURI uri) throws ServerException{
		synchronized(this.receivers){
			List<IPCQTransportResource> rs = this.receivers.remove(uri);
			if(log.isDebugEnabled()){
				log.debug("Unregister receiver with uri " + uri + " successfully.");
			}
			return rs;
		}
	}
	
	/**
	 * These calls take no lock and rely on the concurrent map alone; a put for a uri already
	 * present replaces the earlier resource.
	 */
	public void addIPCQResource(IPCURI uri, IPCQResource ipcqResource){
		ipcqs.put(uri, ipcqResource);
	}
	
	public IPCQResource getIPCQResource(IPCURI uri){
		return ipcqs.get(uri);
	}
	
	public IPCQResource removeIPCQResource(IPCURI uri){
		return ipcqs.remove(uri);
	}
}
