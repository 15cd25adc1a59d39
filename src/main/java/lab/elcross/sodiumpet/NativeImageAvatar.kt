/*
 * Draws a skin as a bitmap. A "static" skin shows its entry image with a slow sine sway. A
 * "sprite" skin plays named states, each a horizontal strip of equal-width frames advanced by
 * elapsed time. load resets everything and picks the mode, while play and setImage swap the strip
 * and restart its clock. onDraw picks the current frame and keeps redrawing every 33 ms while
 * anything still moves.
 */
package lab.elcross.sodiumpet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import org.json.JSONObject
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class NativeImageAvatar(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val source = Rect()
    private val dest = RectF()
    private var files: AvatarFiles? = null
    private var bitmap: Bitmap? = null
    private var states: JSONObject? = null
    private var scale = 1f
    private var offsetY = 0f
    private var frames = 1
    private var fps = 0.0
    private var loop = true
    private var start = 0L

    fun load(files: AvatarFiles, skin: JSONObject) {
        release(); this.files = files
        val avatar = skin.getJSONObject("avatar")
        scale = avatar.optDouble("scale", 1.0).toFloat()
        offsetY = avatar.optDouble("offsetY", 0.0).toFloat()
        // A non-null states map marks sprite mode. Static skins leave it null, so play ignores
        // every name.
        states = if (avatar.optString("type") == "sprite") skin.getJSONObject("states") else null
        if (states != null) play("idle") else setImage(avatar.getString("entry"), 1, 0.0, true)
    }

    fun play(name: String) {
        val state = states?.optJSONObject(name) ?: return
        setImage(state.getString("image"), state.optInt("frames", 1), state.optDouble("fps", 8.0), state.optBoolean("loop", true))
    }

    private fun setImage(path: String, count: Int, rate: Double, repeat: Boolean) {
        val data = requireNotNull(files).bytes(path)
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw IllegalArgumentException(context.getString(R.string.avatar_texture_failed_fmt, path))
        // frames is clamped to 1..bitmap width so each frame is at least one pixel wide. An fps of
        // 0 freezes the strip on its first frame.
        frames = count.coerceIn(1, bitmap!!.width); fps = rate.coerceIn(0.0, 120.0); loop = repeat; start = SystemClock.uptimeMillis(); invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = bitmap ?: return
        val seconds = (SystemClock.uptimeMillis() - start) / 1000.0
        val raw = (seconds * fps).toLong()
        // Looping states wrap, and one-shot states hold the last frame. With 4 frames at 8 fps,
        // after 0.75 s raw is 6, giving index 2 when looping or 3 when held.
        val index = (if (loop) raw % frames else minOf(raw, frames - 1L)).toInt()
        val frameWidth = image.width / frames
        source.set(index * frameWidth, 0, (index + 1) * frameWidth, image.height)
        // Drawn height is the view height times scale, and the width keeps the frame's aspect
        // ratio.
        val height = height * scale; val width = frameWidth * height / image.height
        val sway = if (states == null) sin(seconds * 1.6).toFloat() else 0f
        // offsetY moves the baseline by a fraction of the view height. The sway shifts it by up to
        // 1.5 px and stretches the height by up to 1.2%.
        val baseline = (this.height * (1 + offsetY)) + sway * 1.5f
        dest.set((this.width - width) / 2, baseline - height * (1 + sway * 0.012f), (this.width + width) / 2, baseline)
        canvas.drawBitmap(image, source, dest, paint)
        // Static images keep redrawing for the sway. Sprites stop redrawing when they have a
        // single frame or a one-shot state has finished.
        if (states == null || frames > 1 && (loop || raw < frames)) postInvalidateDelayed(33L)
    }
    fun release() { bitmap = null; states = null; files = null; invalidate() }
}
