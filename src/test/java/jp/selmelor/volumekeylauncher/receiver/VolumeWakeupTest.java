package jp.selmelor.volumekeylauncher.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import jp.selmelor.volumekeylauncher.BillingActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * Volume wake-up: with the screen off the service keeps the music stream going,
 * so a volume key changes its volume and VolumeReceiver wakes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeWakeupTest {
    Application app;
    AudioManager audio;
    PowerManager power;
    ExtendedAccessibilityService s;
    /**
     * Every track the service hands audio data to, collected by the listener set in setUp.
     */
    final List<AudioTrack> tracks = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityState.setDirty(false);
        AppPreferences.setEnabled(true);
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_wakeup), true).commit();
        // The service is listed as enabled in secure settings, as after the user switched it on.
        // The launcher and the wake-up preference are on too.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, ExtendedAccessibilityService.class).flattenToString());
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Set before the service starts, so no track it writes to is missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        s = Robolectric.setupService(ExtendedAccessibilityService.class);
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts reach receivers only through the main looper, so idling runs them before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void screen(boolean on) {
        // Set before the broadcast, so receivers that ask isInteractive see the new state.
        shadowOf(power).setIsInteractive(on);
        send(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF);
    }

    /** The system's broadcast after a volume key changed the music volume; true if it woke the screen. */
    boolean volume(int level) {
        // Cleared so that a lock returned below can only have been taken by this broadcast.
        ShadowPowerManager.clearWakeLocks();
        // Setting the level the stream already has is no change. Callers pass a new level wherever
        // they expect a wake.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        send("android.media.VOLUME_CHANGED_ACTION");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        if (lock == null)
            return false;
        // A wake-up takes the lock once and releases it at once; a lock still held fails the test.
        assertFalse(lock.isHeld());
        return shadowOf(lock).getTimesHeld() == 1;
    }

    boolean wakeupPreference() {
        return AppPreferences.preferences.getBoolean(app.getString(R.string.key_wakeup), false);
    }

    @Test
    public void volumeKeyWakesTheScreen() {
        // Starting from 0 makes the raise to 1 visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        screen(false);
        // silence plays on the music stream, raised from 0 to 1 so either key changes it
        assertEquals(1, tracks.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the raise itself does not wake the screen
        assertFalse(volume(1));
        // Going from 1 to 2 is a real change.
        assertTrue(volume(2));
        assertTrue(wakeupPreference());
        screen(true);
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        // Turning the screen on puts back the 0 that the raise replaced.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a second screen-off starts the sound again; the volume stays where it was
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        screen(false);
        assertEquals(2, tracks.size());
        // A volume above 0 is not raised.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(volume(5));
        screen(true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wakeupRules() {
        shadowOf(power).setIsInteractive(false);
        // a change made while the volume panel is held only keeps the panel's time going
        s.keyState.refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(volume(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(s.keyState.active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(s.keyState.active);
        // With the panel released, the same dark screen now wakes.
        assertTrue(volume(5));
        // a screen that is on, the launcher off, the preference off
        shadowOf(power).setIsInteractive(true);
        assertFalse(volume(6));
        shadowOf(power).setIsInteractive(false);
        AppPreferences.setEnabled(false);
        assertFalse(volume(7));
        AppPreferences.setEnabled(true);
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_wakeup), false).commit();
        assertFalse(volume(8));
        // after the trial the screen wakes once, the preference turns off and the purchase screen opens
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_wakeup), true).commit();
        AppPreferences.endTrial();
        assertTrue(volume(9));
        assertFalse(wakeupPreference());
        // getNextStartedActivity also takes the start off the queue.
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With the preference now off, later changes do nothing.
        assertFalse(volume(10));
    }
}
