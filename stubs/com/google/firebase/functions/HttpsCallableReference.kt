/* Stand-in for Cloud Functions' HttpsCallableReference, HttpsCallableResult and FirebaseFunctionsException. */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = functions.run(name, data)
    fun call(): Task<HttpsCallableResult> = functions.run(name, null)
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    /**
     * This stub has two codes only; the real enum also has INTERNAL, UNAVAILABLE and others.
     */
    enum class Code { NOT_FOUND, UNAUTHENTICATED }
}
