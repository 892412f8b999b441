/*
 * Stand-in for the CarLife receiver SDK (not served by any registry): the context handed to
 * connection callbacks. Only what this app calls exists.
 */
package com.baidu.carlife.sdk;

public interface CarLifeContext {
    boolean isConnected();
}
