package app.data.store;

import java.util.List;

/**
 * A set of notification filters kept in preferences. Changes stay in memory until save().
 */
public interface FilterStore {

    void addFilter(long id);

    void removeFilter(long id);

    void save();

    void clearFilters();

    List<String> getFilters();
}
