/*
 * Robolectric tests for the custom routine editor, the exercise picker and the superset editor,
 * with the data kept in the default Realm. Screens started for a result are answered by hand:
 * answer() takes the last started-for-result intent and passes it to a reply lambda. The lambda
 * usually runs pick(), which builds the real picker from that request, picks an exercise through
 * its setup dialog and returns the picker's result intent. answer() then delivers that result back
 * with receiveResult. Dialogs are MaterialDialogs taken from ShadowDialog. settle() runs after
 * each step, so delayed callbacks have run before anything is asserted. storeOwn() writes routines
 * through RoutineManager, and the @After hook deletes every custom routine except the seed's
 * custom-my-morning.
 */
package me.brinelin.calisteniapp.routines

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import io.realm.RealmList
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import models.Routine
import models.RoutineExercise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import repository.RoutineManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomRoutineTest {
    /**
     * One Realm instance is shared by the tests, storeOwn and the cleanup hook.
     */
    private val realm = Realm.getDefaultInstance()

    /** Removes the own routines a test stored, keeping the seed's. */
    @After
    fun removeOwnRoutines() = realm.executeTransaction { r ->
        r.where(Routine::class.java).equalTo("isCustom", true).findAll()
            .filter { it.reference != "custom-my-morning" }.forEach { it.deleteFromRealm() }
    }

    /**
     * Moves the main looper clock forward 100 ms, so posted and briefly delayed work runs, such as
     * search filtering and dialog button handlers.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * A null reference opens an empty editor; a stored reference loads that routine for editing.
     */
    private fun editor(reference: String? = null) = Robolectric.buildActivity(CustomRoutineActivity::class.java,
        Intent().putExtra("reference", reference)).setup().get().also { settle() }

    /**
     * The cast fails if the newest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun MaterialDialog.press(which: Int) {
        getButton(which).performClick()
        settle()
    }

    /**
     * customView!! throws on a dialog without a custom view, so this helper only works with the
     * checkbox dialogs.
     */
    private fun MaterialDialog.check(vararg ids: Int) = ids.forEach { customView!!.findViewById<CheckBox>(it).isChecked = true }

    private fun MaterialDialog.type(id: Int, text: String) = customView!!.findViewById<EditText>(id).setText(text)

    /**
     * Searches the view tree depth-first and returns the first EditText it finds. The laps
     * dialog's field is reached this way, not by id.
     */
    private fun firstEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) } }

    /**
     * A Spinner reports its selection later, so settle lets the editor's selection listener run.
     */
    private fun Activity.select(spinner: Int, position: Int) {
        findViewById<Spinner>(spinner).setSelection(position)
        settle()
    }

    /**
     * Only rows the RecyclerView has laid out are returned.
     */
    private fun Activity.rows(id: Int) = findViewById<RecyclerView>(id).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RoutineExerciseSelectorActivity.search(text: String) {
        (findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_action).actionView as SearchView).setQuery(text, false)
        settle()
    }

    private fun RoutineExerciseSelectorActivity.names() = rows(R.id.exercisesRecyclerView)
        .map { it.text(R.id.grid_item_exercise_fragment_name_textview) }

    /** Runs the picker with the caller's intent: finds the exercise by name and sets it up; its reply. */
    private fun pick(request: Intent, name: String, value: String, sets: String = ""): Intent {
        // The picker is built from the caller's request, so it runs in the pick mode the caller
        // chose.
        val picker = Robolectric.buildActivity(RoutineExerciseSelectorActivity::class.java, request).setup().get()
        settle()
        val grid = picker.findViewById<RecyclerView>(R.id.exercisesRecyclerView)
        // indexOfFirst returns -1 when no exercise has that name, and the lookups below then fail.
        val position = (grid.adapter as RoutineExerciseSelectorActivity.ExerciseAdapter).items.indexOfFirst { it.name == name }
        // The grid is scrolled first so the target row is laid out and has a view holder.
        grid.scrollToPosition(position)
        settle()
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // sets defaults to empty. For example, Burpee picked with value 30 and no sets is saved as
        // burpee, 1, 30, sec.
        dialog().apply { type(R.id.exercise_selector_value_edit_text, value); type(R.id.exercise_selector_value_sets, sets) }
            .press(DialogInterface.BUTTON_POSITIVE)
        // The picker finishes only after its setup dialog accepts the input.
        assertTrue(picker.isFinishing)
        return shadowOf(picker).resultIntent
    }

    /** Sends the reply of the screen the activity started last back to it. */
    private fun Activity.answer(reply: (Intent) -> Pair<Int, Intent>) {
        // nextStartedActivityForResult removes the pending request, and receiveResult delivers the
        // reply for that same request.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val (code, data) = reply(request)
        shadowOf(this).receiveResult(request, code, data)
        settle()
    }

    /**
     * Stored routines have 2 laps; each entry array gives reference, sets, reps and units in that
     * order.
     */
    private fun storeOwn(reference: String, vararg entries: Array<String>) = RoutineManager.addOrUpdateRoutine(realm, Routine().apply {
        this.reference = reference; name = "Own $reference"; level = "beginner"; duration = "10 min"; laps = 2
        exercises = RealmList<RoutineExercise>().apply {
            // Destructuring an Array uses component1–component4, so each entry must hold at least
            // four strings.
            entries.forEach { (ref, sets, reps, units) -> add(RoutineExercise().also { it.reference = ref; it.sets = sets; it.reps = reps; it.units = units }) }
        }
    })

    /**
     * Turns each entry into a plain list so it can be compared with assertEquals.
     */
    private fun Routine.entries() = exercises.map { listOf(it.reference, it.sets, it.reps, it.units) }

    @Test
    fun pickerSearchAndFilterNarrowTheGridAndTheSetupDialogRefusesAnEmptyValue() {
        val picker = Robolectric.buildActivity(RoutineExerciseSelectorActivity::class.java,
            RoutineExerciseSelectorActivity.createIntent(RuntimeEnvironment.getApplication(), RoutineExerciseSelectorActivity.ExerciseIntents.PickMode.SetsAndValue))
            .setup().get()
        settle()
        // Without a search or filter the picker lists 23 exercises.
        assertEquals(23, picker.findViewById<RecyclerView>(R.id.exercisesRecyclerView).adapter!!.itemCount)
        picker.search("pull")
        assertEquals(listOf("Australian row", "Chin-up", "Muscle-up", "Pull-up"), picker.names())

        shadowOf(picker).clickMenuItem(R.id.exercise_recycler_view_filter_action)
        // The filter applies on top of the search: Intermediate plus Biceps leaves Chin-up and
        // Pull-up.
        dialog().apply { check(R.id.checkBoxIntermediate, R.id.checkBoxBiceps) }.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Chin-up", "Pull-up"), picker.names())

        // Row 1 of the filtered grid is Pull-up.
        picker.rows(R.id.exercisesRecyclerView)[1].performClick()
        val setup = dialog()
        setup.type(R.id.exercise_selector_value_sets, "3")
        // With the value empty, the dialog stays open and the picker keeps running.
        setup.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(setup.isShowing)
        assertFalse(picker.isFinishing)

        setup.type(R.id.exercise_selector_value_edit_text, "8")
        setup.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(picker.isFinishing)
        // parseResult turns the reply into the picked exercise: pull-up, 3 sets, value 8, unit
        // reps.
        assertEquals(models.SupersetOrExercise("pull-up", 3, "8", "reps"),
            RoutineExerciseSelectorActivity.parseResult(shadowOf(picker).resultIntent))
    }

    @Test
    fun newRoutineWithTwoExercisesAndASupersetIsSavedAsTheSeedsRoutines() {
        val activity = editor()
        activity.findViewById<EditText>(R.id.et_custom_routine_name).setText("Evening burn")
        // Spinner positions 1, 2 and 3 save as intermediate, 20 min and a mode that shows the HIIT
        // duration field.
        activity.select(R.id.spinner_custom_routine_level, 1)
        activity.select(R.id.spinner_custom_routine_duration, 2)
        activity.select(R.id.spinner_custom_routine_mode, 3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_hiit_duration).visibility)
        activity.findViewById<EditText>(R.id.et_hiit_duration).setText("45")
        activity.findViewById<View>(R.id.categories_container).performClick()
        dialog().apply { check(R.id.checkBoxCardio, R.id.checkBoxStrength) }.press(DialogInterface.BUTTON_POSITIVE)
        activity.findViewById<View>(R.id.muscle_groups_container).performClick()
        dialog().apply { check(R.id.checkBoxPectoral, R.id.checkBoxTriceps) }.press(DialogInterface.BUTTON_POSITIVE)
        activity.findViewById<View>(R.id.laps_container).performClick()
        // The laps dialog's field is found with firstEdit and set to 3.
        dialog().apply { firstEdit(window!!.decorView)!!.setText("3") }.press(DialogInterface.BUTTON_POSITIVE)
        // Only cardio and strength are checked; hiit comes from the chosen mode.
        assertEquals("cardio, strength, hiit", activity.findViewById<TextView>(R.id.tv_categories).text.toString())

        activity.findViewById<View>(R.id.add_exercise).performClick()
        // 200 is the result code sent back with the picker's reply.
        activity.answer { 200 to pick(it, "Burpee", "30") }
        activity.findViewById<View>(R.id.add_exercise).performClick()
        activity.answer { 200 to pick(it, "Squat", "40") }
        activity.findViewById<View>(R.id.exercise_selector).performClick()
        // The superset request is answered by building the superset editor itself from the
        // request. Its own pick requests are answered with nested answer calls.
        activity.answer { request ->
            val superset = Robolectric.buildActivity(SupersetEditorActivity::class.java, request).setup().get()
            settle()
            superset.findViewById<View>(R.id.addExerciseCard).performClick()
            superset.answer { 200 to pick(it, "Push-up", "10") }
            superset.findViewById<View>(R.id.addExerciseCard).performClick()
            superset.answer { 200 to pick(it, "Plank", "20") }
            assertEquals(listOf("Push-up", "Plank"), superset.rows(R.id.workoutItemsRecyclerView).map { it.text(R.id.routineExerciseName) })
            shadowOf(superset).clickMenuItem(R.id.exerciseListEditorSaveAction)
            // The superset editor's own result code and intent become the reply to the routine
            // editor.
            shadowOf(superset).resultCode to shadowOf(superset).resultIntent
        }
        // A superset row shows its exercises' names joined with " + ".
        assertEquals(listOf("Burpee", "Squat", "Push-up + Plank"),
            activity.rows(R.id.rv_custom_routine_exercises).map { it.text(R.id.routineExerciseName) })

        shadowOf(activity).clickMenuItem(R.id.customRoutineSaveAction)
        assertTrue(activity.isFinishing)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val saved = realm.where(Routine::class.java).equalTo("name", "Evening burn").findFirst()!!
        // Categories and muscle groups are saved comma-joined without spaces.
        assertEquals(listOf("intermediate", "20 min", "cardio,strength,hiit", "pectoral,triceps"),
            listOf(saved.level, saved.duration, saved.categories, saved.muscleGroups))
        // Laps come from the dialog and intervalDuration comes from the HIIT duration field.
        assertEquals(listOf(3, 45), listOf(saved.laps, saved.intervalDuration))
        assertTrue(saved.isCustom)
        assertFalse(saved.isPremium)
        val details = Robolectric.buildActivity(RoutineDetailsActivity::class.java,
            RoutineDetailsActivity.createIntent(activity, saved.reference)).setup().get()
        // The share-with-link action is visible for a saved own routine.
        assertTrue(details.findViewById<Toolbar>(R.id.routine_details_activity_tb).menu.findItem(R.id.shareWithLink).isVisible)
        // Entries picked in this mode are stored with unit sec. The superset is one entry whose
        // references, reps and units are each comma-joined, with 1 set.
        assertEquals(listOf(listOf("burpee", "1", "30", "sec"), listOf("squat", "1", "40", "sec"),
            listOf("push-up,plank", "1", "10,20", "reps,reps")), saved.entries())
    }

    @Test
    fun ownRoutineOpensForEditingAndAnEntryIsChangedAndAnotherDeleted() {
        storeOwn("own-edit", arrayOf("push-up", "3", "10", "reps"), arrayOf("plank", "3", "30", "sec"))
        val details = Robolectric.buildActivity(RoutineDetailsActivity::class.java,
            RoutineDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "own-edit")).setup().pause().stop()
        val activity = editor("own-edit")
        assertEquals("Own own-edit", activity.findViewById<EditText>(R.id.et_custom_routine_name).text.toString())
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_laps).text.toString())

        // Tapping a row opens its setup dialog, filled with the current value 10.
        activity.rows(R.id.rv_custom_routine_exercises)[0].performClick()
        dialog().apply {
            assertEquals("10", customView!!.findViewById<EditText>(R.id.exercise_selector_value_edit_text).text.toString())
            type(R.id.exercise_selector_value_edit_text, "15")
        }.press(DialogInterface.BUTTON_POSITIVE)
        activity.rows(R.id.rv_custom_routine_exercises)[1].performClick()
        // The negative button removes the second entry, leaving only the edited push-up.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        // Row detail text has the form "sets x value unit".
        assertEquals(listOf("3 x 15 reps"), activity.rows(R.id.rv_custom_routine_exercises).map { it.text(R.id.routineExerciseDetail) })

        shadowOf(activity).clickMenuItem(R.id.customRoutineSaveAction)
        // Exactly one routine with this reference exists afterwards, so saving an existing routine
        // replaces it and adds no copy.
        val saved = realm.where(Routine::class.java).equalTo("reference", "own-edit").findAll()
        assertEquals(1, saved.size)
        assertEquals(listOf(listOf("push-up", "3", "15", "reps")), saved[0].entries())
        assertEquals("Own own-edit", saved[0].name)
        // Restarting the details screen runs its resume path, where it shows the saved change.
        details.restart().start().resume()
        settle()
        assertEquals(listOf("Push-up | 3 x 15 reps"),
            details.get().rows(R.id.routine_details_activity_rv).map { it.text(R.id.exerciseName) + " | " + it.text(R.id.exerciseAmount) })
    }

    @Test
    fun changingTheModeWithEntriesAsksFirstAndTabataNeedsEightEntries() {
        storeOwn("own-mode", arrayOf("push-up", "3", "10", "reps"), arrayOf("squat", "3", "12", "reps"))
        val activity = editor("own-mode")
        activity.select(R.id.spinner_custom_routine_mode, 1)
        // Declining the mode change puts the spinner back to position 0 and keeps the entries as
        // they were.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, activity.findViewById<Spinner>(R.id.spinner_custom_routine_mode).selectedItemPosition)
        assertEquals(listOf("3 x 10 reps", "3 x 12 reps"), activity.rows(R.id.rv_custom_routine_exercises).map { it.text(R.id.routineExerciseDetail) })

        activity.select(R.id.spinner_custom_routine_mode, 1)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // Accepting the change resets every entry to 1 x 20 sec.
        assertEquals(listOf("1 x 20 sec", "1 x 20 sec"), activity.rows(R.id.rv_custom_routine_exercises).map { it.text(R.id.routineExerciseDetail) })
        // Saving a Tabata entry keeps its seconds.
        activity.rows(R.id.rv_custom_routine_exercises)[0].performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("1 x 20 sec", activity.rows(R.id.rv_custom_routine_exercises)[0].text(R.id.routineExerciseDetail))

        // Saving with two entries in this mode brings up the eight-entries message, the editor
        // stays open, and the stored reps are still 10 and 12.
        shadowOf(activity).clickMenuItem(R.id.customRoutineSaveAction)
        assertEquals(activity.getString(R.string.tabata_must_have_eight),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(activity.isFinishing)
        assertEquals(listOf("10", "12"), realm.where(Routine::class.java).equalTo("reference", "own-mode").findFirst()!!.exercises.map { it.reps })
    }

    @Test
    fun anEmptyRoutineIsRefused() {
        val activity = editor()
        activity.findViewById<EditText>(R.id.et_custom_routine_name).setText("Nothing")
        // Saving without exercises shows a message and stores nothing under that name.
        shadowOf(activity).clickMenuItem(R.id.customRoutineSaveAction)
        assertEquals(activity.getString(R.string.you_have_to_add_exercises),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(activity.isFinishing)
        assertNull(realm.where(Routine::class.java).equalTo("name", "Nothing").findFirst())
    }

    @Test
    fun pastTheFreeLimitAFreeUserIsSentToThePaywall() {
        // These two own routines are stored next to the seed's custom-my-morning, which the
        // cleanup hook keeps.
        storeOwn("own-1")
        storeOwn("own-2")
        val activity = editor()
        // A free user at the limit is turned away as soon as the editor opens. The editor
        // finishes, shows a toast and opens the paywall as a modal.
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.max_free_routines_reached), ShadowToast.getTextOfLatestToast())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("present_as_modal", false))
    }
}
