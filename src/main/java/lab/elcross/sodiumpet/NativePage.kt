/*
 * Appends styled views one at a time to a vertical LinearLayout, so the order of calls is the
 * order on screen. Each helper builds its view, adds it to body and returns it so the caller can
 * change it further.
 */
package lab.elcross.sodiumpet

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class NativePage(
    val context: Context,
    val body: LinearLayout,
    val colors: PetColors
) {
    /**
     * Converts dp to pixels, rounded to the nearest pixel; 48 at density 2.75 gives 132.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    fun title(text: String): TextView = label(text, 23f, true, 12)

    fun section(label: String): TextView = label(label, 17f, true, 16)

    fun text(text: String): TextView = label(text, 15f, false, 8)

    /**
     * Bold headings use onSurface and plain text uses onVariant. The top padding sets the spacing:
     * 12 for title, 16 for section and 8 for text, with 6 below each.
     */
    private fun label(text: String, sp: Float, bold: Boolean, top: Int): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sp
            setTextColor(if (bold) colors.onSurface else colors.onVariant)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(top), 0, dp(6))
            body.addView(this)
        }

    fun button(label: String, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = label
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setTextColor(colors.onSurface)
            textSize = 15f
            // The ripple colour keeps the accent's RGB with alpha 0x24, so 0xFF6750A4 becomes
            // 0x246750A4. With no mask, the ripple is clipped to the rounded background.
            background = RippleDrawable(
                ColorStateList.valueOf(colors.accent and 0x00FFFFFF or 0x24000000),
                GradientDrawable().apply {
                    setColor(this@NativePage.colors.surface2)
                    cornerRadius = dp(12).toFloat()
                },
                null
            )
            setOnClickListener { onClick() }
            body.addView(
                this,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = dp(6) }
            )
        }
}
