/* Stand-in for the PJSIP pjsua2 native SIP and media stack (no SIP on the wire): it keeps what it is given. */
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private final CallInfo info = new CallInfo();
    private boolean deleted;
    private final java.util.List<Media> media = new java.util.ArrayList<>();
    static final java.util.Map<Integer, String> remoteUris = new java.util.concurrent.ConcurrentHashMap<>();

    public Call(Account account, int callId) {
        this.account = account;
        if (callId >= 0) {
            info.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            info.remoteUri = remoteUris.getOrDefault(callId, "");
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (account == null || account.getConfig() == null)
            throw new Exception("account not created");
        info.remoteUri = dstUri;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    /** Answers an incoming call: it is confirmed and its audio becomes active. */
    public void answer(CallOpParam prm) throws Exception {
        info.media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        media.add(new AudioMedia());
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void hangup(CallOpParam prm) throws Exception {
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    private void setState(pjsip_inv_state state) {
        info.state = state;
        onCallState(new OnCallStateParam());
    }

    /** A copy of the call's info, as the stack gives; a deleted call has none. */
    public CallInfo getInfo() throws Exception {
        if (deleted)
            throw new Exception("call deleted");
        CallInfo copy = new CallInfo();
        copy.state = info.state;
        copy.remoteUri = info.remoteUri;
        copy.media.addAll(info.media);
        return copy;
    }

    public Media getMedia(long index) {
        return media.get((int) index);
    }

    /** Frees the call, as the stack does: its info can't be read any more. */
    public void delete() {
        deleted = true;
    }

    public void onCallState(OnCallStateParam prm) {}

    public void onCallMediaState(OnCallMediaStateParam prm) {}
}
