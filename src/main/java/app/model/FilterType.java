/*
 * Two filter kinds with integer codes 0 and 1; fromCode maps a code back and returns null for any
 * other value.
 */
package app.model;

public enum FilterType {
    CATEGORY_FILTER(0),
    CALENDAR_FILTER(1);

    public final int code;

    FilterType(final int code) {
        this.code = code;
    }

    public static FilterType fromCode(final int code) {
        switch (code) {
            case 0:
                return CATEGORY_FILTER;
            case 1:
                return CALENDAR_FILTER;
            default:
                return null;
        }
    }
}
