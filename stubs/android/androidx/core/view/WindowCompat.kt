/*
 * Stand-in for androidx.core.view.WindowCompat (androidx.core, served only by Google's
 * repository): not the real library. Only setDecorFitsSystemWindows.
 */
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window

object WindowCompat {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) { window.setDecorFitsSystemWindows(decorFitsSystemWindows); return }
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val decor = window.decorView
        decor.systemUiVisibility = if (decorFitsSystemWindows) decor.systemUiVisibility and flags.inv() else decor.systemUiVisibility or flags
    }
}
