/*
 * Holds the app context for version look-ups, the auto-check preference and the silent update
 * check at start. The Application class calls init once.
 */
package lab.elcross.sodiumpet

import android.content.Context
import android.os.Build

object Updater {
    private lateinit var context: Context
    private const val PREFS = "updater"

    fun init(app: Context) { context = app.applicationContext }

    /** The installed versionName. */
    fun currentVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** The installed versionCode. */
    @Suppress("DEPRECATION")
    fun currentCode(ctx: Context): Long = ctx.packageManager.getPackageInfo(ctx.packageName, 0).let {
        if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
    }

    fun autoCheck(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("autoCheck", true)

    fun setAutoCheck(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("autoCheck", on).apply()
    }

    /** When auto check is on, shows the update dialog only if a newer version exists. */
    fun checkAtStart(activity: UiActivity) {
        if (autoCheck(activity)) UpdateFlow(activity).check(silent = true) { !activity.isFinishing && !activity.isDestroyed }
    }
}
