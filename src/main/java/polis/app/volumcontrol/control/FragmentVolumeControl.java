/*
 * Shows one seek bar for each of six audio streams and three ringer-mode radio buttons, and keeps
 * both in step with the system AudioManager. onCreateView builds a StreamVolumeControl for each
 * stream and wires up the radios. It also starts a RingerModeMonitor, whose callbacks re-check the
 * radios and refresh the bars of the streams it reports. On Android M and later, a ringer-mode
 * click that enters or leaves silent mode first checks Do Not Disturb access. Without that access
 * it opens the settings screen, and onActivityResult applies the requested mode once access is
 * granted. onResume re-reads every stream, and onDestroy stops and releases the monitor.
 */
package polis.app.volumcontrol.control;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.RingerModeMonitor;
import polis.app.volumcontrol.helper.PolicyAccessHelper;

public class FragmentVolumeControl extends Fragment {

    /**
     * The inflated layout. Each control and listener looks up its views in it on every refresh.
     */
    View rootView;
    RadioButton normalRadio, silentRadio, vibrateRadio;
    RingerModeMonitor volumeMonitor;
    AudioManager audioManager;

    /**
     * There is one control per stream, created in onCreateView. The monitor callback, onResume and
     * both listeners refresh these controls, so they must exist before any of those runs.
     */
    StreamVolumeControl ringControl, musicControl, voiceCallControl, alarmControl, notificationControl, systemControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_volume_control, container, false);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        volumeMonitor = new RingerModeMonitor(getActivity());
        // Any change the monitor reports selects the radio that matches the current ringer mode
        // again.
        RingerModeMonitor.VolumeChangeCallback volumeChange = new RingerModeMonitor.VolumeChangeCallback() {
            @Override
            public void onChange (int streamType){
                updateRadioSelection();
            }
        };

        volumeMonitor.start(volumeChange, new RingerModeMonitor.StreamListCallback() {
            @Override
            public void onStreamsChanged (ArrayList <Integer> streamList){
                // Maps each reported stream type to its control. A stream without a control on
                // this screen is skipped by the continue, so it is never refreshed.
                Iterator<Integer> iterator = streamList.iterator();
                while (iterator.hasNext()){
                    StreamVolumeControl streamControl;
                    switch (iterator.next()){
                        case AudioManager.STREAM_RING:
                            streamControl = ringControl;
                            break;
                        case AudioManager.STREAM_MUSIC:
                            streamControl = musicControl;
                            break;
                        case AudioManager.STREAM_NOTIFICATION:
                            streamControl = notificationControl;
                            break;
                        case AudioManager.STREAM_ALARM:
                            streamControl = alarmControl;
                            break;
                        case AudioManager.STREAM_SYSTEM:
                            streamControl = systemControl;
                            break;
                        case AudioManager.STREAM_VOICE_CALL:
                            streamControl = voiceCallControl;
                            break;
                        default:
                            continue;
                    }
                    streamControl.refresh(rootView);
                }
            }
        });

        ringControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_RING, R.id.ringSeekBar, R.id.ringValue);
        // The ring bar's listener is replaced by seekBarListener. Besides setting the volume, that
        // listener also resyncs the radios and the notification and system bars.
        ringControl.seekBar.setOnSeekBarChangeListener(seekBarListener);
        musicControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_MUSIC, R.id.musicSeekBar, R.id.musicValue);
        voiceCallControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_VOICE_CALL, R.id.voiceCallSeekBar, R.id.voiceCallValue);
        alarmControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_ALARM, R.id.alarmSeekBar, R.id.alarmValue);
        notificationControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_NOTIFICATION, R.id.notificationSeekBar, R.id.notificationValue);
        systemControl = new StreamVolumeControl
                (rootView, audioManager, AudioManager.STREAM_SYSTEM, R.id.systemSeekBar, R.id.systemValue);

        normalRadio = rootView.findViewById(R.id.radioNormal);
        normalRadio.setOnClickListener(ringerModeClickListener);

        silentRadio = rootView.findViewById(R.id.radioSilent);
        silentRadio.setOnClickListener(ringerModeClickListener);

        vibrateRadio = rootView.findViewById(R.id.radioVibrate);
        vibrateRadio.setOnClickListener(ringerModeClickListener);

        // Checks the radio for the mode the device is already in before the view is shown.
        updateRadioSelection();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The request codes come from the click handler: 34 asks for normal, 35 for vibrate and 33
        // for silent. A mode is applied only if access was granted while the user was in settings;
        // otherwise nothing changes.
        if (requestCode == 34) {
            String MY_DEBUG_TAG = "FragmentVolumeControl";
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                AppLog.debug(MY_DEBUG_TAG, "DO NOT DISTURB PERMISSION: GRANTED !!!");
            } else
                AppLog.debug(MY_DEBUG_TAG, "DO NOT DISTURB PERMISSION: NOT GRANTED !!!");
        }
        if ((requestCode == 35)) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
        }
        if ((requestCode == 33)) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }

    /**
     * Checks the radio that matches the system ringer mode. Any other mode value returns early and
     * leaves the radios unchanged.
     */
    public void updateRadioSelection(){
        RadioButton radioButton;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                radioButton = silentRadio;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                radioButton = vibrateRadio;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                radioButton = normalRadio;
                break;
            default:
                return;
        }
        radioButton.setChecked(true);
    }

    @Override
    public void onResume(){
        super.onResume();

        updateRadioSelection();

        ringControl.refresh(rootView);
        musicControl.refresh(rootView);
        voiceCallControl.refresh(rootView);
        alarmControl.refresh(rootView);
        notificationControl.refresh(rootView);
        systemControl.refresh(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the monitor and then releases it, as the counterpart of start() in onCreateView.
        volumeMonitor.stop();
        volumeMonitor.release();
    }

    /**
     * Opens the Do Not Disturb access screen. The code comes back in onActivityResult so it knows
     * which mode was requested.
     */
    private void openPolicySettings(int code) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, code);
    }

    /**
     * Turns a radio click into a ringer mode. Example: on Android M with the device silent and no
     * policy access, tapping Normal opens settings with code 34 and returns without changing the
     * mode. With access, it sets normal and marks policyGranted.
     */
    private View.OnClickListener ringerModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newRingerMode = AudioManager.RINGER_MODE_SILENT;
            // set when the change went through Do Not Disturb access
            boolean policyGranted = false;

            RadioButton radioButton = (RadioButton) v;
            AppLog.debug("FragmentVolumeControl", "Audio Mode = " + String.valueOf(audioManager.getRingerMode()));

            NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            PolicyAccessHelper policyAccess = PolicyAccessHelper.getInstance();
            policyAccess.init(getActivity().getApplicationContext());

            // Leaving or entering silent mode on Android M+ needs Do Not Disturb access
            switch (radioButton.getId()) {
                case R.id.radioNormal:
                    AppLog.debug("FragmentVolumeControl", "Normal");
                    // Only leaving silent mode needs access here. Going from vibrate to normal, or
                    // any change before Android M, sets the mode directly.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            openPolicySettings(34);
                            return;
                        } else {
                            newRingerMode = AudioManager.RINGER_MODE_NORMAL;
                            policyGranted = true;
                        }
                    } else {
                        newRingerMode = AudioManager.RINGER_MODE_NORMAL;
                    }
                    break;
                case R.id.radioVibrate:
                    AppLog.debug("FragmentVolumeControl", "Vibrate");
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            openPolicySettings(35);
                            return;
                        } else {
                            newRingerMode = AudioManager.RINGER_MODE_VIBRATE;
                            policyGranted = true;
                        }
                    } else {
                        newRingerMode = AudioManager.RINGER_MODE_VIBRATE;
                    }
                    break;
                case R.id.radioSilent:
                    AppLog.debug("FragmentVolumeControl", "Silent");
                    // On Android M and later, entering silent always needs access, whatever the
                    // current mode is.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        newRingerMode = AudioManager.RINGER_MODE_SILENT;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            openPolicySettings(33);
                            return;
                        } else {
                            newRingerMode = AudioManager.RINGER_MODE_SILENT;
                            policyGranted = true;
                        }
                    } else return;
                    break;
                default:
                    return;
            }

            // The ring, notification and system bars are enabled or disabled by the ringer mode,
            // so those three are refreshed after the change.
            audioManager.setRingerMode(newRingerMode);
            ringControl.refresh(rootView);
            notificationControl.refresh(rootView);
            systemControl.refresh(rootView);

            // PolicyAccessHelper is updated only when the change went through granted Do Not
            // Disturb access.
            if (policyGranted)
                policyAccess.update();
        }
    };

    /**
     * Handles the ring bar in place of the listener set by StreamVolumeControl, so it writes the
     * ring volume and its label itself.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                // The label reads as volume/max, for example 3/7.
                String newValue = String.valueOf(progress) + "/" + String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                TextView volumeValue = rootView.findViewById(R.id.ringValue);
                volumeValue.setText(newValue);
                RadioButton radioButton = rootView.findViewById(R.id.radioNormal);

                // When the ring volume reaches zero, or rises above it, the ringer mode may
                // follow. So the radio and the mode-dependent bars are read again. Example:
                // dragging to 0 while Normal is checked, or raising the volume from 0 while Normal
                // is not checked.
                if (progress == 0 && radioButton.isChecked()) {
                    updateRadioSelection();
                    notificationControl.refresh(rootView);
                    systemControl.refresh(rootView);
                }
                if (progress > 0 && !radioButton.isChecked()) {
                    updateRadioSelection();
                    notificationControl.refresh(rootView);
                    systemControl.refresh(rootView);
                }
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
}
