// Stand-in for com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory (Firebase
// App Check reCAPTCHA provider): the factory the app installs in release builds, for a site key.
package com.google.firebase.appcheck.recaptcha

import com.google.firebase.appcheck.AppCheckProviderFactory

class RecaptchaAppCheckProviderFactory private constructor(
    val siteKey: String,
) : AppCheckProviderFactory {

    companion object {
        fun getInstance(siteKey: String): RecaptchaAppCheckProviderFactory =
            RecaptchaAppCheckProviderFactory(siteKey)
    }
}
