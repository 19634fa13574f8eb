/*
 * Stand-in for Firebase's FirebaseApp: the default app that the in-process Firebase stand-ins
 * (Auth, Realtime Database, Storage, Functions, Dynamic Links) hang their state on. A new
 * application context starts a fresh app, so each run of the program starts with empty servers.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    /** The services of this app, one instance each, made on first use. */
    internal val services = HashMap<Class<*>, Any>()

    internal fun <T : Any> service(type: Class<T>, create: () -> T): T =
        synchronized(services) { type.cast(services.getOrPut(type) { create() }) }

    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            val app = context.applicationContext ?: context
            default?.takeIf { it.applicationContext === app } ?: FirebaseApp(app).also { default = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(this) {
            default ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.")
        }
    }
}
