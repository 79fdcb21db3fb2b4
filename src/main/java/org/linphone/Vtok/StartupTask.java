/*
 * Takes an Activity in its constructor and keeps nothing of it.
 */
package org.linphone.Vtok;

import android.app.Activity;

/** Made by the launcher as its flow starts; nothing more of it is known. */
public class StartupTask {
    public StartupTask(Activity activity) {
    }
}
