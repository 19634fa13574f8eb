/*
 * Shows one day of a challenge: its title, day number, markdown description, a status card and the
 * list of that day's routines, each opening the routine's details when tapped. onCreate reads the
 * day reference and index from the intent built by createIntent and looks the day up in the
 * default Realm. It then finds the day's challenge through ChallengeRepository and fills the
 * status card, the routine list and the header, in that order. The Realm instance lives from
 * onCreate to onDestroy, and the day, challenge and routine list are managed Realm objects read
 * while it is open. Users without pro access are sent to the billing screen for days past the
 * seventh.
 */
package me.brinelin.calisteniapp.mycoach

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import io.realm.RealmList
import utils.ColorHelper
import utils.MarkdownRenderer
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity
import models.Challenge
import models.ChallengeDay
import models.Routine
import repository.ChallengeRepository
import si.ViewIds
import purchasing.ProAccess
import java.util.Locale

class ChallengeDayDetailsActivity : AppCompatActivity() {

  /**
   * Opened in onCreate and closed in onDestroy; phase, challenge and routines are read through it,
   * so they must not be touched after onDestroy.
   */
  private lateinit var realm: Realm
  private var phase: ChallengeDay? = null
  /**
   * Zero-based position of the day within the challenge; it is shown to the user as dayIndex + 1.
   */
  private var dayIndex: Int = 0
  private var challenge: Challenge? = null
  private var recyclerView: RecyclerView? = null
  private var adapter: RoutineAdapter? = null
  private var routines: RealmList<Routine>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_challenge_day_details)

    // Setup toolbar
    setupToolbar()

    realm = Realm.getDefaultInstance()

    val bundle = intent.extras
    // A missing extra yields 0. A missing phase reference makes the query match nothing, leaving
    // phase, routines and challenge null. The screen then shows empty header text, no routine list
    // and the status card as laid out.
    dayIndex = bundle?.getInt("dayIndex") ?: 0
    val phaseReference = bundle?.getString("phase")

    phase = realm.where(ChallengeDay::class.java).equalTo("reference", phaseReference).findFirst()
    routines = phase?.routines
    challenge = ChallengeRepository.findChallenge(realm, phase?.reference)

    updateStatus()
    setupRecycler()
    bindPhaseHeader()

    setSupportActionBar(findViewById(ViewIds.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    // This check runs only after the screen is built. Index 7 (shown as Day 8) or higher without
    // pro access opens BillingActivity as a modal and finishes this screen, while indices 0 to 6
    // stay open to everyone.
    if (!ProAccess.isPro(this) && dayIndex > 6) {
      val intent = Intent(this, BillingActivity::class.java)
      intent.putExtra("present_as_modal", true)
      startActivity(intent)
      finish()
    }

  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_phase_details, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    super.onDestroy()
    realm.close()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.helpAction -> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://workout.example/help/challenges"))
        startActivity(intent)
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  private fun bindPhaseHeader() {
    findViewById<TextView>(ViewIds.phaseTitle).text = phase?.name
    // For dayIndex 0 the label reads the day string followed by 1.
    findViewById<TextView>(ViewIds.dayLabel).text = getString(R.string.day) + " " + (dayIndex + 1)

    val description = phase?.description ?: ""
    val descriptionTextView = findViewById<TextView>(ViewIds.phaseDescriptionTextView)
    MarkdownRenderer.render(description, descriptionTextView, ColorHelper.getColor(R.color.white, this))
  }

  private fun setupRecycler() {
    recyclerView = findViewById(ViewIds.routinesRecycler)
    val llm = LinearLayoutManager(this)
    llm.orientation = LinearLayoutManager.VERTICAL
    recyclerView?.layoutManager = llm
    recyclerView?.isNestedScrollingEnabled = false
    // With no routines the recycler gets no adapter and stays empty.
    val routines = routines ?: return
    adapter = RoutineAdapter(routines)
    recyclerView?.adapter = adapter
  }

  /**
   * Picks one status. It shows locked when the challenge has no start date, completed when this
   * day is marked completed, and otherwise hides the card. When no challenge was found, the card
   * is left as the layout defines it.
   */
  private fun updateStatus() {
    val challenge = challenge ?: return

    if (challenge.startDate == null) {
      showLocked()
    } else if (phase?.isCompleted == true) {
      showCompleted()
    } else {
      hideStatusCard()
    }
  }

  private fun hideStatusCard() {
    findViewById<CardView>(ViewIds.statusCard).visibility = View.GONE
  }

  private fun showCompleted() {
    findViewById<TextView>(ViewIds.statusText).apply {
      text = getString(R.string.completed)
      setTextColor(ColorHelper.getColor(R.color.black85, this@ChallengeDayDetailsActivity))
    }

    findViewById<ImageView>(ViewIds.statusIcon).apply {
      visibility = View.VISIBLE
      setColorFilter(ColorHelper.getColor(R.color.black85, this@ChallengeDayDetailsActivity),
              PorterDuff.Mode.MULTIPLY)
    }

    findViewById<FrameLayout>(ViewIds.statusContainer).background = AppCompatResources.getDrawable(
            this, R.drawable.gradient_main)

    findViewById<CardView>(ViewIds.statusCard).apply {
      visibility = View.VISIBLE
      isClickable = false
    }
  }

  private fun showLocked() {
    findViewById<TextView>(ViewIds.statusText).apply {
      text = getString(R.string.locked)
      setTextColor(ColorHelper.getColor(R.color.white70, this@ChallengeDayDetailsActivity))
    }

    findViewById<ImageView>(ViewIds.statusIcon).visibility = View.GONE

    findViewById<FrameLayout>(ViewIds.statusContainer).background = ResourcesCompat.getDrawable(resources,
            R.drawable.gradient_border_grey, null)

    findViewById<CardView>(ViewIds.statusCard).apply {
      visibility = View.VISIBLE
      isClickable = false
    }
  }

  private fun setupToolbar() {
    setSupportActionBar(findViewById(ViewIds.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
  }

  inner class RoutineAdapter(private val items: List<Routine>) : RecyclerView.Adapter<ChallengeDayDetailsActivity.RoutineAdapter.RoutineViewHolder>() {
    fun getRoutines() : List<Routine> {
      return items
    }

    override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
      val routine = items[position]

      // Only the first character is uppercased, so a name beginning with a lowercase letter gets a
      // capital and the rest is unchanged; a null name leaves the text null.
      holder.getTitleView().text = routine.name?.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder {
      val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_phase_details_routine, parent, false)
      return RoutineViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size

    inner class RoutineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      private val titleView = itemView.findViewById<TextView>(ViewIds.titleTextView)
      private val rootView = itemView.findViewById<ViewGroup>(ViewIds.rootLayout)
      fun getTitleView() : TextView {
        return titleView
      }

      init {
        val activity = this@ChallengeDayDetailsActivity
        val holder = this

        fun openRoutine(view : View) {
          // The position is read at click time, not captured at bind time, so a holder recycled
          // for another row opens that row's routine.
          val position = holder.adapterPosition
          val routine = getRoutines()[position]

          val intent = Intent(activity, RoutineDetailsActivity::class.java)
          intent.putExtra("routine", routine.reference)
          activity.startActivity(intent)
        }

        rootView.setOnClickListener(::openRoutine)
      }
    }
  }


  companion object {
    /**
     * The extra keys phase and dayIndex must match the ones onCreate reads, or the screen opens
     * with no day and index 0.
     */
    fun createIntent(dayRef: String, dayIndex: Int, context: Context) : Intent {
      val intent = Intent(context, ChallengeDayDetailsActivity::class.java)
      intent.putExtra("phase", dayRef)
      intent.putExtra("dayIndex", dayIndex)
      return intent
    }
  }
}
