/*
 * Clears the saved credential state through the plugin's credential manager inside a suspend call,
 * then settles the Tauri invoke by resolving with no payload or rejecting with code "failed".
 */
package mobileauth.google.signin

import androidx.credentials.ClearCredentialStateRequest
import app.tauri.plugin.Invoke
import com.mivarel.picktime.mobileauth.MobileAuthPlugin

class ClearCredentialStateCoroutine(
    private val plugin: MobileAuthPlugin,
    private val invoke: Invoke
) {
    suspend fun run() {
        try {
            // Clears the stored credential state through the plugin's credential manager
            plugin.credentialManager.clearCredentialState(ClearCredentialStateRequest())
            // Resolves only after the suspend clear call returns without throwing.
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject("Failed to clear Google credential state", "failed", e)
        }
    }
}
