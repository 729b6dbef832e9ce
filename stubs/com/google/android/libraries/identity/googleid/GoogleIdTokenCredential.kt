// Stand-in for Google's ID library, which no registry here serves: the option a sign-in asks for,
// and the ID token read out of a credential's data.
package com.google.android.libraries.identity.googleid

import android.os.Bundle

class GetGoogleIdOption private constructor(val serverClientId: String, val nonce: String?) {
    class Builder {
        private var serverClientId = ""
        private var nonce: String? = null

        fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun setNonce(nonce: String?) = apply { this.nonce = nonce }

        fun build(): GetGoogleIdOption {
            require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
            return GetGoogleIdOption(serverClientId, nonce)
        }
    }
}

/**
 * Holds only the ID token and is no Credential, unlike Google's class, a CustomCredential that
 * also carries the id, display name and profile picture.
 */
class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val ID_TOKEN_KEY = "idToken"

        @JvmStatic fun createFrom(data: Bundle) =
            GoogleIdTokenCredential(data.getString(ID_TOKEN_KEY) ?: throw GoogleIdTokenParsingException())
    }
}

class GoogleIdTokenParsingException : Exception("The credential holds no ID token")
