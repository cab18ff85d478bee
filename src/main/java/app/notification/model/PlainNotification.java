/*
 * Notification built from plain values handed to the constructor, such as a phone number, title,
 * text and time, rather than from a status bar entry. Fields are public and returned as stored. It
 * reports itself as clearable, not clickable and a surrogate, with no summary or sub-text.
 */
package app.notification.model;

public class   PlainNotification implements NotificationInfo {
    public String packageName;
    public String phoneNumber;
    public String title;
    public String text;
    public long   time;
    public int    category;
    public NotificationAction[] actions;
    public int    priority;

    /**
     * New entries start in state 1, and setState overwrites it.
     */
    public int state = 1;
    public PlainNotification(String packageName, String number, String title, String text, long time, int category, int priority, NotificationAction[] actions) {
        this.packageName = packageName;
        this.phoneNumber = number;
        this.title = title;
        this.text = text;
        this.time = time;
        this.category = category;
        this.priority = priority;
        this.actions = actions;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public String getSubText() {
        return null;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public NotificationAction[] getActions() {
        // A null actions array is reported as an empty array, so callers can loop over the result
        // without a null check.
        return actions == null ? new NotificationAction[0] : actions;
    }

    @Override
    public boolean isClearable() {
        return true;
    }

    @Override
    public int getVisibility() {
        return 1;
    }

    /**
     * Concatenates package, category, number and time. For example, package "app", category 6,
     * number "555" and time 1000 give "app65551000".
     */
    @Override
    public String getKey() {
        // Incoming-call entries leave the time out of the key
        return packageName+category+phoneNumber + (packageName.equals("ans_incoming_call")?"" :time);
    }

    @Override
    public int getNumber() {
        return 1;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public String[] getPeople() {
        // Wraps the number as a single tel: entry; a null number gives "tel:null" through string
        // concatenation.
        return new String[]{"tel:"+phoneNumber};
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isSurrogate() {
        return true;
    }
}
