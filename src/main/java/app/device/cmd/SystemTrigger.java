/*
 * Holds a system trigger code and an extra label, turns the code into a readable event name, and
 * compares triggers by both strings.
 */
package app.device.cmd;

public class SystemTrigger extends BaseObj {
    public String code;           // system trigger code, e.g. "0100"
    public String label;          // extra value shown after the trigger name

    public SystemTrigger() {
        code = "0000";
        label = "0000";
    }

    /**
     * Codes other than the eight listed keep "UnknownTrigger"; e.g. code "0300" with label "0000"
     * gives "SysTrig(0300=TriggerLowBattery, 0000)". code must not be null, because switching on a
     * null string throws.
     */
    public final String describe() {
        String event = "UnknownTrigger";
        switch (code) {
            case "0000":
                event = "ResetNormalBehavior";
                break;
            case "0100":
                event = "TriggerPriorityNotify";
                break;
            case "0200":
                event = "TriggerGoalCompleted";
                break;
            case "0300":
                event = "TriggerLowBattery";
                break;
            case "0400":
                event = "TriggerConnectLost";
                break;
            case "0500":
                event = "TriggerAirplaneMode";
                break;
            case "0600":
                event = "TriggerCalendarNotify";
                break;
            case "0700":
                event = "TriggerShowTime";
                break;
        }
        return String.format("SysTrig(%s=%s, %s)", code, event, label);
    }

    /**
     * Only an object of exactly this class with equal code and label matches; both fields of this
     * object must be non-null.
     */
    @Override
    public boolean equals (Object o) {
        boolean match = (this == o);
        if (!match && o != null) {
            if (SystemTrigger.class == o.getClass()) {
                SystemTrigger obj = (SystemTrigger) o;
                match = (code.equals(obj.code) && label.equals(obj.label));
            }
        }
        return match;
    }
    @Override
    public String toString() {
        return describe();
    }
}
