/*
 * Lazily builds one shared SelectorManager, whose constructor opens a fixed number of selectors
 * and starts one SelectorThread for each. The count comes from TuneConfig, and the JVM vendor
 * decides between the IBM and SUN variants. getSelector hands the threads out round-robin, and
 * close stops each thread and empties the list.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;

public class SelectorManager {
	private static MyLog logger = MyLogHelper.getFactory().getLog(SelectorManager.class);

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile SelectorManager selectorManager = null;

	private static final int DEFAULT_SELECTOR_COUNT = 1;
	
	private int selectorSize = DEFAULT_SELECTOR_COUNT;

	private int position = 0;

	private ArrayList<SelectorThread> selectors = new ArrayList<SelectorThread>();

	private SelectorManager(int size) throws IOException, ServerException {
		// A configured count of zero or less keeps the default of 1 selector.
		if (size > 0) {
			selectorSize = size;
		}

		init();
	}

	/**
	 * 初始化selector
	 * 
	 * @throws IOException
	 * @throws ServerException
	 */
	private void init() throws IOException, ServerException {
		String jdkVendor = System.getProperty("java.vendor");

		for (int i = 0; i < selectorSize; i++) {
			Selector selector = Selector.open();
			SelectorThread selectorThread = null;

			// Vendor matching is case-insensitive: any vendor string containing "ibm" picks
			// IBMSelectorThread.
			if (jdkVendor.toUpperCase().contains("IBM")) {
				selectorThread = new IBMSelectorThread(selector);
			} else {
				selectorThread = new SUNSelectorThread(selector);
			}
			selectorThread.start();

			selectors.add(selectorThread);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Selector manager has " + selectorSize + " selector.");
		}
	}

	/**
	 * 获取SelectorManager实例
	 * 
	 * @return
	 * @throws IOException
	 */
	public static SelectorManager getInstance() throws IOException {
		
		// The count is read on every call but used only by the call that creates the instance.
		int size = TuneConfig.getInstance().getSelectors();

		if (selectorManager == null) {
			synchronized (SelectorManager.class) {
				if (selectorManager == null) {
					try {
						selectorManager = new SelectorManager(size);
					} catch (ServerException e) {
						// ServerException is rethrown as IOException carrying only the message,
						// not the cause.
						throw new IOException(e.getMessage());
					}
				}
			}
		}

		return selectorManager;
	}

	/**
	 * 获取非阻塞selector
	 * 
	 * @return
	 */
	public synchronized SelectorThread getSelector() {
		// With 3 selectors the handout order is 0, 1, 2, then position resets and the next call
		// returns 0 again.
		if (position >= selectors.size()) {
			position = 0;
		}
		return selectors.get(position++);
	}

	/**
	 * 关闭所有selector
	 * 
	 * @throws ServerException
	 */
	public void close() throws ServerException {
		for (int i = 0; i < selectors.size(); i++) {
			selectors.get(i).stop();
		}

		selectors.clear();
	}
}
