/*
 * Stand-in for Cloud Functions for Firebase: the app's two callable functions run in process on
 * the other stand-ins' data. authorizeUserWithEmail {email, date} records the date for the account
 * of that email ({status: OK}) or answers {status: ERROR, error} when no account has it;
 * deleteMyAccount removes the caller's data, photo and account and signs out ({result: SUCCESS}).
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import java.io.File

class FirebaseFunctions internal constructor() {

    fun getHttpsCallable(name: String) = HttpsCallableReference(this, name)

    internal fun run(name: String, data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(when (name) {
            "authorizeUserWithEmail" -> authorizeUserWithEmail(data as? Map<*, *>)
            "deleteMyAccount" -> deleteMyAccount()
            else -> throw FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND)
        }))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }

    private fun authorizeUserWithEmail(data: Map<*, *>?): Map<String, Any?> {
        val email = data?.get("email") as? String
        val date = data?.get("date") as? String
        if (email.isNullOrEmpty() || date.isNullOrEmpty()) return mapOf("status" to "ERROR", "error" to "email and date are required")
        val user = FirebaseAuth.getInstance().findUserByEmail(email)
            ?: return mapOf("status" to "ERROR", "error" to "There is no user with email $email")
        FirebaseDatabase.getInstance().reference.child("users").child(user.uid).child("authorizedUntil").setValue(date)
        return mapOf("status" to "OK")
    }

    private fun deleteMyAccount(): Map<String, Any?> {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
            ?: throw FirebaseFunctionsException("UNAUTHENTICATED", FirebaseFunctionsException.Code.UNAUTHENTICATED)
        FirebaseDatabase.getInstance().reference.child("users").child(user.uid).removeValue()
        val storage = FirebaseStorage.getInstance()
        File(storage.directory, "usersDataUploaded/${user.uid}").deleteRecursively()
        auth.deleteUser(user)
        return mapOf("result" to "SUCCESS")
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFunctions = FirebaseApp.getInstance().service(FirebaseFunctions::class.java) { FirebaseFunctions() }
    }
}
