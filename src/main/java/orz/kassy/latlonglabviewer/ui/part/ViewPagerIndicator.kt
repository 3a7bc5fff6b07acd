/*
 * Shows a centered row of non-clickable radio buttons as page dots and checks the current one.
 * setCount builds the dots first; setCurrentPosition then checks one, and the radio group leaves
 * only that dot checked.
 */
package orz.kassy.latlonglabviewer.ui.part

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import orz.kassy.latlonglabviewer.R

class ViewPagerIndicator @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : RadioGroup(context, attrs) {
    private var mCount: Int = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setCount(count: Int) {
        mCount = count
        // Clearing first keeps repeated calls from adding to the old dots.
        removeAllViews()

        val density: Float = resources.displayMetrics.density
        // 8dp and 4dp in pixels, e.g. density 2.0 gives 16 px size and 8 px margins.
        val width = (8 * density).toInt()
        val margin = (4 * density).toInt()
        (0..count - 1).forEach {
            val rb = RadioButton(context)
            rb.width = width
            rb.height = width
            rb.isFocusable = false
            rb.isClickable = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Size the button from the indicator drawable's intrinsic size
                val d = resources.getDrawable(R.drawable.indicator)
                rb.setButtonDrawable(d)

                val lp = generateDefaultLayoutParams()
                lp.width = d.intrinsicWidth
                lp.height = d.intrinsicHeight
                rb.layoutParams = lp
            } else {
                // On newer platforms the drawable is the background and the button graphic is
                // removed, so only the dot shows.
                val lp = generateDefaultLayoutParams()
                lp.setMargins(margin, margin, margin, margin)
                rb.background = resources.getDrawable(R.drawable.indicator)
                rb.layoutParams = lp
                rb.buttonDrawable = null
            }
            addView(rb)
        }

        setCurrentPosition(0)
    }

    fun setCurrentPosition(position: Int) {
        var pos = position
        // Out-of-range input is clamped: with 3 dots, 5 becomes 2 and -2 becomes 0; with no dots
        // pos ends at -1 and nothing is checked.
        if (pos >= mCount) pos = mCount - 1
        if (pos < 0) pos = if (mCount > 0) 0 else -1
        if (pos in 0..mCount - 1) {
            val rb = getChildAt(pos) as RadioButton
            rb.isChecked = true
        }
    }
}
