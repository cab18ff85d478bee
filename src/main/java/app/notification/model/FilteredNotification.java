/*
 * Wraps another NotificationInfo and passes calls through to it, with two exceptions: priority and
 * category can be replaced by per-package overrides read from the given FilterRules, and summary
 * always returns null. The wrapper keeps no state beyond its two fields, so setState writes
 * straight to the wrapped object.
 */
package app.notification.model;

import app.config.notify.FilterRules;
import app.filter.rule.OverrideKind;

public class   FilteredNotification implements NotificationInfo {

    /**
     * Both fields are public and can be reassigned; each call reads them afresh, so swapping
     * either one changes later results.
     */
    public NotificationInfo delegate;
    public FilterRules filterRules;

    public FilteredNotification(NotificationInfo delegate, FilterRules filterRules) {
        this.delegate = delegate;
        this.filterRules = filterRules;
    }

    @Override
    public void setState(int state) {
        delegate.setState(state);
    }

    @Override
    public int getPriority() {
        // Asks the rules for a priority override for this package, passing the wrapped value as a
        // string and 255 as the last argument, then parses the answer. For example, an answer of
        // "4" yields 4. An answer of "high" or null makes Integer.valueOf throw
        // NumberFormatException, and the wrapped priority is returned unchanged.
        try {
            return Integer.valueOf(filterRules.getOverride(OverrideKind.PRIORITY,delegate.getPackageName(),
                    String.valueOf(delegate.getPriority()),String.valueOf(0xFF)));
        } catch (NumberFormatException e) {
            return delegate.getPriority();
        }
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public String getSubText() {
        return delegate.getSubText();
    }

    @Override
    public String getText() {
        return delegate.getText();
    }

    @Override
    public NotificationAction[] getActions() {
        return delegate.getActions();
    }

    @Override
    public boolean isClearable() {
        return delegate.isClearable();
    }

    @Override
    public int getVisibility() {
        return delegate.getVisibility();
    }

    @Override
    public String getKey() {
        return delegate.getKey();
    }

    @Override
    public int getNumber() {
        return delegate.getNumber();
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public int getState() {
        return delegate.getState();
    }

    @Override
    public long getTime() {
        return delegate.getTime();
    }

    @Override
    public boolean isClickable() {
        return delegate.isClickable();
    }

    @Override
    public int getCategory() {
        try {
            // Uses the same override-and-fallback scheme as getPriority, keyed by the category
            // override kind.
            return Integer.valueOf(filterRules.getOverride(OverrideKind.CATEGORY,delegate.getPackageName(),
                    String.valueOf(delegate.getCategory()),String.valueOf(0xFF)));
        } catch (NumberFormatException e) {
            return delegate.getCategory();
        }
    }

    @Override
    public String[] getPeople() {
        return delegate.getPeople();
    }

    @Override
    public String getPackageName() {
        return delegate.getPackageName();
    }

    @Override
    public boolean isSurrogate() {
        return delegate.isSurrogate();
    }
}
