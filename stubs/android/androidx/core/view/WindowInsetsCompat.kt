/*
 * Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core, served only by Google's
 * repository): not the real library. It wraps the platform insets; getInsets maps the type bits
 * to the platform's types from API 30 and uses the system-window insets (bars and keyboard)
 * before that.
 */
package androidx.core.view

import android.os.Build
import android.view.WindowInsets
import androidx.core.graphics.Insets

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun toWindowInsets(): WindowInsets = insets

    @Suppress("DEPRECATION")
    fun getInsets(typeMask: Int): Insets {
        if (Build.VERSION.SDK_INT < 30) {
            val cutout = if (typeMask and Type.DISPLAY_CUTOUT != 0 && Build.VERSION.SDK_INT >= 28) insets.displayCutout else null
            return Insets(maxOf(insets.systemWindowInsetLeft, cutout?.safeInsetLeft ?: 0), maxOf(insets.systemWindowInsetTop, cutout?.safeInsetTop ?: 0),
                maxOf(insets.systemWindowInsetRight, cutout?.safeInsetRight ?: 0), maxOf(insets.systemWindowInsetBottom, cutout?.safeInsetBottom ?: 0))
        }
        var mask = 0
        if (typeMask and Type.SYSTEM_BARS != 0) mask = mask or WindowInsets.Type.systemBars()
        if (typeMask and Type.DISPLAY_CUTOUT != 0) mask = mask or WindowInsets.Type.displayCutout()
        if (typeMask and Type.IME != 0) mask = mask or WindowInsets.Type.ime()
        val edges = insets.getInsets(mask)
        return Insets(edges.left, edges.top, edges.right, edges.bottom)
    }

    object Type {
        internal const val SYSTEM_BARS = 1
        internal const val DISPLAY_CUTOUT = 2
        internal const val IME = 4
        @JvmStatic fun systemBars() = SYSTEM_BARS
        @JvmStatic fun displayCutout() = DISPLAY_CUTOUT
        @JvmStatic fun ime() = IME
    }
}
