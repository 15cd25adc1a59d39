/*
 * Reads the string entries of the older SharedPreferences store, which NativeGame migrates on
 * the first start without its own store file.
 */
package lab.elcross.sodiumpet

import android.content.Context

object LegacyStorage {
    private const val PREFS = "sodiumpet"

    fun read(context: Context): Map<String, String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
            .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
}
