/*
 * Finds adbd's TCP port in system properties, connects to it on the loopback address with a key
 * pair kept in the app's files, and runs each management command as one shell call over that
 * connection. A flag in the "management" preferences records that the key was once accepted. Until
 * it is set, connect() without allowPrompt only checks that the port answers and then throws
 * NeedsConsent, so a background check never makes adbd show its prompt. One instance owns one
 * connection until close().
 */
package local.codex.carlauncher.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.Dadb;

/** 通过本机 adbd（无线调试 / ADB over TCP，仅回环地址）以 shell 身份执行管理命令。 */
final class LocalAdbBackend implements ManagementBackend {
    /**
     * adbd's ADB-over-TCP port, in the order the system's adb properties are tried. Wireless
     * debugging's TLS port (service.adb.tls.port) is left out: it needs TLS and pairing, which
     * dadb does not speak, and it never shows the debugging key prompt.
     */
    private static final String[] PORTS = {"service.adb.tcp.port", "persist.adb.tcp.port"};

    /** The system has not yet accepted this app's debugging key. */
    static final class NeedsConsent extends Exception {
        NeedsConsent(String message) {
            super(message);
        }
    }

    private final Dadb dadb;

    private LocalAdbBackend(Dadb dadb) {
        this.dadb = dadb;
    }

    /**
     * Until a key has once been accepted, only allowPrompt connects, since adbd shows its
     * debugging prompt when it receives an unknown key.
     */
    static LocalAdbBackend connect(Context context, boolean allowPrompt) throws Exception {
        // port() returns -1 when neither property holds a positive number, so an unset or zero
        // port is read as debugging switched off.
        int port = port();
        if (port <= 0) throw new IOException("未开启无线调试");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SharedPreferences preferences =
                context.getSharedPreferences("management", Context.MODE_PRIVATE);
        boolean accepted = preferences.getBoolean("adb_key_accepted", false);
        if (!accepted && !allowPrompt) {
            // A bare TCP connection shows no prompt; it only tells that adbd is listening.
            try (Socket probe = new Socket()) {
                // A refused or silent port throws an IOException here within 1000 ms, so
                // NeedsConsent is thrown only when something is listening.
                probe.connect(new InetSocketAddress(loopback, port), 1000);
            }
            throw new NeedsConsent("已检测到无线调试，需要允许本应用的调试连接");
        }
        File keys = new File(context.getFilesDir(), "adb");
        File privateKey = new File(keys, "adbkey");
        File publicKey = new File(keys, "adbkey.pub");
        // The key pair is created once and then reused, since adbd recognises the app by this key;
        // if either file is lost a new pair is made and the prompt comes back.
        if (!privateKey.isFile() || !publicKey.isFile()) {
            if (!keys.isDirectory() && !keys.mkdirs()) throw new IOException("无法保存调试密钥");
            AdbKeyPair.generate(privateKey, publicKey);
        }
        // Waiting up to 30 s leaves the user time to answer the prompt.
        Dadb dadb = Dadb.create(loopback.getHostAddress(), port,
                AdbKeyPair.read(privateKey, publicKey), 3000, accepted ? 10_000 : 30_000);
        try {
            // Opens the connection, with the key handshake.
            dadb.supportsFeature("shell_v2");
        } catch (Exception e) {
            // The connection is closed before anything else so a failed handshake leaves nothing
            // open. With an accepted key the failure is a real error and is rethrown as it is; on
            // a first attempt any failure is reported as consent still missing.
            dadb.close();
            if (accepted) throw e;
            throw new NeedsConsent("请在车机弹出的“允许调试”提示中选择允许，然后再次点击启用预装管理");
        }
        // The flag is set only after a handshake succeeded, and nothing in this class clears it.
        preferences.edit().putBoolean("adb_key_accepted", true).apply();
        return new LocalAdbBackend(dadb);
    }

    private static int port() {
        for (String property : PORTS) {
            // Properties are tried in PORTS order and the first positive value wins; for example
            // service.adb.tcp.port unset (-1) and persist.adb.tcp.port 5555 gives 5555.
            int port = SystemProperties.getInt(property, -1);
            if (port > 0) return port;
        }
        return -1;
    }

    @Override
    public String name() {
        return "本机无线调试授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        AdbShellResponse response = dadb.shell(command.shell());
        // Surrounding whitespace such as a trailing newline is trimmed, as ProcessCommands does
        // for the root route.
        return new CommandResult(response.getExitCode(), response.getAllOutput().trim());
    }

    @Override
    public void close() {
        // Errors while closing are dropped, so close() can be called on a connection that has
        // already failed.
        try {
            dadb.close();
        } catch (Exception ignored) {
        }
    }
}
