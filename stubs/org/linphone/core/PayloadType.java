// Stand-in for the SIP core SDK's payload type: a codec by MIME type that can be enabled or disabled.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private boolean enabled = true;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Returns nothing, unlike the SDK, whose enable returns a status code.
     */
    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
