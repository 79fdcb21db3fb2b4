// Stand-in for the SIP core SDK's Factory, which is not served here: it keeps the log collection state
// and debug mode it is given and makes Cores.
package org.linphone.core;

public class Factory {
    private static final Factory instance = new Factory();
    private LogCollectionState logCollection = LogCollectionState.Disabled;
    private String debugTag;

    public static Factory instance() {
        return instance;
    }

    /**
     * Takes no config paths or context, unlike the SDK's createCore, which needs them.
     */
    public Core createCore() {
        return new Core();
    }

    public void enableLogCollection(LogCollectionState state) {
        logCollection = state;
    }

    public LogCollectionState getLogCollection() {
        return logCollection;
    }

    /** Debug logging under tag while enabled; the tag is null while it is off. */
    public void setDebugMode(boolean enable, String tag) {
        debugTag = enable ? tag : null;
    }

    public String getDebugTag() {
        return debugTag;
    }
}
