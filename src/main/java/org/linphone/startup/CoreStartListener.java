/*
 * Callback that CoreInitThread invokes on the main thread once the core exists.
 */
package org.linphone.startup;

public interface CoreStartListener {
    void onCoreStarted();
}
