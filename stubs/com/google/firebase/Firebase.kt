// Stand-in for com.google.firebase.Firebase (Firebase Android SDK): the receiver of the
// Firebase.auth and Firebase.ai extension properties.
package com.google.firebase

object Firebase
