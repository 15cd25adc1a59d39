/*
 * Hosts an avatar in a FrameLayout that switches between two views, chosen by the type in the
 * skin's skin.json. "live2d" skins use a translucent GL surface, and "static" or "sprite" skins
 * use an image view. Calls meant for the renderer go onto the GL thread through queueEvent. A 33
 * ms loop on the main thread requests renders only while the view is attached and the surface is
 * visible. Renderer status text is posted back and shown in a notice bar unless the image view is
 * showing. Once release() has run, the disposed flag makes later calls return early.
 */
package lab.elcross.sodiumpet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.FrameLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class NativeAvatarView(context: Context) : FrameLayout(context) {
    private var disposed = false
    private val surface = GLSurfaceView(context)
    private val imageAvatar = NativeImageAvatar(context)
    /**
     * The status text is posted to the UI thread before it touches the notice. It is dropped while
     * the image view is visible.
     */
    private val renderer = createAvatarRenderer(context.applicationContext) {
        post { if (imageAvatar.visibility != VISIBLE) showError(it) }
    }
    private val notice = TextView(context)
    private var skin = ""
    /**
     * Renders about 30 times per second. It stops itself when detached or disposed, and
     * onAttachedToWindow restarts it.
     */
    private val frame = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow || disposed) return
            if (surface.visibility == VISIBLE) surface.requestRender()
            postDelayed(this, 33L)
        }
    }
    init {
        surface.setEGLContextClientVersion(2)
        // The 8-bit alpha channel, together with the translucent holder format, lets the
        // renderer's transparent clear show whatever is behind this view.
        surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        surface.holder.setFormat(PixelFormat.TRANSLUCENT)
        surface.setRenderer(renderer)
        // Frames are drawn only on request, so the frame loop sets the pace.
        surface.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageAvatar.visibility = GONE
        addView(imageAvatar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        notice.setTextColor(Color.WHITE)
        notice.setBackgroundColor(0xCB25212A.toInt())
        notice.visibility = GONE
        addView(notice, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(frame) }
    override fun onDetachedFromWindow() { removeCallbacks(frame); super.onDetachedFromWindow() }

    fun load(skinId: String) {
        // A repeated id returns early, even if its last load failed.
        if (skin == skinId || disposed) return
        skin = skinId; showError(null)
        try {
            val files = AvatarFiles(context, skinId)
            val json = files.json("skin.json")
            when (val type = json.getJSONObject("avatar").getString("type")) {
                "live2d" -> {
                    imageAvatar.release()
                    imageAvatar.visibility = GONE
                    surface.visibility = VISIBLE
                    // select only records the id on the GL thread. The skin is actually built in
                    // the next drawn frame.
                    surface.queueEvent { renderer.select(skinId) }
                    surface.requestRender()
                }
                "static", "sprite" -> {
                    // Releasing empties the renderer's skin id, so the hidden surface stops
                    // drawing the old actor.
                    surface.queueEvent { renderer.release() }
                    surface.visibility = GONE
                    imageAvatar.visibility = VISIBLE
                    imageAvatar.load(files, json)
                }
                else -> throw IllegalArgumentException(context.getString(R.string.avatar_unsupported_type_fmt, type))
            }
        } catch (e: Exception) {
            showError(context.getString(R.string.avatar_load_failed_fmt, e.localizedMessage ?: ""))
        }
    }
    private fun showError(error: String?) { notice.text = error; notice.visibility = if (error == null) GONE else VISIBLE }
    fun motion(name: String) {
        if (disposed) return
        // Calls are routed to whichever avatar is showing. Image errors, such as a state whose
        // image fails to decode, appear in the notice.
        if (imageAvatar.visibility != VISIBLE) surface.queueEvent { renderer.motion(name) }
        else try { imageAvatar.play(name) } catch (error: Throwable) { showError(error.localizedMessage) }
    }
    fun expression(name: String?) {
        if (!disposed) surface.queueEvent { renderer.expression(name) }
    }
    fun lookAt(x: Float, y: Float) {
        if (disposed) return
        // (-1, -1) is the reset marker and maps to the centre.
        val reset = x == -1f && y == -1f
        // View pixels map to -1..1 with y flipped. In a 200×400 view, (150, 100) gives nx 0.5 and
        // ny 0.5.
        val nx = if (reset) 0f else (2f * x / width.coerceAtLeast(1) - 1f).coerceIn(-1f, 1f)
        val ny = if (reset) 0f else (1f - 2f * y / height.coerceAtLeast(1)).coerceIn(-1f, 1f)
        surface.queueEvent { renderer.lookAt(nx, ny) }
    }
    fun release() {
        if (disposed) return
        disposed = true
        removeCallbacks(frame)
        imageAvatar.release()
        surface.queueEvent { renderer.release() }
    }

    // done receives null whenever nothing could be captured.
    fun capture(done: (Bitmap?) -> Unit) {
        if (disposed || width < 1 || height < 1) { done(null); return }
        if (imageAvatar.visibility == VISIBLE) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The image view is drawn straight into the bitmap, so done is called synchronously.
            imageAvatar.draw(Canvas(bitmap))
            done(bitmap)
            return
        }
        if (!surface.holder.surface.isValid) { done(null); return }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            // The GL content is not part of the normal view drawing, so PixelCopy reads the
            // surface asynchronously and calls done on the main looper. The bitmap is recycled on
            // failure or when the request throws.
            PixelCopy.request(surface, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) done(bitmap) else { bitmap.recycle(); done(null) }
            }, Handler(Looper.getMainLooper()))
        } catch (_: IllegalArgumentException) { bitmap.recycle(); done(null) }
    }
}
