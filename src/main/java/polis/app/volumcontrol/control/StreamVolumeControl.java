/*
 * Binds one audio stream to a seek bar and a value label. The constructor sizes the bar to the
 * stream's maximum, shows the current level and installs a listener that writes user drags to the
 * AudioManager. refresh reads the level again and uses the ringer mode to decide whether the bar
 * is enabled.
 */
package polis.app.volumcontrol.control;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class StreamVolumeControl {
    SeekBar seekBar;
    AudioManager audioManager;
    int valueViewId;
    private int streamType;

    public StreamVolumeControl (View rootView, final AudioManager aManager, int stream, int seekBarId, int valueViewId) {
        audioManager = aManager;
        streamType = stream;
        this.valueViewId = valueViewId;

        // The maximum is read once here, and the listener keeps it for its label.
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        int currentVolume = audioManager.getStreamVolume(streamType);

        seekBar = rootView.findViewById(seekBarId);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        TextView textView = rootView.findViewById(valueViewId);
        textView.setText(String.valueOf(currentVolume) + "/" + String.valueOf(maxVolume));
        // For the ring stream, the fragment later replaces this listener with its own.
        seekBar.setOnSeekBarChangeListener(new VolumeChangeListener(streamType, maxVolume, textView));
        refresh(rootView);
    }

    /**
     * Example: in vibrate mode a ring, notification or system bar is disabled, while the music,
     * alarm and voice-call bars stay enabled. In normal mode all bars are enabled. Either way, the
     * progress and the label are read again from the system.
     */
    public void refresh (View rootView) {
        boolean activate = true;
        // ring, notification and system volumes are locked while silent or vibrating
        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) &&
                (streamType == AudioManager.STREAM_RING ||
                        streamType == AudioManager.STREAM_NOTIFICATION ||
                        streamType == AudioManager.STREAM_SYSTEM))
            activate = false;
        seekBar.setEnabled(activate);
        seekBar.setProgress(audioManager.getStreamVolume(streamType));
        String newValue = String.valueOf(audioManager.getStreamVolume(streamType)) + "/"
                + String.valueOf(audioManager.getStreamMaxVolume(streamType));
        TextView volumeValue = rootView.findViewById(valueViewId);
        volumeValue.setText(newValue);
    }

    private class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private int streamType;
        private int maxVolume;
        private TextView valueText;

        VolumeChangeListener(int streamType, int maxVolume, TextView valueText){
            this.streamType = streamType;
            this.maxVolume = maxVolume;
            this.valueText = valueText;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write the volume, so setProgress called from refresh never writes
            // back to the AudioManager.
            if (fromUser) {
                audioManager.setStreamVolume(streamType, progress, 0);
                // The label shows the level read back from the system after the set, not the raw
                // progress value.
                String newValue = String.valueOf(audioManager.getStreamVolume(streamType)) + "/" + String.valueOf(maxVolume);
                valueText.setText(newValue);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }
}
