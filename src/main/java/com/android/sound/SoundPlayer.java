/*
 * Plays raw 8000 Hz PCM clips through one streaming AudioTrack that the first non-empty clip
 * creates and starts, so each later clip queues behind the earlier ones.
 */
package com.android.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays received clips: 8000 Hz mono 16-bit PCM.
 */
public class SoundPlayer {
	private AudioTrack __track = null;

	public void Play(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return;
		if (__track == null) {
			int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least 4096 bytes, even if the platform minimum is smaller.
			__track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
			__track.play();
		}
		__track.write(bytes, 0, bytes.length);
	}
}
