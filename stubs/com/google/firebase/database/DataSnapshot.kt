/* Stand-in for the Realtime Database's DataSnapshot: the value at a path when it was read. */
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {

    val key: String?
        get() = ref.key

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.keys?.map { child(it.toString()) } ?: emptyList()

    val childrenCount: Long
        get() = (value as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists() = value != null

    fun hasChild(path: String) = child(path).exists()

    fun hasChildren() = childrenCount > 0

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        for (key in FirebaseDatabase.split(path)) node = (node as? Map<*, *>)?.get(key)
        return DataSnapshot(ref.child(path), node)
    }

    fun <T> getValue(valueType: Class<T>): T? = Values.convert(value, valueType)
}
