/*
 * Shows one challenge as a header, a description, an action button and a grid of its days, and
 * keeps them in step with the user's progress. onCreate looks the challenge up in Realm by the
 * reference in the intent, builds the grid from its day list and binds the header views. A start
 * date arrives through the ChallengeTimer observer; it drives both the action button text and
 * which days are unlocked. Joining writes a start date into Realm, and resetting rebuilds the
 * grid. The Realm instance opened in onCreate backs every Challenge and ChallengeDay object read
 * here, so they must not be used after onDestroy closes it.
 */
package me.brinelin.calisteniapp.mycoach

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import io.realm.RealmList
import utils.AnalyticsEvent
import utils.Analytics
import utils.AnalyticsParam
import utils.ColorHelper
import utils.ImageLoader
import utils.LoadingDialogs
import utils.Logger
import utils.MarkdownRenderer
import utils.ShareLinkBuilder
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity
import models.Challenge
import models.ChallengeDay
import org.joda.time.DateTime
import org.joda.time.Days
import repository.ChallengeRepository
import repository.ChallengeTimer
import si.ViewIds
import purchasing.ProAccess
import java.util.Date
import java.util.Locale

class ChallengeDetailsActivity : AppCompatActivity() {
    /**
     * Opened in onCreate and closed in onDestroy; the queried challenge and its days stay
     * live-bound to it.
     */
    private lateinit var realm: Realm
    private var challenge: Challenge? = null
    private var adapter: DayGridAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var days: RealmList<ChallengeDay>? = null
    /**
     * Start date delivered by the ChallengeTimer observer, kept apart from challenge.startDate; it
     * stays null until the first callback, and isDayUnlocked treats null as every day locked.
     */
    private var startDate: Date? = null

    /**
     * Lays the flat day list out as weeks: position 0 is the week 1 header, positions 1 to 7 are
     * days 0 to 6, position 8 is the week 2 header, and so on.
     */
    inner class DayGridAdapter(private var items: RealmList<ChallengeDay>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType: Int = 0
        private val dayViewType: Int = 1

        /**
         * Maps a grid position back to an index into items by subtracting the headers that come
         * before it; for example, position 9 gives week 1, so the index is 9 - 2 = 7, the first
         * day of week 2. Call it only for day positions, because a header position would map to
         * the previous week's last day.
         */
        fun getDay(position: Int): ChallengeDay? {
            val weekAndDay = getWeekAndDay(position)
            return if (weekAndDay.first >= 0 && weekAndDay.second >= 0) {
                items[position - (weekAndDay.first + 1)]
            } else {
                null
            }
        }

        // Every row of eight positions is one week header followed by seven days.
        fun getWeekAndDay(position: Int): Pair<Int, Int> {
            // For example, position 17 gives week 2 and slot 1, which is the first day of the
            // third week.
            val week: Int = position / 8
            val day: Int = position % 8
            return Pair(week, day)
        }

        /**
         * Adds one header per week of up to seven days; for example, 14 days give 14 + 2 = 16
         * positions and 10 days give 10 + 2 = 12.
         */
        override fun getItemCount(): Int {
            val weekCount: Int = (items.size + 6) / 7
            return items.size + weekCount
        }

        /**
         * Uses the same rule as the span lookup in setupGrid, so a header is always the position
         * that spans the full row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position % 8 == 0) headerViewType else dayViewType
        }

        /**
         * Day cells take their index from the position, not from the stored day. Completion takes
         * priority over the locked or unlocked colouring.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == dayViewType) {
                if (holder !is DayViewHolder) return
                val day = getDay(position)
                val weekIndex = getWeekAndDay(position).first
                val dayIndex = position - (weekIndex + 1)
                // Only a non-null but empty content string counts as blank; a null day or null
                // content does not.
                val isBlank = day?.content?.isEmpty() == true
                if (isBlank) {
                    holder.dayIndexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45f)
                } else {
                    holder.dayIndexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                }
                holder.dayIndexLabel.text = (dayIndex + 1).toString()
                // A completed day shows the check image in place of its number, on the green
                // gradient.
                if (day != null && day.isCompleted) {
                    holder.completedFlagImageView.visibility = View.VISIBLE
                    holder.dayIndexLabel.visibility = View.GONE
                    holder.cardBackground.visibility = View.VISIBLE
                    holder.cardBackground.background = AppCompatResources.getDrawable(this@ChallengeDetailsActivity, R.drawable.gradient_green_ohhapiness)
                } else {
                    holder.cardBackground.background = null
                    holder.completedFlagImageView.visibility = View.GONE
                    holder.dayIndexLabel.visibility = View.VISIBLE
                    // Determine what text color to use.
                    if (isDayUnlocked(dayIndex)) {
                        // Unlocked days are white and locked days are grey; the unlock rule is
                        // isDayUnlocked, the same check that onClick applies.
                        holder.dayIndexLabel.setTextColor(ColorHelper.getColor(R.color.material_white, this@ChallengeDetailsActivity))
                    } else {
                        holder.dayIndexLabel.setTextColor(ColorHelper.getColor(R.color.material_grey600, this@ChallengeDetailsActivity))
                    }
                    // Background
                    holder.rootCardView.setCardBackgroundColor(ColorHelper.getColor(R.color.surface, this@ChallengeDetailsActivity))
                }
            } else if (holder.itemViewType == headerViewType) {
                if (holder !is WeekHeaderViewHolder) return
                holder.headerLabel.text = getWeekLabel(position)
                holder.headerLabel.setBackgroundColor(ColorHelper.getColor(R.color.translucent, this@ChallengeDetailsActivity))
            }
        }

        /**
         * Pro users get no suffix. Other users see the first week marked as free and every later
         * week marked as pro, which matches the dayIndex > 6 paywall in onClick. For example, week
         * index 1 for a non-pro user gives "WEEK 2 PRO".
         */
        private fun getWeekLabel(position: Int): String {
            val week = getWeekAndDay(position)
            val labelText: String = if (ProAccess.isPro(this@ChallengeDetailsActivity)) {
                ""
            } else {
                if (week.first == 0) getString(R.string.free) else getString(R.string.pro)
            }
            return "${getString(R.string.week)} ${week.first + 1} $labelText".uppercase()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == dayViewType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_challenge_day, parent, false)
                val holder = DayViewHolder(view)
                val layoutParams = holder.rootCardView.layoutParams
                val displayMetrics = resources.displayMetrics
                // Makes each day cell one fifth of the screen width tall, whatever height the
                // layout declares.
                layoutParams.height = displayMetrics.widthPixels / 5
                return holder
            } else if (viewType == headerViewType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.section_header_challenge_week, parent, false)
                return WeekHeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_plan_cardview, parent, false)
                return DayViewHolder(view)
            }
        }

        /**
         * The click listener is set on the whole cell, and it reads adapterPosition when the tap
         * happens, not the position at bind time.
         */
        inner class DayViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val dayIndexLabel: TextView
            val rootCardView: CardView
            val cardBackground: FrameLayout
            val completedFlagImageView: ImageView

            init {
                this.dayIndexLabel = view.findViewById(ViewIds.dayIndexLabel)
                this.rootCardView = view.findViewById(ViewIds.rootCardView)
                this.cardBackground = view.findViewById(ViewIds.cardBackground)
                this.completedFlagImageView = view.findViewById(ViewIds.completedFlagImageView)
                view.setOnClickListener(this)
            }

            /**
             * Applies its checks in order: paywall first, then whether the challenge has started,
             * then whether the day is unlocked. Only a day that passes all three opens.
             */
            override fun onClick(v: View) {
                val weekAndDay = getWeekAndDay(adapterPosition)
                val dayIndex = adapterPosition - (weekAndDay.first + 1)
                // Day indexes 0 to 6 are the free first week; any later day opens the billing
                // screen as a modal for non-pro users and logs the intention with the challenge
                // reference.
                if (!ProAccess.isPro(this@ChallengeDetailsActivity) && dayIndex > 6) {
                    // The user can't access this content. Let's show the paywall.
                    val eventParams = mapOf(
                            AnalyticsParam.ProUnlockIntentionSource to "challenge",
                            AnalyticsParam.SubjectId to challenge?.reference.orEmpty()
                    )
                    Analytics.logEvent(this@ChallengeDetailsActivity, AnalyticsEvent.ProUnlockIntention, eventParams)
                    startActivity(Intent(this@ChallengeDetailsActivity, BillingActivity::class.java).apply {
                        putExtra("present_as_modal", true)
                    })
                    return
                }
                // This tests the start date stored in Realm, so a challenge that was never joined
                // shows a hint instead of opening a day.
                if (challenge?.startDate == null) {
                    Toast.makeText(this@ChallengeDetailsActivity, getString(R.string.start_challenge_first), Toast.LENGTH_LONG).show()
                    return
                }
                if (!isDayUnlocked(dayIndex)) return
                val day = getDay(adapterPosition) ?: return
                // A day with content opens its own detail screen. Otherwise it opens the first
                // attached routine, and nothing happens if there is no routine or no reference.
                if (day.content != null) {
                    startActivity(ChallengeDayDetailsActivity.createIntent(day.reference, dayIndex, this@ChallengeDetailsActivity))
                } else {
                    val routineReference = day.routines?.firstOrNull()?.reference ?: return
                    startActivity(RoutineDetailsActivity.createIntent(this@ChallengeDetailsActivity, routineReference))
                }
            }
        }

        inner class WeekHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val headerLabel: TextView

            init {
                this.headerLabel = view.findViewById(ViewIds.headerLabel)
            }
        }
    }

    /**
     * A day unlocks once the whole days elapsed since the start reach its index. For example, a
     * start three days ago makes daysBetween return 3, which unlocks days 0 to 3, and day 0 opens
     * on the start day itself. A future or missing start locks everything.
     */
    private fun isDayUnlocked(dayIndex: Int): Boolean {
        val startDate = this.startDate ?: return false
        val today = DateTime.now()
        if (Date().before(this.startDate)) return false
        val daysFromStartDate = Days.daysBetween(DateTime(startDate), today).days
        return dayIndex <= daysFromStartDate
    }

    /**
     * Chooses among four button states. With no stored start date, it shows the accept prompt.
     * With a stored date but no observed date yet, it shows "will start soon". Before the observed
     * start, it shows a countdown. After the start, it shows the completion percentage.
     */
    private fun updateActionButton() {
        if (challenge?.startDate != null) {
            if (startDate == null) {
                findViewById<Button>(ViewIds.challengeActionButton).text = getString(R.string.challenge_will_start_soon).uppercase(Locale.getDefault())
            } else if (Date().before(this.startDate)) {
                // The user already joined the challenge. Let's show the count down.
                val days = Days.daysBetween(DateTime.now(), DateTime(startDate)).days
                // daysBetween truncates to whole days, so any wait under 24 hours is 0, which is
                // shown as "< 1 day" instead of "0 days".
                val daysUnit = if (days == 1) {
                    getString(R.string.day)
                } else {
                    getString(R.string.days)
                }
                if (days == 0) {
                    findViewById<Button>(ViewIds.challengeActionButton).text = String.format("%s < 1 %s", getString(R.string.challenge_starts_in).uppercase(Locale.getDefault()), getString(R.string.day))
                } else {
                    findViewById<Button>(ViewIds.challengeActionButton).text = String.format("%s %d %s", getString(R.string.challenge_starts_in).uppercase(Locale.getDefault()), days, daysUnit)
                }
            } else {
                // The challenge already started. Update the button with the progress.
                Realm.getDefaultInstance().use {
                    // Reads progress as a fraction from its own short-lived Realm instance, which
                    // use closes. The percentage is truncated, so 0.425 shows as 42%.
                    val progress = ChallengeRepository.progress(it, challenge?.reference) * 100
                    findViewById<Button>(ViewIds.challengeActionButton).text = String.format("%d%% %s", progress.toInt(), getString(R.string.completed))
                }
            }
            // Set only once the challenge has a stored start date; onJoinClicked repeats its own
            // check before it does anything.
            findViewById<Button>(ViewIds.challengeActionButton).isClickable = false
        } else {
            findViewById<Button>(ViewIds.challengeActionButton).text = getString(R.string.accept_challenge).uppercase(Locale.getDefault())
        }
    }

    /**
     * Also runs again after joining, so the truncated description and the "read more" link appear
     * as soon as the challenge starts.
     */
    private fun bindChallengeViews() {
        val isChallengeStarted = challenge?.startDate != null
        val fullDescription = challenge?.description.orEmpty()
        // After the start, only the first 200 characters are rendered, with "..." appended; the
        // full text is captured so expandDescription can render it on demand.
        val description = fullDescription.let { if (isChallengeStarted) "${it.take(200)}..." else it }
        findViewById<TextView>(ViewIds.challengeTitleTextView).text = challenge?.name
        MarkdownRenderer.render(description, findViewById(ViewIds.challengeDescriptionTextView), ColorHelper.getColor(R.color.white, this))
        findViewById<TextView>(ViewIds.readMoreTextView).visibility = if (isChallengeStarted) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.challengeImageView).setImageBitmap(ImageLoader.blurred(this, ImageLoader.baseUrl() + challenge?.imageUrl, 25))
        updateActionButton()
        // The listeners pass this activity to companion functions, which reach its private members
        // through that reference.
        findViewById<Button>(ViewIds.challengeActionButton)?.setOnClickListener { onJoinClicked(this) }
        findViewById<TextView>(ViewIds.readMoreTextView).setOnClickListener { expandDescription(fullDescription, this) }
    }

    /**
     * Builds a four-column grid with a new adapter; the reset flow calls it again to replace the
     * adapter. If the challenge has no days, it returns before attaching an adapter and the grid
     * stays empty.
     */
    private fun setupGrid() {
        recyclerView = findViewById(ViewIds.daysRecyclerView)
        val layoutManager = GridLayoutManager(this@ChallengeDetailsActivity, 4)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        // Week headers take the whole row, days one cell each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position % 8 == 0) 4 else 1
            }
        }

        // Keeps the adapter in a field so that onResume and the start-date observer can refresh
        // it.
        this.adapter = days?.let { DayGridAdapter(it) } ?: return
        recyclerView?.adapter = this.adapter
        recyclerView?.isNestedScrollingEnabled = false
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Logs the share, shows a loading dialog while the link is built, and dismisses it in the
     * callback whether the build succeeded or not.
     */
    private fun shareChallenge() {
        val challenge = challenge ?: return
        Analytics.logEvent(this, AnalyticsEvent.SharedContent,
                mapOf(
                        AnalyticsParam.SubjectId to challenge.reference,
                        AnalyticsParam.ContentType to "challenge"
                )
        )
        val dialog = MaterialDialog.Builder(this)
                .title(R.string.loading)
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .cancelable(false)
                .show()

        ShareLinkBuilder(this)
                .withChallenge(challenge)
                ?.buildShortLink { result, exception: Exception? ->
                    dialog.dismiss()
                    // On success, the built link is sent as plain text through the system chooser;
                    // on failure, nothing is shared and only a log line is written.
                    if (exception == null) {
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        sendIntent.type = "text/plain"
                        val message = result?.shortLink?.toString()
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
                    } else {
                        Logger.log(ChallengeDetailsActivity::class.java.simpleName, "setupShareableLink: " + exception.localizedMessage)
                    }
                }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_challenge_details_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The order matters: Realm must be open before the challenge query, and the grid must exist
     * before the observers call notifyDataSetChanged on its adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_details)
        realm = Realm.getDefaultInstance()
        // Handle this being started from a notification
        if (intent?.extras?.get("started_from_notification") != null) {
            // The marker is removed before the intent is relaunched with its parent stack, so the
            // new instance does not rebuild the stack again.
            intent.removeExtra("started_from_notification")
            // Add the parent stack to let back navigation work
            TaskStackBuilder.create(this)
                    .addParentStack(this)
                    .addNextIntent(intent)
                    .startActivities()
        }
        setupToolbar()
        // A missing or unknown reference leaves challenge and days null; the views then bind empty
        // values and the grid gets no adapter.
        challenge = realm.where(Challenge::class.java).equalTo("reference", intent?.extras?.getString(EXTRA_CHALLENGE_REFERENCE)).findFirst()
        days = challenge?.days
        setupGrid()
        bindChallengeViews()
        // Each countdown tick writes its value into the countdown label, which may be absent from
        // the layout.
        ChallengeTimer.startCountdown(challenge?.reference) {
            findViewById<TextView>(ViewIds.countdownTextView)?.text = it.toString()
        }
        // Every new start date refreshes both the button text and the lock state of the grid
        // cells.
        ChallengeTimer.observeStartDate(challenge?.reference) {
            startDate = it
            updateActionButton()
            adapter?.notifyDataSetChanged()
        }
        challenge?.reference?.let {
            Analytics.logEvent(this, AnalyticsEvent.ContentView,
                    mapOf(
                            AnalyticsParam.SubjectId to it,
                            AnalyticsParam.ContentType to "challenge"
                    )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened in onCreate; the challenge and its days are unusable after this.
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.helpAction -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/help/challenges")))
            }
            R.id.resetChallengeButton -> {
                // Resets the progress only after the user confirms. It then refreshes the button
                // and rebuilds the grid, so the completed flags disappear.
                MaterialDialog.Builder(this)
                        .title(getString(R.string.rest_smart_progression_prompt_title))
                        .content(getString(R.string.reset_program_prompt_details))
                        .backgroundColorRes(R.color.surface)
                        .positiveColorRes(R.color.material_red500)
                        .contentColorRes(R.color.material_white)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.cancel)
                        .onPositive { dialog, _ ->
                            ChallengeRepository.resetProgress(realm, challenge)
                            updateActionButton()
                            setupGrid()
                        }
                        .show()

            }
            R.id.shareAction -> shareChallenge()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes when the user comes back, for example after finishing a day on the day screen,
        // so completion flags and the progress percentage are current.
        adapter?.notifyDataSetChanged()
        updateActionButton()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val EXTRA_CHALLENGE_REFERENCE = "challenge_reference"

        /**
         * Use this to start the screen, because onCreate reads the reference only under this extra
         * key.
         */
        fun createIntent(context: Context, challengeRef: String): Intent {
            val intent = Intent(context, ChallengeDetailsActivity::class.java)
            intent.putExtra(EXTRA_CHALLENGE_REFERENCE, challengeRef)
            return intent
        }

        /**
         * Ignores the tap while the user has joined and the observed start is still in the future.
         * Otherwise it joins, logging the join event only when no start date is stored yet.
         */
        private fun onJoinClicked(context: ChallengeDetailsActivity) {
            val challenge = context.challenge ?: return
            val hasStartDate = challenge.startDate != null
            val startDate = context.startDate ?: Date()
            // When there is no observed start date, the current time is used, so this guard cannot
            // block.
            if (Date().before(startDate) && hasStartDate) {
                return
            } else {
                if (!hasStartDate) { // Challenge not started yet. Log event
                    Analytics.logEvent(context, AnalyticsEvent.JoinedChallenge, mapOf(AnalyticsParam.SubjectId to challenge.reference))
                }
                context.joinChallenge()
            }
        }

        /**
         * Replaces the truncated text with the full description and hides the link, so expansion
         * happens only once per binding.
         */
        private fun expandDescription(description: String, context: ChallengeDetailsActivity) {
            MarkdownRenderer.render(description, context.findViewById(ViewIds.challengeDescriptionTextView), ColorHelper.getColor(R.color.white, context))
            context.findViewById<View>(ViewIds.readMoreTextView).visibility = View.GONE
        }
    }

    /**
     * Registers the join with the timer and then stores the start date. Writes to the managed
     * challenge must happen inside a Realm transaction.
     */
    private fun joinChallenge() {
        val challenge = challenge ?: return
        ChallengeTimer.join(challenge.reference)
        realm.executeTransaction { challenge.startDate = Date() }
        // The views are rebound only when the loading dialog's callback runs, and that rebind
        // switches the description and button into their started states.
        LoadingDialogs.show(this, getString(R.string.joining_the_challenge)) {
            bindChallengeViews()
        }
    }
}
