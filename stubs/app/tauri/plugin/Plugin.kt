// Stand-in for Tauri's Plugin base class, which no registry here serves: the permission states of
// the subclass's @TauriPlugin aliases, and permission requests through the activity.
package app.tauri.plugin

import android.app.Activity
import android.content.pm.PackageManager
import app.tauri.PermissionState
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {
    private val requestedAliases = mutableSetOf<String>()
    private val permissions get() = javaClass.getAnnotation(TauriPlugin::class.java)?.permissions.orEmpty()

    fun getPermissionStates(): Map<String, PermissionState> = permissions.associate { permission ->
        permission.alias to when {
            permission.strings.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } ->
                PermissionState.GRANTED
            permission.alias in requestedAliases -> PermissionState.DENIED
            else -> PermissionState.PROMPT
        }
    }

    /** Asks the activity for the aliases' permissions, then hands the invoke to the named callback. */
    fun requestPermissionForAliases(aliases: Array<String>, invoke: Invoke, callbackName: String) {
        val names = permissions.filter { it.alias in aliases }.flatMap { it.strings.asList() }
        activity.requestPermissions(names.toTypedArray(), 0)
        requestedAliases += aliases
        // Calls the callback at once, before any answer, unlike Tauri, which calls it after the
        // permission dialog returns its result.
        javaClass.getMethod(callbackName, Invoke::class.java).invoke(this, invoke)
    }
}
