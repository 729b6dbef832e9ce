// Stand-in for androidx.credentials, which no registry here serves. No account service runs here:
// getCredential hands back the credential that the host put on the device (none: the prompt counts
// as dismissed), and clearCredentialState takes it off.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialCancellationException

class CredentialManager private constructor() {
    /**
     * Ignores context and request, unlike androidx.credentials, whose getCredential offers the
     * user credentials matching the request's options.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        GetCredentialResponse(deviceCredential ?: throw GetCredentialCancellationException("No credential on this device"))

    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
        deviceCredential = null
    }

    companion object {
        /** The credential on this device: only the host example or a test puts one here. */
        @JvmStatic @Volatile var deviceCredential: Credential? = null

        @JvmStatic fun create(context: Context) = CredentialManager()
    }
}

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialRequest(val credentialOptions: List<Any>)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest
