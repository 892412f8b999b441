/*
 * Stand-in for the CarLife receiver SDK (not served by any registry) and its link to the phone.
 * The phone is a device and is not rebuilt: this receiver listens on a loopback port and speaks a
 * small framed protocol of its own (int type, int length, payload) with a phone stand-in.
 * Video frames are dropped, since the renderer is not rebuilt.
 */
package com.baidu.carlife.sdk.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.baidu.carlife.sdk.CarLifeContext;
import com.baidu.carlife.sdk.ConnectionChangeListener;
import com.baidu.carlife.sdk.internal.DisplaySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a loopback server socket and, once connect starts its daemon thread, serves one phone
 * connection at a time until close. Each session reads HELLO and compares its version with
 * VEHICLE_PROTOCOL_VERSION, which defaults to 1 when absent or not an Integer, and compares its
 * channel with this receiver's. On a mismatch it sends REFUSED and calls the version or
 * authentication listener. Otherwise it sends CONFIG with a snapshot of the connect options, waits
 * for READY, reports the connection established and starts the activity. After that it passes
 * AUDIO frames to transport listeners and skips every other frame type. Touch, foreground and
 * display messages are sent only while connected. A failed send closes the socket, which ends the
 * read loop and reports the detach.
 */
public final class CarLifeReceiver implements CarLifeContext {
    /** Phone to receiver: int protocol version, UTF channel. */
    public static final int HELLO = 1;
    /** Receiver to phone: UTF receiver id, display spec, int count, then UTF key and int value. */
    public static final int CONFIG = 2;
    /** Phone to receiver: the phone accepted the configuration. */
    public static final int READY = 3;
    /** Receiver to phone: UTF reason; the link closes. */
    public static final int REFUSED = 4;
    /** Receiver to phone: int action, float x, float y. */
    public static final int TOUCH = 5;
    /** Receiver to phone: boolean foreground. */
    public static final int FOREGROUND = 6;
    /** Receiver to phone: int width, int height, int frame rate. */
    public static final int DISPLAY = 7;
    /** Phone to receiver: int sample rate, int channel count, 16-bit PCM. */
    public static final int AUDIO = 8;
    /** Phone to receiver: an encoded video frame. */
    public static final int VIDEO = 9;

    private final Context context;
    private final String channel;
    private final String receiverId;
    private final Map<String, Integer> connectOptions;
    private final Class<? extends Activity> activityClass;
    private final int protocolVersion;
    private final ServerSocket server;
    private final CopyOnWriteArrayList<ConnectionChangeListener> listeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TransportListener> transports =
            new CopyOnWriteArrayList<>();
    private volatile DisplaySpec displaySpec;
    private volatile Socket phone;
    private volatile DataOutputStream toPhone;
    private volatile boolean connected;
    private Thread acceptor;

    CarLifeReceiver(Context context, String channel, String receiverId,
            Map<String, Integer> connectOptions, Class<? extends Activity> activityClass,
            Map<String, Object> protocolOptions, int port) throws IOException {
        this.context = context;
        this.channel = channel;
        this.receiverId = receiverId;
        this.connectOptions = new TreeMap<>(connectOptions);
        this.activityClass = activityClass;
        Object version = protocolOptions.get("VEHICLE_PROTOCOL_VERSION");
        this.protocolVersion = version instanceof Integer ? (Integer) version : 1;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
    }

    public synchronized void connect() {
        if (acceptor != null) return;
        acceptor = new Thread(this::serve, "CarLifeReceiver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionChangeListener(ConnectionChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterConnectionChangeListener(ConnectionChangeListener listener) {
        listeners.remove(listener);
    }

    public void registerTransportListener(TransportListener listener) {
        transports.addIfAbsent(listener);
    }

    /** Takes effect from the next phone connection, which receives the options in its CONFIG. */
    public void setConnectOption(String key, int value) {
        synchronized (connectOptions) {
            connectOptions.put(key, value);
        }
    }

    public void setSurface(Surface surface) {
        // The decoder and renderer are not rebuilt, so there is nothing to draw into the surface.
    }

    public void setDisplaySpec(DisplaySpec spec) {
        displaySpec = spec;
        if (connected) send(DISPLAY, out -> writeSpec(out, spec));
    }

    public void onSurfaceSizeChanged(int width, int height) {
        DisplaySpec spec = displaySpec;
        setDisplaySpec(new DisplaySpec(context, width, height, spec == null ? 30 : spec.frameRate));
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!connected) return false;
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        return send(TOUCH, out -> {
            out.writeInt(action);
            out.writeFloat(x);
            out.writeFloat(y);
        });
    }

    public void onActivityStarted() {
        if (connected) send(FOREGROUND, out -> out.writeBoolean(true));
    }

    public void onActivityStopped() {
        if (connected) send(FOREGROUND, out -> out.writeBoolean(false));
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        closePhone();
        Thread serving;
        synchronized (this) {
            serving = acceptor;
        }
        // The port is free only once the accepting thread has left accept().
        if (serving != null) {
            try {
                serving.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                phone = socket;
                session(new DataInputStream(socket.getInputStream()),
                        new DataOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                Log.i("CarLifeReceiver", "Phone link closed: " + e.getMessage());
            } finally {
                boolean wasConnected = connected;
                closePhone();
                if (wasConnected) {
                    for (ConnectionChangeListener listener : listeners) {
                        listener.onConnectionDetached(this);
                    }
                }
            }
        }
    }

    private void session(DataInputStream in, DataOutputStream out) throws IOException {
        toPhone = out;
        DataInputStream hello = expect(in, HELLO);
        int version = hello.readInt();
        String phoneChannel = hello.readUTF();
        if (version != protocolVersion) {
            refuse("protocol version " + version + " is not " + protocolVersion);
            for (ConnectionChangeListener listener : listeners) {
                listener.onConnectionVersionNotSupprt(this);
            }
            return;
        }
        if (!channel.equals(phoneChannel)) {
            refuse("channel " + phoneChannel + " is not accepted");
            for (ConnectionChangeListener listener : listeners) {
                listener.onConnectionAuthenFailed(this);
            }
            return;
        }
        connected = true;
        for (ConnectionChangeListener listener : listeners) listener.onConnectionAttached(this);
        DisplaySpec spec = displaySpec;
        Map<String, Integer> options;
        synchronized (connectOptions) {
            options = new TreeMap<>(connectOptions);
        }
        send(CONFIG, payload -> {
            payload.writeUTF(receiverId);
            writeSpec(payload, spec == null ? new DisplaySpec(context, 0, 0, 0) : spec);
            payload.writeInt(options.size());
            for (Map.Entry<String, Integer> option : options.entrySet()) {
                payload.writeUTF(option.getKey());
                payload.writeInt(option.getValue());
            }
        });
        expect(in, READY);
        for (ConnectionChangeListener listener : listeners) {
            listener.onConnectionEstablished(this);
        }
        context.startActivity(new Intent(context, activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        while (true) {
            int type = in.readInt();
            byte[] body = read(in);
            if (type == AUDIO) {
                DataInputStream audio = new DataInputStream(new ByteArrayInputStream(body));
                int sampleRate = audio.readInt();
                int channels = audio.readInt();
                byte[] pcm = Arrays.copyOfRange(body, 8, body.length);
                for (TransportListener listener : transports) {
                    listener.onAudioFrame(sampleRate, channels, pcm);
                }
            }
        }
    }

    private DataInputStream expect(DataInputStream in, int type) throws IOException {
        int actual = in.readInt();
        byte[] body = read(in);
        if (actual != type) throw new IOException("Expected frame " + type + ", got " + actual);
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 4 * 1024 * 1024) throw new IOException("Bad frame " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private void refuse(String reason) {
        send(REFUSED, out -> out.writeUTF(reason));
    }

    private static void writeSpec(DataOutputStream out, DisplaySpec spec) throws IOException {
        out.writeInt(spec.width);
        out.writeInt(spec.height);
        out.writeInt(spec.frameRate);
    }

    private interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    private boolean send(int type, Payload payload) {
        DataOutputStream out = toPhone;
        if (out == null) return false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            payload.write(new DataOutputStream(bytes));
            synchronized (out) {
                out.writeInt(type);
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            // The read loop then fails and reports the detach.
            Socket socket = phone;
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    private void closePhone() {
        connected = false;
        toPhone = null;
        Socket socket = phone;
        phone = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
