// Fills the default Realm with the catalogue shipped in res/raw/seed.json (exercises, routines,
// program phases and challenge days, programs, challenges, smart progressions), once, at start.
package repository

import android.content.Context
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import me.brinelin.calisteniapp.R
import models.Challenge
import models.ChallengeDay
import models.Exercise
import models.Program
import models.Routine
import models.SmartProgression
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SeedData {
    // Each kind only refers to kinds listed before it.
    private val kinds = listOf(Exercise::class.java, Routine::class.java, ChallengeDay::class.java,
        Program::class.java, Challenge::class.java, SmartProgression::class.java)

    /** Loads the seed unless the Realm already holds programs. */
    fun load(context: Context) {
        Realm.getDefaultInstance().use { realm ->
            if (realm.where(Program::class.java).findFirst() != null) return
            val text = context.resources.openRawResource(R.raw.seed).bufferedReader().use { it.readText() }
            val seed = JSONObject(text)
            realm.executeTransaction {
                for (kind in kinds) {
                    val items = seed.optJSONArray(kind.simpleName) ?: continue
                    for (i in 0 until items.length()) {
                        realm.copyToRealmOrUpdate(build(realm, kind, items.getJSONObject(i)) as RealmObject)
                    }
                }
            }
        }
    }

    /**
     * Each key sets the field of that name. A list of objects is built in place; a string where a
     * stored object is expected is that object's reference.
     */
    private fun build(realm: Realm, kind: Class<*>, json: JSONObject): Any {
        val instance = kind.getDeclaredConstructor().newInstance()
        for (name in json.keys()) {
            val field = kind.getDeclaredField(name)
            field.isAccessible = true
            val raw = json.get(name)
            field.set(instance, when (field.type) {
                RealmList::class.java -> {
                    val itemKind = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
                    val array = raw as JSONArray
                    RealmList<Any>().apply { for (i in 0 until array.length()) add(item(realm, itemKind, array.get(i))) }
                }
                Date::class.java -> SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw as String)
                else -> if (RealmObject::class.java.isAssignableFrom(field.type)) item(realm, field.type, raw) else raw
            })
        }
        return instance
    }

    private fun item(realm: Realm, kind: Class<*>, raw: Any): Any =
        if (raw is JSONObject) build(realm, kind, raw)
        else realm.where(kind).equalTo("reference", raw as String).findFirst()
            ?: throw IllegalArgumentException("seed: no ${kind.simpleName} $raw")
}
