/*
 * Holds a mutable pair of received and sent byte counts, both zero until set.
 */
package app.club.dailydatausages.e_mod;

/**
 * Received and sent bytes over one period.
 */
public class UsageTotals {
    private long received;
    private long sent;

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public long getSent() {
        return sent;
    }

    public void setSent(long sent) {
        this.sent = sent;
    }
}
