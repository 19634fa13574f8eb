/*
 * Lets the user pick one exercise from the local Realm store and returns it to the calling screen
 * as a reference, a set count, a value and a unit. On create, the activity reads the pick mode
 * from the launch intent, loads every exercise sorted by name and shows them in a two-column grid.
 * The search box and the filter dialog each replace the shared `exercises` results and rebuild the
 * grid through `setupRecycler`. Tapping a card either finishes at once (Tabata) or opens a setup
 * dialog whose Add button calls `finishWithResult`. Callers build the launch intent with
 * `createIntent` and read the reply with `parseResult`, which use the same extra keys.
 */
package me.brinelin.calisteniapp.routines

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import models.Exercise
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Case
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import utils.ColorHelper
import utils.ImageLoader
import models.SupersetOrExercise
import me.brinelin.calisteniapp.R
import si.ViewIds

class RoutineExerciseSelectorActivity : AppCompatActivity() {

  /**
   * Opened in onCreate and closed in onDestroy; every query result held by this activity depends
   * on it staying open.
   */
  private lateinit var realm: Realm
  private var recyclerView: RecyclerView? = null
  /**
   * Current list behind the grid; replaced by the initial load, each search keystroke and each
   * filter run, always sorted by name.
   */
  private var exercises: RealmResults<Exercise>? = null
  private var adapter: ExerciseAdapter? = null
  /**
   * Stays SetsAndValue unless onCreate finds a mode in the launch intent.
   */
  private var pickMode: ExerciseIntents.PickMode = ExerciseIntents.PickMode.SetsAndValue

  companion object ExerciseIntents {
    /**
     * Launch intents carry the mode as its ordinal, so reordering these constants changes what
     * existing callers request.
     */
    enum class PickMode {
      SetsAndValue, OnlyValue, OnlyTime, Tabata
    }

    /**
     * Returns a result only when the reference, value and unit strings are all present.
     * `Bundle.getInt` yields 0 for a missing key, so the sets check never fails on its own, and a
     * reply without sets parses with 0 sets.
     */
    fun parseResult(intent: Intent): SupersetOrExercise? {
      var result: SupersetOrExercise? = null

      intent.extras?.getString("EXERCISE_REF")?.let { ref ->
        intent.extras?.getString("EXERCISE_VAL")?.let { value ->
          intent.extras?.getInt("EXERCISE_SETS")?.let { sets ->
            intent.extras?.getString("EXERCISE_UNIT")?.let { unit ->
              result = SupersetOrExercise(ref, sets, value, unit)
            }
          }
        }
      }

      return result
    }


    /**
     * Pair this with `parseResult` on the returned data; the mode travels as an ordinal, so Tabata
     * is sent as 3.
     */
    fun createIntent(context: Context, pickMode: PickMode): Intent {
      val intent = Intent(context, RoutineExerciseSelectorActivity::class.java)
      intent.putExtra("EXERCISE_PICK_MODE", pickMode.ordinal)
      return intent
    }
  }

  /**
   * Binds the given results directly, so each search or filter builds a new adapter instead of
   * updating this one.
   */
  inner class ExerciseAdapter(val items: OrderedRealmCollection<Exercise>) :
      RecyclerView.Adapter<ExerciseAdapter.ExerciseViewHolder>() {

    inner class ExerciseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
      val titleView: TextView = itemView.findViewById(ViewIds.grid_item_exercise_fragment_name_textview)
      val levelIndicator: CardView = itemView.findViewById(ViewIds.levelIndicator)
      val backgroundImage: ImageView = itemView.findViewById(ViewIds.grid_item_exercise_fragment_background_imageview)
      private val bottomLayout: LinearLayout = itemView.findViewById(ViewIds.bottomLinearLayout)
      private val cardView: CardView = itemView.findViewById(ViewIds.cardView)

      init {
        // Only the card view reacts to taps, so a tap anywhere on the card resolves the row via
        // `adapterPosition` at click time.
        cardView.setOnClickListener(this)
      }

      override fun onClick(v: View) {
        val item = items[adapterPosition]

        // Tabata skips the setup dialog and always returns one set of value "20" with unit "sec".
        // An exercise without a reference returns nothing and leaves the screen open.
        if (pickMode == ExerciseIntents.PickMode.Tabata) {
          val reference = item?.reference
          if (reference == null) return
          finishWithResult(reference, 1, "20", "sec")
          return
        }

        createDetailsDialog(item)
      }

      /**
       * Builds and shows the setup dialog, then hides fields according to `pickMode`. Because the
       * dialog is shown before the views are adjusted, the dialog object is returned already
       * visible.
       */
      private fun createDetailsDialog(
          exercise: Exercise?
      ) : MaterialDialog {

        var dialog = MaterialDialog.Builder(this@RoutineExerciseSelectorActivity)
            .title(R.string.setup_exercise)
            .customView(R.layout.exercise_selection_custom_dialog, true)
            .positiveText(R.string.add)
            .negativeText(R.string.cancel)
            .backgroundColor(
                ColorHelper.getColor(
                    R.color.surface,
                    this@RoutineExerciseSelectorActivity
                )
            )
            .autoDismiss(false)
            .onPositive { dialog, _ ->
              val value = dialog.view.findViewById<EditText>(ViewIds.exercise_selector_value_edit_text).text.toString()
              val sets = dialog.view.findViewById<EditText>(ViewIds.exercise_selector_value_sets).text.toString()
              // Without an exercise reference the Add button does nothing and the dialog stays
              // open.
              val reference = exercise?.reference ?: return@onPositive
              val unit =
                  dialog.view.findViewById<Spinner>(ViewIds.exercise_selector_tracked_value_spinner).selectedItem as String

              // A value is required, but sets are optional: value "10" with sets "" returns 1 set,
              // and sets "3" returns 3 sets.
              if (value.length > 0) {
                dialog.dismiss()
                if (sets.isEmpty()) {
                  finishWithResult(reference, 1, value, unit)
                } else {

                  finishWithResult(reference, Integer.parseInt(sets), value, unit)
                }
              }
            }
            .onNegative { dialog, _ ->
              dialog.dismiss()
            }.show()

        // If the dialog has no custom view, it is returned without the per-mode field changes.
        val view = dialog.customView ?: return dialog

        when (pickMode) {
          ExerciseIntents.PickMode.SetsAndValue -> {
          }
          // OnlyValue keeps the value and unit controls, and hiding the sets field makes every
          // result default to one set.
          ExerciseIntents.PickMode.OnlyValue -> {
            view.findViewById<EditText>(ViewIds.exercise_selector_value_sets).visibility = View.GONE
          }
          // OnlyTime leaves only the value field and a time label. The hidden spinner still
          // supplies the unit string that the Add button reads.
          ExerciseIntents.PickMode.OnlyTime -> {
            view.findViewById<EditText>(ViewIds.exercise_selector_value_sets).visibility = View.GONE
            view.findViewById<Spinner>(ViewIds.exercise_selector_tracked_value_spinner).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.exercise_selector_value_tracked_label).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.exercise_selector_value_amount_of_actions_label).visibility = View.VISIBLE

            // Select the time unit for time-only exercises
            dialog.view.findViewById<Spinner>(ViewIds.exercise_selector_tracked_value_spinner).setSelection(1)
          }
          else -> {
          }
        }


        return dialog

      }
    }

    override fun onBindViewHolder(holder: ExerciseViewHolder, position: Int) {
      val exercise = items[position]
      holder.titleView.text = exercise?.name

      // The level indicator color comes from the exercise's level through ColorHelper.
      ColorHelper.levelColor(exercise?.level, this@RoutineExerciseSelectorActivity)
          .apply { holder.levelIndicator.setCardBackgroundColor(this) }

      with(ImageLoader) {
        // The image address is the loader's base URL followed by the exercise's stored image path.
        loadImage(
            this@RoutineExerciseSelectorActivity,
            holder.backgroundImage, "${baseUrl()}${exercise?.image}"
        )
      }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ExerciseViewHolder {
      val view: View = LayoutInflater.from(viewGroup.context)
          .inflate(R.layout.grid_item_exercises_activity, viewGroup, false)
      return ExerciseViewHolder(view)
    }

    override fun getItemCount(): Int = items.size
  }

  /**
   * A list with zero rows shows the "no results" image and text. Both a non-empty list and a null
   * list hide the empty-state layout.
   */
  private fun updateEmptyState() {
    exercises?.apply {
      if (this.size == 0) {
        findViewById<ImageView>(ViewIds.emptyStateImage).setImageResource(R.drawable.advise)
        findViewById<TextView>(ViewIds.emptyStateText).text = getString(R.string.no_results)
        findViewById<LinearLayout>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
        return
      }
    }

    findViewById<LinearLayout>(ViewIds.emptyStateLayout).visibility = View.GONE
  }

  private fun loadExercises() {
    // Reloads the full, unfiltered list; the filter dialog calls it first so that filters never
    // stack on an earlier search or filter.
    exercises = realm.where(Exercise::class.java)?.findAll()?.sort("name", Sort.ASCENDING)
  }

  /**
   * Puts the four extras that `parseResult` reads, then closes the activity with result code 200.
   */
  private fun finishWithResult(reference: String, sets: Int, value: String, valueType: String) {
    val returnIntent = Intent()
    returnIntent.putExtra("EXERCISE_REF", reference)
    returnIntent.putExtra("EXERCISE_SETS", sets)
    returnIntent.putExtra("EXERCISE_VAL", value)
    returnIntent.putExtra("EXERCISE_UNIT", valueType)
    setResult(200, returnIntent)
    finish()
  }

  /**
   * Reassigns the layout manager and builds a fresh adapter from the current `exercises` on every
   * call. When `exercises` is null, it returns before the empty state is updated.
   */
  private fun setupRecycler() {
    recyclerView = findViewById(ViewIds.exercisesRecyclerView)
    val layoutManager = GridLayoutManager(this, 2)
    layoutManager.orientation = GridLayoutManager.VERTICAL
    recyclerView?.layoutManager = layoutManager

    exercises?.let {
      adapter = ExerciseAdapter(it)
      recyclerView?.adapter = adapter
    } ?: return

    updateEmptyState()
  }

  private fun setupToolbar() {
    val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
  }


  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_routine_exercise_selector)
    realm = Realm.getDefaultInstance()

    // A launch without the mode extra reads 0 and so gets SetsAndValue. Ordinal 2, for example,
    // selects OnlyTime.
    intent?.extras?.getInt("EXERCISE_PICK_MODE")?.apply {
      pickMode = ExerciseIntents.PickMode.values()[this]
    }

    // Order matters: the results must be loaded before `setupRecycler` can build an adapter from
    // them.
    loadExercises()
    setupRecycler()
    setupToolbar()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.exercises_recyclerview_actions, menu)

    // Associate searchable configuration with the SearchView
    val searchManager = getSystemService(Context.SEARCH_SERVICE) as? SearchManager
    val searchView = menu?.findItem(R.id.search_action)?.actionView as? SearchView
    // The system search configuration is attached only when both the search service and the menu's
    // SearchView are available.
    searchView?.setSearchableInfo(searchManager?.getSearchableInfo(componentName))

    searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting does nothing more, because the list already follows every text change.
        return true
      }

      override fun onQueryTextChange(newText: String?): Boolean {
        if (newText == null) {
          return true
        }

        // Matches the text case-insensitively against name, muscle groups or category. For
        // example, "pull" keeps any exercise whose name, muscleGroups or category contains "Pull"
        // in any case. The query always runs over all exercises, so it discards any active filter.
        exercises = realm.where(Exercise::class.java)?.beginGroup()?.contains("name", newText, Case.INSENSITIVE)
            ?.or()?.contains("muscleGroups", newText, Case.INSENSITIVE)?.or()
            ?.contains("category", newText, Case.INSENSITIVE)?.endGroup()?.findAll()
            ?.sort("name", Sort.ASCENDING)

        setupRecycler()

        return true
      }

    })
    // The SearchView listener is installed only when the menu is created, so search works only
    // while this menu is shown.
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Closing the Realm here also ends the life of the results held in `exercises`.
    realm.close()
  }


  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.exercise_recycler_view_filter_action) {
      showFilterDialog()
    }

    // The filter item still falls through to the default handling after its dialog is opened.
    return super.onOptionsItemSelected(item)
  }

  /**
   * Filter buttons work as follows: Filter rebuilds the list from the checked boxes, Clear only
   * unchecks them without reloading or closing, and Cancel closes the dialog.
   */
  private fun showFilterDialog() {
    MaterialDialog.Builder(this)
        .customView(R.layout.filter_exercises_custom_view, true)
        .positiveText("Filter")
        .neutralText("Clear")
        .negativeText("Cancel")
        .backgroundColor(ColorHelper.getColor(R.color.surface, this))
        .autoDismiss(false)
        .onPositive { dialog, _ ->
          val layout = dialog.view.findViewById<LinearLayout>(ViewIds.filterCheckboxesLayout)
          val levels = mutableListOf<String>()
          val muscleGroups = mutableListOf<String>()

          val count = layout.childCount
          // Children that are not CheckBoxes, including any label rows in the layout, are skipped
          // by the safe cast.
          for (i in 0..count) {
            val checkBox: CheckBox = layout.getChildAt(i) as? CheckBox ?: continue
            if (!checkBox.isChecked) continue

            when (checkBox.id) {
              R.id.checkBoxAdvanced -> {
                levels.add(getString(R.string.advanced))
              }
              // Some boxes stand for several muscle-group strings. If both Back and Trapezius are
              // checked, trapezius is added twice, which only repeats an OR term.
              R.id.checkBoxBack -> {
                muscleGroups.add(getString(R.string.muscle_category_back))
                muscleGroups.add(getString(R.string.muscle_category_trapezius))
                muscleGroups.add(getString(R.string.muscle_category_forearms))
                muscleGroups.add(getString(R.string.muscle_category_dorsal))
              }
              R.id.checkBoxBiceps -> {
                muscleGroups.add(getString(R.string.muscle_category_biceps))
              }
              R.id.checkBoxChest -> {
                muscleGroups.add(getString(R.string.muscle_category_chest))
                muscleGroups.add(getString(R.string.muscle_category_pectoral))
              }
              R.id.checkBoxCore -> {
                muscleGroups.add(getString(R.string.muscle_category_core))
                muscleGroups.add(getString(R.string.muscle_category_lumbar))
                muscleGroups.add(getString(R.string.muscle_category_abs))
                muscleGroups.add(getString(R.string.muscle_category_oblique))
              }
              R.id.checkBoxIntermediate -> {
                levels.add(getString(R.string.intermediate))
              }
              R.id.checkBoxLegs -> {
                muscleGroups.add(getString(R.string.muscle_category_legs))
                muscleGroups.add(getString(R.string.muscle_category_buttocks))
                muscleGroups.add(getString(R.string.muscle_category_femoral))
                muscleGroups.add(getString(R.string.muscle_category_calves))
                muscleGroups.add(getString(R.string.muscle_category_cuadriceps))
              }
              R.id.checkBoxShoulders -> {
                muscleGroups.add(getString(R.string.muscle_category_shoulders))
              }
              R.id.checkBoxTrapezius -> {
                muscleGroups.add(getString(R.string.muscle_category_trapezius))
              }
              R.id.checkBoxTriceps -> {
                muscleGroups.add(getString(R.string.muscle_category_triceps))
              }
              R.id.checkboxBeginner -> {
                levels.add(getString(R.string.beginner))
              }
            }
          }

          // Filtering always starts from the full list, so checked boxes replace any search text
          // rather than narrowing it.
          loadExercises()

          val levelsArray = levels.toTypedArray()
          val muscleGroupsArray = muscleGroups.toTypedArray()

          // Levels must equal one of the checked names, ignoring case. Because the muscle query
          // below runs on the already level-filtered results, the two groups combine with AND.
          if (levelsArray.isNotEmpty()) {
            exercises = exercises?.where()
                ?.`in`("level", levelsArray, Case.INSENSITIVE)
                ?.findAll()
                ?.sort("name", Sort.ASCENDING)
          }
          if (muscleGroupsArray.isNotEmpty()) {
            // Start the OR chain with a value that never matches
            var query = exercises?.where()?.equalTo("muscleGroups", "cadenaQueNunvcaEstara")
            // Each checked muscle string adds one case-insensitive `contains` term. For example,
            // checking Biceps and Shoulders keeps exercises whose muscleGroups mention either one.
            muscleGroupsArray.forEach { muscleGroup ->
              query = query?.or()?.contains("muscleGroups", muscleGroup, Case.INSENSITIVE)
            }
            exercises = query?.findAll()?.sort("name", Sort.ASCENDING)
          }
          // The grid and the empty state are rebuilt before the dialog closes, so a filter that
          // matches nothing shows the "no results" view.
          setupRecycler()
          dialog.dismiss()
        }
        .onNegative { dialog, _ ->
          dialog.dismiss()
        }.onNeutral { dialog, _ ->
          val layout = dialog.view.findViewById<LinearLayout>(ViewIds.filterCheckboxesLayout)
          val count = layout.childCount
          // Clear only unchecks the boxes; the current list stays as it is until Filter is pressed
          // again.
          for (i in 0..count) {
            val checkBox: CheckBox = layout.getChildAt(i) as? CheckBox ?: continue
            checkBox.isChecked = false
          }
        }.show()
  }
}
