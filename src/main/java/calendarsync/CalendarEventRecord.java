/*
 * Immutable holder for a calendar row's id, task deep link, title, description and long start and
 * end, all set once by the constructor with no checks.
 */
package calendarsync;

/** One event row read from the managed calendar. */
public final class CalendarEventRecord {
  public final long id;
  public final String deepLink;
  public final String title;
  public final String description;
  public final long startAt;
  public final long endAt;

  public CalendarEventRecord(
      long id, String deepLink, String title, String description, long startAt, long endAt) {
    this.id = id;
    this.deepLink = deepLink;
    this.title = title;
    this.description = description;
    this.startAt = startAt;
    this.endAt = endAt;
  }
}
