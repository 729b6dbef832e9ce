package com.mivarel.picktime.calendarmirror;

import app.tauri.annotation.InvokeArg;

/** One-way sync payload for the managed PickTime calendar. */
@InvokeArg
public final class SyncSnapshotArgs {
  /**
   * Filled from the payload key "events". The getter returns null when the key is absent.
   */
  private CalendarMirrorEventArgs[] events;

  public final CalendarMirrorEventArgs[] getEvents() {
    return events;
  }

  public final void setEvents(CalendarMirrorEventArgs[] events) {
    this.events = events;
  }
}
