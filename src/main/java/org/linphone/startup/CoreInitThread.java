/*
 * Polls LinphoneService.isReady every 30 ms on its own thread. Once the core exists, it posts
 * onCoreStarted to the main Looper so the listener runs on the UI thread.
 */
package org.linphone.startup;

import android.os.Handler;
import android.os.Looper;

import org.linphone.LinphoneService;

/** Waits until LinphoneService is ready, then calls the listener on the main thread. */
public class CoreInitThread extends Thread {
    private final CoreStartListener listener;

    public CoreInitThread(CoreStartListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!LinphoneService.isReady()) {
            try {
                sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without ever calling the listener.
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(listener::onCoreStarted);
    }
}
