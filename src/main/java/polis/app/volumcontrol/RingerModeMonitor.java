/*
 * Tracks the ringer mode and the volumes of six streams, and on each ringer-mode or volume
 * broadcast compares fresh readings with the stored ones. start records the baseline and registers
 * the receiver, stop unregisters it, and release drops the context and callbacks, so stop must run
 * before release. The receiver reports a changed ringer mode through the single-stream callback.
 * It reports every stream whose volume moved, or which the mode locks, through the list callback.
 */
package polis.app.volumcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;

/**
 * Listens to the system's ringer-mode and volume broadcasts and reports what changed since the
 * last reading: the ringer mode, and the list of streams to refresh.
 */
public class RingerModeMonitor {

    /**
     * Called only with STREAM_RING, and only when the ringer mode differs from the last reading.
     */
    public interface VolumeChangeCallback {
        void onChange(int streamType);
    }

    /**
     * Gets the changed streams in STREAMS order, then any locked stream not yet listed, each at
     * most once; never called with an empty list.
     */
    public interface StreamListCallback {
        void onStreamsChanged(ArrayList<Integer> streamList);
    }

    /**
     * Both registered actions lead to the same full recheck, so the receiver never looks at which
     * action arrived.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    // The streams the screen shows
    private static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};

    // The streams the ringer mode locks
    private static final int[] LOCKED_STREAMS = {AudioManager.STREAM_RING,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};

    private Context context;
    private AudioManager audioManager;
    private VolumeChangeCallback volumeChangeCallback;
    private StreamListCallback streamListCallback;

    // The last reading
    private int ringerMode;
    /**
     * Parallel to STREAMS: volumes[i] is the last volume read for STREAMS[i].
     */
    private int[] volumes = new int[STREAMS.length];

    public RingerModeMonitor(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Takes the current reading and starts listening; calls nothing back until a broadcast comes.
     */
    public void start(VolumeChangeCallback volumeChange, StreamListCallback streamList) {
        volumeChangeCallback = volumeChange;
        streamListCallback = streamList;
        // The baseline is taken before registering, so the first broadcast is compared with the
        // state at start rather than with zeros.
        ringerMode = audioManager.getRingerMode();
        for (int i = 0; i < STREAMS.length; i++)
            volumes[i] = audioManager.getStreamVolume(STREAMS[i]);

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(VOLUME_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void stop() {
        // Must follow start: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    /**
     * After this the monitor cannot be started again, because start uses both context and
     * audioManager.
     */
    public void release() {
        context = null;
        audioManager = null;
        volumeChangeCallback = null;
        streamListCallback = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> streamList = new ArrayList<>();
            for (int i = 0; i < STREAMS.length; i++) {
                int volume = audioManager.getStreamVolume(STREAMS[i]);
                if (volume != volumes[i])
                    streamList.add(STREAMS[i]);
                // The baseline is updated for every stream, changed or not, so each change is
                // reported once; for example, alarm going 0 to 6 lists STREAM_ALARM on this
                // broadcast but not on the next if it stays at 6.
                volumes[i] = volume;
            }

            int newRingerMode = audioManager.getRingerMode();
            // A mode change relists the locked streams even when their volumes are unchanged. For
            // example, ring going 3 to 0 along with normal to vibrate gives [RING, NOTIFICATION,
            // SYSTEM], with ring not repeated.
            if (newRingerMode != ringerMode) {
                ringerMode = newRingerMode;
                for (int stream : LOCKED_STREAMS)
                    if (!streamList.contains(stream))
                        streamList.add(stream);
                // This fires before the list callback, so the mode is reported before the
                // refreshed streams.
                volumeChangeCallback.onChange(AudioManager.STREAM_RING);
            }

            // Nothing is reported when neither volumes nor mode moved, as with a broadcast that
            // repeats the current state.
            if (!streamList.isEmpty())
                streamListCallback.onStreamsChanged(streamList);
        }
    };
}
