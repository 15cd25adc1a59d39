/*
 * Stand-in for androidx.core.graphics.Insets (androidx.core, served only by Google's repository):
 * not the real library. The four edges that WindowInsetsCompat.getInsets returns.
 */
package androidx.core.graphics

class Insets(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)
