/*
 * Records in the default SharedPreferences whether the app holds Do Not Disturb policy access,
 * through one lazily created instance. init must supply a Context before update is called. update
 * reads the grant from NotificationManager and stores it under KEY_POLICY_ACCESS_GRANTED.
 */
package polis.app.volumcontrol.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps, in the app's SharedPreferences, whether Do Not Disturb access was granted when a ringer
 * mode change went through it.
 */
public class PolicyAccessHelper {

    public static final String KEY_POLICY_ACCESS_GRANTED = "policyAccessGranted";

    private static PolicyAccessHelper instance;

    private Context context;

    public static PolicyAccessHelper getInstance() {
        if (instance == null)
            instance = new PolicyAccessHelper();
        return instance;
    }

    public void init(Context context) {
        // The context is kept for the instance's lifetime; update uses it for both the system
        // service and the preferences.
        this.context = context;
    }

    /**
     * Reads whether Do Not Disturb access is granted and records it.
     */
    public void update() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // apply writes asynchronously, so the value is visible in memory at once but may reach
        // disk later; each call overwrites the previous reading, whether true or false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_POLICY_ACCESS_GRANTED, notificationManager.isNotificationPolicyAccessGranted())
                .apply();
    }
}
