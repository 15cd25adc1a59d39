/*
 * The start command's host part under Robolectric: builds the real UiActivity, starts the pet
 * service the home page asks for, lets the looper run and saves the window to target/start.png.
 */
package lab.elcross.sodiumpet

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartAppTest {
    @Test
    fun startsHomeAndPet() {
        ShadowSettings.setCanDrawOverlays(true)
        // An installed app has a native library folder; Robolectric leaves it unset.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib/arm64").path
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        button(activity.window.decorView, activity.getString(R.string.home_start_pet)).performClick()
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(PetService::class.java.name, intent.component?.className)
        Robolectric.buildService(PetService::class.java, intent).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertNotNull(PetRuntime.service)
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.home_stop_pet)))
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
