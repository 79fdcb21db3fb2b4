/*
 * Static holder for the Core that LinphoneService creates; getCore returns null while no service
 * runs.
 */
package org.linphone;

import org.linphone.core.Core;

public class LinphoneManager {
    /** Set by LinphoneService while it runs. */
    static Core core;

    public static Core getCore() {
        return core;
    }
}
