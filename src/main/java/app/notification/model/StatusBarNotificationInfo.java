/*
 * Adapts a platform StatusBarNotification to NotificationInfo. Key, package, number and time come
 * from the wrapped object, and priority is mapped from the platform constants to codes 1 to 5.
 * Actions and extras are read by reflection and fall back to empty values when a field cannot be
 * read. Text, title, category and people are fixed defaults here, which subclasses override. Its
 * only own state is the state code, which starts at 1.
 */
package app.notification.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;

public class    StatusBarNotificationInfo implements NotificationInfo {

    public StatusBarNotification statusBarNotification;

    public int state = 1;
    public StatusBarNotificationInfo(StatusBarNotification sbn) {
        statusBarNotification = sbn;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getPriority() {
        // Max maps to 5, counting down to min at 1. For example, the default priority gives 3, and
        // any unlisted value gives 255.
        switch (statusBarNotification.getNotification().priority) {
            case Notification.PRIORITY_MAX:     return 5;
            case Notification.PRIORITY_HIGH:    return 4;
            case Notification.PRIORITY_DEFAULT: return 3;
            case Notification.PRIORITY_LOW:     return 2;
            case Notification.PRIORITY_MIN:     return 1;
            default :                           return 0xFF;
        }
    }

    @Override
    public NotificationAction[] getActions() {

        try {
            // getDeclaredField searches only the runtime class itself. If that class does not
            // declare this field, the lookup fails and the empty array at the end is returned.
            Field field = statusBarNotification.getNotification().getClass().getDeclaredField("actions");
            Notification.Action[] actions = (Notification.Action[])field.get(statusBarNotification.getNotification());
            // A notification with no actions gives an empty result, not null.
            if (actions == null)
                actions = new Notification.Action[0];

            NotificationAction[] result = new NotificationAction[actions.length];
            for (int i = 0; i < actions.length; i++) {
                // The loop index is copied into a final local so the anonymous action below can
                // capture it.
                final int index = i;

                // An action whose title is missing or cannot be read gets an empty label rather
                // than null.
                String temp = "";
                try {
                    Object label = actions[i].getClass().getDeclaredField("title").get(actions[i]);
                    if (label != null)
                        temp = label.toString();
                } catch (NoSuchFieldException | IllegalAccessException ignore) {
                }


                final String label = temp;
                PendingIntent temp2 = null;
                try {
                    // A missing or unreadable intent leaves the value null, which makes invoke
                    // report false.
                    Object intentObject = actions[i].getClass().getDeclaredField("actionIntent").get(actions[i]);
                    if (intentObject != null)
                        temp2 = (PendingIntent)intentObject;
                } catch (NoSuchFieldException | IllegalAccessException ignore) {
                }
                final PendingIntent actionIntent = temp2;

                result[i] = new NotificationAction() {
                    @Override
                    public String getLabel() {
                        return label;
                    }

                    @Override
                    public int getIndex() {
                        return index;
                    }

                    @Override
                    public boolean invoke() {
                        // Returns true only when an intent exists and send completes; a cancelled
                        // intent, or no intent, returns false.
                        try {
                            if (actionIntent != null)
                                actionIntent.send();
                            else
                                return false;
                        } catch (PendingIntent.CanceledException ignore) {
                            return false;
                        }
                        return true;
                    }
                };

            }
            return result;
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return new NotificationAction[0];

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
        return null;
    }

    @Override
    public boolean isClearable() {
        return true;
    }

    @Override
    public int getVisibility() {
        return 1;
    }

    @Override
    public String getKey() {
        return statusBarNotification.getKey();
    }

    @Override
    public int getNumber() {
        // Reports at least 1, so an unset count of 0, or a negative one, becomes 1.
        return Math.max(statusBarNotification.getNotification().number,1);
    }

    @Override
    public String getTitle() {
        // Returns an empty string here, unlike the null that getText returns.
        return "";
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getTime() {
        return statusBarNotification.getNotification().when;
    }

    @Override
    public boolean isClickable() {
        // Checking clickability sends the content intent as a side effect. The result is true only
        // when the intent exists and the send is not cancelled.
        PendingIntent pendingIntent = statusBarNotification.getNotification().contentIntent;
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public  int getCategory() {
        return 0xFF;
    }

    @Override
    public String[] getPeople() {
        return new String[0];
    }

    @Override
    public String getPackageName() {
        return statusBarNotification.getPackageName();
    }

    public Bundle getExtras() {
        try {
            // Uses the same reflective lookup as getActions; the Bundle returned is the
            // notification's own object reference.
            Field field = statusBarNotification.getNotification().getClass().getDeclaredField("extras");
            return (Bundle)field.get(statusBarNotification.getNotification());
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Any lookup failure gives a fresh empty Bundle, so reading a key from it returns null.
        return new Bundle();
    }

    @Override
    public boolean isSurrogate() {
        return false;
    }
}
