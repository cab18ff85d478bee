/*
 * Empty interface with no members; CalendarAccess implements it.
 */
package calendar.repository;

public interface CalendarRepository {
}
