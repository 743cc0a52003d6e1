// Stand-in for the Google account picker that Google Play services puts behind CredentialManager
// (androidx.credentials' Play services provider, which cannot be had here): a plain sign-in that
// answers a GetSignInWithGoogleOption with a GoogleIdTokenCredential for the device's first Google
// account. The ID token is unsigned (header.payload. with "alg":"none"); its payload carries "sub",
// a stable id derived from the account name, and "email", the account name.
// androidx.credentials finds it through the app manifest: a <service> whose meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY names this class, instantiated with a Context.
package signin

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executor

/**
 * The constructor takes the Context that androidx.credentials' CredentialProviderFactory passes
 * when it instantiates the provider named by the manifest.
 */
class GoogleAccountCredentialProvider(context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only GetSignInWithGoogleOption is answered, so a GetGoogleIdOption request, which Play
        // services also serves, ends in NoCredentialException.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        // No account picker is shown here, while the Play services flow lets the user choose the
        // account.
        val account = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).firstOrNull()
        if (option == null || account == null) {
            executor.execute {
                callback.onError(NoCredentialException("No Google account on this device to sign in with."))
            }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account.name)
            .setIdToken(unsignedIdToken(account.name))
            .build()
        executor.execute {
            callback.onResult(GetCredentialResponse(CustomCredential(credential.type, credential.data)))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute {
            callback.onError(CreateCredentialUnsupportedException("This sign-in stand-in creates no credentials."))
        }
    }

    /** The provider keeps no sign-in state, so there is nothing to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun unsignedIdToken(accountName: String): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        // No aud, iss or nonce claims are set, while Play services fills them from the request's
        // server client id and nonce.
        val payload = JSONObject().put("sub", stableId(accountName)).put("email", accountName)
        return "${encode(header.toString())}.${encode(payload.toString())}."
    }

    /** A 21-digit number derived from the SHA-256 of the account name. */
    private fun stableId(accountName: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(accountName.toByteArray())
        return BigInteger(1, digest).toString().take(21)
    }

    private fun encode(json: String): String =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
    }
}

/**
 * The component that carries the provider's meta-data in the manifest; it is never started or
 * bound.
 */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
