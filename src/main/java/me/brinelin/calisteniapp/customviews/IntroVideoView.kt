/*
 * Plays a bundled raw video in a loop as soon as the view is inflated, and optionally resizes it
 * to cover the whole view while keeping its aspect ratio, or stretches it to the available size.
 * The scale mode is read once from styled attributes. In aspect mode, onMeasure first lets
 * VideoView compute a size that fits the video. It then enlarges that size to cover the available
 * area and stores centring offsets. layout applies those offsets to shift the view, so a measure
 * pass must come before layout.
 */
package me.brinelin.calisteniapp.customviews

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.widget.VideoView
import me.brinelin.calisteniapp.R

// Looping video view that can keep the video's aspect ratio (centering it by offsetting its layout) or fill the view.
class IntroVideoView(context: Context, attrs: AttributeSet?, defStyle: Int) : VideoView(context, attrs, defStyle) {
    companion object {
        private const val SCALE_NONE = 0
        private const val SCALE_ASPECT = 1
        private const val SCALE_FILL = 2
        
        private fun startPlayer(player: MediaPlayer) {
            player.start()
        }
    }
    
    /**
     * Read from the scaleMode styled attribute; any value other than SCALE_ASPECT or SCALE_FILL keeps
     * VideoView's own measurement.
     */
    private val scaleMode: Int
    /**
     * Negative offsets in pixels, written by measureKeepingAspect and consumed by layout; they
     * stay zero outside aspect mode.
     */
    private var offsetX = 0
    private var offsetY = 0
    
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    
    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.IntroVideoView, 0, 0)
        scaleMode = typedArray.getInt(R.styleable.IntroVideoView_scaleMode, SCALE_NONE)
        typedArray.recycle()
    }
    
    /**
     * Adds the same offset to opposite edges, so the view moves without changing size.
     */
    private fun layoutWithOffset(l: Int, t: Int, r: Int, b: Int) = super.layout(l + offsetX, t + offsetY, r + offsetX, b + offsetY)
    
    /**
     * Reads the size super.onMeasure just chose (video aspect fitted inside the bounds); whichever
     * dimension already fills its bound is kept, and the other is scaled up to fill too, cropping
     * the overflow equally on both sides.
     */
    private fun measureKeepingAspect(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = measuredWidth.toFloat()
        val measureHeight = measuredHeight.toFloat()
        
        val widthRoot = getDefaultSize(0, widthMeasureSpec).toFloat()
        val heightRoot = getDefaultSize(0, heightMeasureSpec).toFloat()
        
        // Reset so offsets from an earlier pass never carry into this one.
        offsetX = 0
        offsetY = 0
        
        if (measureWidth == widthRoot) {
            // Example: bounds 1080x1920, fitted 1080x608 gives calcWidth 1080/608*1920 ≈ 3410, and
            // offsetX -(3410-1080)/2 = -1165 centres it.
            val calcWidth = (measureWidth / measureHeight * heightRoot).toInt()
            setMeasuredDimension(calcWidth, heightRoot.toInt())
            offsetX = -(calcWidth - widthRoot.toInt()) / 2
        } else {
            // Width did not fill, so height did; width is set to the bound and height grows by the
            // same ratio, centred through offsetY.
            val calcHeight = (measureHeight / measureWidth * widthRoot).toInt()
            setMeasuredDimension(widthRoot.toInt(), calcHeight)
            offsetY = -(calcHeight - heightRoot.toInt()) / 2
        }
    }
    
    private fun measureFill(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    
    override fun layout(l: Int, t: Int, r: Int, b: Int) =
            if (scaleMode == SCALE_ASPECT)
                layoutWithOffset(l, t, r, b)
            else
                super.layout(l, t, r, b)
    
    override fun onFinishInflate() {
        super.onFinishInflate()
        
        // Restarting the same player on completion makes the video loop.
        setOnCompletionListener { startPlayer(it) }
        // Builds an android.resource URI from the package name and raw resource id.
        setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.mountain}"))
        start()
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Must run first, because measureKeepingAspect reads measuredWidth and measuredHeight from
        // this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        
        when (scaleMode) {
            SCALE_ASPECT -> measureKeepingAspect(widthMeasureSpec, heightMeasureSpec)
            SCALE_FILL -> measureFill(widthMeasureSpec, heightMeasureSpec)
            else -> return
        }
    }
}
