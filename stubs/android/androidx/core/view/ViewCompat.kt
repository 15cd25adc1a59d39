/*
 * Stand-in for androidx.core.view.ViewCompat and OnApplyWindowInsetsListener (androidx.core,
 * served only by Google's repository): not the real library. Only the two calls the app makes.
 */
package androidx.core.view

import android.os.Build
import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    /** The pane title exists from API 28; earlier systems have none to set. */
    @JvmStatic
    fun setAccessibilityPaneTitle(view: View, title: CharSequence?) {
        if (Build.VERSION.SDK_INT >= 28) view.accessibilityPaneTitle = title
    }

    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener?) {
        view.setOnApplyWindowInsetsListener(listener?.let {
            View.OnApplyWindowInsetsListener { v, insets -> it.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets() }
        })
    }
}
