/*
 * Shows a scrollable list of training programs from the default Realm, narrowed by a category
 * passed in the launching intent. onCreate reads the "category" and "categoryName" extras, then
 * loadPrograms runs the query, setupRecyclerView hands the result to ProgramsAdapter and
 * setupToolbar sets the title. loadPrograms must run before setupRecyclerView because the adapter
 * is built from the programs list it fills. The Realm instance opened in onCreate is closed in
 * onDestroy. Each card opens ProgramDetailsActivity for its program's reference, and progress bars
 * appear only when ProAccess grants access.
 */
package me.brinelin.calisteniapp.programs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import models.Program
import utils.ColorHelper
import utils.ImageLoader
import utils.ProgramReferences
import me.brinelin.calisteniapp.R
import si.ViewIds
import purchasing.ProAccess
import java.util.Locale

class ProgramsListActivity : AppCompatActivity() {
    private lateinit var realm: Realm
    private var programs: List<Program>? = null
    private var category = ""
    private var categoryName = ""
    private var adapter: ProgramsAdapter? = null

    private fun loadPrograms() {
        var query: RealmQuery<Program>? = realm.where(Program::class.java)
        val topPrograms = ProgramReferences.getStringArray(ProgramReferences.Key.TopProgramsReferencesList)
        // "most_popular" keeps programs whose reference is in the top-programs array,
        // "in_progress" keeps those with isRunning true, an empty category returns every program
        // newest first by dateAdded, and any other value is matched against the category field
        // ignoring case.
        query = when (category) {
            "most_popular" -> query?.`in`("reference", topPrograms)
            "in_progress" -> query?.equalTo("isRunning", true)
            "" -> query?.sort("dateAdded", Sort.DESCENDING)
            else -> query?.equalTo("category", category, Case.INSENSITIVE)
        }
        // The results become a plain list that the adapter keeps, and the query is not run again
        // later.
        programs = query?.findAll()?.toList()
        // Only a chosen category is reordered by level, so the unfiltered list keeps the date
        // order set by the query.
        if (category != "")
            programs = programs?.sortedWith(Comparator { first, second -> compareByLevel(this@ProgramsListActivity, first, second) })
    }

    /**
     * Levels are compared with the localized level strings. Two programs of the same level give 0,
     * so they keep their order. Otherwise the result is -1 when a is beginner, or when a is
     * intermediate and b is advanced, and 1 for every other pair.
     */
    private fun compareByLevel(activity: ProgramsListActivity, a: Program, b: Program): Int {
        return when {
            a.level == b.level -> 0
            a.level == activity.getString(R.string.beginner) -> -1
            a.level == activity.getString(R.string.intermediate) && b.level == activity.getString(R.string.advanced) -> -1
            else -> 1
        }
    }

    private fun setupRecyclerView() {
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(ViewIds.programsRecyclerView)?.layoutManager = mLayoutManager
        // When programs is null, the method returns here, so the RecyclerView gets a layout
        // manager but no adapter and the adapter field stays null.
        adapter = ProgramsAdapter(programs ?: return)
        findViewById<RecyclerView>(ViewIds.programsRecyclerView)?.adapter = adapter
    }

    private fun setupToolbar(name: String) {
        val titleView = findViewById<TextView>(ViewIds.titleTextView)
        // An empty category name falls back to the generic programs title, and both titles are
        // upper-cased with the default locale.
        if (name.isEmpty()) titleView.text = getString(R.string.programs).uppercase(Locale.getDefault())
        else titleView.text = name.uppercase(Locale.getDefault())
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_programs_list)
        realm = Realm.getDefaultInstance()
        // Missing extras become empty strings, which loadPrograms treats as "all programs".
        category = intent?.extras?.getString("category") ?: ""
        categoryName = intent?.extras?.getString("categoryName") ?: ""
        loadPrograms()
        setupRecyclerView()
        setupToolbar(categoryName)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding every row on resume makes each card read its program's fields again, while the
        // list itself stays the same.
        adapter?.notifyDataSetChanged()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class ProgramsAdapter(val programs: List<Program>) : RecyclerView.Adapter<ProgramsAdapter.ProgramViewHolder>() {

        inner class ProgramViewHolder(view: View) : RecyclerView.ViewHolder(view),
                View.OnClickListener {
            val programName: TextView = itemView.findViewById(ViewIds.programNameTextView)
            val level: TextView = itemView.findViewById(ViewIds.programLevelTextView)
            val progressText: TextView = itemView.findViewById(ViewIds.programProgressTextView)
            val image: ImageView = itemView.findViewById(ViewIds.programImageView)
            val card: CardView = itemView.findViewById(ViewIds.cardView)
            val progressBar: RoundCornerProgressBar = itemView.findViewById(ViewIds.progressBar)
            val progressBarContainer: CardView = itemView.findViewById(ViewIds.progressBarContainer)

            init {
                card.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // adapterPosition is this holder's current index in the adapter's programs list.
                val program = programs[adapterPosition]
                startActivity(ProgramDetailsActivity.newIntent(this@ProgramsListActivity, program.reference))
            }
        }

        //Inflate the layout, initialize the View Holder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_plan_cardview, parent, false)
            val holder = ProgramViewHolder(v)
            val layoutParams = holder.card.layoutParams
            val displayMetrics = resources.displayMetrics
            // Cards are 75% of the screen width tall, so a 1080 px wide screen gives 810 px cards.
            layoutParams.height = (displayMetrics.widthPixels * 0.75).toInt()
            return holder
        }

        //Populate the textviews with data
        override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
            val program = programs[position]
            holder.programName.text = program.name
            holder.level.text = program.level
            holder.level.setTextColor(ColorHelper.levelColor(program.level, this@ProgramsListActivity))
            ImageLoader.loadImage(this@ProgramsListActivity, holder.image, ImageLoader.baseUrl() + program.image)

            // Without access the progress area is always hidden.
            if (ProAccess.isPro(this@ProgramsListActivity)) {
                // A program with no completed phases that is not active shows no progress area at
                // all.
                if (program.completedPhases == 0 && !program.isRunning) {
                    holder.progressBarContainer.visibility = View.GONE
                } else {
                    holder.progressBarContainer.visibility = View.VISIBLE
                    // The progress is the fraction of completed phases. For example, 3 of 12
                    // phases gives 0.25, which is shown as "25%", or as the paused label followed
                    // by "(25%)" when the program is inactive.
                    val progress = program.completedPhases.toFloat() / program.phases.size
                    holder.progressBar.progress = progress
                    when {
                        // Only an exact 1F shows the completed text, and that check comes before
                        // the paused check.
                        progress == 1F -> holder.progressText.text = getString(R.string.completed)
                        !program.isRunning -> holder.progressText.text = String.format("%s (%s%%)", getString(R.string.program_paused).uppercase(Locale.getDefault()), (100 * progress).toInt())
                        else -> holder.progressText.text = String.format("%s%%", (100 * progress).toInt())
                    }
                }
            } else holder.progressBarContainer.visibility = View.GONE
        }

        override fun getItemCount(): Int {
            return programs.size
        }
    }
}
