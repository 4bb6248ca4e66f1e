/*
 * Drives MainActivity's volume screen through Robolectric, setting state on the shadow
 * AudioManager and NotificationManager, then checking labels, seek bars and radios. Each test sets
 * any initial volumes or ringer mode before start builds the activity, because the screen reads
 * them on startup. Seek-bar moves are fed straight to the bar's listener, and outside changes
 * reach the screen only through systemBroadcast. Policy-access requests are answered with
 * returnFromPolicySettings, which checks the settings intent and request code the screen used.
 */
package polis.app.volumcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import polis.app.volumcontrol.helper.PolicyAccessHelper;

/**
 * The volume screen as MainActivity shows it; Robolectric's AudioManager and NotificationManager
 * play the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentVolumeControlTest {

    private Application application;
    private AudioManager audioManager;
    /**
     * Kept so tests can pause, resume or destroy the same activity after start.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    private void start() {
        // setup takes the activity through create, start and resume, so the fragment is attached
        // and resumed when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private RadioButton radio(int id) {
        return activity.findViewById(id);
    }

    private void move(int seekBarId, int progress) {
        SeekBar seekBar = bar(seekBarId);
        // The listener is called directly with fromUser true, as a drag would call it, so no touch
        // events are needed; only what the listener does with the value counts.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private void setPolicyAccess(boolean granted) {
        // Only changes the shadow's answer to isNotificationPolicyAccessGranted; nothing tells the
        // screen about it.
        shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(granted);
    }

    /** Asserts the settings screen was opened for a result with this code, and returns its result. */
    private void returnFromPolicySettings(int requestCode) {
        // Takes the next activity started for a result, so each call consumes one request; if none
        // was started, started is null and the test fails here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // RESULT_OK is sent whatever the access state, so the screen must check access itself;
        // that is why tests set the access before this call or leave it off.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    private void systemBroadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper; idling it runs the receivers before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ring, notification and system are the bars the ringer mode locks, and all three must agree.
     */
    private void assertLockedBarsEnabled(boolean enabled) {
        assertEquals(enabled, bar(R.id.ringSeekBar).isEnabled());
        assertEquals(enabled, bar(R.id.notificationSeekBar).isEnabled());
        assertEquals(enabled, bar(R.id.systemSeekBar).isEnabled());
    }

    // Job 1
    @Test
    public void startShowsVolumesAndRingerMode() {
        // Flag 0 sets the volume without showing UI. Streams not set stay at 0, so most labels
        // expect 0/7, and music, with a maximum of 15, expects 5/15.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start();

        assertEquals("0/7", label(R.id.ringValue));
        assertEquals("5/15", label(R.id.musicValue));
        assertEquals("0/7", label(R.id.voiceCallValue));
        assertEquals("3/7", label(R.id.alarmValue));
        assertEquals("0/7", label(R.id.notificationValue));
        assertEquals("0/7", label(R.id.systemValue));
        assertEquals(15, bar(R.id.musicSeekBar).getMax());
        assertEquals(5, bar(R.id.musicSeekBar).getProgress());
        assertTrue(radio(R.id.radioVibrate).isChecked());
        // Vibrate disables the three locked bars, while music, which is not locked, stays usable.
        assertLockedBarsEnabled(false);
        assertTrue(bar(R.id.musicSeekBar).isEnabled());
    }

    // Job 2
    @Test
    public void movingStreamBarSetsItsVolumeAndLabel() {
        start();
        // Ring is left out because moving it can change the ringer mode, which the next test
        // checks on its own; each row is stream, seek bar, label.
        int[][] streams = {
                {AudioManager.STREAM_MUSIC, R.id.musicSeekBar, R.id.musicValue},
                {AudioManager.STREAM_VOICE_CALL, R.id.voiceCallSeekBar, R.id.voiceCallValue},
                {AudioManager.STREAM_ALARM, R.id.alarmSeekBar, R.id.alarmValue},
                {AudioManager.STREAM_NOTIFICATION, R.id.notificationSeekBar, R.id.notificationValue},
                {AudioManager.STREAM_SYSTEM, R.id.systemSeekBar, R.id.systemValue}};
        for (int[] stream : streams) {
            move(stream[1], 4);
            assertEquals(4, audioManager.getStreamVolume(stream[0]));
            // The expected maximum comes from the AudioManager, so the check holds for each
            // stream's own range.
            assertEquals("4/" + audioManager.getStreamMaxVolume(stream[0]), label(stream[2]));
        }
    }

    // Job 3
    @Test
    public void ringBarSetsRingVolumeAndFollowsTheRingerMode() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        start();

        // The system moved to vibrate as the ring volume reached 0
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The mode is set before the move and no broadcast is sent. The radios and bars can
        // therefore only follow if the screen reads the ringer mode again after setting the ring
        // volume.
        move(R.id.ringSeekBar, 0);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("0/7", label(R.id.ringValue));
        assertTrue(radio(R.id.radioVibrate).isChecked());
        assertFalse(bar(R.id.notificationSeekBar).isEnabled());
        assertFalse(bar(R.id.systemSeekBar).isEnabled());

        // and back to normal as it rose again
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The same path in reverse: normal mode with ring at 4 must unlock notification and system
        // again.
        move(R.id.ringSeekBar, 4);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("4/7", label(R.id.ringValue));
        assertTrue(radio(R.id.radioNormal).isChecked());
        assertTrue(bar(R.id.notificationSeekBar).isEnabled());
        assertTrue(bar(R.id.systemSeekBar).isEnabled());
    }

    // Job 4
    @Test
    public void tappingRadiosSetsRingerModeAndLocksBars() {
        // With access granted every tap goes straight through, so no settings screen should open.
        setPolicyAccess(true);
        start();

        radio(R.id.radioVibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertLockedBarsEnabled(false);

        // Entering silent keeps the same three bars locked.
        radio(R.id.radioSilent).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        assertLockedBarsEnabled(false);

        // Leaving silent with access granted goes through at once and records the access
        radio(R.id.radioNormal).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertLockedBarsEnabled(true);
        // Null shows that none of the three taps started a settings activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean(PolicyAccessHelper.KEY_POLICY_ACCESS_GRANTED, false));
    }

    // Job 5
    @Test
    public void silentWithoutAccessAsksForItAndSetsOnceGranted() {
        start();

        // Without access the tap leaves the mode at normal and opens the settings screen with
        // request code 33.
        radio(R.id.radioSilent).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        returnFromPolicySettings(33);
        // Returning while access is still refused leaves the mode untouched.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());

        radio(R.id.radioSilent).performClick();
        // Access is granted after the tap but before the result, so silent is set only when the
        // result comes back.
        setPolicyAccess(true);
        returnFromPolicySettings(33);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
    }

    @Test
    public void leavingSilentWithoutAccessAsksForItAndSetsOnceGranted() {
        // Access is on only while the shadow is put into silent and then off again, so the screen
        // starts in silent without access.
        setPolicyAccess(true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        setPolicyAccess(false);
        start();

        // Leaving silent needs access too: the tap to normal is held until the result for request
        // code 34 arrives with access granted.
        radio(R.id.radioNormal).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        setPolicyAccess(true);
        returnFromPolicySettings(34);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());

        // Back to silent, then vibrate: this held request uses code 35, so silent, normal and
        // vibrate each have their own code.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        setPolicyAccess(false);
        radio(R.id.radioVibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        setPolicyAccess(true);
        returnFromPolicySettings(35);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
    }

    // Job 6
    @Test
    public void ringerModeChangedOutsideMovesRadiosAndLocksBars() {
        start();

        // The mode changes before the broadcast, so the screen sees a mode that differs from the
        // one it shows.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        systemBroadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
        assertTrue(radio(R.id.radioVibrate).isChecked());
        assertLockedBarsEnabled(false);
    }

    @Test
    public void volumeChangedOutsideUpdatesOnlyThatBar() {
        start();
        ((TextView) activity.findViewById(R.id.musicValue)).setText("untouched");

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        // Only alarm moved, from 0 to 6, so only the alarm bar and label may change.
        systemBroadcast("android.media.VOLUME_CHANGED_ACTION");
        assertEquals(6, bar(R.id.alarmSeekBar).getProgress());
        assertEquals("6/7", label(R.id.alarmValue));
        assertEquals("untouched", label(R.id.musicValue));
    }

    @Test
    public void afterDestroyBroadcastsChangeNothing() {
        start();
        // The radio is fetched before destroy so it can still be checked afterwards.
        RadioButton normal = radio(R.id.radioNormal);
        controller.pause().stop().destroy();

        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        systemBroadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Still normal, because no broadcast may update the destroyed screen.
        assertTrue(normal.isChecked());
    }

    // Job 7
    @Test
    public void resumeShowsChangesMadeWhilePaused() {
        start();
        // Changes made while paused come with no broadcast, so only resume can bring them in.
        controller.pause();

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        controller.resume();
        // Music reads 7 of its 15 steps, and vibrate locks the three ringer bars again.
        assertEquals("7/15", label(R.id.musicValue));
        assertEquals(7, bar(R.id.musicSeekBar).getProgress());
        assertTrue(radio(R.id.radioVibrate).isChecked());
        assertLockedBarsEnabled(false);
    }
}
