package com.dc.messageserver.jmx;

/**
 * Reserved for console login. The config holds no credentials yet, so it has no members.
 */
public interface AuthenticateMBean {
}
