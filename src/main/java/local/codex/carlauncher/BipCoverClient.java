/*
 * Fetches cover images from a bonded phone and hands them to a listener on the main handler's
 * thread. setDevice opens a Session for a valid address and starts connecting it at once with a
 * handle-less request. request records the latest wanted handle, answers from the cache when it
 * can, and otherwise queues one download at a time on the shared IO thread. Each result is posted
 * back to main, where the busy flag, cache, backoff and wanted handle are updated and a newer
 * wanted handle is chased. A Session lasts until stop or a device change closes it; a failed
 * download closes only its socket, so the next request reconnects.
 */
package local.codex.carlauncher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Retrieves album art from a paired phone over the Bluetooth Basic Imaging
 * Profile, caching a few decoded covers by image handle.
 */
final class BipCoverClient {
    /**
     * Static and single-threaded, so downloads from every client instance run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Runs the per-call watchdogs that close a socket still busy after ten seconds.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor();

    private final Handler main;
    private final BiConsumer<String, Bitmap> listener;
    /**
     * Holds up to four bitmaps, since LruCache counts each entry as one unless sizeOf is
     * overridden; emptied on stop and on any failed download.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(4);
    private Session session;
    /**
     * True from queueing a download until its posted result runs on main, which keeps at most one
     * download in flight.
     */
    private boolean busy;
    /**
     * Latest handle asked for, empty meaning none; each finished download compares against it to
     * chase a newer request.
     */
    private String wanted = "";
    /**
     * elapsedRealtime before which request starts nothing after a failure; zero when no backoff
     * applies.
     */
    private long retryAfter;

    BipCoverClient(Handler main, BiConsumer<String, Bitmap> listener) {
        this.main = main;
        this.listener = listener;
    }

    /**
     * The same address keeps the session and cache; any other address resets everything, and only
     * a valid one gets a new session.
     */
    void setDevice(String address) {
        Session current = session;
        if (current != null && current.address.equals(address)) return;
        stop();
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            session = new Session(address);
            request(null);
        }
    }

    void stop() {
        Session current = session;
        if (current != null) current.close();
        session = null;
        wanted = "";
        images.evictAll();
        retryAfter = 0L;
    }

    Bitmap cached(String handle) {
        return images.get(handle);
    }

    /**
     * The lambda below captures this call's handle, while the posted handler reads wanted again,
     * since later calls may have changed it.
     */
    void request(String handle) {
        wanted = handle == null ? "" : handle;
        Session current = session;
        // Without a handle there is nothing to do once the session is connected.
        if (current == null || (wanted.isEmpty() && current.ready)) {
            return;
        }
        Bitmap cached = wanted.isEmpty() ? null : images.get(wanted);
        if (cached != null) {
            listener.accept(handle, cached);
            return;
        }
        // Skipping loses nothing: a running download calls request(wanted) when it ends unless its
        // own handle is still the wanted one, and a failure schedules a retry after the backoff.
        if (busy || SystemClock.elapsedRealtime() < retryAfter) return;

        busy = true;
        IO.execute(() -> {
            Bitmap bitmap;
            IOException failure;
            try {
                // A null or empty handle only connects; Session.image returns null once the socket
                // and OBEX session are up.
                bitmap = current.image(handle == null || handle.isEmpty()
                        ? null : handle);
                failure = null;
            } catch (IOException ex) {
                bitmap = null;
                failure = ex;
            }
            final IOException result = failure;
            final Bitmap image = bitmap;
            main.post(() -> {
                busy = false;
                // The session was replaced or stopped meanwhile, so the result is dropped; after
                // stop the session is null and this call returns at once.
                if (session != current) {
                    request(wanted);
                    return;
                }
                if (result != null) {
                    images.evictAll();
                    // The retry fires at 15.5 s, after the 15 s backoff ends, so the retryAfter
                    // check does not block it, and only while the same session is current.
                    retryAfter = SystemClock.elapsedRealtime() + 15_000L;
                    Log.d("CarHomeBluetooth", "BIP cover download unavailable", result);
                    main.postDelayed(() -> {
                        if (session == current) request(wanted);
                    }, 15_500L);
                    return;
                }
                retryAfter = 0L;
                if (image == null) {
                    // Connection succeeded without an image; fetch a handle
                    // that was requested in the meantime.
                    Log.i("CarHomeBluetooth", "BIP session connected; awaiting track image handle");
                    if (!wanted.isEmpty()) request(wanted);
                    return;
                }
                // Cached under the handle it was fetched for even if no longer wanted, so
                // switching back can be answered from the cache.
                images.put(handle, image);
                Log.i("CarHomeBluetooth", "BIP cover received " + image.getWidth()
                        + "x" + image.getHeight());
                if (handle.equals(wanted)) listener.accept(handle, image);
                else request(wanted);
            });
        });
    }

    /** One live OBEX session; close() may be called from another thread. */
    private static final class Session {
        final String address;
        /**
         * Volatile because the watchdog thread and close() clear it while the IO thread uses it.
         */
        private volatile BluetoothSocket socket;
        private BipObex obex;
        private volatile boolean closed;
        private volatile boolean ready;

        Session(String address) {
            this.address = address;
        }

        /**
         * Runs on the IO thread; connects on the first call and reuses the socket and OBEX session
         * after that.
         */
        Bitmap image(String handle) throws IOException {
            // Any API level other than 28 fails every call, which request handles like any other
            // download failure, with backoff.
            if (Build.VERSION.SDK_INT != 28) {
                throw new IOException("Unsupported BIP transport API");
            }
            // Closing the socket after ten seconds makes a connect or read still blocked at that
            // point end with an exception.
            ScheduledFuture<?> watchdog = DEADLINES.schedule(this::closeSocket,
                    10, TimeUnit.SECONDS);
            try {
                if (closed) throw new IOException("BIP session stopped");
                if (socket == null) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        throw new IOException("Bluetooth off");
                    }
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        throw new IOException("Device not paired");
                    }
                    // createInsecureL2capSocket(int) is hidden, so it is reached by reflection.
                    try {
                        socket = (BluetoothSocket) BluetoothDevice.class
                                .getMethod("createInsecureL2capSocket", int.class)
                                .invoke(device, 4097);
                    } catch (ReflectiveOperationException ex) {
                        throw new IOException("Classic BIP transport unavailable", ex);
                    }
                    // Catches a close() that ran after the check above, before a socket existed
                    // for it to close.
                    if (closed) throw new IOException("BIP session stopped");
                    socket.connect();
                    obex = new BipObex(socket.getInputStream(),
                            socket.getOutputStream());
                    obex.connect();
                    ready = true;
                }
                if (handle == null) return null;
                byte[] data = obex.image(handle);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // A header that fails to decode leaves non-positive sizes; images over 16 million
                // pixels are refused before a full decode.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
                    throw new IOException("Invalid BIP image dimensions");
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Halves until the longer side fits 640: for 2000x1500, 2000 gives 2, then 1000
                // gives 4, and 500 stops, decoding about 500x375.
                while (Math.max(bounds.outWidth, bounds.outHeight)
                        / decode.inSampleSize > 640) {
                    decode.inSampleSize *= 2;
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                if (decoded == null) throw new IOException("BIP image decoding failed");
                return decoded;
            } catch (IOException | RuntimeException ex) {
                closeSocket();
                obex = null;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            } finally {
                watchdog.cancel(false);
                // A close() that found no socket yet leaves this one open; closing it here keeps a
                // stopped session from holding it.
                if (closed) closeSocket();
            }
        }

        void close() {
            closed = true;
            closeSocket();
        }

        /**
         * Does nothing more once the socket is null; called from the IO thread, the watchdog
         * thread and close().
         */
        private void closeSocket() {
            ready = false;
            BluetoothSocket current = socket;
            socket = null;
            if (current != null) try { current.close(); } catch (IOException ignored) {}
        }
    }
}
