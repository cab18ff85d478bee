package app.notification.model;

/**
 * Common view over notification sources. Implementations report 0xFF for unknown priority,
 * category or visibility.
 */
public interface  NotificationInfo {

        interface  NotificationAction {
            String getLabel();
            int getIndex();
            /**
             * Returns false when the action could not be fired.
             */
            boolean invoke();
        }


    void setState(int state);

    int getPriority();

    public String getSummary();
    String getSubText();
    String getText();

    NotificationAction[] getActions();

    boolean isClearable();

    int getVisibility();

    String getKey();

    int getNumber();

    String getTitle();

    int getState();

    long getTime();

    boolean  isClickable();

    int getCategory();

    String[] getPeople();

    String getPackageName();

    /**
     * The notification's time in ms, the same as getTime().
     */
    default long getTimestamp() {
        return getTime();
    }

    /**
     * The name of the app that posted it, or null to have it looked up from the package.
     */
    default String getAppName() {
        return null;
    }

    /**
     * True for notifications built here (calls, texts, mock notifications), which have no status
     * bar entry to cancel.
     */
    boolean isSurrogate();
}
