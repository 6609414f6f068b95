/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class Endpoint {
    private EpConfig config;
    private final AudDevManager audDevManager = new AudDevManager();
    public final java.util.List<TransportConfig> transports = new java.util.ArrayList<>();
    public boolean started;

    public void libCreate() {}

    public void libInit(EpConfig config) {
        this.config = config;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) {
        transports.add(cfg);
        return transports.size() - 1;
    }

    public void libStart() {
        started = true;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** Hands a log line to the installed LogWriter, as the native library does with its own lines. */
    public void utilLogWrite(int level, String sender, String msg) {
        if (config != null && config.getLogConfig().writer != null && level <= config.getLogConfig().level)
            config.getLogConfig().writer.write(new LogEntry(level, sender + " " + msg));
    }
}
