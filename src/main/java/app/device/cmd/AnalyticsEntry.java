/*
 * Models one analytics event record: a timestamp, a type and subtype byte pair with its hex event
 * code, a raw payload, a flags byte and, for each known event, an optional decoded body. setEvent
 * sets the header and is the only place that derives eventCode from the two bytes; the body fields
 * start null and are not set in this class. The body types are non-static inner classes, so each
 * must be created from an enclosing entry, as entry.new ConnectUpdate(). toString chooses a body
 * by eventCode and a name by the type bytes, and appends "EmptyBody" when no body applies.
 */
package app.device.cmd;

import device.command.ByteUtils;

public class AnalyticsEntry extends BaseObj {
    /**
     * The default constructor stores this very array as the payload, not a copy, so every default
     * entry shares it with this constant.
     */
    public static final byte[] ZERO_PAYLOAD = new byte[] {0,0,0,0};

    /**
     * Common type of the body classes, letting toString hold whichever body matches in one
     * variable and print it.
     */
    public interface Update {
        @Override
        String toString();
    }

    public long timestamp;
    public byte eventType;
    public byte eventSubtype;
    public byte flags;
    /**
     * Set only by setEvent; toString compares it with four-digit codes such as "0203" for type
     * 0x02, subtype 0x03. Assigning eventType or eventSubtype directly leaves it stale.
     */
    public String eventCode;
    public byte[] payload;
    public ConnectUpdate connectUpdate;
    public AdvertiseUpdate advertiseUpdate;
    public ButtonPressUpdate buttonPressUpdate;
    public ScreenOffUpdate screenOffUpdate;
    public ScreenOnUpdate screenOnUpdate;
    public BatteryChargeUpdate batteryChargeUpdate;
    public BatteryProbeUpdate batteryProbeUpdate;
    /**
     * ANCS and ANS records share one body type; toString picks this field for code "0401" and
     * ansRecord for "0402".
     */
    public NotifyRecordUpdate ancsRecord;
    public NotifyRecordUpdate ansRecord;
    public NotifyCalendarUpdate calendarUpdate;


    public AnalyticsEntry() {
        // Zero type and subtype match none of toString's codes, so a fresh entry prints
        // UnknownEvent and EmptyBody until setEvent gets a known pair.
        setEvent(0L, (byte)0x0, (byte)0x0, ZERO_PAYLOAD, (byte)0x0);
    }

    /**
     * Overwrites all header fields in one call; the body fields are left as they were, so a reused
     * entry can keep a body from its previous event.
     */
    public void setEvent(long timestamp, byte eventType, byte eventSubtype, byte[] payload, byte flags) {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.eventSubtype = eventSubtype;
        this.eventCode = ByteUtils.toHex(new byte[] {eventType, eventSubtype});
        // Kept by reference: later writes to the caller's array show up in this entry.
        this.payload = payload;
        this.flags = flags;
    }

    /**
     * Represent the body of Connect.StatusUpdate
     */
    public class ConnectUpdate implements Update {
        /**
         * Only 0x01 and 0x02 have names in toString; any other value prints Unknown.
         */
        public byte state = 0;
        public long durationSec = 0;


        @Override
        public String toString() {
            return String.format("ConnectUpdate(%s, %d sec)",
                    (byte)0x01 == this.state ? "Established" :
                            ((byte)0x02 == this.state ? "LostDropped" :
                                    "Unknown"),
                    this.durationSec);
        }
    }

    /**
     * Represent the body of Connect.AdvertiseUpdate
     */
    public class AdvertiseUpdate implements Update {
        public byte maxLevel = 0;
        public byte minLevel = 0;
        public long durationSec = 0;


        @Override
        public String toString() {
            return String.format("AdvertiseUpdate(%s/%s, %d sec)",
                    levelName(this.minLevel),
                    levelName(this.maxLevel),
                    this.durationSec
            );
        }

        /**
         * Used for both bounds, printed minimum first; e.g. minLevel 0x01 and maxLevel 0x03 give
         * "Fast/Slow", and 0 or anything above 0x04 gives "Unknown".
         */
        public final String levelName(byte level) {
            switch(level) {
                case (byte)0x01:
                    return "Fast";

                case (byte)0x02:
                    return "Medium";

                case (byte)0x03:
                    return "Slow";

                case (byte)0x04:
                    return "Off";

                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Represent the body of User.ButtonPress
     */
    public class ButtonPressUpdate implements Update {
        public byte key = 0;
        public byte pressType = 0;
        public byte pressCount = 0;
        public long durationSec = 0;


        @Override
        public String toString() {
            // Bytes format with %d as signed values, so a byte of 0xFF prints as -1.
            return String.format("ButtonPressUpdate(key %d, %d/%d, %d sec)",
                    this.key,
                    this.pressType,
                    this.pressCount,
                    this.durationSec);
        }
    }

    /**
     * Represent the body of User.ScreenTurnOff
     */
    public class ScreenOffUpdate implements Update {
        public byte reason = 0;
        public long durationSec = 0;


        @Override
        public String toString() {
            return String.format("ScreenOffUpdate(%d, %d sec)",
                    this.reason,
                    this.durationSec);
        }
    }

    /**
     * Represent the body of User.ScreenTurnOn
     */
    public class ScreenOnUpdate implements Update {
        public byte reason = 0;
        public long durationSec = 0;
        public int previousOffSec = 0;



        @Override
        public String toString() {
            return String.format("ScreenOnUpdate(%d, %d sec, %d sec)",
                    this.reason,
                    this.durationSec,
                    this.previousOffSec);
        }
    }

    /**
     * Represent the body of Hardware.BatteryCharge
     */
    public class BatteryChargeUpdate implements Update {
        public byte state = 0;
        public byte percent = 0;
        public byte voltage = 0;
        public long seconds = 0;

        @Override
        public String toString() {
            // %% prints a literal percent sign; percent and voltage are signed bytes, so values
            // above 127 print negative, e.g. 0xC8 prints -56%.
            return String.format("BatteryChargeUpdate(%s, %d%%, %dV, %d sec)",
                    (byte) 0x01 == this.state ? "On" : (
                            ((byte) 0x02 == this.state ? "Off" :
                                    ((byte) 0x03 == this.state ? "Full" :
                                            "Unknown"))),
                    this.percent,
                    this.voltage,
                    this.seconds);
        }
    }

    /**
     * Represent the body of Hardware.BatteryProbe
     */
    public class BatteryProbeUpdate implements Update {
        public byte source = 0;
        public byte percent = 0;
        public byte voltage = 0;

        @Override
        public String toString() {
            return String.format("BatteryProbeUpdate(%s, %d%%, %dV)",
                    (byte) 0x01 == this.source ? "ByAuxiliary" : (
                            ((byte) 0x02 == this.source ? "ByBattery" :
                                    "Unknown")),
                    this.percent,
                    this.voltage);
        }
    }

    /**
     * Represent the body of status for Notify.ANS / Notify.ANCS
     */
    public class NotifyRecordUpdate implements Update {
        public byte listMode;
        public byte category;
        public byte priority;
        /**
         * The constructor sets it to an empty string; set accepts null, which toString prints as
         * "null".
         */
        public String label;

        public NotifyRecordUpdate() {
            this.set((byte)0, (byte)0, (byte)0, "");
        }

        /**
         * Set the update content
         * @param listMode Notification List mode
         * @param category Notification Category
         * @param priority Notification Priority
         * @param label Notification Label
         */
        public void set(byte listMode, byte category, byte priority, String label) {
            this.listMode = listMode;
            this.category = category;
            this.priority = priority;
            this.label = label;
        }

        @Override
        public String toString() {
            // List modes 0x01 to 0x04 have names; category and priority are printed as raw signed
            // numbers.
            return String.format("NotifyRecord(%s, %d, %d, %s)",
                    (byte) 0x01 == this.listMode ? "Accepted" : (
                            ((byte) 0x02 == this.listMode ? "WhiteList" : (
                                    (byte) 0x03 == this.listMode ? "BlackList" : (
                                            (byte) 0x04 == this.listMode ? "ContactList" :
                                                    "Unknown")))),
                    this.category,
                    this.priority,
                    this.label);
        }
    }

    /**
     * Represent the body of status for Notify.Calendar
     */
    public class NotifyCalendarUpdate implements Update {
        public int minutes = 0;

        @Override
        public String toString() {
            return String.format("NotifyCalendar(%d min)", this.minutes);
        }
    }

    @Override
    public String toString() {
        // Entries whose inherited success flag is false skip the decode and use the parent's text.
        if (!this.success) {
            return super.toString();
        }

        // The body is picked by the stored event code, the name by the current type bytes
        Update updateObject = null;
        // eventCode must not be null here, as a switch on a null String throws
        // NullPointerException; unmatched codes leave updateObject null.
        switch(this.eventCode) {
            case "0101":
                updateObject = this.connectUpdate;
                break;
            case "0102":
                updateObject = this.advertiseUpdate;
                break;
            case "0201":
                updateObject = this.buttonPressUpdate;
                break;
            case "0202":
                updateObject = this.screenOffUpdate;
                break;
            case "0203":
                updateObject = this.screenOnUpdate;
                break;
            case "0301":
                updateObject = this.batteryChargeUpdate;
                break;
            case "0302":
                updateObject = this.batteryProbeUpdate;
                break;
            case "0401":
                updateObject = this.ancsRecord;
                break;
            case "0402":
                updateObject = this.ansRecord;
                break;
            case "0403":
                updateObject = this.calendarUpdate;
                break;
        }

        StringBuilder sb = new StringBuilder();

        String eventTypeName = "UnknownEvent";
        // If eventCode is stale, the name and the body can come from different codes: bytes 0x02,
        // 0x01 with eventCode "0101" print User.ButtonPress followed by a ConnectUpdate body.
        switch(ByteUtils.toHex(new byte[]{this.eventType, this.eventSubtype})) {
            case "0101":
                eventTypeName = "Connect.StatusUpdate";
                break;
            case "0102":
                eventTypeName = "Connect.AdvertiseUpdate";
                break;
            case "0201":
                eventTypeName = "User.ButtonPress";
                break;
            case "0202":
                eventTypeName = "User.ScreenTurnOff";
                break;
            case "0203":
                eventTypeName = "User.ScreenTurnOn";
                break;
            case "0301":
                eventTypeName = "Hardware.BatteryCharge";
                break;
            case "0302":
                eventTypeName = "Hardware.BatteryProbe";
                break;
            case "0401":
                eventTypeName = "Notify.ANCS";
                break;
            case "0402":
                eventTypeName = "Notify.ANS";
                break;
            case "0403":
                eventTypeName = "Notify.Calendar";
                break;
        }

        // The body text is appended right after the closing parenthesis with no separator, e.g.
        // "AnaEntry(..., Connect.StatusUpdate, true)ConnectUpdate(Established, 60 sec)"; the
        // boolean is true only when flags equals 0x01.
        return sb.append(String.format("AnaEntry(%d=%s, %s, %s)",
                this.timestamp,
                ByteUtils.formatTime(this.timestamp * 1000),
                eventTypeName,
                this.flags == (byte)0x01)).append(
                        updateObject==null ? "EmptyBody" : updateObject.toString()).toString();

    }
}
