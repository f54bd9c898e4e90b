/*
 * Runs the Credential Manager sign-in with Google flow and hands the resulting ID token, email and
 * display name to SignInViewModel. It also holds helpers for reading a JWT payload and for
 * building the hashed nonce sent with the request. handleGoogleSignIn must be given a lifecycle
 * scope, because both the credential request and the view model call suspend.
 */
package com.bellebex.backtrack.ui.view.auth.util

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.LifecycleCoroutineScope
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.bellebex.backtrack.R
import com.bellebex.backtrack.ui.view.auth.SignInViewModel
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Reads only the payload, which is the second dot-separated segment, decoded as URL-safe Base64.
 * Only a JSON parse failure returns an empty map. A token without a second segment, or with bad
 * Base64, throws before the try is reached.
 */
fun decodeJWT(token: String): Map<String, String> {
    val parts = token.split(".")
    val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
    return try {
        ObjectMapper().readValue(payload, Map::class.java) as Map<String, String>
    } catch (e: Exception) {
        emptyMap()
    }
}

fun handleGoogleSignIn(
    context: Context,
    signInViewModel: SignInViewModel,
    lifecycleScope: LifecycleCoroutineScope
) {
    val googleIdOption: GetSignInWithGoogleOption = GetSignInWithGoogleOption
        .Builder(context.getString(R.string.google_cloud_server_client_id))
        .setNonce(getHashedNonce())
        .build()

    val request: GetCredentialRequest = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

    // The coroutine belongs to the lifecycle, so it is cancelled when that lifecycle is destroyed.
    lifecycleScope.launch {
        try {
            val credentialManager = CredentialManager.create(context)
            val result = credentialManager.getCredential(
                request = request,
                context = context,
            )
            val credential = result.credential
            val googleIdTokenCredential = GoogleIdTokenCredential
                .createFrom(credential.data)
            val idToken = googleIdTokenCredential.idToken
            val name = googleIdTokenCredential.displayName
            // For this credential type, id holds the account's email address.
            val email = googleIdTokenCredential.id

            signInViewModel.googleAuth(
                googleToken = idToken,
                email = email,
                name = name ?: ""
            )
        } catch (e: Exception) {
            // Catches user cancellation, missing credentials and credential-parsing errors alike.
            // All of these are only logged, so uiState keeps its previous value.
            Log.d("SignInFragment", "Get Google Failure: $e")
        }
    }
}

/**
 * Hashes a fresh random UUID string with SHA-256, which gives 32 bytes and so 64 lowercase hex
 * characters. The raw value is not kept.
 */
private fun getHashedNonce(): String {
    val rawNonce = UUID.randomUUID().toString()
    val bytes = rawNonce.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    // Each byte is formatted as unsigned and padded to two digits. For example, byte -1 becomes
    // "ff" and byte 5 becomes "05".
    return digest.fold("") { str, it -> str + "%02x".format(it) }
}
