/*
 * Persists an auto, portrait or landscape orientation choice in private shared preferences and
 * applies it to an activity. Reads always normalize unknown or missing values to auto, so labels,
 * lock checks and toggling see only those three modes. Toggling saves the next mode first and
 * requests the orientation only after the commit succeeds. The request itself always runs on the
 * main thread.
 */
package app.orientation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Owns the player's explicit default orientation lock.
 */
public abstract class ScreenOrientation {
    private static final String PREFS_NAME = "voidscape_device_preferences_v1";

    private static final String KEY_MODE = "screen_orientation_mode_v1";

    private static final String MODE_AUTO = "auto";

    private static final String MODE_PORTRAIT = "portrait";

    private static final String MODE_LANDSCAPE = "landscape";

    /**
     * Applies the saved orientation mode to the activity.
     */
    public static void applySavedOrientation(final Activity activity) {
        requestOrientation(activity, readSavedMode(activity), "apply");
    }

    /**
     * Returns a label describing the saved orientation mode.
     */
    public static String getOrientationLabel(final Context context) {
        final String mode = readSavedMode(context);
        if (MODE_PORTRAIT.equals(mode)) {
            return "Locked portrait";
        }
        if (MODE_LANDSCAPE.equals(mode)) {
            return "Locked landscape";
        }
        return "Auto-rotate";
    }

    /**
     * Reports whether a portrait or landscape lock is saved.
     */
    public static boolean isOrientationLocked(final Context context) {
        return !MODE_AUTO.equals(readSavedMode(context));
    }

    /**
     * Toggles between automatic rotation and the orientation detected now.
     */
    public static boolean toggleOrientationLock(final Activity activity) {
        // From auto, the lock takes the orientation showing now; for example, a landscape
        // configuration saves landscape. From any lock, the next mode is auto.
        final String nextMode = MODE_AUTO.equals(readSavedMode(activity)) ? detectOrientation(activity) : MODE_AUTO;
        final SharedPreferences.Editor editor = getPreferences(activity).edit();
        if (MODE_AUTO.equals(nextMode)) {
            // Auto is stored by removing the key, since readSavedMode falls back to auto when the
            // key is absent.
            editor.remove(KEY_MODE);
        } else {
            editor.putString(KEY_MODE, nextMode);
        }
        // commit writes synchronously and reports success; on failure the orientation is left
        // unchanged and false is returned.
        if (!editor.commit()) {
            Log.w("Voidscape", "ORIENTATION_PREFERENCE event=commit-failed mode=" + nextMode);
            return false;
        }
        requestOrientation(activity, nextMode, "toggle");
        return true;
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String readSavedMode(final Context context) {
        final String mode = getPreferences(context).getString(KEY_MODE, MODE_AUTO);
        // Any stored value other than the two lock names, including a stale or mistyped one, reads
        // as auto.
        return MODE_PORTRAIT.equals(mode) || MODE_LANDSCAPE.equals(mode) ? mode : MODE_AUTO;
    }

    private static String detectOrientation(final Activity activity) {
        final Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return MODE_LANDSCAPE;
        }
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return MODE_PORTRAIT;
        }

        // This is used when the configuration reports neither orientation; a square display, with
        // equal width and height, counts as portrait.
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? MODE_LANDSCAPE : MODE_PORTRAIT;
    }

    private static void requestOrientation(final Activity activity, final String mode, final String event) {
        // Locks use the sensor variants so the device may flip within the chosen orientation; auto
        // maps to full sensor rotation.
        final int requestedOrientation = MODE_PORTRAIT.equals(mode)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : MODE_LANDSCAPE.equals(mode)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        final Runnable request = () -> {
            activity.setRequestedOrientation(requestedOrientation);
            Log.i("Voidscape", "ORIENTATION_PREFERENCE event=" + event
                    + " mode=" + mode
                    + " requested=" + requestedOrientation
                    + " activity=" + activity.getClass().getSimpleName());
        };
        // setRequestedOrientation must run on the UI thread; posting is used only when called from
        // another thread, so main-thread callers apply it immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            request.run();
        } else {
            activity.runOnUiThread(request);
        }
    }
}
