/*
 * Extension points for a session activity: both static hooks ignore their arguments and return
 * false for every command and activity result.
 */
package app.hooks;

import android.content.Intent;

import com.zenvivel.client.android.SessionActivity;

public abstract class IntentHooks {
    public static boolean handleCustomCommand(SessionActivity activity, String command) {
        return false;
    }

    public static boolean handleActivityResult(SessionActivity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
