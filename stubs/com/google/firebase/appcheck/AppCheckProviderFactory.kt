// Stand-in for com.google.firebase.appcheck.AppCheckProviderFactory (Firebase App Check): the
// type of the factories installed with FirebaseAppCheck.installAppCheckProviderFactory.
package com.google.firebase.appcheck

/**
 * Empty here, while the SDK's interface declares create(FirebaseApp).
 */
interface AppCheckProviderFactory
