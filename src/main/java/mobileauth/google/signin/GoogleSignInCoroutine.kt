package mobileauth.google.signin

import P.j_2
import P.l_2
import Q.d
import Q.f_2
import Y1.c_2
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.mivarel.picktime.mobileauth.MobileAuthPlugin

class GoogleSignInCoroutine(
    private val serverClientId: String,
    private val nonce: String,
    private val plugin: MobileAuthPlugin,
    private val invoke: Invoke
) {
    /**
     * Every path settles the invoke exactly once. On success only the ID token is sent back, under
     * the key "idToken".
     */
    suspend fun run() {
        try {
            val googleIdOption = Y1.a_2(
                serverClientId,
                nonce
            )

            val request = l_2(listOf(googleIdOption))
            val result = plugin.credentialManager.A(plugin.activity, request)
            val credential = result.a

            // Only a custom credential of the Google ID token type is accepted
            if (credential !is j_2 ||
                credential.a != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                invoke.reject(
                    "Invalid Google credential response",
                    "invalid_response",
                    null as Exception?
                )
                // Returning here keeps the invoke from also being resolved below.
                return
            }

            // A parse failure here is reported as invalid_response rather than failed, so callers
            // can tell a malformed credential from a failed request.
            val googleCredential = try {
                d3.a_2.g(credential.b)
            } catch (e: c_2) {
                invoke.reject(
                    "Invalid Google credential response",
                    "invalid_response",
                    e
                )
                return
            }

            invoke.resolve(
                JSObject().apply {
                    put("idToken", googleCredential.c)
                }
            )
        } catch (e: d) {
            // The user dismissed the credential prompt
            invoke.reject(
                "User cancelled sign in",
                "cancelled",
                e
            )
        } catch (e: f_2) {
            invoke.reject(
                "Google sign in failed",
                "failed",
                e
            )
        } catch (e: Exception) {
            invoke.reject(
                "Google sign in failed",
                "failed",
                e
            )
        }
    }
}
