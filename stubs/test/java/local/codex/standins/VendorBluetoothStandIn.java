/*
 * Stand-in for the head unit's vendor Bluetooth service package com.hcn.bluetoothservice (a
 * device service, not rebuilt): the adapter and music binders, answering the interface tokens,
 * codes and parcel layouts that VendorBluetooth writes and reads, over state that a run sets.
 * register() makes Robolectric's package manager and bindService know it.
 */
package local.codex.standins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class VendorBluetoothStandIn {
    public static final String PACKAGE = "com.hcn.bluetoothservice";
    private static final String PREFIX = "com.hcn.bluetooth.service.";
    private static final String CALLBACK = PREFIX + "IMusicCallback";

    /** Status 0 idle, 1 phone and media, 2 phone, 3 media, 4 and 5 changing. */
    public static final class Device {
        public final String address;
        public final String name;
        public volatile int status;

        public Device(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    public volatile boolean enabled = true;
    public volatile boolean scanning;
    public volatile String name = "车机蓝牙";
    public final Map<String, Device> paired = new LinkedHashMap<>();
    /** Devices in range, found only by a scan. */
    public final Map<String, Device> inRange = new LinkedHashMap<>();
    private final Map<String, Device> discovered = new LinkedHashMap<>();
    public volatile boolean musicConnected, controls, playing;
    public volatile Device musicDevice;
    public volatile String[] track = {"", "", ""};
    /** Playback commands received: 0 play, 1 pause, 4 next, 5 previous. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final List<IBinder> callbacks = new CopyOnWriteArrayList<>();

    public final Binder adapter = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Every code goes through this token check and then the switch, system codes included.
            // So INTERFACE_TRANSACTION, which an AIDL-generated stub answers with its descriptor,
            // gets no answer from either binder here.
            data.enforceInterface(PREFIX + "IBluetoothAdapterManagerService");
            synchronized (VendorBluetoothStandIn.this) {
                reply.writeNoException();
                switch (code) {
                    case 1: enabled = data.readInt() != 0; if (!enabled) scanning = false; break;
                    case 2: reply.writeInt(enabled ? 1 : 0); break;
                    case 4: reply.writeString(name); break;
                    case 8: writeDevices(reply, new ArrayList<>(discovered.values())); break;
                    case 9: writeDevices(reply, new ArrayList<>(paired.values())); break;
                    case 10: writeDevice(reply, active()); break;
                    case 11: status(data.readString(), 1); break;
                    case 12: status(data.readString(), 0); break;
                    case 14: pair(data.readString()); break;
                    case 15: paired.remove(data.readString()); break;
                    case 25: scanning = true; discovered.putAll(inRange); break;
                    case 26: scanning = false; break;
                    case 27: reply.writeInt(scanning ? 1 : 0); break;
                    default: return false;
                }
            }
            return true;
        }
    };

    public final Binder music = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(PREFIX + "IBluetoothMusicService");
            reply.writeNoException();
            switch (code) {
                case 1: reply.writeInt(musicConnected ? 1 : 0); break;
                case 2: reply.writeInt(controls ? 1 : 0); break;
                case 3: reply.writeInt(playing ? 1 : 0); break;
                case 4: writeDevice(reply, musicDevice); break;
                case 5: command(data.readInt()); break;
                case 6: break;
                case 10: callbacks.add(data.readStrongBinder()); break;
                case 11: callbacks.remove(data.readStrongBinder()); break;
                case 12: reply.writeStringArray(track); break;
                default: return false;
            }
            return true;
        }
    };

    private Device active() {
        for (Device device : paired.values()) if (device.status >= 1 && device.status <= 3) return device;
        return null;
    }

    private void status(String address, int status) {
        Device device = paired.get(address);
        if (device == null) return;
        if (status != 0) for (Device other : paired.values()) other.status = 0;
        device.status = status;
    }

    private void pair(String address) {
        Device device = discovered.remove(address);
        if (device != null) paired.put(address, device);
    }

    private void command(int command) {
        commands.add(command);
        if (command == 0) playing = true;
        if (command == 1) playing = false;
    }

    private static void writeDevice(Parcel reply, Device device) {
        if (device == null) {
            reply.writeInt(0);
            return;
        }
        reply.writeInt(1);
        reply.writeInt(0);
        reply.writeInt(device.status);
        reply.writeString(device.name);
        reply.writeString(device.address);
    }

    private static void writeDevices(Parcel reply, List<Device> devices) {
        reply.writeInt(devices.size());
        for (Device device : devices) writeDevice(reply, device);
    }

    /** Calls IMusicCallback's track method (code 3) on every registered callback. */
    public void sendTrack(String title, String artist, String album) throws RemoteException {
        track = new String[] {title, artist, album};
        for (IBinder callback : callbacks) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK);
                data.writeString(title);
                data.writeString(artist);
                data.writeString(album);
                callback.transact(3, data, reply, 0);
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }

    public boolean hasCallback() {
        return !callbacks.isEmpty();
    }

    /** Makes the package's services known and bindable in Robolectric. */
    public void register(Context context) {
        for (String service : new String[] {"BluetoothAdapterManagerService",
                "BluetoothMusicService"}) {
            ComponentName component = new ComponentName(PACKAGE, PREFIX + service);
            ServiceInfo info = new ServiceInfo();
            info.packageName = PACKAGE;
            info.name = component.getClassName();
            info.enabled = true;
            shadowOf(context.getPackageManager()).addOrUpdateService(info);
            shadowOf((android.app.Application) context.getApplicationContext())
                    .setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(PREFIX + service).setClassName(PACKAGE, PREFIX + service),
                            component, service.endsWith("MusicService") ? music : adapter);
        }
    }
}
