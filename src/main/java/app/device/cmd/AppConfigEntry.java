/*
 * Holds one app feature switch as an index byte and an on/off byte, with value equality;
 * setIndexSwitch, used by both constructors, accepts index 0, 1 or 2 only.
 */
package app.device.cmd;

import android.util.Log;

public class AppConfigEntry extends BaseObj {

    public byte index;
    public byte enabled;


    public AppConfigEntry() {
        this.setIndexSwitch((byte)0, (byte)0);
    }

    public AppConfigEntry(byte index, boolean enabled) {
        this.setIndexSwitch(index, enabled ? ((byte)0x01) : ((byte)0x00));
    }


    public void setIndexSwitch(byte index, byte enabled) {
        // A rejected index is logged and leaves both fields untouched, so a constructor given one
        // keeps index and enabled at 0.
        if ((byte)0x00 != index && (byte)0x01 !=index && (byte)0x02 !=index) {
            Log.e("CMD.Obj.AppConfig", "setIndexSwitch.InvalidIndex");
            return;
        }
        this.index = index;
        this.enabled = enabled;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj==null || obj.getClass() != AppConfigEntry.class) {
            return false;
        }
        AppConfigEntry oo = (AppConfigEntry) obj;

        return this.index == oo.index && this.enabled == oo.enabled;
    }

    @Override
    public int hashCode() {
        // E.g. index 2 with enabled 1 gives 63.
        return this.index * 31 + this.enabled;
    }

    @Override
    public String toString() {
        if (!this.success) {
            return super.toString();
        }
        // Index 0 is accepted above but prints Unknown here; enabled values other than 0 and 1
        // print BOOM.
        return String.format("AppConfig(%d=%s, %d=%s)",
                this.index,
                (byte)0x02 == this.index ? "ActivityTracking" :
                        ((byte)0x01 == this.index ? "WorldClock" : "Unknown"),
                this.enabled,
                (byte)0x01 == this.enabled ? "ON" :
                        ((byte)0x00 == this.enabled ? "OFF" : "BOOM"));
    }
}
