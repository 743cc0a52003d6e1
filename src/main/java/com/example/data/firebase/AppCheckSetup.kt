/*
 * Initializes Firebase if no app exists yet, then installs one App Check provider factory chosen
 * by build type. Debug builds can first store a token passed in the launching intent into the
 * debug provider's preferences, then always install the debug provider. Release builds look up a
 * reCAPTCHA site key string resource by name and install the reCAPTCHA provider only when it
 * exists and is not blank. Any exception is logged and swallowed, so startup continues without a
 * provider.
 */
package com.example.data.firebase

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory

private const val TAG = "AppCheckInit"
private const val DEBUG_TOKEN_EXTRA = "FIREBASE_APPCHECK_DEBUG_TOKEN"
private const val DEBUG_STORE_PREFIX = "com.google.firebase.appcheck.debug.store."
private const val DEBUG_SECRET_KEY = "com.google.firebase.appcheck.debug.DEBUG_SECRET"
private const val RECAPTCHA_SITE_KEY_RES = "recaptcha_site_key"

fun configureAppCheck(context: Context, intent: Intent?) {
    try {
        // Runs first because FirebaseApp.getInstance and FirebaseAppCheck.getInstance below need a
        // default app; the empty check keeps an existing app from being initialized twice.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
        
        if (BuildConfig.DEBUG) {
            // Read the debug token from the intent extras, if one was supplied.
            val token = intent?.getStringExtra(DEBUG_TOKEN_EXTRA)
            // A null intent, a missing extra or an empty string all take the warning branch, and
            // the debug provider is still installed after it.
            if (!token.isNullOrEmpty()) {
                // Store the debug secret in the namespaced Firebase App Check SharedPreferences
                // so the debug provider picks it up.
                val persistenceKey = FirebaseApp.getInstance().persistenceKey
                // The file name joins the prefix with the app's persistence key, so the secret is
                // scoped to this FirebaseApp.
                val sharedPrefs = context.getSharedPreferences(
                    "$DEBUG_STORE_PREFIX$persistenceKey",
                    Context.MODE_PRIVATE
                )
                // commit writes synchronously, so the secret is stored before the factory is
                // installed below.
                sharedPrefs.edit()
                    .putString(DEBUG_SECRET_KEY, token)
                    .commit()
                Log.d(TAG, "App Check debug secret configured successfully.")
            } else {
                Log.w(TAG, "No debug token found in Intent extra.")
            }

            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance()
            )
            Log.d(TAG, "DebugAppCheckProviderFactory installed.")
        } else {
            // Release builds use reCAPTCHA with the site key looked up from string resources.
            val resId = context.resources.getIdentifier(RECAPTCHA_SITE_KEY_RES, "string", context.packageName)
            if (resId != 0) {
                val siteKey = context.getString(resId)
                if (siteKey.isNotBlank()) {
                    FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                        RecaptchaAppCheckProviderFactory.getInstance(siteKey)
                    )
                    Log.d(TAG, "RecaptchaAppCheckProviderFactory installed.")
                } else {
                    Log.e(TAG, "recaptcha_site_key resource string is blank.")
                }
            } else {
                Log.e(TAG, "recaptcha_site_key string resource not found in package.")
            }
        }
    } catch (e: Exception) {
        // Nothing is rethrown; the caller gets no signal that setup failed.
        Log.e(TAG, "Failed to initialize Firebase App Check", e)
    }
}
