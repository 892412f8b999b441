/*
 * Merges one view of "now playing" from two sources: a standard media-session source and a vendor
 * Bluetooth music service. It tries the standard source first, and uses the vendor link only when
 * no standard snapshot exists and the stored setting allows it. Vendor binder calls run on a
 * single worker thread. Their results and callbacks are posted back to the main handler, and a
 * generation counter discards any result that arrives after the link or binder has changed. Each
 * change builds an immutable State and pushes it to every registered observer.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class BluetoothMusicSession {
    /**
     * One shared session per process, created on first get() and never cleared by the code here.
     */
    private static BluetoothMusicSession instance;
    private final Context context;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<Consumer<State>> observers = new LinkedHashSet<>();
    private final StandardMediaSource standard;
    private final BluetoothArtwork artwork;
    private final BluetoothTrack track = new BluetoothTrack();
    private final BluetoothTrack standardTrack = new BluetoothTrack();
    /**
     * Posted to the main handler so that the vendor link is considered only after the standard
     * source has had time to report.
     */
    private final Runnable fallback = this::updateSource;
    private final Runnable poll = this::refresh;
    private final Runnable delayedStop = this::stop;

    private VendorBluetooth.Link link;
    private IBinder binder;
    private MusicEvents events;
    private VendorBluetooth.Music music;
    private Bitmap cover;
    private MediaMetadata coverMetadata;
    private PlaybackState mediaState;
    /**
     * A position of -1 means no vendor position is known; clearClock() restores this together with
     * a zero duration and play state.
     */
    private long mediaDuration, position = -1L, duration, updated;
    private float speed;
    private StandardMediaSource.Snapshot standardSnapshot;
    /**
     * The generation is bumped whenever the vendor binder is replaced or torn down. Posted worker
     * results compare it against the value they captured and drop themselves on a mismatch.
     */
    private int playState, generation;
    /**
     * The polling flag stops overlapping refreshes, and the acting flag allows only one vendor
     * command in flight at a time.
     */
    private boolean started, polling, acting;

    static BluetoothMusicSession get(Context context) {
        // Holds the application context so that the singleton does not keep an activity alive.
        if (instance == null) instance = new BluetoothMusicSession(context.getApplicationContext());
        return instance;
    }

    private BluetoothMusicSession(Context context) {
        this.context = context;
        standard = new StandardMediaSource(
                context,
                main,
                this::onStandardSnapshot
        );
        artwork = new BluetoothArtwork(
                context,
                main,
                this::onCoverChanged
        );
        artwork.setPlaybackListener(this::onMediaStateChanged);
    }

    static void refreshStandard() {
        final BluetoothMusicSession active = instance;
        if (active == null) return;
        // The refresh and the source re-check run on the main thread, like every other state
        // change here.
        active.main.post(() -> {
            active.standard.refresh();
            active.updateSource();
        });
    }

    State state() { return new State(this); }

    void onStandardSnapshot(
            StandardMediaSource.Snapshot snapshot
    ) {
        if (snapshot == null) {
            standardTrack.clear();
        } else {
            // Clears the remembered track when the snapshot comes from a different provider, so
            // data from the previous app is not carried into the new one.
            if (standardSnapshot == null
                    || !standardSnapshot.provider
                    .equals(snapshot.provider)) {
                standardTrack.clear();
            }
            standardTrack.update(new String[]{
                    StandardMediaSource.title(
                            snapshot.metadata
                    ),
                    snapshot.metadata.getString(
                            MediaMetadata.METADATA_KEY_ARTIST
                    ),
                    snapshot.metadata.getString(
                            MediaMetadata.METADATA_KEY_ALBUM
                    )
            }, snapshot.playback.getPosition());
        }
        standardSnapshot = snapshot;
        // A live standard snapshot always wins and tears the vendor link down. Losing it re-arms
        // the fallback after one second, and the removeCallbacks call keeps only one check
        // pending.
        if (snapshot != null) {
            stopVendor();
        } else {
            main.removeCallbacks(fallback);
            main.postDelayed(fallback, 1000L);
        }
        publish();
    }

    void onCoverChanged(
            MediaMetadata metadata,
            Bitmap bitmap
    ) {
        coverMetadata = metadata;
        cover = bitmap;
        publish();
    }

    void onMediaStateChanged(
            PlaybackState state,
            Long mediaDuration
    ) {
        mediaState = state;
        this.mediaDuration = mediaDuration;
        publish();
    }

    void observe(Consumer<State> observer) {
        // Cancels a pending delayed stop, so that removing and re-adding an observer within 800 ms
        // keeps the sources running.
        main.removeCallbacks(delayedStop);
        observers.add(observer);
        if (!started) start();
        // The new observer gets the current state at once instead of waiting for the next change.
        observer.accept(new State(this));
    }

    void remove(Consumer<State> observer) {
        observers.remove(observer);
        // Stopping is delayed; stop() checks again and does nothing if an observer was added in
        // the meantime.
        if (observers.isEmpty()) main.postDelayed(delayedStop, 800L);
    }

    private void start() {
        started = true;
        standard.start();
        main.postDelayed(fallback, 1200L);
    }

    private void updateSource() {
        if (!started) return;
        if (standardSnapshot != null) {
            stopVendor();
            return;
        }
        // The "vendor_bluetooth" preference defaults to enabled. When it is off, the vendor side
        // is shut down and observers are told.
        if (!context.getSharedPreferences(HomeActivity.class.getName(), Context.MODE_PRIVATE)
                .getBoolean("vendor_bluetooth", true)) {
            stopVendor();
            publish();
            return;
        }
        // A link is created only while none exists. If open() fails, observers are notified so
        // they can show the unavailable state.
        if (link == null && VendorBluetooth.supported(context)) {
            artwork.start();
            link = new VendorBluetooth.Link(context, VendorBluetooth.MUSIC, this::serviceChanged);
            if (!link.open()) publish();
        }
    }

    private void stop() {
        // This guard makes a stale delayed stop harmless.
        if (!observers.isEmpty()) return;
        started = false;
        main.removeCallbacks(fallback);
        standard.stop();
        standardSnapshot = null;
        stopVendor();
    }

    private void stopVendor() {
        // Bumping the generation first makes any worker reply still in flight for the old link
        // discard itself.
        generation++;
        main.removeCallbacks(poll);
        // unregister() reads the current binder, so it must run before the binder is cleared
        // below.
        unregister();
        if (link != null) link.close();
        link = null;
        binder = null;
        acting = polling = false;
        music = null;
        track.clear();
        clearClock();
        cover = null;
        coverMetadata = null;
        artwork.stop();
    }

    private void serviceChanged(IBinder next) {
        // The old callback is unregistered against the old binder before the field is overwritten.
        unregister();
        generation++;
        binder = next;
        acting = polling = false;
        main.removeCallbacks(poll);
        if (next == null) {
            music = null;
            track.clear();
            clearClock();
            artwork.setDevice(null);
            publish();
            return;
        }
        // The new callback object is stored in the events field. Callbacks from any earlier object
        // then fail the events == this check in deliver().
        final MusicEvents registered = events = new MusicEvents();
        worker.execute(() -> {
            try { VendorBluetooth.registerMusic(next, registered, true); }
            catch (android.os.RemoteException | RuntimeException e) { Log.d("CarHomeBluetooth", "Music callback unavailable", e); }
        });
        // Polls immediately instead of waiting for the first callback.
        refresh();
    }

    private void unregister() {
        IBinder oldBinder = binder;
        MusicEvents oldEvents = events;
        // Nulling the events field right away stops queued deliveries from the old callback, even
        // though the actual unregistration happens later on the worker.
        events = null;
        if (oldBinder == null || oldEvents == null) return;
        worker.execute(() -> {
            try { VendorBluetooth.registerMusic(oldBinder, oldEvents, false); }
            catch (android.os.RemoteException | RuntimeException ignored) { }
        });
    }

    private void refresh() {
        main.removeCallbacks(poll);
        // A poll already in flight suppresses this one. stopVendor() and serviceChanged() reset
        // the flag, because a discarded reply never does.
        if (binder == null || polling) return;
        polling = true;
        int expected = generation;
        IBinder target = binder;
        worker.execute(() -> {
            try {
                final VendorBluetooth.Music next = VendorBluetooth.music(target);
                main.post(() -> {
                    // Replies from an older generation return early and leave all state untouched.
                    if (expected != generation) return;
                    polling = false;
                    String old = music != null && music.device != null ? music.device.address : "";
                    String nextAddress = next.connected && next.device != null ? next.device.address : "";
                    music = next;
                    // Clears the track, clock and cover when the device address changes or the
                    // device disconnects. For example, switching phones from address A to address
                    // B drops the old song before the new one is shown.
                    if (!old.equals(nextAddress) || !next.connected) {
                        track.clear();
                        clearClock();
                        cover = null;
                        coverMetadata = null;
                    }
                    if (next.connected) updateTrack(next.track);
                    artwork.setDevice(nextAddress.isEmpty() ? null : nextAddress);
                    publish();
                    // Polling continues every 900 ms after a successful read, and backs off to
                    // 1600 ms after a failure.
                    main.postDelayed(poll, 900L);
                });
            } catch (android.os.RemoteException | RuntimeException ignored) {
                main.post(() -> {
                    if (expected != generation) return;
                    polling = false;
                    music = null;
                    track.clear();
                    clearClock();
                    artwork.setDevice(null);
                    publish();
                    main.postDelayed(poll, 1600L);
                });
            }
        });
    }

    private void updateTrack(String[] next) {
        // Passes the extrapolated current position to the track. When update reports true, the
        // vendor clock is reset so the old song's position is not applied.
        long current = new State(this).positionNow();
        if (track.update(next, current)) clearClock();
    }

    private void clearClock() { position = -1L; duration = 0L; playState = 0; }

    void command(int action) {
        // On the standard source, unsupported actions show a short toast instead of being ignored.
        if (standardSnapshot != null) {
            if (!standard.command(action)) {
                Toast.makeText(context, "当前媒体不支持此操作", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Vendor commands need a bound service, a music snapshot that reports controls, and no
        // other command already running.
        if (binder == null || acting || music == null || !music.controls) return;
        acting = true;
        IBinder target = binder;
        int expected = generation;
        worker.execute(() -> {
            boolean ok;
            try { VendorBluetooth.playback(target, action); ok = true; }
            catch (android.os.RemoteException | RuntimeException e) { ok = false; }
            final boolean accepted = ok;
            main.post(() -> {
                if (expected != generation) return;
                acting = false;
                if (!accepted) Toast.makeText(context, "操作未完成，请重试", Toast.LENGTH_SHORT).show();
                else if (action == VendorBluetooth.NEXT || action == VendorBluetooth.PREVIOUS) {
                    track.clear();
                    cover = null;
                    coverMetadata = null;
                    clearClock();
                    publish();
                }
                refresh();
            });
        });
    }

    private void publish() {
        State state = new State(this);
        // Iterates over a copy, so an observer may remove itself or others while it is being
        // notified.
        for (Consumer<State> observer : new ArrayList<>(observers)) observer.accept(state);
    }

    private final class MusicEvents extends Binder {
        /**
         * Registers the callback descriptor on this binder. enforceInterface below checks incoming
         * transactions against it.
         */
        MusicEvents() { attachInterface(null, VendorBluetooth.MUSIC_CALLBACK); }

        // Codes 1-4 are music callbacks: 3 carries the track, 4 the playback state, the rest trigger a refresh.
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // The parcel is read completely here, on the binder thread, before returning. Only the
            // decoded values are posted to the main thread.
            if (code >= 1 && code <= 4) {
                data.enforceInterface(VendorBluetooth.MUSIC_CALLBACK);
                if (code == 3) {
                    String[] next = {data.readString(), data.readString(), data.readString()};
                    deliver(() -> { updateTrack(next); publish(); });
                } else if (code == 4 && data.readInt() != 0) {
                    int nextState = data.readInt();
                    long nextPosition = data.readLong();
                    long nextDuration = data.readLong();
                    float nextSpeed = data.readFloat();
                    long nextUpdate = data.readLong();
                    deliver(() -> {
                        playState = nextState;
                        position = nextPosition;
                        duration = nextDuration;
                        speed = nextSpeed;
                        // A non-positive update time is replaced with the current elapsed time, so
                        // that positionNow() can still extrapolate from this moment.
                        updated = nextUpdate > 0L ? nextUpdate : SystemClock.elapsedRealtime();
                        publish();
                    });
                } else {
                    deliver(() -> refresh());
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private void deliver(Runnable action) {
            // Runs the action only if this callback object is still the registered one, so events
            // from a replaced or unregistered callback are dropped.
            main.post(() -> { if (events == this) action.run(); });
        }
    }

    static final class State {
        final boolean connected, available, playing, canPrevious, canNext, canToggle, controls;
        final String device, title, artist, lyric;
        final Bitmap cover;
        final long position, duration, updated;
        final float speed;

        State(BluetoothMusicSession owner) {
            StandardMediaSource.Snapshot snapshot =
                    owner.standardSnapshot;
            if (snapshot != null) {
                MediaMetadata metadata = snapshot.metadata;
                PlaybackState playback = snapshot.playback;
                connected = true;
                available = true;
                playing = playback.getState() == PlaybackState.STATE_PLAYING;
                long actions = playback.getActions();
                canPrevious = (actions
                        & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L;
                canNext = (actions
                        & PlaybackState.ACTION_SKIP_TO_NEXT) != 0L;
                // Toggling counts as available when the action matching the current state is
                // offered (pause while playing, play otherwise) or when combined play/pause is
                // offered.
                canToggle = (actions & ((playing
                        ? PlaybackState.ACTION_PAUSE
                        : PlaybackState.ACTION_PLAY)
                        | PlaybackState.ACTION_PLAY_PAUSE)) != 0L;
                controls = canPrevious || canNext || canToggle;
                device = "蓝牙连接";
                title = owner.standardTrack.song;
                artist = owner.standardTrack.artist;
                lyric = owner.standardTrack.lyric;
                cover = snapshot.cover;
                position = playback.getPosition();
                duration = metadata.getLong(
                        MediaMetadata.METADATA_KEY_DURATION
                );
                speed = playback.getPlaybackSpeed();
                updated = playback
                        .getLastPositionUpdateTime();
                return;
            }
            available = owner.binder != null;
            connected = owner.music != null && owner.music.connected;
            controls = connected && owner.music.controls;
            canToggle = canNext = canPrevious = controls;
            // Vendor cover art and media-session playback are trusted only when the artwork
            // metadata names the same track that the vendor reports. Otherwise the cover is hidden
            // and the vendor clock is used.
            boolean metaReady = owner.coverMetadata != null
                    && owner.track.matches(
                            owner.coverMetadata.getString(
                                    MediaMetadata.METADATA_KEY_TITLE
                            ),
                            owner.coverMetadata.getString(
                                    MediaMetadata.METADATA_KEY_ARTIST
                            ),
                            owner.coverMetadata.getString(
                                    MediaMetadata.METADATA_KEY_ALBUM
                            )
                    );
            PlaybackState media = connected && metaReady ? owner.mediaState : null;
            int state = media == null ? owner.playState : media.getState();
            // An explicit PLAYING or PAUSED state decides the result. Any other state, such as the
            // 0 left by clearClock(), falls back to the vendor's own playing flag when connected.
            playing = state == PlaybackState.STATE_PLAYING || state != PlaybackState.STATE_PAUSED && state != PlaybackState.STATE_PLAYING && connected && owner.music.playing;
            device = connected && owner.music.device != null ? owner.music.device.name : "蓝牙连接";
            title = connected ? owner.track.song : "";
            artist = connected ? owner.track.artist : "";
            lyric = connected ? owner.track.lyric : "";
            cover = connected && metaReady ? owner.cover : null;
            position = media == null ? owner.position : media.getPosition();
            // Prefers the media-session duration when it is positive, and otherwise uses the
            // vendor duration.
            duration = media == null || owner.mediaDuration <= 0L ? owner.duration : owner.mediaDuration;
            speed = media == null ? owner.speed : media.getPlaybackSpeed();
            updated = media == null ? owner.updated : media.getLastPositionUpdateTime();
        }

        long positionNow() {
            long value = position;
            // Extrapolates only from a known position while playing at a positive speed with a
            // timestamp. For example, a position of 10000 ms at speed 1.0 updated 2000 ms ago
            // gives 12000, and a duration of 11000 clamps that to 11000.
            if (value >= 0L && playing && speed > 0f && updated > 0L) {
                long passed = Math.max(0L, SystemClock.elapsedRealtime() - updated);
                value += (long) (passed * speed);
            }
            // An unknown position of -1 is returned as is and is never clamped.
            return duration > 0L && value >= 0L ? Math.min(value, duration) : value;
        }
    }
}
