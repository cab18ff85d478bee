/*
 * Two override kinds, each bound at construction to a fixed string label.
 */
package app.filter.rule;

public enum  OverrideKind {
    CATEGORY("category_override"), PRIORITY("priority_override");
    public final String label;

    /** @noinspection NonLocalizedString*/
    OverrideKind(String label) {
        this.label = label;
    }
}
