/*
 * Stand-in for the phone on the CarLife link (a device, not rebuilt): it plays the phone's side
 * of the receiver stand-in's framed protocol over loopback.
 */
package local.codex.standins;

import com.baidu.carlife.sdk.receiver.CarLifeReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class PhoneStandIn implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** Connects and says hello with a protocol version and channel. */
    public PhoneStandIn(int port, int version, String channel) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(10_000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        send(CarLifeReceiver.HELLO, body -> {
            body.writeInt(version);
            body.writeUTF(channel);
        });
    }

    /** Reads frames until one of the given type arrives, and returns its payload. */
    public DataInputStream next(int type) throws IOException {
        while (true) {
            int actual = in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (actual == type) return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** Reads the receiver's configuration: its connect options and the display spec. */
    public Map<String, Integer> config() throws IOException {
        DataInputStream body = next(CarLifeReceiver.CONFIG);
        Map<String, Integer> config = new HashMap<>();
        body.readUTF();
        config.put("width", body.readInt());
        config.put("height", body.readInt());
        config.put("frameRate", body.readInt());
        for (int count = body.readInt(); count > 0; count--) config.put(body.readUTF(), body.readInt());
        return config;
    }

    public void ready() throws IOException {
        send(CarLifeReceiver.READY, body -> { });
    }

    public void audio(int sampleRate, int channels, byte[] pcm) throws IOException {
        send(CarLifeReceiver.AUDIO, body -> {
            body.writeInt(sampleRate);
            body.writeInt(channels);
            body.write(pcm);
        });
    }

    private interface Body {
        void write(DataOutputStream body) throws IOException;
    }

    private void send(int type, Body writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        out.writeInt(type);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
