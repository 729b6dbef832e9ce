// Stand-in for androidx.credentials' exceptions, which no registry here serves.
package androidx.credentials.exceptions

/**
 * Takes only a message, unlike androidx.credentials, whose exceptions also carry a type string.
 */
open class GetCredentialException(message: String?) : Exception(message)

class GetCredentialCancellationException(message: String?) : GetCredentialException(message)
