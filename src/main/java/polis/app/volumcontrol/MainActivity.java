/*
 * Places FragmentVolumeControl directly in the activity's root content view, android.R.id.content,
 * so the activity needs no layout of its own and only adds the fragment once.
 */
package polis.app.volumcontrol;

import android.app.Activity;
import android.os.Bundle;

import polis.app.volumcontrol.control.FragmentVolumeControl;

/**
 * Launcher activity: shows the volume screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-create the fragment manager restores the screen itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentVolumeControl())
                    .commit();
    }
}
