/*
 * Builds a demo activity holding a chip, a check card and a weekly view, each created from a
 * Robolectric attribute set, and tests how each view's look follows its state. The tests find
 * these views by their position in the demo's root layout, so the order in which onCreate adds
 * them matters. The pager and video tests build their own views directly from an empty or
 * one-attribute set and do not use the demo layout.
 */
package me.brinelin.calisteniapp.customviews

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import me.brinelin.calisteniapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A small screen that shows the custom views, for the tests and the start command. */
class CustomViewsDemoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme comes before super.onCreate and before any view is created, so the views below
        // resolve their theme attributes against the app's theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The chip starts checked with app_name as its text; the test expects that text shown
        // uppercased.
        root.addView(ITCheckableChip(this, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.chipChecked, "true").addAttribute(R.attr.chipText, "@string/app_name").build()))
        // The card starts unchecked, so its check icon starts hidden and the first test sees it as
        // GONE.
        root.addView(SimpleCheckCardView(this, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.cardChecked, "false").addAttribute(R.attr.cardTitle, "@string/app_name")
            .addAttribute(R.attr.cardSubtitle, "@string/default_value").build()))
        // Monday is marked done, Tuesday failed and Friday scheduled. Wednesday gets no mark,
        // which the test sees as a card with no children.
        root.addView(ITWeeklyView(this, Robolectric.buildAttributeSet().build()).apply {
            setDoneDays(arrayOf(ITWeeklyView.Day.MONDAY))
            setFailedDays(arrayOf(ITWeeklyView.Day.TUESDAY))
            setScheduledDays(arrayOf(ITWeeklyView.Day.FRIDAY))
        })
        setContentView(root)
    }
}

@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test sees the demo's views in their
     * initial state.
     */
    private val activity = Robolectric.buildActivity(CustomViewsDemoActivity::class.java).setup().get()
    /**
     * The first child of the content frame is the demo's vertical layout: the chip is child 0, the
     * card child 1 and the weekly view child 2.
     */
    private val root = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup

    private fun color(res: Int) = activity.getColor(res)

    @Test
    fun chipShowsUppercaseTextAndSwitchesLook() {
        val chip = root.getChildAt(0) as ITCheckableChip
        val text = chip.findViewById<TextView>(R.id.chipTextView)
        // When checked, the chip uses shadow_50 text on a background that is not a plain color.
        // When unchecked, it uses white text on a shadow_40 color background. Checking it again
        // restores the first look.
        assertEquals("CALISTENIAPP", text.text.toString())
        assertEquals(color(R.color.shadow_50), text.currentTextColor)
        assertFalse(text.background is ColorDrawable)
        chip.setChecked(false)
        assertEquals(color(R.color.shadow_40), (text.background as ColorDrawable).color)
        assertEquals(color(R.color.material_white), text.currentTextColor)
        chip.setChecked(true)
        assertEquals(color(R.color.shadow_50), text.currentTextColor)
        assertFalse(text.background is ColorDrawable)
    }

    @Test
    fun checkCardShowsTitleAndTogglesIcon() {
        val card = root.getChildAt(1) as SimpleCheckCardView
        assertEquals("Calisteniapp", card.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, card.findViewById<View>(R.id.checkIcon).visibility)
        // While unchecked, the check background is a flat color drawable; checking it shows the
        // icon and replaces that background with a drawable that is not a plain color.
        assertEquals(color(R.color.flatBlackBackground), (card.findViewById<View>(R.id.checkBackground).background as ColorDrawable).color)
        card.setChecked(true)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.checkIcon).visibility)
        assertFalse(card.findViewById<View>(R.id.checkBackground).background is ColorDrawable)
    }

    @Test
    fun weeklyViewMarksAndClearsDays() {
        val week = root.getChildAt(2) as ITWeeklyView
        val white = color(R.color.material_white)
        // Done and failed days both leave their card white with one child. A scheduled day's child
        // is an image at half alpha. An unmarked day has no child.
        assertEquals(1, week.getMondayCardView().childCount)
        assertEquals(white, week.getMondayCardView().cardBackgroundColor.defaultColor)
        assertEquals(white, week.getTuesdayCardView().cardBackgroundColor.defaultColor)
        val scheduled = week.getFridayCardView().getChildAt(0) as ImageView
        assertEquals(0.5f, scheduled.alpha)
        assertEquals(0, week.getWednesdayCardView().childCount)
        // clearDays removes every mark, so each earlier-marked card ends with no children. A newly
        // scheduled Sunday then gets the light_10 color and one child.
        week.clearDays()
        week.setScheduledDays(arrayOf(ITWeeklyView.Day.SUNDAY))
        for (card in listOf<CardView>(week.getMondayCardView(), week.getTuesdayCardView(), week.getFridayCardView()))
            assertEquals(0, card.childCount)
        assertEquals(color(R.color.light_10), week.getSundayCardView().cardBackgroundColor.defaultColor)
        assertEquals(1, week.getSundayCardView().childCount)
    }

    @Test
    fun pagerSwipesOnlyWhenEnabled() {
        val pager = LockableViewPager(activity, Robolectric.buildAttributeSet().build())
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any = View(activity).also { container.addView(it) }
        }
        // The same down event is used throughout. While the pager is not swipeable it neither
        // handles nor intercepts the event; after setSwipeable(true) it handles it.
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        assertFalse(pager.onTouchEvent(down))
        assertFalse(pager.onInterceptTouchEvent(down))
        pager.setSwipeable(true)
        assertTrue(pager.onTouchEvent(down))
    }

    @Test
    fun videoFillsOrKeepsAspect() {
        // Both views are measured with at-most specs of 300 by 200. Fill takes the full 300x200.
        // Aspect keeps the full 300 width and is laid out starting at x 0.
        fun video(mode: String) = IntroVideoView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.scaleMode, mode).build())
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST) }
        val fill = video("fill").apply { measure(spec(300), spec(200)) }
        assertEquals(300, fill.measuredWidth)
        assertEquals(200, fill.measuredHeight)
        val aspect = video("aspect").apply { measure(spec(300), spec(200)); layout(0, 0, 300, 200) }
        assertEquals(300, aspect.measuredWidth)
        assertEquals(0, aspect.left)
    }
}
