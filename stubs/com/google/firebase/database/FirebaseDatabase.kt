/*
 * Stand-in for the Firebase Realtime Database: an in-process JSON tree that keeps what is written
 * (setValue, updateChildren, removeValue, transactions) and answers reads and value listeners from
 * it. Listeners are called on the main thread, as the real client does. No network, no disk.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

class FirebaseDatabase internal constructor() {

    private val root = LinkedHashMap<String, Any?>()
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    private val mainThread = Handler(Looper.getMainLooper())

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    fun getReferenceFromUrl(url: String): DatabaseReference =
        reference.child(android.net.Uri.parse(url).path ?: "")

    internal fun read(path: List<String>): Any? = synchronized(root) {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        copy(node)
    }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(root) {
            val normalized = normalize(value)
            if (path.isEmpty()) {
                root.clear()
                (normalized as? Map<*, *>)?.forEach { (k, v) -> root[k.toString()] = v }
            } else {
                put(root, path, normalized)
            }
        }
        changed(path)
    }

    /** Sets the value under the path, making the parents it needs and dropping those left empty. */
    private fun put(node: MutableMap<String, Any?>, path: List<String>, value: Any?) {
        val key = path[0]
        if (path.size == 1) {
            if (value == null) node.remove(key) else node[key] = value
            return
        }
        @Suppress("UNCHECKED_CAST")
        val child = node[key] as? MutableMap<String, Any?> ?: LinkedHashMap()
        put(child, path.drop(1), value)
        if (child.isEmpty()) node.remove(key) else node[key] = child
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener, once: Boolean) {
        if (!once) synchronized(listeners) { listeners.add(path to listener) }
        deliver(path, listener)
    }

    internal fun removeListener(listener: ValueEventListener) = synchronized(listeners) {
        listeners.removeAll { it.second === listener }
    }

    internal fun post(action: () -> Unit) {
        mainThread.post(action)
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(DatabaseReference(this, path), read(path))
        post { listener.onDataChange(snapshot) }
    }

    /** A write at a path changes the values at that path, above it and below it. */
    private fun changed(path: List<String>) {
        val touched = synchronized(listeners) {
            listeners.filter { (p, _) -> p.size <= path.size && path.subList(0, p.size) == p || p.size > path.size && p.subList(0, path.size) == path }
        }
        touched.forEach { (p, l) -> deliver(p, l) }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseDatabase = FirebaseApp.getInstance().service(FirebaseDatabase::class.java) { FirebaseDatabase() }

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to copy(v) }
            is List<*> -> value.map { copy(it) }
            else -> value
        }

        /**
         * What the server stores: numbers as Long or Double, objects as maps of their properties,
         * lists as maps keyed by index, no nulls.
         */
        internal fun normalize(value: Any?): Any? = when (value) {
            null -> null
            is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Enum<*> -> value.name
            is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v)?.let { k.toString() to it } }
                .toMap(LinkedHashMap<String, Any?>()).takeIf { it.isNotEmpty() }
            is Collection<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
            is Array<*> -> normalize(value.asList())
            else -> normalize(value.javaClass.methods
                .filter { it.parameterCount == 0 && it.declaringClass != Any::class.java && it.name.length > 3 && it.name.startsWith("get") }
                .associate { it.name[3].lowercaseChar() + it.name.substring(4) to it.invoke(value) })
        }
    }
}
