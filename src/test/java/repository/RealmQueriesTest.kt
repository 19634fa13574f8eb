/*
 * Loads the seed into an emptied default Realm before every test, then runs the screens' queries
 * against it under Robolectric. The tests cover seeded counts and links, case-insensitive and
 * in-list filters, narrowing a result set, writes through a second handle, updating a routine by
 * its reference, and the rule that writes need a transaction.
 */
package repository

import io.realm.Case
import io.realm.Realm
import io.realm.Sort
import models.ChallengeDay
import models.Exercise
import models.Program
import models.Routine
import models.RoutineExercise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queries the screens run, over the shipped seed. */
@RunWith(RobolectricTestRunner::class)
class RealmQueriesTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test opens its own default
     * Realm here on the test thread.
     */
    private val realm = Realm.getDefaultInstance()

    @Before
    fun loadSeed() {
        // Emptying the store first means each test sees only the seed plus its own writes.
        // Otherwise, for example, the completed day or the edited routine left by
        // writesAreSeenByOtherInstances would carry over.
        realm.executeTransaction { it.deleteAll() }
        SeedData.load(RuntimeEnvironment.getApplication())
    }

    @Test
    fun seedHoldsEveryKindLinked() {
        assertEquals(5, realm.where(Program::class.java).findAll().size)
        val tabata = realm.where(Routine::class.java).contains("categories", "tabata").findAll()
        // The single list element asserts two things: exactly one routine carries the tabata
        // category, and that routine links eight exercises.
        assertEquals(listOf(8), tabata.map { it.exercises.size })
        val day = ChallengeRepository.findDay(realm, "program-basics-2-a")
        assertEquals("basics", ChallengeRepository.findProgram(realm, day?.reference)?.reference)
        assertEquals(10, ChallengeRepository.findChallenge(realm, "challenge-10-days-3")?.days?.size)
    }

    @Test
    fun programsByCategoryTopListRunningAndDate() {
        val query = { realm.where(Program::class.java) }
        assertEquals(setOf("basics", "pull-power"),
            query().equalTo("category", "STRENGTH", Case.INSENSITIVE).findAll().map { it.reference }.toSet())
        // An unknown value in the list matches nothing, so only the one existing reference comes
        // back.
        assertEquals(listOf("muscle-up-path"), query().`in`("reference", arrayOf("muscle-up-path", "none")).findAll().map { it.reference })
        assertEquals(listOf("basics"), query().equalTo("isRunning", true).findAll().map { it.reference })
        assertEquals(listOf("core-control", "pull-power", "muscle-up-path", "basics", "mobility-flow"),
            query().sort("dateAdded", Sort.DESCENDING).findAll().map { it.reference })
    }

    @Test
    fun exerciseSearchAndFilterGroups() {
        // the picker's search: name, muscle groups or category contain the text, any case
        val found = realm.where(Exercise::class.java).beginGroup().contains("name", "PULL", Case.INSENSITIVE)
            .or().contains("muscleGroups", "PULL", Case.INSENSITIVE).or().contains("category", "PULL", Case.INSENSITIVE)
            .endGroup().findAll().sort("name", Sort.ASCENDING)
        assertEquals(listOf("Australian row", "Chin-up", "Muscle-up", "Pull-up"), found.map { it.name })
        // the filter dialog: levels, then muscle groups or-ed after a term that never matches
        val advanced = realm.where(Exercise::class.java).findAll().where().`in`("level", arrayOf<String?>("Advanced"), Case.INSENSITIVE).findAll()
        // The never-matching first term only opens the or-chain. The result is therefore the
        // Advanced exercises whose muscle groups contain calves or femoral, which here is only
        // nordic-curl.
        val calvesOrFemoral = advanced.where().equalTo("muscleGroups", "never").or().contains("muscleGroups", "calves", Case.INSENSITIVE)
            .or().contains("muscleGroups", "femoral", Case.INSENSITIVE).findAll()
        assertEquals(listOf("nordic-curl"), calvesOrFemoral.map { it.reference })
        // A null argument looks for objects whose reference is null; the seed has none, so
        // findFirst gives null.
        assertNull(realm.where(Exercise::class.java).equalTo("reference", null as String?).findFirst())
    }

    @Test
    fun writesAreSeenByOtherInstances() {
        val day = realm.where(ChallengeDay::class.java).equalTo("reference", "basics-2").findFirst()!!
        Realm.getDefaultInstance().use { other -> other.executeTransaction { day.isCompleted = true } }
        // basics-1 and muscle-up-path-1 are already completed in the seed; basics-2 is the one
        // just written.
        assertEquals(setOf("basics-1", "basics-2", "muscle-up-path-1"),
            realm.where(ChallengeDay::class.java).equalTo("completed", true).findAll().map { it.reference }.toSet())
        // saving an edited routine under its reference updates the stored one in place
        val stored = realm.where(Routine::class.java).equalTo("reference", "custom-my-morning").findFirst()
        val edited = Routine().apply {
            reference = "custom-my-morning"
            name = "Evening"
            exercises.add(RoutineExercise().apply { reference = "squat"; sets = "3"; reps = "12"; units = "reps" })
        }
        realm.executeTransaction { it.copyToRealmOrUpdate(edited) }
        assertSame(stored, realm.where(Routine::class.java).equalTo("reference", "custom-my-morning").findFirst())
        // stored is a managed object, so it reflects the update: it has the new name, and the
        // single squat entry has replaced its earlier exercise list.
        assertEquals("Evening" to 1, stored!!.name to stored.exercises.size)
    }

    @Test(expected = IllegalStateException::class)
    fun writeOutsideTransactionFails() {
        realm.copyToRealm(Routine())
    }
}
