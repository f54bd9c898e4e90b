/*
 * Converts the single "destination" navigation argument between this typed class and a Bundle or
 * SavedStateHandle, both written and read under the same key. When the key is missing, each reader
 * falls back to the default, but a key that is present and mapped to null throws.
 */
package com.bellebex.backtrack.ui.view.auth

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class SignInFragmentArgs(
    val destination: String = ""
  ) : NavArgs {
    fun toBundle(): Bundle {
      val result = Bundle()
      result.putString("destination", this.destination)
      return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
      val result = SavedStateHandle()
      result.set("destination", this.destination)
      return result
    }

    companion object {
      @JvmStatic
      fun fromBundle(bundle: Bundle): SignInFragmentArgs {
        // Sets this class's loader on the bundle before reading from it, so its contents are
        // unparcelled with the app's class loader.
        bundle.setClassLoader(SignInFragmentArgs::class.java.classLoader)
        val __destination : String?
        if (bundle.containsKey("destination")) {
          __destination = bundle.getString("destination")
          if (__destination == null) {
            throw IllegalArgumentException("Argument \"destination\" is marked as non-null but was passed a null value.")
          }
        } else {
          __destination = ""
        }
        return SignInFragmentArgs(__destination)
      }

      @JvmStatic
      fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SignInFragmentArgs {
        val __destination : String?
        if (savedStateHandle.contains("destination")) {
          // The inferred read type is String?; a non-String value stored under this key would fail
          // the cast here.
          __destination = savedStateHandle["destination"]
          if (__destination == null) {
            throw IllegalArgumentException("Argument \"destination\" is marked as non-null but was passed a null value")
          }
        } else {
          __destination = ""
        }
        return SignInFragmentArgs(__destination)
      }
    }
  }
