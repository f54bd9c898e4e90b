/*
 * Holds the signed-in session and the backtrack length in a shared preferences file whose keys and
 * values are encrypted under an AES-256-GCM master key. Every read goes straight to the
 * preferences. Every write uses apply, so reads see it at once while the disk write finishes
 * later. Instances built on the same context share the one file.
 */
package com.bellebex.backtrack.util

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The session (token, user id, email) and settings, kept in encrypted shared preferences.
 */
class EncryptedSharedPrefsManager(context: Context) {

    /**
     * Keys use AES-256-SIV, which encrypts the same key name to the same stored name, so lookups
     * by name work; values use AES-256-GCM.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    val userEmail: String?
        get() = preferences.getString(KEY_USER_EMAIL, null)

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    /**
     * A null token signs the user out.
     */
    fun putToken(token: String?) {
        // Putting null removes the entry.
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getUserId(): String? = preferences.getString(KEY_USER_ID, null)

    fun putUserId(userId: String) {
        preferences.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun putUserEmail(email: String) {
        preferences.edit().putString(KEY_USER_EMAIL, email).apply()
    }

    /**
     * In minutes; 5 until the user picks another length.
     */
    fun getBacktrackLengthMin(): Int = preferences.getInt(KEY_BACKTRACK_LENGTH_MIN, 5)

    fun putBacktrackLengthMin(minutes: Int) {
        preferences.edit().putInt(KEY_BACKTRACK_LENGTH_MIN, minutes).apply()
    }

    private companion object {
        const val PREFS_NAME = "backtrack_encrypted_prefs"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_BACKTRACK_LENGTH_MIN = "backtrack_length_min"
    }
}
