// Stand-in for Realm Java's query, results and list types (see Realm.kt): conditions are read by
// reflection on the model fields; AND binds tighter than or(), beginGroup/endGroup nest.
package io.realm

interface OrderedRealmCollection<E> : MutableList<E>

class RealmList<E> : ArrayList<E>(), OrderedRealmCollection<E>

/**
 * A copy taken when the query runs, so later writes do not show in it, unlike Realm's live
 * results.
 */
class RealmResults<E> internal constructor(items: List<E>) : ArrayList<E>(items), OrderedRealmCollection<E> {
    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = RealmResults(sorted(this, fieldName, sortOrder))

    fun where(): RealmQuery<E> {
        val items = ArrayList(this)
        return RealmQuery { items }
    }

    /**
     * Needs no write transaction here, whereas Realm throws IllegalStateException outside one.
     */
    fun deleteAllFromRealm(): Boolean {
        forEach { Realm.remove(it as Any) }
        val changed = isNotEmpty()
        clear()
        return changed
    }
}

class RealmQuery<E> internal constructor(private val source: () -> List<E>) {
    private class Group {
        val clauses = mutableListOf(mutableListOf<(Any?) -> Boolean>())
        fun test(obj: Any?) = clauses.any { clause -> clause.all { it(obj) } }
    }

    private val groups = ArrayDeque(listOf(Group()))
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    /**
     * Conditions run only in findAll, so an unknown field name throws there, and never for an
     * empty class, not when added as in Realm.
     */
    private fun add(condition: (Any?) -> Boolean): RealmQuery<E> {
        groups.last().clauses.last().add(condition)
        return this
    }

    private fun text(value: Any?, casing: Case) =
        if (casing == Case.INSENSITIVE) (value as String?)?.lowercase() else value as String?

    fun equalTo(fieldName: String, value: String?, casing: Case = Case.SENSITIVE): RealmQuery<E> =
        add { text(Realm.valueOf(it, fieldName), casing) == text(value, casing) }

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = add { Realm.valueOf(it, fieldName) == value }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = add { Realm.valueOf(it, fieldName) == value }

    fun `in`(fieldName: String, values: Array<out String?>, casing: Case = Case.SENSITIVE): RealmQuery<E> =
        add { obj -> text(Realm.valueOf(obj, fieldName), casing).let { v -> values.any { text(it, casing) == v } } }

    fun contains(fieldName: String, value: String?, casing: Case = Case.SENSITIVE): RealmQuery<E> = add {
        val field = text(Realm.valueOf(it, fieldName), casing)
        val part = text(value, casing)
        field != null && part != null && field.contains(part)
    }

    fun beginGroup(): RealmQuery<E> {
        groups.addLast(Group())
        return this
    }

    fun endGroup(): RealmQuery<E> {
        check(groups.size > 1) { "endGroup() without beginGroup()" }
        val group = groups.removeLast()
        return add { group.test(it) }
    }

    fun or(): RealmQuery<E> {
        groups.last().clauses.add(mutableListOf())
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> {
        sortField = fieldName
        this.sortOrder = sortOrder
        return this
    }

    fun findAll(): RealmResults<E> {
        check(groups.size == 1) { "beginGroup() without endGroup()" }
        val found = source().filter { groups.first().test(it) }
        return RealmResults(sortField?.let { sorted(found, it, sortOrder) } ?: found)
    }

    fun findFirst(): E? = findAll().firstOrNull()
}

@Suppress("UNCHECKED_CAST")
internal fun <E> sorted(items: List<E>, fieldName: String, sortOrder: Sort): List<E> {
    val order = Comparator<E> { a, b ->
        val x = Realm.valueOf(a, fieldName) as Comparable<Any>?
        val y = Realm.valueOf(b, fieldName)
        when {
            x == null -> if (y == null) 0 else -1
            y == null -> 1
            else -> x.compareTo(y)
        }
    }
    return items.sortedWith(if (sortOrder == Sort.DESCENDING) order.reversed() else order)
}
