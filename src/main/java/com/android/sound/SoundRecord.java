package com.android.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.qualarix.UdpHelper;

import java.util.Arrays;

/**
 * Records 8000 Hz mono 16-bit PCM while the talk icon is held and sends each chunk to the host
 * as a type-7 packet.
 */
public class SoundRecord {
	static final int CHUNK = 1024;
	private AudioRecord __recorder = null;

	public void Recorder() {
		if (__recorder == null) {
			int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			__recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, CHUNK * 4));
			__recorder.startRecording();
		}
		byte[] packet = new byte[CHUNK + 1];
		int n = __recorder.read(packet, 1, CHUNK);
		if (n <= 0)
			return;
		packet[0] = 7;
		UdpHelper.SendMsg(UdpHelper.GetDefUDP(), UdpHelper.__adress, Arrays.copyOf(packet, n + 1));
	}

	public void stopRecord() {
		if (__recorder == null)
			return;
		__recorder.stop();
		__recorder.release();
		__recorder = null;
	}
}
