/*
 * Edits a superset, an ordered list of workout items that share one set count, and hands it back
 * to the calling screen as an Intent result. Callers build the launch Intent with the companion
 * factories and read the reply with parseResult. Both directions use the same comma-joined extras
 * keys. On start, edit extras are split back into items in workoutItems, which the recycler
 * adapter shows directly. New items arrive from the exercise selector through resultLauncher, and
 * tapping an item opens a dialog that replaces or deletes it. Back, up and the save action all end
 * in saveAndFinish, which joins the list again and sets the result.
 */
package me.brinelin.calisteniapp.routines

import adapters.RoutineExercisesAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.SupersetOrExercise
import utils.ColorHelper
import si.ViewIds

class SupersetEditorActivity : AppCompatActivity() {

    companion object {
        enum class EditMode { Add, Edit }
        enum class PickMode { OnlyValue, Normal }

        /**
         * Rebuilds a single SupersetOrExercise whose reference, value and unit strings stay comma-joined,
         * so one item stands for the whole superset. If any string extra is missing, the result is
         * a pair of nulls. The position is read too, and for an add result getInt gives 0 because
         * that key is never written.
         */
        fun parseResult(intent: Intent): Pair<SupersetOrExercise?, Int?> {
            val ref = intent.extras?.getString("SUPERSET_REF") ?: return Pair(null, null)
            val value = intent.extras?.getString("SUPERSET_VAL") ?: return Pair(null, null)
            val sets = intent.extras?.getInt("SUPERSET_SETS") ?: return Pair(null, null)
            val units = intent.extras?.getString("SUPERSET_UNIT") ?: return Pair(null, null)
            val position = intent.extras?.getInt("SUPERSET_EDIT_POS") ?: return Pair(null, null)
            return Pair(SupersetOrExercise(ref, sets, value, units), position)
        }

        fun createEditIntent(
            context: Context, workoutItem: SupersetOrExercise, editPosition: Int, pickMode: PickMode
        ): Intent {
            val intent = Intent(context, SupersetEditorActivity::class.java)
            intent.putExtra("SUPERSET_REF", workoutItem.exerciseReference)
            intent.putExtra("SUPERSET_VAL", workoutItem.trackedValue)
            intent.putExtra("SUPERSET_SETS", workoutItem.numberOfActions)
            intent.putExtra("SUPERSET_UNIT", workoutItem.measureUnit)
            intent.putExtra("SUPERSET_EDIT_POS", editPosition)
            // Stored as an ordinal and decoded by index in onCreate, so reordering PickMode
            // changes what existing callers ask for.
            intent.putExtra("SUPERSET_PICK_MODE", pickMode.ordinal)
            return intent
        }

        fun createAddIntent(context: Context, pickMode: PickMode): Intent {
            val intent = Intent(context, SupersetEditorActivity::class.java)
            intent.putExtra("SUPERSET_PICK_MODE", pickMode.ordinal)
            return intent
        }
    }

    /**
     * Shared by reference with the adapter, so every change here must be followed by a notify call
     * on the adapter.
     */
    private val workoutItems = ArrayList<SupersetOrExercise>()
    private lateinit var realm: Realm
    /**
     * Stays Add unless readIntentExtras finds a full set of edit extras, and it chooses the result
     * code in saveAndFinish.
     */
    private var saveMode: EditMode = EditMode.Add
    private var editPosition: Int = 0
    private var recyclerView: RecyclerView? = null
    private var adapter: RoutineExercisesAdapter? = null
    private var pickMode: PickMode = PickMode.Normal

    /**
     * Registered as a property initializer because an activity result launcher has to be
     * registered before the activity is started.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.let {
                // A result without data leaves the list unchanged. Otherwise the picked item is
                // appended and the empty-state view is updated.
                val workoutItem = RoutineExerciseSelectorActivity.parseResult(it)
                workoutItem?.let {
                    workoutItems.add(workoutItem)
                    adapter?.notifyDataSetChanged()
                    updateEmptyState()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_superset_list_editor)

        // Opened before setupRecycler, which passes it to the adapter, and closed in onDestroy.
        realm = Realm.getDefaultInstance()

        intent?.extras?.let {
            pickMode = PickMode.values()[it.getInt("SUPERSET_PICK_MODE")]
        }

        // Must run before setupRecycler so the adapter starts with the decoded items, while
        // setupCardClick relies on the pickMode read just above.
        readIntentExtras()
        setupCardClick()
        setupToolbar()
        setupRecycler()
        updateEmptyState()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_exercise_list_editor, menu)

        return super.onCreateOptionsMenu(menu)

    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.exerciseListEditorSaveAction -> {
                saveAndFinish()
            }
            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        saveAndFinish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun readIntentExtras() {
        intent?.extras ?: return

        // An add Intent has extras (the pick mode) but no SUPERSET_REF, so getInt gives 0 here and
        // the next line returns, leaving saveMode as Add.
        editPosition = intent?.extras?.getInt("SUPERSET_EDIT_POS") ?: return
        // The three strings are split on commas and read by the same index, so references, values
        // and units must contain no commas, and values and units need at least as many parts as
        // refs.
        val refs = intent?.extras?.getString("SUPERSET_REF")?.split(",") ?: return
        val values = intent?.extras?.getString("SUPERSET_VAL")?.split(",") ?: return
        val sets = intent?.extras?.getInt("SUPERSET_SETS") ?: 1
        val units = intent?.extras?.getString("SUPERSET_UNIT")?.split(",") ?: return

        findViewById<EditText>(ViewIds.setsEditText)
            .setText(sets.toString(), TextView.BufferType.EDITABLE)
        // Every item of the superset takes the set count from the sets input
        for (i in 0 until refs.size) {
            // For example, refs "a,b", values "10,20", units "reps,s" and sets 3 give the items
            // (a, 3, 10, reps) and (b, 3, 20, s).
            workoutItems.add(
                SupersetOrExercise(
                    refs[i],
                    findViewById<EditText>(ViewIds.setsEditText).editableText.toString().toIntOrNull() ?: 1,
                    values[i], units[i]
                )
            )
        }

        saveMode = EditMode.Edit
    }

    private fun saveAndFinish() {
        // Leaving with an empty list sets no result, so the caller's launcher gets the default
        // canceled result code.
        if (workoutItems.size == 0) {
            finish()
            return
        }

        val intent = Intent()
        // A blank sets field counts as one set.
        val sets = if (findViewById<EditText>(ViewIds.setsEditText).text.isEmpty()) 1
        else findViewById<EditText>(ViewIds.setsEditText).text.toString()
            .toInt()

        var refs = ""
        var vals = ""
        var units = ""
        // Items are joined in list order so that parseResult and readIntentExtras can split them
        // back by index. For example, items a and b give "a,b," before the trailing comma is
        // dropped.
        for (item in workoutItems) {
            refs += item.exerciseReference + ","
            vals += item.trackedValue + ","
            units += item.measureUnit + ","
        }

        // Remove last unneeded comma
        refs = refs.dropLast(1)
        vals = vals.dropLast(1)
        units = units.dropLast(1)

        intent.putExtra("SUPERSET_REF", refs)
        intent.putExtra("SUPERSET_VAL", vals)
        intent.putExtra("SUPERSET_SETS", sets)
        intent.putExtra("SUPERSET_UNIT", units)
        // Result code 10 marks a new superset and 11 an edited one. Only the edit result carries
        // the position, so the caller can replace that entry.
        when (saveMode) {
            EditMode.Add -> {
                setResult(10, intent)
            }
            EditMode.Edit -> {
                intent.putExtra("SUPERSET_EDIT_POS", editPosition)
                setResult(11, intent)
            }
        }

        finish()
    }

    private fun setupRecycler() {
        this.recyclerView = findViewById<RecyclerView>(ViewIds.workoutItemsRecyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        this.recyclerView?.setLayoutManager(layoutManager)

        this.adapter = RoutineExercisesAdapter(
            this.workoutItems,
            includeReps = true,
            realm = realm
        ).also {
            // The adapter position is used directly as an index into workoutItems.
            it.setOnItemClickListener { position -> showItemDialog(position) }
        }
        this.recyclerView?.adapter = adapter
        this.recyclerView?.isNestedScrollingEnabled = false
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupCardClick() {
        // The sets input container is hidden when only values are picked
        if (pickMode == PickMode.OnlyValue) {
            findViewById<LinearLayout>(ViewIds.setsContainer).visibility = View.GONE
        }
        findViewById<CardView>(ViewIds.addExerciseCard).setOnClickListener {
            // The selector is always opened in its own OnlyValue mode, whatever this screen's
            // pickMode is.
            resultLauncher.launch(
                RoutineExerciseSelectorActivity.createIntent(
                    this, RoutineExerciseSelectorActivity.ExerciseIntents.PickMode.OnlyValue
                )
            )
        }
    }

    /**
     * Called once the items are loaded, again after each addition from the selector and after a
     * deletion.
     */
    private fun updateEmptyState() {
        if (workoutItems.isEmpty()) {
            findViewById<LinearLayout>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.emptyStateLayout).visibility = View.GONE
        }
    }

    private fun showItemDialog(position: Int) {
        // Captured before the dialog opens. Saving keeps this item's reference and takes the value
        // and unit from the dialog.
        val workoutItem = workoutItems[position]

        val dialog = MaterialDialog.Builder(this).title(getString(R.string.setup_exercise))
            .customView(R.layout.exercise_selection_custom_dialog, true)
            .positiveText(getString(R.string.save))
            .neutralText(getString(R.string.cancel))
            .negativeText(getString(R.string.delete))
            .negativeColor(ColorHelper.getColor(R.color.flatRed, this))

            .backgroundColor(ColorHelper.getColor(R.color.surface, this))
            .autoDismiss(false)
            .onPositive { dialog, _ -> // Save
                val value = dialog.view.findViewById<EditText>(ViewIds.exercise_selector_value_edit_text).text.toString()
                val spinner = dialog.view.findViewById<Spinner>(ViewIds.exercise_selector_tracked_value_spinner)
                val unit = spinner.selectedItem as String

                // An empty value keeps the dialog open and leaves the item unchanged.
                if (value.isNotEmpty()) {
                    // The replacement item gets a set count of 1, while the set count returned to
                    // the caller comes from the sets field in saveAndFinish.
                    workoutItems[position] = SupersetOrExercise(workoutItem.exerciseReference, 1, value, unit)
                    dialog.dismiss()
                    adapter?.notifyDataSetChanged()
                }
            }.onNegative { dialog, _ -> // Delete
                workoutItems.removeAt(position)
                adapter?.notifyDataSetChanged()
                updateEmptyState()
                dialog.dismiss()
            }.onNeutral { dialog, _ ->
                dialog.dismiss()
            }.show()

        val view = dialog.customView ?: return
        // Hide the sets EditText
        view.findViewById<EditText>(ViewIds.exercise_selector_value_sets).visibility = View.GONE

        // Prefills only the value, while the unit spinner is not preset here.
        view.findViewById<EditText>(ViewIds.exercise_selector_value_edit_text)
            .setText(workoutItem.trackedValue, TextView.BufferType.EDITABLE)
    }
}
