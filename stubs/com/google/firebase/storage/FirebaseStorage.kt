/*
 * Stand-in for Cloud Storage for Firebase: keeps each uploaded object's bytes as a file of the
 * app's cache (one per path) and gives its file address as the download URL, so what was uploaded
 * can be loaded back. No network.
 */
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage internal constructor(app: FirebaseApp) {

    internal val context = app.applicationContext
    internal val directory = File(context.cacheDir, "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    fun getReference(location: String) = reference.child(location)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage = FirebaseApp.getInstance().let { app -> app.service(FirebaseStorage::class.java) { FirebaseStorage(app) } }
    }
}
