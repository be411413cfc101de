package com.dc.messageserver.jmx;

/**
 * Registered by the broker for a console login; see AuthenticateMBean.
 */
public class Authenticate implements AuthenticateMBean {
}
