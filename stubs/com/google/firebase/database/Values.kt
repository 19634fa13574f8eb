/* Part of the Realtime Database stand-in: turns a kept value into the class a caller asks for. */
package com.google.firebase.database

internal object Values {

    @Suppress("UNCHECKED_CAST")
    fun <T> convert(value: Any?, type: Class<T>): T? {
        if (value == null) return null
        val result: Any? = when (type) {
            String::class.java -> value.toString()
            java.lang.Long::class.java, java.lang.Long.TYPE -> (value as Number).toLong()
            Integer::class.java, Integer.TYPE -> (value as Number).toInt()
            java.lang.Double::class.java, java.lang.Double.TYPE -> (value as Number).toDouble()
            java.lang.Float::class.java, java.lang.Float.TYPE -> (value as Number).toFloat()
            java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> value as Boolean
            else -> if (type.isInstance(value)) value else bean(value as Map<*, *>, type)
        }
        return result as T
    }

    /** A class with a no-argument constructor, its fields filled from the map's entries of the same names. */
    private fun <T> bean(map: Map<*, *>, type: Class<T>): T {
        val instance = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (!map.containsKey(field.name) || java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                field.set(instance, convert(map[field.name], boxed(field.type)))
            }
            c = c.superclass
        }
        return instance
    }

    private fun boxed(type: Class<*>): Class<*> = if (type.isPrimitive) type.kotlin.javaObjectType else type
}
