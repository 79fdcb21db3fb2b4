// Stand-in for the SIP core SDK's log collection states; the SDK is not served here.
package org.linphone.core;

public enum LogCollectionState {
    /**
     * Lacks the SDK's EnabledWithoutPreviousLogHandler state.
     */
    Disabled, Enabled
}
