/*
 * Four filter kinds, each bound at construction to a fixed string label in a public field.
 */
package app.filter.rule;

public enum   FilterKind {
    PACKAGE("package_filter"), CONTACT("contact_filter"), CATEGORY("category_filter"), PRIORITY("priority_filter");

    public final String label;

    /** @noinspection NonLocalizedString*/
    FilterKind(String label) {
        this.label = label;
    }
}
