/*
 * Holds one task's values as plain strings parsed from a JS invoke payload. buildMirroredEvent in
 * the plugin reads the title, deep link, notes, start and end from it and validates them before
 * they reach the calendar provider.
 */
package com.mivarel.picktime.calendarmirror;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments describing one task that is mirrored as a calendar event.
 */
@InvokeArg
public final class CalendarMirrorEventArgs {
  /**
   * Trimmed before use, and it must then start with the task deep-link prefix checked in
   * buildMirroredEvent, or the event is rejected.
   */
  private String deepLink;
  private String endAt;
  private String id;
  /**
   * A null value becomes an empty description, and it is not trimmed.
   */
  private String notes;
  /**
   * Goes through parseTimestamp, so this and endAt must be UTC text of the form
   * yyyy-MM-dd'T'HH:mm:ss with optional .SSS milliseconds and a literal trailing Z.
   */
  private String startAt;
  private String taskId;
  private String title;
  private String updatedAt;

  public final String getDeepLink() {
    return deepLink;
  }

  public final String getEndAt() {
    return endAt;
  }

  public final String getId() {
    return id;
  }

  public final String getNotes() {
    return notes;
  }

  public final String getStartAt() {
    return startAt;
  }

  public final String getTaskId() {
    return taskId;
  }

  public final String getTitle() {
    return title;
  }

  public final String getUpdatedAt() {
    return updatedAt;
  }

  public final void setDeepLink(String deepLink) {
    this.deepLink = deepLink;
  }

  public final void setEndAt(String endAt) {
    this.endAt = endAt;
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final void setNotes(String notes) {
    this.notes = notes;
  }

  public final void setStartAt(String startAt) {
    this.startAt = startAt;
  }

  public final void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }
}
