/*
 * Plays 16-bit PCM audio through a streaming AudioTrack: init builds and starts the track,
 * playBuffer writes bytes into it, and release stops and frees it.
 */
package meltenor.cam.wifiavin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The sound of the camera: plays the 16-bit PCM that the native library hands on.
 */
public class Aout {
	private static final String TAG = "Aout";
	private AudioTrack mAudioTrack;

	public void init(int sampleRateInHz, int channels, int samples) {
		Log.d(TAG, sampleRateInHz + " Hz, " + channels + " channels, " + samples + " samples");
		// Any channel count other than 1 is played as stereo.
		int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least the platform minimum and holds one block at two bytes per sample,
		// e.g. 1024 samples in stereo need 4096 bytes.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, samples * channels * 2), AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void playBuffer(byte[] audioData, int bufferSize, int nbSamples) {
		// Writes are dropped before init and after release.
		if (mAudioTrack != null) {
			mAudioTrack.write(audioData, 0, bufferSize);
		}
	}

	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
