/*
 * Stand-in for the device's own adbd and shell (wireless debugging on loopback; a device, not
 * rebuilt). It speaks the ADB wire protocol: the RSA key handshake, where an unknown key stands for
 * the system's debugging prompt and is accepted only while consent is set, and shell v2. Its
 * shell knows id, `cmd package help`, `pm disable-user|enable|uninstall -k` and
 * `cmd package install-existing`, which act on Robolectric's package manager.
 */
package local.codex.standins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Cipher;

import static org.robolectric.Shadows.shadowOf;

public final class AdbdStandIn implements Closeable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001, MAX_DATA = 1024 * 1024;

    private final Context context;
    private final ServerSocket server;
    private final Set<PublicKey> accepted = new CopyOnWriteArraySet<>();
    /** The user's answer to the debugging prompt. */
    public volatile boolean consent;
    /** Whether `cmd package help` lists install-existing. */
    public volatile boolean installExisting = true;
    /** Drops the link when a command containing this text arrives. */
    public volatile String dropOn;
    public final List<String> commands = new ArrayList<>();
    public volatile int prompts;

    public AdbdStandIn(Context context) throws IOException {
        this.context = context;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "AdbdStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread link = new Thread(() -> link(socket), "AdbdStandInLink");
                link.setDaemon(true);
                link.start();
            } catch (IOException ignored) {
                // Closed.
            }
        }
    }

    private void link(Socket socket) {
        try (Socket ignored = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (read(in).command != CNXN) return;
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            write(out, AUTH, 1, 0, token);
            Message signature = read(in);
            if (signature.command != AUTH || signature.arg0 != 2) return;
            if (!signedByAccepted(token, signature.payload)) {
                write(out, AUTH, 1, 0, token);
                Message key = read(in);
                if (key.command != AUTH || key.arg0 != 3) return;
                prompts++;
                // The prompt is answered at once from consent, and a refusal just closes the link.
                // An accepted key is kept for every later connection to this object, while adbd
                // keeps a key past its connection only when the user ticks always allow.
                if (!consent) return;
                accepted.add(publicKey(key.payload));
            }
            write(out, CNXN, VERSION, MAX_DATA,
                    "device::ro.product.name=standin;features=shell_v2,cmd\0"
                            .getBytes(StandardCharsets.UTF_8));
            int nextId = 1;
            while (true) {
                Message message = read(in);
                // Every other client message, its OKAY, WRTE and CLSE included, is ignored. So a
                // stream takes no stdin, and replies go out without waiting for the client's OKAY,
                // as adbd's flow control would.
                if (message.command != OPEN) continue;
                String service = new String(message.payload, StandardCharsets.UTF_8)
                        .replace("\0", "");
                int local = nextId++;
                write(out, OKAY, local, message.arg0, new byte[0]);
                String command = service.substring(service.indexOf(':') + 1);
                synchronized (commands) {
                    commands.add(command);
                }
                String drop = dropOn;
                if (drop != null && command.contains(drop)) return;
                // The whole output goes in one WRTE as stdout, followed by the exit packet, never
                // as stderr. Commands run on this link's thread, one stream at a time.
                Result result = run(arguments(command));
                ByteArrayOutputStream packets = new ByteArrayOutputStream();
                packet(packets, 1, result.output.getBytes(StandardCharsets.UTF_8));
                packet(packets, 3, new byte[] {(byte) result.exit});
                write(out, WRTE, local, message.arg0, packets.toByteArray());
                write(out, CLSE, local, message.arg0, new byte[0]);
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static final class Result {
        final int exit;
        final String output;

        Result(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    /** Undoes the shell's single quoting: 'a'\''b' gives a'b. */
    static List<String> arguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        for (int index = 0; index < command.length(); index++) {
            char c = command.charAt(index);
            if (c == '\'') {
                int end = command.indexOf('\'', index + 1);
                if (current == null) current = new StringBuilder();
                current.append(command, index + 1, end);
                index = end;
            } else if (c == '\\' && index + 1 < command.length()) {
                if (current == null) current = new StringBuilder();
                current.append(command.charAt(++index));
            } else if (c == ' ') {
                if (current != null) arguments.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) arguments.add(current.toString());
        return arguments;
    }

    private Result run(List<String> args) {
        String joined = String.join(" ", args);
        if (joined.equals("/system/bin/id") || joined.equals("id")) {
            return new Result(0, "uid=2000(shell) gid=2000(shell) groups=2000(shell)");
        }
        if (joined.equals("/system/bin/cmd package help")) {
            return new Result(0, "Package manager (package) commands:\n  list packages\n"
                    + "  uninstall [-k] [--user USER_ID] PACKAGE\n"
                    + (installExisting ? "  install-existing [--user USER_ID] PACKAGE\n" : ""));
        }
        String name = args.get(args.size() - 1);
        PackageManager manager = context.getPackageManager();
        try {
            manager.getApplicationInfo(name, PackageManager.MATCH_UNINSTALLED_PACKAGES
                    | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return new Result(1, "Error: package " + name + " not found");
        }
        // The --user value is never read, so every pm action here changes user 0.
        List<String> operation = args.subList(0, Math.min(3, args.size()));
        if (operation.equals(Arrays.asList("/system/bin/pm", "disable-user", "--user"))) {
            manager.setApplicationEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            return new Result(0, "Package " + name + " new state: disabled-user");
        }
        if (operation.equals(Arrays.asList("/system/bin/pm", "enable", "--user"))) {
            manager.setApplicationEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            return new Result(0, "Package " + name + " new state: enabled");
        }
        if (operation.equals(Arrays.asList("/system/bin/pm", "uninstall", "-k"))) {
            // Uninstall only clears FLAG_INSTALLED in Robolectric's package record.
            installed(name, false);
            return new Result(0, "Success");
        }
        if (installExisting && operation.equals(
                Arrays.asList("/system/bin/cmd", "package", "install-existing"))) {
            installed(name, true);
            return new Result(0, "Package " + name + " installed for user: 0");
        }
        return new Result(255, "Unknown command: " + joined);
    }

    private void installed(String name, boolean installed) {
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(name).applicationInfo;
        info.flags = installed ? info.flags | ApplicationInfo.FLAG_INSTALLED
                : info.flags & ~ApplicationInfo.FLAG_INSTALLED;
    }

    private boolean signedByAccepted(byte[] token, byte[] signature) {
        for (PublicKey key : accepted) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] plain = cipher.doFinal(signature);
                // Only the last 20 bytes of the raw RSA result are compared with the token, so the
                // PKCS#1 padding and SHA-1 DigestInfo that adbd verifies in a signature are not
                // checked here.
                if (Arrays.equals(token,
                        Arrays.copyOfRange(plain, plain.length - token.length, plain.length))) {
                    return true;
                }
            } catch (Exception ignored) {
                // Not this key.
            }
        }
        return false;
    }

    /** Android's ADB public key: base64 of word count, n0inv, n and rr (little-endian), e. */
    private static PublicKey publicKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).trim().split("[ \0]")[0];
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        for (int index = modulus.length - 1; index >= 0; index--) modulus[index] = key.get();
        key.position(key.position() + words * 4);
        int exponent = key.getInt();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
    }

    private static final class Message {
        int command, arg0;
        byte[] payload;
    }

    /**
     * The magic and checksum fields are not checked and the payload length has no cap, where adbd
     * rejects a bad header or an oversized payload.
     */
    private static Message read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message message = new Message();
        message.command = buffer.getInt();
        message.arg0 = buffer.getInt();
        buffer.getInt();
        message.payload = new byte[buffer.getInt()];
        in.readFully(message.payload);
        return message;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        int checksum = 0;
        for (byte value : payload) checksum += value & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length)
                .putInt(checksum).putInt(~command);
        synchronized (out) {
            out.write(header.array());
            out.write(payload);
            out.flush();
        }
    }

    private static void packet(ByteArrayOutputStream out, int id, byte[] data) {
        out.write(id);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length)
                .array(), 0, 4);
        out.write(data, 0, data.length);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
