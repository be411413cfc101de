package com.dc.messageserver.persistent.interfaces;

/**
 * States of a persistent message. SAVE_STATE and OVER_STATE are Byte objects, so they can be
 * compared by identity with the values held in a StatesMap.
 */
public interface States {

	/** stored, not delivered yet */
	public static final Byte SAVE_STATE = Byte.valueOf((byte) 1);

	/** delivered */
	public static final Byte OVER_STATE = Byte.valueOf((byte) 2);

	/** unknown message */
	public static final byte NO_INFO = 0;
}
