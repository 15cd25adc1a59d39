/*
 * The pet overlay service: a tap pets the pet, a drag snaps to the nearer edge, a photo is saved into the photo folder, music plays
 * with its .lrc line shown, and putting the pet away stops the music and settles the game; the overlay follows the scale and skin
 * set in settings, a Live2D skin's model errors show their labels, also after a static skin, and settings' exit quits.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the service as the home page does and returns it with its overlay window. */
    private fun startService(): Pair<PetService, View> {
        ShadowSettings.setCanDrawOverlays(true)
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib/arm64").path
        val service = Robolectric.buildService(PetService::class.java).create().startCommand(0, 1).get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        return service to windows.views.single()
    }

    @Test
    fun tapPhotoMusicAndQuit() {
        val (service, root) = startService()
        val avatar = allViews(root).first { it is NativeAvatarView }
        NativeGame.state.getJSONObject("cooldowns").put("pet", 0)
        fun touch(vararg moves: Pair<Int, Float>) = moves.forEach { (action, x) -> avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0)) }
        touch(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        assertTrue(shownTexts(root).contains("被摸了摸头"))
        // A drag right of the middle snaps to the right edge.
        touch(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
        assertEquals(app.resources.displayMetrics.widthPixels - root.width, (root.layoutParams as WindowManager.LayoutParams).x)

        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        activity.navigate("photos")
        button(activity.window.decorView, activity.getString(R.string.lib_take_photo)).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val photo = (NativeGame.read(NativeGame.profileKey("photos")) as JSONArray).getJSONObject(0).getString("file")
        assertTrue(File(NativeGame.home, "photos/$photo").isFile)

        val music = File(NativeGame.home, "music").apply { mkdirs() }
        val song = File(music, "song.mp3").apply { writeBytes(ByteArray(16)) }
        File(music, "song.lrc").writeText("[00:00.50]第一句\n[00:02.00][00:09.00]第二句\n")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        NativeGame.configure(JSONObject().put("lyricEnabled", true))
        activity.navigate("music")
        button(activity.window.decorView, "▶ song.mp3").performClick()
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertTrue(shownTexts(root).contains("第二句"))

        // 收起桌宠 on the home page: the system then destroys the service, which stops the music and
        // settles the game, so later time no longer counts as play.
        activity.navigate("home")
        button(activity.window.decorView, activity.getString(R.string.home_stop_pet)).performClick()
        assertEquals(PetService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.onDestroy()
        val played = NativeGame.state.getLong("playtimeMs")
        val saved = JSONObject(File(NativeGame.home.parentFile, "native-game.json").readText())
        assertEquals(played, saved.getJSONObject(NativeGame.profileKey("save")).getLong("playtimeMs"))
        Thread.sleep(20); NativeGame.tick()
        assertEquals(listOf(null, played), listOf(service.playing, NativeGame.state.getLong("playtimeMs")))
    }

    private fun shownTexts(view: View) = allViews(view).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    @Test
    fun settingsScaleSkinAndExit() {
        freshGame()
        val (service, root) = startService()
        val avatar = allViews(root).first { it is NativeAvatarView }
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        activity.navigate("settings", "graphic")
        val scale = allViews(activity.window.decorView).first { it is SeekBar && it.contentDescription == activity.getString(R.string.settings_scale) }
        scale.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        ShadowLooper.idleMainLooper()
        assertEquals((180 * app.resources.displayMetrics.density * 0.8).toInt(), avatar.layoutParams.width)

        // The skin goes where settings lists it and where the avatar reads it; NativeGame keeps the
        // first test's home.
        val homes = listOf(NativeGame.home, File(app.filesDir, "pet")).distinct()
        fun skin(moc: ByteArray) = homes.forEach {
            val folder = File(it, "skins/live/model").apply { mkdirs() }
            File(folder.parentFile, "skin.json").writeText("""{"name":"Live","avatar":{"type":"live2d","entry":"model/live.model3.json"}}""")
            File(folder, "live.model3.json").writeText("""{"FileReferences":{"Moc":"live.moc3"}}""")
            File(folder, "live.moc3").writeBytes(moc)
        }
        skin("broken".toByteArray())
        activity.navigate("settings", "role")
        button(activity.window.decorView, activity.getString(R.string.settings_switch_to_fmt, "Live")).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(GLSurfaceView::class.java, NativeImageAvatar::class.java)
            .map { kind -> allViews(avatar).first { kind.isInstance(it) }.visibility })

        // The overlay's renderer, driven the way the GL thread, which Robolectric does not run, drives it:
        // the skin's model errors show in the overlay.
        val renderer = NativeAvatarView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(avatar) as PetAvatarRenderer
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        fun frame(moc: ByteArray): List<String> {
            skin(moc)
            renderer.onSurfaceCreated(gl, object : EGLConfig() {}); renderer.onSurfaceChanged(gl, 90, 120); renderer.onDrawFrame(gl)
            ShadowLooper.idleMainLooper()
            return shownTexts(avatar)
        }
        fun moc(parts: Int, drawables: Int) = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
            .put("MOC3".toByteArray()).put(1).putInt(64, 80).putInt(80, parts).putInt(96, drawables).array()
        renderer.select("live")
        assertEquals(listOf(R.string.avatar_cubism_unreadable, R.string.avatar_no_visible_layers)
            .map { listOf(app.getString(R.string.avatar_load_failed_fmt, app.getString(it))) } + listOf(emptyList()),
            listOf(frame("broken".toByteArray()), frame(moc(1, 0)), frame(moc(1, 2))))
        // A static skin in between releases the renderer; the same Live2D skin chosen again loads anew.
        renderer.release(); renderer.select("live"); skin("broken".toByteArray()); renderer.onDrawFrame(gl)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(app.getString(R.string.avatar_load_failed_fmt, app.getString(R.string.avatar_cubism_unreadable))), shownTexts(avatar))

        activity.navigate("settings")
        button(activity.window.decorView, activity.getString(R.string.settings_exit)).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service).isStoppedBySelf && activity.isFinishing)
    }
}
