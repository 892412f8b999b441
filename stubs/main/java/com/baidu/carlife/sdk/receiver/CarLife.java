/*
 * Stand-in for the CarLife receiver SDK (not served by any registry). init binds the receiver's
 * loopback port, which the system property carlife.receiver.port may set (default 7240); a port
 * that can't be bound makes init throw.
 */
package com.baidu.carlife.sdk.receiver;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public final class CarLife {
    public static final int DEFAULT_PORT = 7240;
    private static CarLifeReceiver receiver;

    private CarLife() {
    }

    public static synchronized void init(Context context, String channel, String receiverId,
            Map<String, Integer> connectOptions, Class<? extends Activity> activityClass,
            Map<String, Object> protocolOptions) {
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        int port = Integer.getInteger("carlife.receiver.port", DEFAULT_PORT);
        try {
            receiver = new CarLifeReceiver(context.getApplicationContext(), channel, receiverId,
                    connectOptions, activityClass, protocolOptions, port);
        } catch (IOException e) {
            throw new UncheckedIOException("CarLife receiver port " + port + " unavailable", e);
        }
    }

    public static synchronized CarLifeReceiver receiver() {
        return receiver;
    }
}
