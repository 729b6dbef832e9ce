/*
 * Exposes Google sign-in and sign-out as Tauri commands. Each command parses its args on the
 * calling thread, then launches a coroutine on the plugin's own IO scope that settles the invoke
 * later. credentialManager is built once per plugin from the activity.
 */
package com.mivarel.picktime.mobileauth

import android.app.Activity
import androidx.credentials.CredentialManager
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mobileauth.google.signin.ClearCredentialStateCoroutine
import mobileauth.google.signin.GoogleSignInCoroutine

/**
 * The defaults let JSON with these keys left out still parse; the tests show an empty
 * serverClientId ends in a reject with code failed.
 */
@InvokeArg
class GoogleSignInArgs {
    var serverClientId: String = ""
    var nonce: String = ""
}

/** Tauri mobile plugin for Google sign-in through the device's credential manager. */
@TauriPlugin
class MobileAuthPlugin(val activity: Activity) : Plugin(activity) {
    val credentialManager = CredentialManager.create(activity)
    // Credential requests block, so they run on the IO dispatcher, as calendar syncs do.
    private val scope = CoroutineScope(Dispatchers.IO)

    @Command
    fun googleSignIn(invoke: Invoke) {
        val args = invoke.parseArgs(GoogleSignInArgs::class.java)
        scope.launch { GoogleSignInCoroutine(args.serverClientId, args.nonce, this@MobileAuthPlugin, invoke).run() }
    }

    @Command
    fun clearCredentialState(invoke: Invoke) {
        scope.launch { ClearCredentialStateCoroutine(this@MobileAuthPlugin, invoke).run() }
    }
}
