/*
 * UiActivity's pages as a user works them: a home action changes the page, the catalog editor
 * saves or refuses, an imported file shows in the file library, and back returns; the lyric colour
 * picker's bars keep the values the user set.
 */
package lab.elcross.sodiumpet

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomePagesTest {
    @Test
    fun homeEditorImportAndBack() {
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        freshGame()
        activity.refresh()
        click(activity, activity.getString(R.string.home_pet))
        assertEquals("被摸了摸头", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(activity).any { "${NativeGame.statLabel("mood")} 74" in it })

        activity.navigate("editor")
        val field = allViews(activity.window.decorView).filterIsInstance<EditText>().single()
        field.setText("""{"items":[{"id":"ice"}]}""")
        click(activity, activity.getString(R.string.action_save))
        assertEquals(activity.getString(R.string.editor_invalid_fmt, "items 第 1 项缺少 name"), ShadowToast.getTextOfLatestToast())
        allViews(activity.window.decorView).filterIsInstance<EditText>().single()
            .setText("""{"items":[{"id":"ice","name":"冰块","price":3}],"jobs":[]}""")
        click(activity, activity.getString(R.string.action_save))
        assertEquals(activity.getString(R.string.editor_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("ice"), NativeGame.items.map { it.optString("id") })

        activity.navigate("files")
        val source = File(activity.cacheDir, "notes.txt").apply { writeText("钠") }
        activity.pick("files")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        assertTrue(texts(activity).any { "notes.txt" in it })
        activity.onBackPressed()
        activity.onBackPressed()
        assertTrue(texts(activity).any { "冰块" in it })
    }

    @Test
    fun lyricColourBarsKeepTheirValues() {
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        freshGame()
        activity.navigate("editor", "lyric")
        click(activity, "${activity.getString(R.string.editor_lyric_text)}  #FFFFFF")
        val dialog = allViews(ShadowDialog.getLatestDialog().window!!.decorView)
        val bars = listOf(R.string.editor_color_alpha, R.string.editor_color_hue, R.string.editor_color_saturation, R.string.editor_color_brightness)
            .map { label -> dialog.first { it is SeekBar && it.contentDescription == activity.getString(label) } as SeekBar }
        fun press(bar: Int, key: Int, times: Int) = repeat(times) { bars[bar].onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        // Alpha comes down to half, hue is chosen on white, and brightness goes to 0 and back.
        press(0, KeyEvent.KEYCODE_DPAD_LEFT, 10); press(1, KeyEvent.KEYCODE_DPAD_RIGHT, 2); press(2, KeyEvent.KEYCODE_DPAD_RIGHT, 20)
        press(3, KeyEvent.KEYCODE_DPAD_LEFT, 20); press(3, KeyEvent.KEYCODE_DPAD_RIGHT, 20)
        assertEquals(listOf(50, 36, 100, 100), bars.map { it.progress })
        dialog.first { it is TextView && it.text == activity.getString(R.string.action_save) }.performClick()
        assertEquals(formatCssColor(Color.HSVToColor(127, floatArrayOf(36f, 1f, 1f))), NativeGame.config.optString("lyricColor"))
    }

    private fun click(activity: Activity, label: String) {
        button(activity.window.decorView, label).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun texts(activity: Activity) = texts(activity.window.decorView)
}
