/*
 * Runs a Google ID sign-in through the Android Credential Manager and answers a Tauri invoke. run
 * builds a Google ID option from the server client id and nonce, requests a credential over the
 * plugin's activity, checks its type, parses it and resolves with the ID token. Failures reject
 * with the code invalid_response, cancelled or failed.
 */
package mobileauth.google.signin

import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.mivarel.picktime.mobileauth.MobileAuthPlugin

class GoogleSignInCoroutine(
    private val serverClientId: String,
    private val nonce: String,
    private val plugin: MobileAuthPlugin,
    private val invoke: Invoke
) {
    suspend fun run() {
        try {
            // The nonce is placed by Google into the issued ID token, so a server can match it
            // against the one it expected.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                .setNonce(nonce)
                .build()

            val request = GetCredentialRequest(listOf(googleIdOption))
            // Suspends while the system shows the credential picker; errors surface as
            // GetCredentialException subtypes caught below.
            val result = plugin.credentialManager.getCredential(plugin.activity, request)
            val credential = result.credential

            // Only a custom credential of the Google ID token type is accepted
            if (credential !is CustomCredential ||
                credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                invoke.reject(
                    "Invalid Google credential response",
                    "invalid_response",
                    null as Exception?
                )
                return
            }

            // A parsing failure rejects and returns early from run, so resolve is skipped.
            val googleCredential = try {
                GoogleIdTokenCredential.createFrom(credential.data)
            } catch (e: GoogleIdTokenParsingException) {
                invoke.reject(
                    "Invalid Google credential response",
                    "invalid_response",
                    e
                )
                return
            }

            invoke.resolve(
                JSObject().apply {
                    // Only the ID token reaches the caller; the credential's other fields are
                    // dropped.
                    put("idToken", googleCredential.idToken)
                }
            )
        } catch (e: GetCredentialCancellationException) {
            // The user dismissed the credential prompt
            invoke.reject(
                "User cancelled sign in",
                "cancelled",
                e
            )
        } catch (e: GetCredentialException) {
            // Cancellation is caught first because it is a subtype of GetCredentialException;
            // other credential errors and any remaining exception share the code "failed".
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
