package sytevo;

/**
 * One OTA command waiting for its answer (written for the build: the first commit creates and
 * reads it in OtaTransport and FirmwareUpdater but holds no file of it). expectedIds lists the
 * answer ids that settle it; the receiving side stores the answer in response, sets result and
 * notifies. Like PatternMatcher.awaitMatch, a wait gives up after 5000 ms. Over the OTA BLE
 * connection the answer comes through matcher, which the session sets when it sends the command.
 */
public final class PendingCommand {
    public int[] expectedIds;
    public byte[] payload;
    public byte[] response = new byte[0];
    public Boolean result = Boolean.FALSE;
    public PatternMatcher matcher;

    public final boolean awaitResponse() {
        final PatternMatcher matcher = this.matcher;
        if (matcher != null && !result) {
            final boolean ok = matcher.awaitMatch();
            synchronized (this) {
                response = matcher.matched;
                result = ok;
                notifyAll();
            }
            return ok;
        }
        synchronized (this) {
            if (!result) {
                try {
                    wait(5000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return result;
        }
    }
}
