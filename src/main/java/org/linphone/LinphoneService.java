/*
 * Ties the Core's lifetime to this service. onCreate builds a Core through the Factory and
 * publishes it in LinphoneManager, and onDestroy clears it again. isReady is how CoreInitThread
 * polls for that moment.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.Factory;

/** The service the launcher starts: creating it creates the core. */
public class LinphoneService extends Service {
    public static boolean isReady() {
        return LinphoneManager.core != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.core = Factory.instance().createCore();
    }

    @Override
    public void onDestroy() {
        LinphoneManager.core = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
