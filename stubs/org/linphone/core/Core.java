// Stand-in for the SIP core SDK's Core, which is not served here: it holds a few audio payload types
// and the audio multicast setting; it places no calls.
package org.linphone.core;

public class Core {
    /**
     * Always these four, unlike the SDK, which lists the codecs its build supports.
     */
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("opus"), new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("G729")};
    private boolean audioMulticastEnabled = true;

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes;
    }

    public void enableAudioMulticast(boolean enable) {
        audioMulticastEnabled = enable;
    }

    public boolean audioMulticastEnabled() {
        return audioMulticastEnabled;
    }
}
