/*
 * Holds one activity sample, a seconds timestamp, a step count and a state byte, with equality and
 * hashing over those three fields and a readable form once the inherited success flag is set.
 */
package app.device.cmd;

import device.command.ByteUtils;

/**
 * Represent an Activity datapoint.
 * - timestamp: Unix Epoch in sec
 * - steps: step count
 * - state: activity state
 */
public class ActivityEntry extends BaseObj {

    public long timestamp = 0L;
    public long steps = 0L;
    public byte state = 0;


    @Override
    public boolean equals(Object obj) {
        if (obj==null || obj.getClass() != ActivityEntry.class) {
            return false;
        }
        ActivityEntry oo = (ActivityEntry) obj;

        return this.timestamp == oo.timestamp &&
                this.steps == oo.steps &&
                this.state == oo.state;
    }

    @Override
    public int hashCode() {
        int result = (int)(this.timestamp ^ (this.timestamp >>> 32));
        result = 31 * result + (int)(this.steps ^ (this.steps >>> 32));
        return 31 * result + (int)this.state;
    }

    @Override
    public String toString() {
        if (!this.success) {
            return super.toString();
        }
        // The timestamp is printed raw and again formatted after scaling by 1000; the last slot
        // prints whether state is 0, not the byte itself.
        return String.format("ActivityEntry(%d @ %d=%s, %s)",
                this.steps,
                this.timestamp, ByteUtils.formatTime(this.timestamp * 1000),
                this.state == 0
        );
    }
}
