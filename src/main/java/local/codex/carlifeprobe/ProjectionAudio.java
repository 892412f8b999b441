/*
 * Receives PCM frames from the projection transport and writes them to one streaming AudioTrack,
 * building a new track whenever the sample rate or channel count changes. Both methods synchronize
 * on the instance, so a reset from another thread cannot release the track in the middle of a
 * write.
 */
package local.codex.carlifeprobe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.baidu.carlife.sdk.receiver.TransportListener;

/** Plays the phone's audio that arrives over the projection link. */
final class ProjectionAudio implements TransportListener {
    private AudioTrack track;
    private int sampleRate;
    private int channelCount;

    @Override
    public synchronized void onAudioFrame(int sampleRate, int channelCount, byte[] pcm) {
        // A new format needs a new track.
        if (track == null || sampleRate != this.sampleRate || channelCount != this.channelCount) {
            reset();
            // Only a count of 1 is played as mono; every other count is played as stereo.
            int mask = channelCount == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The buffer holds at least one whole frame: a frame larger than the platform minimum
            // sets the size instead.
            int buffer = Math.max(AudioTrack.getMinBufferSize(sampleRate, mask,
                    AudioFormat.ENCODING_PCM_16BIT), pcm.length);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask,
                    AudioFormat.ENCODING_PCM_16BIT, buffer, AudioTrack.MODE_STREAM);
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            track.play();
        }
        // In stream mode this write blocks until the frame fits into the buffer, which paces the
        // thread delivering frames.
        track.write(pcm, 0, pcm.length);
    }

    /** Stops and releases the track, as on a detach; the next frame starts a new one. */
    synchronized void reset() {
        if (track == null) return;
        try {
            // stop() can throw IllegalStateException on a track that is not playing; release()
            // still runs so the track is always freed.
            track.stop();
        } catch (IllegalStateException ignored) {
        }
        track.release();
        track = null;
    }
}
