/*
 * Stand-in for Firebase Authentication: keeps the accounts made through the FirebaseUI sign-in
 * stand-in (one per email) and the signed-in user, in process. No password, no provider.
 */
package com.google.firebase.auth

import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth internal constructor() {

    /** The accounts, by email, as the server would keep them. */
    private val users = LinkedHashMap<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun signOut() {
        currentUser = null
    }

    /** Stand-in sign-in: the account of this email (made on first sign-in) becomes the current user. */
    internal fun signIn(name: String, email: String): Boolean = synchronized(users) {
        val existing = users[email]
        val user = existing ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email).also { users[email] = it }
        if (name.isNotEmpty()) user.displayName = name
        currentUser = user
        existing == null
    }

    internal fun findUserByEmail(email: String): FirebaseUser? = synchronized(users) { users[email] }

    internal fun deleteUser(user: FirebaseUser) = synchronized(users) {
        users.remove(user.email)
        if (currentUser?.uid == user.uid) currentUser = null
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseApp.getInstance().service(FirebaseAuth::class.java) { FirebaseAuth() }
    }
}
