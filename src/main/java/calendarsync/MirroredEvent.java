/*
 * Immutable carrier that buildMirroredEvent fills from a command's event arguments and
 * applySnapshot takes as a list; the constructor does no checking of its own.
 */
package calendarsync;

/** One validated snapshot event, with its times in UTC milliseconds. */
public final class MirroredEvent {
  public final String title;
  public final String notes;
  public final long startAt;
  public final long endAt;
  public final String deepLink;

  public MirroredEvent(String title, String notes, long startAt, long endAt, String deepLink) {
    this.title = title;
    this.notes = notes;
    this.startAt = startAt;
    this.endAt = endAt;
    this.deepLink = deepLink;
  }
}
