/*
 * Tracks Android media sessions, plus sessions reached through Bluetooth media browser services,
 * and reports the one worth showing to a listener as a Snapshot, or null when none qualifies.
 * start connects the browsers and begins a refresh loop on the main Handler that re-reads active
 * sessions every two seconds. Controller callbacks and browser connections also rerun select,
 * which scores candidates and publishes the winner. Artwork from content URIs is decoded on one
 * background thread and posted back to the main Handler, where a per-entry revision counter drops
 * results that arrive after the track changed or the entry closed.
 */
package local.codex.carlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class StandardMediaSource {
	private final Context context;
	private final Handler main;
	private final Consumer<Snapshot> listener;
	/**
	 * Keyed by session token; add skips tokens already present, so a session reached both ways
	 * keeps whichever entry came first, and insertion order decides ties in select.
	 */
	private final Map<MediaSession.Token, Entry> entries = new LinkedHashMap<>();
	private final List<MediaBrowser> browsers = new ArrayList<>();
	/**
	 * A single thread, so artwork decodes run one at a time in request order.
	 */
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	/**
	 * Kept in a field so removeCallbacks can cancel the exact Runnable that was posted.
	 */
	private final Runnable poll = this::refresh;
	/**
	 * The entry last published; select gives it a one-point bonus so equal candidates do not flip
	 * back and forth.
	 */
	private Entry selected;
	private boolean started;

	StandardMediaSource(Context context, Handler main, Consumer<Snapshot> listener) {
		this.context = context;
		this.main = main;
		this.listener = listener;
	}

	void start() {
		// Repeated calls while running do nothing, so browsers connect only once per start.
		if (started) return;
		started = true;
		connectBrowsers();
		refresh();
	}

	void stop() {
		started = false;
		main.removeCallbacks(poll);
		for (MediaBrowser browser : browsers) browser.disconnect();
		browsers.clear();
		for (Entry entry : entries.values()) entry.close();
		entries.clear();
		selected = null;
		// null tells the listener that nothing is playing.
		listener.accept(null);
	}

	void refresh() {
		if (!started) return;
		// Cancels the pending poll so a direct call does not leave two loops running.
		main.removeCallbacks(poll);
		Set<MediaSession.Token> live = new HashSet<>();
		for (MediaController controller : MediaAccess.sessions(context)) {
			live.add(controller.getSessionToken());
			add(controller, false);
		}
		Iterator<Entry> it = entries.values().iterator();
		while (it.hasNext()) {
			Entry entry = it.next();
			// Browser entries are exempt from this liveness check; they leave only through their
			// connection callbacks or onSessionDestroyed.
			if (!entry.browser && !live.contains(entry.controller.getSessionToken())) {
				entry.close();
				it.remove();
			}
		}
		select();
		// Reschedules itself, so polling continues every 2 s until stop.
		main.postDelayed(poll, 2000);
	}

	private void add(MediaController controller, boolean browser) {
		if (entries.containsKey(controller.getSessionToken())) return;
		Entry entry = new Entry(controller, browser);
		entries.put(controller.getSessionToken(), entry);
		try {
			// If registration throws, the entry stays in the map without change events and is
			// re-read only by polling.
			controller.registerCallback(entry.events, main);
		} catch (RuntimeException ignored) {
		}
	}

	private void connectBrowsers() {
		Set<ComponentName> services = new LinkedHashSet<>();
		// Two fixed Bluetooth services are always tried, plus any MediaBrowserService whose
		// package passes bluetooth(); the LinkedHashSet drops duplicates and keeps this order.
		services.add(new ComponentName("com.android.bluetooth", "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService"));
		services.add(new ComponentName("com.android.bluetooth", "com.android.bluetooth.a2dpsink.mbs.A2dpMediaBrowserService"));
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(MediaBrowserService.SERVICE_INTERFACE), 0)) {
			if (bluetooth(info.serviceInfo.packageName))
				services.add(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		}
		for (ComponentName service : services) {
			if (context.getPackageManager().resolveService(new Intent().setComponent(service), 0) == null) continue;
			// The callback needs its own browser, which does not yet exist when the callback is
			// built, so this slot is filled right after construction.
			final MediaBrowser[] holder = new MediaBrowser[1];
			MediaBrowser browser = new MediaBrowser(context, service, new MediaBrowser.ConnectionCallback() {
				private MediaSession.Token token;
				@Override public void onConnected() {
					// A connection that completes after stop is ignored.
					if (!started) return;
					try {
						token = holder[0].getSessionToken();
						add(new MediaController(context, token), true);
						select();
					} catch (RuntimeException ignored) {
					}
				}
				@Override public void onConnectionSuspended() { remove(); }
				@Override public void onConnectionFailed() { remove(); }
				private void remove() {
					// If onConnected never set token, the lookup uses null and removes nothing,
					// but selection still reruns.
					Entry entry = entries.remove(token);
					if (entry != null) entry.close();
					select();
				}
			}, null);
			holder[0] = browser;
			browsers.add(browser);
			// A browser that fails to connect stays in the list so stop still disconnects it.
			try { browser.connect(); } catch (RuntimeException ignored) { }
		}
	}

	private void select() {
		if (!started) return;
		// An empty saved source accepts any Bluetooth-looking provider; otherwise only that exact
		// package qualifies. This app's own session is always skipped.
		String preferredSource = context.getSharedPreferences("media_access", Context.MODE_PRIVATE).getString("source", "");
		Entry best = null;
		int bestScore = -1;
		for (Entry entry : entries.values()) {
			try {
				String provider = entry.controller.getPackageName();
				if (provider.equals(context.getPackageName())
						|| (preferredSource.isEmpty() ? !bluetooth(provider) : !provider.equals(preferredSource))) continue;
				MediaMetadata metadata = entry.controller.getMetadata();
				PlaybackState playback = entry.controller.getPlaybackState();
				// Sessions with no metadata, no playback state, STATE_NONE, STATE_ERROR or an
				// empty title are not candidates.
				if (metadata == null || playback == null || playback.getState() == PlaybackState.STATE_NONE
						|| playback.getState() == PlaybackState.STATE_ERROR || title(metadata).isEmpty()) continue;
				// Playing scores 10 and any other remaining state 1, plus 1 for the current
				// selection. A paused selected entry (2) loses to a playing one (10), but of two
				// playing entries the selected one (11) keeps its place.
				int score = playback.getState() == PlaybackState.STATE_PLAYING ? 10 : 1;
				if (entry == selected) score++;
				if (score > bestScore) {
					best = entry;
					bestScore = score;
				}
			} catch (RuntimeException ignored) {
			}
		}
		// best stays null when nothing qualifies or every candidate threw.
		selected = best;
		if (selected == null) {
			listener.accept(null);
			return;
		}
		try {
			selected.publish();
		} catch (RuntimeException ignored) {
			// If publishing throws, the selection is dropped instead of pointing at a failing
			// session.
			selected = null;
			listener.accept(null);
		}
	}

	private static boolean bluetooth(String provider) {
		// Case-insensitive substring match on the package name.
		String name = provider.toLowerCase(Locale.ROOT);
		return name.contains("bluetooth") || name.contains("avrcp") || name.contains("a2dp")
				|| name.contains("btmusic") || name.contains(".bt.");
	}

	static String title(MediaMetadata metadata) {
		String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
		// Falls back to the display title when the title is missing or blank; the result is never
		// null.
		if (title == null || title.trim().isEmpty())
			title = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
		return title == null ? "" : title;
	}

	// key: VendorBluetooth.PLAY, PAUSE, NEXT or PREVIOUS
	boolean command(int key) {
		// Read once so the same entry is used for the whole call.
		Entry entry = selected;
		if (entry == null) return false;
		try {
			PlaybackState playback = entry.controller.getPlaybackState();
			// With no playback state the action mask is 0, so every key is refused.
			long actions = playback == null ? 0L : playback.getActions();
			MediaController.TransportControls controls = entry.controller.getTransportControls();
			// A key is sent only if the session advertises a matching action; ACTION_PLAY_PAUSE
			// counts for both play and pause. Any other key returns false.
			if (key == VendorBluetooth.NEXT && (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0) controls.skipToNext();
			else if (key == VendorBluetooth.PREVIOUS && (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0) controls.skipToPrevious();
			else if (key == VendorBluetooth.PLAY && (actions & (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE)) != 0) controls.play();
			else if (key == VendorBluetooth.PAUSE && (actions & (PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)) != 0) controls.pause();
			else return false;
			return true;
		} catch (RuntimeException ignored) {
			// A throwing controller triggers an immediate refresh to resync entries and the
			// selection.
			refresh();
			return false;
		}
	}

	/**
	 * One tracked session with its cached artwork and the state that decides when to reload it.
	 */
	private final class Entry {
		final MediaController controller;
		final boolean browser;
		Bitmap cover;
		/**
		 * Bumped on a track change or on close; a pending decode applies its bitmap only if the
		 * revision it captured still matches.
		 */
		int revision;
		String artworkKey = "";
		MediaMetadata last;
		/**
		 * elapsedRealtime of the last content-URI decode request; 0 allows an immediate attempt.
		 */
		long lastArtAttempt;
		final MediaController.Callback events = new MediaController.Callback() {
			// Any metadata or state change reruns selection, which republishes whichever entry
			// wins.
			@Override public void onMetadataChanged(MediaMetadata metadata) { select(); }
			@Override public void onPlaybackStateChanged(PlaybackState playbackState) { select(); }
			@Override public void onSessionDestroyed() {
				close();
				entries.remove(controller.getSessionToken());
				select();
			}
		};

		Entry(MediaController controller, boolean browser) {
			this.controller = controller;
			this.browser = browser;
		}

		void close() {
			// Bumping the revision also voids any decode still in flight for this entry.
			revision++;
			try { controller.unregisterCallback(events); } catch (RuntimeException ignored) { }
		}

		void publish() {
			MediaMetadata metadata = controller.getMetadata();
			PlaybackState playback = controller.getPlaybackState();
			String artUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
			if (artUri == null) artUri = metadata.getString(MediaMetadata.METADATA_KEY_ART_URI);
			if (artUri == null) artUri = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI);
			// Title, artist, album, media ID and art URI together identify the track; when any
			// part changes the cached cover is cleared. Null parts become the text null, so
			// comparisons stay consistent.
			String provenance = title(metadata) + "|" + metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
					+ "|" + metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
					+ "|" + metadata.getDescription().getMediaId() + "|" + artUri;
			if (!artworkKey.equals(provenance)) {
				artworkKey = provenance;
				cover = null;
				revision++;
				lastArtAttempt = 0L;
			}
			if (cover == null) {
				// Embedded bitmaps are tried in order: album art, art, then display icon.
				cover = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
				if (cover == null) cover = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
				if (cover == null) cover = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
			}
			// Only content URIs are decoded, at most once per 10 s per entry, so repeated
			// publishes for one track do not pile up decodes.
			if (cover == null && artUri != null && "content".equals(Uri.parse(artUri).getScheme())
					&& SystemClock.elapsedRealtime() - lastArtAttempt > 10000) {
				lastArtAttempt = SystemClock.elapsedRealtime();
				// Captured so the result can be matched against the entry's revision when it
				// arrives.
				int requested = revision;
				String requestedUri = artUri;
				decoder.execute(() -> {
					try {
						Bitmap decoded = WallpaperStore.decodeImage(context, Uri.parse(requestedUri), 640);
						main.post(() -> {
							// Dropped if stopped, closed or the track changed since the request;
							// otherwise stored, and republished through select if this entry is
							// still selected.
							if (started && requested == revision) {
								cover = decoded;
								if (selected == this) select();
							}
						});
					} catch (Exception ignored) { }
				});
			}
			// cover may still be null here; a finished decode republishes with the image.
			listener.accept(new Snapshot(metadata, playback, cover, controller.getPackageName()));
		}
	}

	/**
	 * The values published to the listener for one update; cover may be null.
	 */
	static final class Snapshot {
		final MediaMetadata metadata;
		final PlaybackState playback;
		final Bitmap cover;
		final String provider;
		Snapshot(MediaMetadata metadata, PlaybackState playback, Bitmap cover, String provider) {
			this.metadata = metadata;
			this.playback = playback;
			this.cover = cover;
			this.provider = provider;
		}
	}
}
