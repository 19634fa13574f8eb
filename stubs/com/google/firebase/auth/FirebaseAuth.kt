// Stand-in for Firebase Auth (not served); placeholder until the Firebase stand-ins land: nobody signed in.
package com.google.firebase.auth

class FirebaseAuth {
    val uid: String? get() = null

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}
