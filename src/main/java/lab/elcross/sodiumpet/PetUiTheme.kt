/*
 * Resolves the app's colours from the config: theme "day" is light, anything else is night, and
 * accent is a CSS colour over the default violet.
 */
package lab.elcross.sodiumpet

import android.app.Activity
import android.graphics.Color

object PetUiTheme {
    fun resolve(activity: Activity): PetColors {
        val config = NativeGame.config
        val night = config.optString("theme", config.optString("themeMode")) != "day"
        val accent = parseCssColor(config.optString("accent"), 0xFF6750A4.toInt())
        // Dark text on light accents, white on dark ones.
        val onAccent = if (Color.luminance(accent) > 0.45f) 0xFF1C1B1F.toInt() else Color.WHITE
        return if (night) PetColors(true, 0xFF141218.toInt(), 0xFF211F26.toInt(), 0xFF2B2930.toInt(),
            0xFFE6E0E9.toInt(), 0xFFCAC4D0.toInt(), 0xFF49454F.toInt(), accent, onAccent)
        else PetColors(false, 0xFFFEF7FF.toInt(), 0xFFF3EDF7.toInt(), 0xFFE8DEF8.toInt(),
            0xFF1D1B20.toInt(), 0xFF49454F.toInt(), 0xFFCAC4D0.toInt(), accent, onAccent)
    }
}
