/* Stand-in for Cloud Storage's StorageReference: a path in the FirebaseStorage stand-in. */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {

    val name: String
        get() = path.substringAfterLast('/')

    private val file: File
        get() = File(storage.directory, path)

    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Writes locally and returns a finished Task, not Firebase's network UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return Tasks.forResult(UploadTask.TaskSnapshot(this, bytes.size.toLong()))
    }

    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = try {
        val input = if (uri.scheme == "file") File(uri.path!!).inputStream() else storage.context.contentResolver.openInputStream(uri)!!
        putBytes(input.use { it.readBytes() })
    } catch (e: Exception) {
        Tasks.forException(StorageException("The file to upload could not be read: $uri", e))
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
                else Tasks.forException(StorageException("Object does not exist at location.", null))

    fun delete(): Task<Void?> = if (file.delete()) Tasks.forResult(null)
                                else Tasks.forException(StorageException("Object does not exist at location.", null))

    override fun toString() = "gs://calisteniapp.appspot.example/$path"
}
