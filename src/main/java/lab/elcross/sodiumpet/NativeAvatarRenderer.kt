/*
 * Drives a Cubism avatar on the GL thread. The setters only record the skin id, mood, gaze and
 * motion requests. Each drawn frame clears to transparent, loads the requested skin when it
 * differs from the last one attempted since a release, and then advances the actor by the elapsed
 * time. The framework is started only if it has not already been, and under a class lock. Every new
 * surface drops the actor, so the next frame rebuilds it. Load failures are reported through the
 * status callback, formatted with the first label, and a successful load sends null.
 */
package lab.elcross.sodiumpet

import android.content.Context
import android.opengl.GLES20
import android.os.SystemClock
import android.util.Log
import com.live2d.sdk.cubism.framework.CubismFramework
import com.live2d.sdk.cubism.framework.rendering.android.CubismRendererAndroid
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class NativeAvatarRenderer(
    private val context: Context,
    private val status: (String?) -> Unit,
    private val labels: IntArray
) : PetAvatarRenderer {
    private var actor: CubismAvatar? = null
    private var desiredSkin = ""
    /**
     * This is kept apart from the actor so that a skin which fails to load is tried only once,
     * until the id changes, a new surface is created or the renderer is released.
     */
    private var attemptedSkin: String? = null
    private var width = 0
    private var height = 0
    private var gazeX = 0f
    private var gazeY = 0f
    private var previous = 0L
    private var mood: String? = null

    override fun select(id: String) { desiredSkin = id }
    override fun motion(name: String) { actor?.play(name) }
    override fun expression(name: String?) { mood = name; actor?.emote(name) }
    override fun lookAt(x: Float, y: Float) { gazeX = x; gazeY = y }
    override fun release() { actor?.dispose(); actor = null; desiredSkin = ""; attemptedSkin = null }
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        synchronized(CubismFramework::class.java) {
            if (!CubismFramework.isStarted()) {
                CubismFramework.startUp(CubismApi.options(context))
                CubismFramework.initialize()
            }
        }
        CubismRendererAndroid.reloadShader()
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The actor is dropped without dispose. Clearing attemptedSkin makes the next frame load
        // the skin again.
        attemptedSkin = null
        actor = null
        GLES20.glClearColor(0f, 0f, 0f, 0f)
    }

    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        width = w; height = h
        GLES20.glViewport(0, 0, w, h)
        actor?.resize(w, h)
    }

    override fun onDrawFrame(gl: GL10) {
        // Draw to the default framebuffer, not one left bound by an earlier pass.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        // Clear all channels, alpha included, to fully transparent.
        GLES20.glColorMask(true, true, true, true)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Nothing is drawn until both a size and a skin id exist. release() empties the id, which
        // also stops drawing, and forgets the attempt, so the same id chosen again loads anew.
        if (width <= 0 || height <= 0 || desiredSkin.isEmpty()) return
        if (attemptedSkin != desiredSkin) {
            actor?.dispose(); actor = null; attemptedSkin = desiredSkin
            try {
                val avatar = CubismAvatar(context, labels)
                try {
                    // If open or emote throws, the half-built avatar is disposed and the error is
                    // rethrown to the outer handler, so actor stays null.
                    avatar.open(AvatarFiles(context, desiredSkin), width, height)
                    avatar.emote(mood)
                    actor = avatar
                } catch (error: Exception) {
                    avatar.dispose()
                    throw error
                }
                status(null)
            } catch (error: Exception) {
                Log.e("NativeAvatar", "Cannot load skin $desiredSkin", error)
                status(context.getString(labels[0], error.localizedMessage ?: ""))
            }
        }
        val now = SystemClock.uptimeMillis()
        // Seconds since the previous frame, clamped to 0..0.1. The first frame (previous is 0) or
        // a long pause advances by at most 0.1 s; for example, a 2.5 s gap yields 0.1.
        val delta = ((now - previous) / 1000f).coerceIn(0f, 0.1f)
        actor?.frame(delta, width, height, gazeX, gazeY)
        previous = now
    }
}
