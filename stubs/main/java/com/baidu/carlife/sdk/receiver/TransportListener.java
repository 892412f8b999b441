/*
 * Stand-in for the CarLife receiver SDK (not served by any registry): receives the phone's audio
 * frames (16-bit PCM) as they arrive over the link.
 */
package com.baidu.carlife.sdk.receiver;

public interface TransportListener {
    void onAudioFrame(int sampleRate, int channelCount, byte[] pcm);
}
