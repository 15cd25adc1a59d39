/*
 * Converts between CSS color text and Android ARGB ints. Hex input goes to the platform parser,
 * and rgb()/rgba() input is split, clamped and rebuilt. Output is hex when fully opaque and rgba
 * otherwise.
 */
package lab.elcross.sodiumpet

import android.graphics.Color
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Parse `#rgb` / `#rrggbb` / `rgb()` / `rgba()` → ARGB，解析失败返回 fallback */
fun parseCssColor(raw: String?, fallback: Int): Int = parseCssColor(raw) ?: fallback

fun parseCssColor(raw: String?): Int? {
    val s = raw?.trim() ?: ""
    if (s.startsWith("#")) {
        // Three-digit shorthand such as "#f80" doubles each digit to "#ff8800", and any parse
        // exception becomes null.
        val hex = if (s.length == 4) "#" + s.drop(1).map { "$it$it" }.joinToString("") else s
        return runCatching { Color.parseColor(hex) }.getOrNull()
    }
    val m = Regex("(rgb|rgba)\\(([^)]+)\\)", RegexOption.IGNORE_CASE).matchEntire(s) ?: return null
    val parts = m.groupValues[2].split(",").map { it.trim().toFloatOrNull()?.takeIf { n -> abs(n) <= Float.MAX_VALUE } ?: return null }
    // The number of components must equal the length of the function name, so rgb needs exactly
    // three and rgba exactly four.
    if (parts.size != m.groupValues[1].length) return null
    val rgb = parts.take(3).map { it.coerceIn(0f, 255f).roundToInt() }
    // Alpha is a fraction from 0 to 1, so 0.5 becomes round(127.5) = 128.
    val alpha = (parts.getOrNull(3) ?: 1f).coerceIn(0f, 1f)
    return Color.argb((alpha * 255).roundToInt(), rgb[0], rgb[1], rgb[2])
}

/** ARGB → CSS：完全不透明用 `#rrggbb`，否则 `rgba(r,g,b,a)` */
fun formatCssColor(color: Int): String {
    val r = Color.red(color); val g = Color.green(color)
    val b = Color.blue(color); val a = Color.alpha(color)
    return if (a >= 255) String.format(Locale.ROOT, "#%02x%02x%02x", r, g, b)
    else String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", r, g, b, a / 255f)
}
