/*
 * Fills, once at class load, a table indexed by PermissionState ordinal with case numbers 1 to 4,
 * so code can switch on an int; a state not set in the static block reads 0.
 */
package calendarsync;

import app.tauri.PermissionState;

/** Maps each PermissionState ordinal to the case that buildPermissionStatus reports. */
public final class PermissionStateMappings {
  public static final int[] $SwitchMap$app$tauri$PermissionState =
      new int[PermissionState.values().length];

  static {
    $SwitchMap$app$tauri$PermissionState[PermissionState.GRANTED.ordinal()] = 1;
    $SwitchMap$app$tauri$PermissionState[PermissionState.DENIED.ordinal()] = 2;
    $SwitchMap$app$tauri$PermissionState[PermissionState.PROMPT.ordinal()] = 3;
    $SwitchMap$app$tauri$PermissionState[PermissionState.PROMPT_WITH_RATIONALE.ordinal()] = 4;
  }
}
