/*
 * Stand-in for the CarLife receiver SDK (not served by any registry): connection callbacks, with
 * the SDK's own method names.
 */
package com.baidu.carlife.sdk;

public interface ConnectionChangeListener {
    void onConnectionAttached(CarLifeContext context);

    void onConnectionEstablished(CarLifeContext context);

    void onConnectionDetached(CarLifeContext context);

    void onConnectionVersionNotSupprt(CarLifeContext context);

    void onConnectionAuthenFailed(CarLifeContext context);
}
