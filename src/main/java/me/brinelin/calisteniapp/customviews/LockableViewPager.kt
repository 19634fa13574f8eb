/*
 * ViewPager whose paging by swipe starts off. While it is off, both interception and touch
 * handling return false, so drags never change page and touches go on to other views.
 */
package me.brinelin.calisteniapp.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {
    private var swipeEnabled = false
    
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }
    
    /**
     * Takes effect from the next touch event onward.
     */
    fun setSwipeable(swipeable: Boolean) {
        swipeEnabled = swipeable
    }
}
