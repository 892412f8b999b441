/*
 * Wraps a car head unit's own Bluetooth services, reached over raw Binder transactions instead of
 * generated stubs. Link binds to a named service and hands its IBinder, or null when it goes away,
 * to a consumer. The static methods take that binder and run one or more transactions through
 * call(). Each transaction writes the interface token and arguments into a Parcel, then decodes
 * the reply into snapshots (Devices, Music) or returns nothing. Adapter and music codes live in
 * separate numbering spaces, so each call must pair the code with the matching interface name.
 */
package local.codex.carlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

final class VendorBluetooth {

    /**
     * Lets callers pass an operation to run against a connected binder; any static operation here
     * that takes only a binder fits it, and the Void-returning ones fit as Call<Void>.
     */
    interface Call<T> {
        T run(IBinder binder) throws RemoteException;
    }

    /**
     * Holds one binding per service name. Open it before expecting callbacks, and close it when
     * done.
     */
    static final class Link implements ServiceConnection {
        private final Context context;
        private final String service;
        private final Consumer<IBinder> update;
        /**
         * Set only while a bind is held, so callbacks that arrive after close() or after a failed
         * bind are dropped instead of reaching the consumer.
         */
        private boolean bound;

        Link(Context context, String service, Consumer<IBinder> update) {
            this.context = context;
            this.service = service;
            this.update = update;
        }

        /**
         * Binds to a component whose class name equals the action string, so the service name
         * selects both the action and the class. Returns false when the bind fails or throws
         * SecurityException.
         */
        boolean open() {
            String action = PREFIX + service;
            Intent intent = new Intent(action).setClassName(PACKAGE, action);
            try {
                // A bind refused by permission reports false instead of throwing; the connection
                // must still be released.
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                if (!bound) context.unbindService(this);
            } catch (SecurityException e) {
                bound = false;
            }
            return bound;
        }

        /**
         * Safe to call repeatedly: the flag is cleared before unbinding, so a second call does
         * nothing.
         */
        void close() {
            if (bound) {
                bound = false;
                context.unbindService(this);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is forwarded only while bound; a connection that lands after close() is
            // ignored.
            if (bound) {
                update.accept(binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (bound) {
                update.accept(null);
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // A null binding and a dead binding are both reported to the consumer as null, the
            // same as a disconnect, so it has a single "service gone" signal.
            onServiceDisconnected(name);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            onServiceDisconnected(name);
        }
    }

    /**
     * Snapshot of the adapter. When the adapter is off, scanning is false, active is null and both
     * lists are empty, but the name is still filled in.
     */
    static final class Devices {
        final boolean enabled;
        final boolean scanning;
        final String name;
        final Device active;
        final List<Device> paired;
        final List<Device> nearby;

        Devices(boolean enabled, boolean scanning, String name, Device active,
                List<Device> paired, List<Device> nearby) {
            this.enabled = enabled;
            this.scanning = scanning;
            this.name = name;
            this.active = active;
            this.paired = paired;
            this.nearby = nearby;
        }
    }

    /**
     * Snapshot of the music service. Device is null unless audio is connected, and track is null
     * unless controls are available.
     */
    static final class Music {
        final boolean connected;
        final boolean controls;
        final boolean playing;
        final Device device;
        final String[] track;

        Music(boolean connected, boolean controls, boolean playing, Device device, String[] track) {
            this.connected = connected;
            this.controls = controls;
            this.playing = playing;
            this.device = device;
            this.track = track;
        }
    }

    /**
     * The status int is kept raw. Only the two predicates below give it meaning, and an empty name
     * is replaced by a fixed placeholder.
     */
    static final class Device {
        final String address;
        final String name;
        final int status;

        Device(String address, String name, int status) {
            this.address = address;
            this.name = TextUtils.isEmpty(name) ? "未命名设备" : name;
            this.status = status;
        }

        /**
         * Statuses 1 to 3 count as connected and 4 or 5 as changing, so for example status 2 is
         * connected and status 4 is neither.
         */
        boolean connected() {
            return status >= 1 && status <= 3;
        }

        boolean changing() {
            return status == 4 || status == 5;
        }
    }

    /**
     * Command values sent as the single int argument of SEND_COMMAND by playback().
     */
    static final int PLAY = 0;
    static final int PAUSE = 1;
    static final int NEXT = 4;
    static final int PREVIOUS = 5;

    /**
     * Each service name serves twice: as the suffix of the bind action and class, and, with "I" in
     * front, as the suffix of the interface token.
     */
    static final String ADAPTER = "BluetoothAdapterManagerService";
    static final String MUSIC = "BluetoothMusicService";
    static final String MUSIC_CALLBACK = "com.hcn.bluetooth.service.IMusicCallback";

    private static final String PACKAGE = "com.hcn.bluetoothservice";
    private static final String PREFIX = "com.hcn.bluetooth.service.";

    private static final int SET_ENABLED = 1;
    private static final int IS_ENABLED = 2;
    private static final int GET_NAME = 4;
    private static final int GET_DISCOVERED = 8;
    private static final int GET_BONDED = 9;
    private static final int GET_CONNECTED = 10;
    private static final int CONNECT = 11;
    private static final int DISCONNECT = 12;
    private static final int PAIR = 14;
    private static final int FORGET = 15;
    private static final int START_SCAN = 25;
    private static final int STOP_SCAN = 26;
    private static final int IS_SCANNING = 27;
    /**
     * These codes overlap the adapter codes, for example GET_NAME and GET_AUDIO_DEVICE are both 4.
     * They are only valid with the MUSIC interface name.
     */
    private static final int HAS_AUDIO = 1;
    private static final int HAS_CONTROLS = 2;
    private static final int IS_PLAYING = 3;
    private static final int GET_AUDIO_DEVICE = 4;
    private static final int SEND_COMMAND = 5;
    private static final int REQUEST_AUDIO = 6;
    private static final int GET_TRACK = 12;
    private static final int REGISTER_MUSIC = 10;
    private static final int UNREGISTER_MUSIC = 11;

    private VendorBluetooth() {
    }

    /**
     * Reports support only if the music service component exists and is enabled. A missing package
     * or any runtime failure from the package manager yields false.
     */
    static boolean supported(Context context) {
        try {
            return context.getPackageManager().getServiceInfo(new ComponentName(PACKAGE,
                    PREFIX + MUSIC), 0).enabled;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Shared transaction path: token, optional arguments, transact, then the remote exception
     * check and the reply decode. Both parcels are recycled even when a step throws.
     */
    private static <T> T call(IBinder binder, String interfaceName, int code,
            Consumer<Parcel> writer, Reply<T> reply) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel response = Parcel.obtain();
        try {
            request.writeInterfaceToken(PREFIX + "I" + interfaceName);
            if (writer != null) {
                writer.accept(request);
            }
            // transact returns false when the remote side does not handle the code, which is
            // turned into a RemoteException naming the interface and code.
            if (!binder.transact(code, request, response, 0)) {
                throw new RemoteException("Bluetooth operation unavailable: "
                    + interfaceName + '#' + code);
            }
            // Rethrows any exception the service wrote into the reply header before the payload is
            // read.
            response.readException();
            return reply.read(response);
        } finally {
            response.recycle();
            request.recycle();
        }
    }

    private interface Reply<T> {
        T read(Parcel response);
    }

    private static boolean flag(IBinder binder, String name, int code) throws RemoteException {
        // Reads one int reply, and any nonzero value counts as true.
        return call(binder, name, code, null, response -> response.readInt() != 0);
    }

    /**
     * Reply layout: presence int, one more int, status, name, then address. Name is read before
     * address even though the constructor takes address first.
     */
    private static Device readDevice(Parcel response) {
        // A leading zero marks a missing device.
        if (response.readInt() == 0) {
            return null;
        }
        // Read and discarded to advance past this field.
        response.readInt();
        int status = response.readInt();
        String name = response.readString();
        return new Device(response.readString(), name, status);
    }

    private static List<Device> readDevices(Parcel response) {
        int size = response.readInt();
        // A count above 2048 is rejected before any allocation or reads. A negative count simply
        // yields an empty list.
        if (size > 2048) {
            throw new IllegalArgumentException("Invalid Bluetooth device list");
        }
        List<Device> devices = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            Device device = readDevice(response);
            // Entries that are absent or have no address are dropped, so the returned list can be
            // shorter than the count.
            if (device != null && !TextUtils.isEmpty(device.address)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Makes four to six transactions in order. Nearby devices are fetched only on request,
     * otherwise the list is empty.
     */
    static Devices devices(IBinder binder, boolean includeNearby) throws RemoteException {
        boolean enabled = flag(binder, ADAPTER, IS_ENABLED);
        String name = call(binder, ADAPTER, GET_NAME, null, Parcel::readString);
        // A disabled adapter short-circuits, skipping the scan, connected, bonded and discovered
        // queries.
        if (!enabled) {
            return new Devices(false, false, name, null, Collections.<Device>emptyList(),
                    Collections.<Device>emptyList());
        }
        boolean scanning = flag(binder, ADAPTER, IS_SCANNING);
        Device active = call(binder, ADAPTER, GET_CONNECTED, null,
                VendorBluetooth::readDevice);
        List<Device> paired = call(binder, ADAPTER, GET_BONDED, null,
                VendorBluetooth::readDevices);
        List<Device> nearby = includeNearby ? call(binder, ADAPTER, GET_DISCOVERED, null,
                VendorBluetooth::readDevices) : Collections.<Device>emptyList();
        return new Devices(true, scanning, name, active, paired, nearby);
    }

    /**
     * Returns null typed as Void so the operation fits a value-returning callback.
     */
    static Void setEnabled(IBinder binder, boolean enabled) throws RemoteException {
        return call(binder, ADAPTER, SET_ENABLED,
                request -> request.writeInt(enabled ? 1 : 0), response -> null);
    }

    static Void scan(IBinder binder, boolean start) throws RemoteException {
        return call(binder, ADAPTER, start ? START_SCAN : STOP_SCAN, null, response -> null);
    }

    static Void connect(IBinder binder, Device device, boolean connect) throws RemoteException {
        // The flag picks between CONNECT and PAIR: true connects to the device, false starts
        // pairing. Both send only the address.
        return call(binder, ADAPTER, connect ? CONNECT : PAIR,
                request -> request.writeString(device.address), response -> null);
    }

    static Void disconnect(IBinder binder, Device device) throws RemoteException {
        return call(binder, ADAPTER, DISCONNECT,
                request -> request.writeString(device.address), response -> null);
    }

    static Void forget(IBinder binder, Device device) throws RemoteException {
        return call(binder, ADAPTER, FORGET,
                request -> request.writeString(device.address), response -> null);
    }

    static Music music(IBinder binder) throws RemoteException {
        boolean audio = flag(binder, MUSIC, HAS_AUDIO);
        // Controls, playing state and device are queried only when audio is connected. The track
        // is requested only when controls are present, and it is read as a string array.
        boolean controls = audio && flag(binder, MUSIC, HAS_CONTROLS);
        boolean playing = audio && flag(binder, MUSIC, IS_PLAYING);
        Device device = audio ? call(binder, MUSIC, GET_AUDIO_DEVICE, null,
                VendorBluetooth::readDevice) : null;
        String[] track = controls ? call(binder, MUSIC, GET_TRACK, null,
                Parcel::createStringArray) : null;
        return new Music(audio, controls, playing, device, track);
    }

    static Void registerMusic(IBinder binder, IBinder callback, boolean register)
            throws RemoteException {
        return call(binder, MUSIC, register ? REGISTER_MUSIC : UNREGISTER_MUSIC,
                request -> request.writeStrongBinder(callback), response -> null);
    }

    static Void playback(IBinder binder, int command) throws RemoteException {
        // Playing first asks the service for audio focus.
        if (command == PLAY) {
            call(binder, MUSIC, REQUEST_AUDIO, null, response -> null);
        }
        return call(binder, MUSIC, SEND_COMMAND, request -> request.writeInt(command),
                response -> null);
    }
}
