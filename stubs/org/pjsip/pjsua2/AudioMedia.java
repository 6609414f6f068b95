/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    /** The media that this one sends its audio to. */
    public final java.util.List<AudioMedia> sinks = new java.util.ArrayList<>();

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }
}
