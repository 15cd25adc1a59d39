/*
 * The update check under Robolectric against stubs/server/StubServer.java: the settings' update
 * section checks, offers a newer version, downloads, verifies and opens the installer; a wrong
 * SHA-256, the same version and a server that is down give their messages; auto check persists.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun checkOffersDownloadsVerifiesAndInstalls() = serve(2) { url ->
        val a = updatePage(url)
        assertTrue(texts(a.window.decorView).contains(a.s(R.string.update_current_fmt, "1.0.0")))
        find(a, R.string.update_check).performClick()
        val d = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(a.s(R.string.update_new_fmt, "2.0.0"), shadowOf(d).title.toString())
        assertEquals("版本 2：安装包 4096 字节", shadowOf(d).message.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://lab.elcross.sodiumpet.files/cache/update.apk", intent.data.toString())
        assertEquals(4096L, File(a.cacheDir, "update.apk").length())
    }

    @Test
    fun wrongShaSameVersionAndDownServer() {
        val a = serve(2, "00") { url ->
            val a = updatePage(url)
            find(a, R.string.update_check).performClick()
            waitFor { ShadowAlertDialog.getLatestAlertDialog() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(a.s(R.string.update_failed_fmt, a.s(R.string.update_verify_failed)), toast())
            assertFalse(File(a.cacheDir, "update.apk").exists())
            assertNull(shadowOf(app).nextStartedActivity)
            a
        }
        serve(1) { url ->
            NativeGame.configure(JSONObject().put("updateUrl", url))
            find(a, R.string.update_check).performClick()
            assertEquals(a.s(R.string.update_latest), toast())
        }
        find(a, R.string.update_check).performClick()
        assertTrue(toast().startsWith(a.s(R.string.update_failed_fmt, "")))
    }

    @Test
    fun autoCheckRunsAtStartAndPersists() = serve(2) { url ->
        NativeGame.configure(JSONObject().put("updateUrl", url))
        val a = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() }.dismiss()
        a.navigate("settings", "update")
        find(a, R.string.update_auto).performClick()
        assertFalse(Updater.autoCheck(app))
        ShadowAlertDialog.reset()
        val b = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        b.navigate("settings", "update")
        assertFalse((find(b, R.string.update_auto) as android.widget.Switch).isChecked)
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Opens the update section after start, so the start check (the default address, where nothing
     * serves) stays silent.
     */
    private fun updatePage(url: String): UiActivity {
        val a = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        NativeGame.configure(JSONObject().put("updateUrl", url))
        a.navigate("settings", "update")
        return a
    }

    /** Runs StubServer on a free port serving versionCode [code] (and [sha] if given) during [body]. */
    private fun <T> serve(code: Int, sha: String? = null, body: (String) -> T): T {
        val port = freePort()
        val p = startStubServer(port, *listOfNotNull("", "$code", sha).toTypedArray())
        try {
            return body("http://127.0.0.1:$port/update/manifest.json")
        } finally { p.destroy(); p.waitFor() }
    }

    private fun toast(): String {
        ShadowToast.reset()
        return waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it != app.getString(R.string.update_downloading) } }
    }

    private fun find(a: UiActivity, id: Int): Button = button(a.window.decorView, a.s(id))
}
