/* Stand-in for the Realtime Database's DatabaseReference: a path in the FirebaseDatabase stand-in. */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class DatabaseReference internal constructor(private val database: FirebaseDatabase, internal val path: List<String>) {

    val key: String?
        get() = path.lastOrNull()

    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(database, path.dropLast(1))

    val root: DatabaseReference
        get() = DatabaseReference(database, emptyList())

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    /**
     * Keys are random UUIDs, not the time-ordered keys the real client makes, so pushed children
     * don't sort by creation.
     */
    fun push() = child(UUID.randomUUID().toString())

    /**
     * The write happens before returning and the task is already complete; the real task completes
     * only when the server confirms.
     */
    fun setValue(value: Any?): Task<Void?> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void?> {
        update.forEach { (childPath, value) -> database.write(path + FirebaseDatabase.split(childPath), value) }
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void?> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, database.read(path)))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.addListener(path, listener, true)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(path, listener, false)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.removeListener(listener)
    }

    /** Runs the handler on the value now kept here; a successful result is written in the same step. */
    fun runTransaction(handler: Transaction.Handler) {
        val (result, committed) = synchronized(database) {
            val result = handler.doTransaction(MutableData(database.read(path)))
            if (result.isSuccess) database.write(path, result.data.value)
            result to result.isSuccess
        }
        val snapshot = DataSnapshot(this, database.read(path))
        database.post { handler.onComplete(null, committed, snapshot) }
    }

    override fun toString() = URL + path.joinToString("/")

    override fun equals(other: Any?) = other is DatabaseReference && other.path == path

    override fun hashCode() = path.hashCode()

    companion object {
        /** Where the stand-in's references point; getReferenceFromUrl reads the path after it. */
        const val URL = "https://calisteniapp.firebaseio.example/"
    }
}
