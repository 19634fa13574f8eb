/* Stand-in for the Realtime Database's MutableData: the value a transaction reads and changes. */
package com.google.firebase.database

class MutableData internal constructor(var value: Any?) {

    fun <T> getValue(valueType: Class<T>): T? = Values.convert(value, valueType)

    fun hasChildren() = (value as? Map<*, *>)?.isNotEmpty() == true
}
