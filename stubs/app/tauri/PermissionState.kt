// Stand-in for Tauri's PermissionState, which no registry here serves.
package app.tauri

/**
 * toString gives the constant name here, unlike Tauri, whose states print as granted, denied,
 * prompt or prompt-with-rationale.
 */
enum class PermissionState { GRANTED, DENIED, PROMPT, PROMPT_WITH_RATIONALE }
