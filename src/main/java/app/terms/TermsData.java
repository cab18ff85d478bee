/*
 * Plain data holder for a terms section: an enabled flag, a title, and items of name, value,
 * language and url. Items start as an empty list.
 */
package app.terms;

import java.util.ArrayList;
import java.util.List;

public class TermsData {
    public boolean enabled;
    public String title;
    public List<TermsItem> entries;

    public TermsData() {
        entries = new ArrayList<>();
    }

    public static class TermsItem {
        public String name;
        public String value;
        public String language;
        public String url;
    }
}
