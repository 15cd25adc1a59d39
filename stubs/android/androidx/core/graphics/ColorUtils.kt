/*
 * Stand-in for androidx.core.graphics.ColorUtils (androidx.core, served only by Google's
 * repository): not the real library. Only the three calls the app makes: alpha replacement,
 * linear ARGB blending and source-over compositing.
 */
package androidx.core.graphics

import android.graphics.Color

object ColorUtils {
    @JvmStatic
    fun setAlphaComponent(color: Int, alpha: Int): Int = (color and 0x00ffffff) or (alpha shl 24)

    /** ratio 0 gives color1, 1 gives color2. */
    @JvmStatic
    fun blendARGB(color1: Int, color2: Int, ratio: Float): Int {
        fun mix(a: Int, b: Int) = (a * (1 - ratio) + b * ratio).toInt()
        return Color.argb(mix(Color.alpha(color1), Color.alpha(color2)), mix(Color.red(color1), Color.red(color2)),
            mix(Color.green(color1), Color.green(color2)), mix(Color.blue(color1), Color.blue(color2)))
    }

    /** Draws foreground over background ("source over") and returns the result. */
    @JvmStatic
    fun compositeColors(foreground: Int, background: Int): Int {
        val fa = Color.alpha(foreground); val ba = Color.alpha(background)
        val a = 0xFF - (0xFF - ba) * (0xFF - fa) / 0xFF
        fun part(f: Int, b: Int) = if (a == 0) 0 else (0xFF * f * fa + b * ba * (0xFF - fa)) / (a * 0xFF)
        return Color.argb(a, part(Color.red(foreground), Color.red(background)),
            part(Color.green(foreground), Color.green(background)), part(Color.blue(foreground), Color.blue(background)))
    }
}
