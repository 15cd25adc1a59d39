/*
 * The pet overlay service: a tap pets the pet, a photo is saved into the photo folder, music plays
 * with its .lrc line shown, and quitting stops the service.
 */
package lab.elcross.sodiumpet

import android.content.Context
import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetServiceTest {
    @Test
    fun tapPhotoMusicAndQuit() {
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib/arm64").path
        val service = Robolectric.buildService(PetService::class.java).create().startCommand(0, 1).get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val root = windows.views.single()
        val avatar = allViews(root).first { it is NativeAvatarView }
        NativeGame.state.getJSONObject("cooldowns").put("pet", 0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
        }
        assertTrue(shownTexts(root).contains("被摸了摸头"))

        var photo: String? = "none"
        service.capturePhoto { photo = it }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(File(NativeGame.home, "photos/$photo").isFile)

        val music = File(NativeGame.home, "music").apply { mkdirs() }
        val song = File(music, "song.mp3").apply { writeBytes(ByteArray(16)) }
        File(music, "song.lrc").writeText("[00:00.50]第一句\n[00:02.00][00:09.00]第二句\n")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        NativeGame.configure(JSONObject().put("lyricEnabled", true))
        service.playMusic(song)
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertTrue(shownTexts(root).contains("第二句"))

        service.quitApp()
        assertEquals(null, service.playing)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun shownTexts(view: View) = allViews(view).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
}
