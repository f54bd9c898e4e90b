// Stand-in for the Google credential picker (a sign-in service): a Robolectric shadow of the
// framework's android.credentials.CredentialManager, which androidx.credentials calls on API 34 and
// up. It answers with the Google account that a test's or a run's own call put on it, or, with none,
// as a device with no Google account does (TYPE_NO_CREDENTIAL). The test host registers it.
package stubs.credentials

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class StandInCredentialManager {
    data class GoogleAccount(val email: String, val displayName: String, val idToken: String)

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val account = googleAccount
        executor.execute {
            if (account == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
            } else {
                val google = GoogleIdTokenCredential.Builder()
                    .setId(account.email)
                    .setDisplayName(account.displayName)
                    .setIdToken(account.idToken)
                    .build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The device's Google account; none unless a test or a run puts one here. */
        @Volatile
        var googleAccount: GoogleAccount? = null
    }
}
