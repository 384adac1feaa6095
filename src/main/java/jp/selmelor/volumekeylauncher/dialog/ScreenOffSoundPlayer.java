package jp.selmelor.volumekeylauncher.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * For the wakeup option: while the screen is off, plays silence on the music stream, so the volume
 * keys change the music volume and the volume broadcast that wakes the screen is sent.
 */
public final class ScreenOffSoundPlayer {
    /**
     * One second of silence, played in a loop.
     */
    private static final int SAMPLE_RATE = 8000;

    /**
     * The music volume from before the screen went off. A volume of 0 is raised to 1 so that a
     * press in either direction changes it; the broadcast of that raise (saved volume 0, volume 1) must
     * not wake the screen, and the volume goes back to 0 when the screen comes on.
     */
    public int savedVolume;

    private AudioTrack track;

    public final IntentFilter screenFilter = new IntentFilter();

    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // A second SCREEN_OFF while playing is ignored, and so is the event when the
                // feature is off.
                if (track != null || !AppPreferences.isEnabled() || !ExtendedAccessibilityService.instance.settings.wakeup)
                    return;
                savedVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (savedVolume == 0)
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                // 8000 Hz mono 16-bit needs 2 bytes a frame: 16000 bytes hold 8000 frames, one
                // second.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * 2, AudioTrack.MODE_STATIC);
                // A fresh array is all zeros, which is silence in 16-bit PCM.
                track.write(new byte[SAMPLE_RATE * 2], 0, SAMPLE_RATE * 2);
                // Loops frames 0 to 8000; a count of -1 repeats until stop.
                track.setLoopPoints(0, SAMPLE_RATE, -1);
                track.play();
            } else if (track != null) {
                track.stop();
                track.release();
                track = null;
                // Only a volume raised from 0 is put back; any other level stays as the user left
                // it.
                if (savedVolume == 0)
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }
    };

    public ScreenOffSoundPlayer() {
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    }
}
