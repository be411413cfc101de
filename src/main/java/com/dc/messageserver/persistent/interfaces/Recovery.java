package com.dc.messageserver.persistent.interfaces;

/**
 * Restores the undelivered messages of a queue after a restart; run on its own thread.
 */
public interface Recovery extends Runnable {
}
