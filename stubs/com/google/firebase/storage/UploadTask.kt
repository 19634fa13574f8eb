/* Stand-in for Cloud Storage's UploadTask.TaskSnapshot (what a finished upload reports) and StorageException. */
package com.google.firebase.storage

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val bytesTransferred: Long) {
        val totalByteCount: Long
            get() = bytesTransferred
    }
}

class StorageException(message: String, cause: Throwable?) : Exception(message, cause)
