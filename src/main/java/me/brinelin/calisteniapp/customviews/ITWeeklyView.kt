/*
 * A seven-cell week strip that inflates one card per day and marks a day by adding an icon to its
 * card. setDoneDays, setFailedDays and setScheduledDays map each Day to its card and add a tick, a
 * cross or a faded tick. None of them removes earlier icons, so clearDays must run before a strip
 * is re-marked, or the icons pile up in the same card. Done and failed marks turn the card white,
 * while scheduled marks leave the background as it was.
 */
package me.brinelin.calisteniapp.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import utils.ColorHelper
import me.brinelin.calisteniapp.R

/**
 * Has only the two-argument constructor, the one used when inflating from XML.
 */
class ITWeeklyView(context: Context, attributes: AttributeSet): FrameLayout(context, attributes) {
	private val mondayCardView: CardView
	private val tuesdayCardView: CardView
	private val wednesdayCardView: CardView
	private val thursdayCardView: CardView
	private val fridayCardView: CardView
	private val saturdayCardView: CardView
	private val sundayCardView: CardView

	init {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.custom_view_it_weekly_view, this, true)
		mondayCardView = view.findViewById(R.id.mondayCardView)
		tuesdayCardView = view.findViewById(R.id.tuesdayCardView)
		wednesdayCardView = view.findViewById(R.id.wednesdayCardView)
		thursdayCardView = view.findViewById(R.id.thursdayCardView)
		fridayCardView = view.findViewById(R.id.fridayCardView)
		saturdayCardView = view.findViewById(R.id.saturdayCardView)
		sundayCardView = view.findViewById(R.id.sundayCardView)
	}

	/**
	 * Monday-first order; this maps each value to its card by name, not by ordinal.
	 */
	enum class Day {
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY
	}

	fun getMondayCardView() = mondayCardView
	fun getTuesdayCardView() = tuesdayCardView
	fun getWednesdayCardView() = wednesdayCardView
	fun getThursdayCardView() = thursdayCardView
	fun getFridayCardView() = fridayCardView
	fun getSaturdayCardView() = saturdayCardView
	fun getSundayCardView() = sundayCardView

	/**
	 * Removes every child of each card, not only the icons added by the set methods. It also
	 * resets each background to light_10.
	 */
	fun clearDays() {
		val cardViews = arrayOf(
			mondayCardView,
			tuesdayCardView,
			wednesdayCardView,
			thursdayCardView,
			fridayCardView,
			saturdayCardView,
			sundayCardView
		)

		for (cardView in cardViews) {
			cardView.removeAllViews()
			cardView.setCardBackgroundColor(ColorHelper.getColor(R.color.light_10, context))
		}
	}

	/**
	 * Each entry adds its own icon, so a day listed twice gets two ticks in its card.
	 */
	fun setDoneDays(days: Array<Day>) {
		for (day in days) {
			val cardView = when (day) {
				Day.MONDAY -> mondayCardView
				Day.TUESDAY -> tuesdayCardView
				Day.WEDNESDAY -> wednesdayCardView
				Day.THURSDAY -> thursdayCardView
				Day.FRIDAY -> fridayCardView
				Day.SATURDAY -> saturdayCardView
				Day.SUNDAY -> sundayCardView
			}
			val imageView = ImageView(context)
			// Converts 5dp to pixels, rounding to the nearest pixel. For example, density 2.0
			// gives 10.5, which becomes 10, and density 3.0 gives 15.5, which becomes 15.
			val padding = (5 * resources.displayMetrics.density + 0.5f).toInt()
			imageView.setPadding(padding, padding, padding, padding)
			imageView.setImageResource(R.drawable.np_tick_lime)
			cardView.addView(imageView)
			cardView.setCardBackgroundColor(ColorHelper.getColor(R.color.material_white, context))
		}
	}

	fun setFailedDays(days: Array<Day>) {
		for (day in days) {
			val cardView = when (day) {
				Day.MONDAY -> mondayCardView
				Day.TUESDAY -> tuesdayCardView
				Day.WEDNESDAY -> wednesdayCardView
				Day.THURSDAY -> thursdayCardView
				Day.FRIDAY -> fridayCardView
				Day.SATURDAY -> saturdayCardView
				Day.SUNDAY -> sundayCardView
			}
			val imageView = ImageView(context)
			val padding = (5 * resources.displayMetrics.density + 0.5f).toInt()
			imageView.setPadding(padding, padding, padding, padding)
			imageView.setImageResource(R.drawable.np_cancel_red)
			cardView.addView(imageView)
			cardView.setCardBackgroundColor(ColorHelper.getColor(R.color.material_white, context))
		}
	}

	/**
	 * Scheduled icons are drawn at half alpha and the card color is left unchanged. A scheduled
	 * day on a freshly cleared strip therefore keeps the light_10 background.
	 */
	fun setScheduledDays(days: Array<Day>) {
		for (day in days) {
			val cardView = when (day) {
				Day.MONDAY -> mondayCardView
				Day.TUESDAY -> tuesdayCardView
				Day.WEDNESDAY -> wednesdayCardView
				Day.THURSDAY -> thursdayCardView
				Day.FRIDAY -> fridayCardView
				Day.SATURDAY -> saturdayCardView
				Day.SUNDAY -> sundayCardView
			}
			val imageView = ImageView(context)
			val padding = (5 * resources.displayMetrics.density + 0.5f).toInt()
			imageView.setPadding(padding, padding, padding, padding)
			imageView.setImageResource(R.drawable.np_tick_white)
			imageView.alpha = 0.5f
			cardView.addView(imageView)
		}
	}
}
