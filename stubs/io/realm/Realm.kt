// Stand-in for Realm Java (the served AAR holds only Android native libraries, which do not load
// here): one in-memory store shared by every instance. Objects handed to copyToRealm are kept
// themselves, so every query returns the same live objects and a write to one is seen by all
// readers. Queries filter and sort for real by reflection on the model classes' fields.
package io.realm

import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

/** Base of the stored model classes. */
abstract class RealmObject {
    fun deleteFromRealm() {
        Realm.remove(this)
    }
}

class Realm private constructor() : Closeable {
    private var inTransaction = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E> where(clazz: Class<E>): RealmQuery<E> {
        @Suppress("UNCHECKED_CAST")
        return RealmQuery { ArrayList(store[clazz] ?: emptyList<Any>()) as List<E> }
    }

    fun beginTransaction() {
        inTransaction = true
    }

    fun commitTransaction() {
        inTransaction = false
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            commitTransaction()
        }
    }

    /** Stores the object and every object it holds; returns it, now managed. */
    fun <E : RealmObject> copyToRealm(obj: E): E = manage(obj, false)

    /** As copyToRealm, but an object whose primary key is already stored updates that one. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = manage(obj, true)

    fun deleteAll() {
        checkWrite()
        store.clear()
    }

    override fun close() {}

    private fun checkWrite() {
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction." }
    }

    private fun <E : RealmObject> manage(obj: E, update: Boolean): E {
        checkWrite()
        return manage(obj, update, IdentityHashMap())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : Any> manage(obj: E, update: Boolean, seen: IdentityHashMap<Any, Any>): E {
        seen[obj]?.let { return it as E }
        val stored = store.getOrPut(obj.javaClass) { mutableListOf() }
        if (stored.any { it === obj }) return obj
        val key = fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val existing = key?.get(obj)?.let { value -> stored.firstOrNull { key.get(it) == value } }
        require(existing == null || update) { "Primary key value already exists: ${key?.get(obj)}" }
        val target = existing ?: obj.also { stored.add(it) }
        seen[obj] = target
        for (field in fields(obj.javaClass)) {
            val value = field.get(obj)
            if (value is RealmObject) field.set(target, manage(value, update, seen))
            else {
                if (value is RealmList<*>) (value as RealmList<Any?>).replaceAll { if (it is RealmObject) manage(it, update, seen) else it }
                if (target !== obj) {
                    val current = field.get(target)
                    // An update refills the stored list in place, so that readers holding it see the new items.
                    if (value is RealmList<*> && current is RealmList<*> && current !== value) (current as RealmList<Any?>).run { clear(); addAll(value) }
                    else field.set(target, value)
                }
            }
        }
        return target as E
    }

    companion object {
        private val store = LinkedHashMap<Class<*>, MutableList<Any>>()

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()

        internal fun remove(obj: Any) {
            store[obj.javaClass]?.removeIf { it === obj }
        }

        internal fun fields(clazz: Class<*>): List<Field> {
            val result = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; result.add(it) }
                c = c.superclass
            }
            return result
        }

        internal fun valueOf(obj: Any?, fieldName: String): Any? {
            obj ?: return null
            val field = fields(obj.javaClass).firstOrNull { it.name == fieldName }
                ?: throw IllegalArgumentException("Invalid field name: '$fieldName' in ${obj.javaClass.simpleName}")
            return field.get(obj)
        }
    }
}
