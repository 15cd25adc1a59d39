/*
 * The running pet: a foreground service with an overlay window holding the avatar, a speech bubble
 * above it and a lyric line below it. The avatar is dragged by touch, snaps to the nearer side on
 * release when edgeSnap is on and looks at the finger when eyeFollow is on; a tap pets it and plays
 * its "tap" motion. Game ticks run every 5 s and the game is settled when the service ends; barks
 * show in the bubble for 4 s, and config changes re-apply skin, scale and lyric colours. It also
 * takes photos of the avatar and plays music with same-name .lrc lyrics. PetRuntime.service is the
 * running instance, or null.
 */
package lab.elcross.sodiumpet

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.math.abs

object PetRuntime {
    var service: PetService? = null
}

class PetService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var windows: WindowManager
    private lateinit var root: LinearLayout
    private lateinit var bubble: TextView
    private lateinit var avatar: NativeAvatarView
    private lateinit var lyric: TextView
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START; x = 0; y = 300 }
    private var added = false
    private var previousMessage: ((String) -> Unit)? = null
    private var previousConfig: (() -> Unit)? = null
    private var player: MediaPlayer? = null
    private var lines: List<Pair<Long, String>> = emptyList()

    /** The file being played, or null. */
    var playing: File? = null; private set

    private val tick = object : Runnable {
        override fun run() { NativeGame.tick(); handler.postDelayed(this, 5_000L) }
    }
    private val hideBubble = Runnable { bubble.visibility = TextView.GONE }
    private val lyricTick = object : Runnable {
        override fun run() {
            val position = player?.currentPosition?.toLong() ?: return
            // The last line whose time has come; none before the first.
            val line = lines.lastOrNull { it.first <= position }?.second
            val show = NativeGame.config.optBoolean("lyricEnabled") && !line.isNullOrBlank()
            lyric.text = line.orEmpty(); lyric.visibility = if (show) TextView.VISIBLE else TextView.GONE
            handler.postDelayed(this, 300L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        PetRuntime.service = this
        val channel = NotificationChannel("pet", getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        startForeground(1, Notification.Builder(this, "pet").setSmallIcon(android.R.drawable.star_on)
            .setContentTitle(getString(R.string.app_name)).build())
        windows = getSystemService(WindowManager::class.java)!!
        bubble = TextView(this).apply {
            setTextColor(Color.BLACK); setBackgroundColor(0xF2FFFFFF.toInt()); visibility = TextView.GONE
            val pad = dp(8); setPadding(pad, pad / 2, pad, pad / 2)
        }
        avatar = NativeAvatarView(this)
        lyric = TextView(this).apply { gravity = Gravity.CENTER; visibility = TextView.GONE; setPadding(dp(6), dp(2), dp(6), dp(2)) }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(avatar)
            addView(lyric, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        listen()
        applyConfig()
        // Without the overlay permission the window is refused and the service ends.
        try { windows.addView(root, params); added = true } catch (_: WindowManager.BadTokenException) { stopSelf(); return }
        previousMessage = NativeGame.onMessage; previousConfig = NativeGame.onConfigChanged
        NativeGame.onMessage = { text -> handler.post { say(text) } }
        NativeGame.onConfigChanged = { handler.post { applyConfig() } }
        handler.post(tick)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** Skin, size (180×240 dp times scale) and lyric colours from the config. */
    private fun applyConfig() {
        val config = NativeGame.config
        val scale = config.optDouble("scale", 0.75)
        avatar.layoutParams = LinearLayout.LayoutParams((dp(180) * scale).toInt(), (dp(240) * scale).toInt())
        avatar.load(config.optString("currentSkin", "xiaona"))
        lyric.setTextColor(parseCssColor(config.optString("lyricColor"), Color.WHITE))
        lyric.setBackgroundColor(parseCssColor(config.optString("lyricBackground"), 0x99000000.toInt()))
    }

    private fun say(text: String) {
        if (text.isBlank()) return
        bubble.text = text; bubble.visibility = TextView.VISIBLE
        handler.removeCallbacks(hideBubble); handler.postDelayed(hideBubble, 4_000L)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun listen() {
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var dragging = false
        avatar.setOnTouchListener { _, event ->
            val follow = NativeGame.config.optBoolean("eyeFollow")
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; startX = params.x; startY = params.y; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX; val dy = event.rawY - downY
                    if (abs(dx) > slop || abs(dy) > slop) dragging = true
                    if (dragging) { params.x = startX + dx.toInt(); params.y = startY + dy.toInt(); move() }
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) { say(NativeGame.action("pet")); avatar.motion("tap") }
                    else if (NativeGame.config.optBoolean("edgeSnap", true)) {
                        val screen = resources.displayMetrics.widthPixels
                        params.x = if (params.x + root.width / 2 < screen / 2) 0 else screen - root.width
                        move()
                    }
                    if (follow) avatar.lookAt(-1f, -1f)
                    return@setOnTouchListener true
                }
            }
            if (follow) avatar.lookAt(event.x, event.y)
            true
        }
    }

    private fun move() { if (added) windows.updateViewLayout(root, params) }

    /**
     * Saves the avatar as home/photos/photo-<time>.png and counts the capture; done gets the file
     * name (relative to the photos folder), or null when nothing could be captured or saved.
     */
    fun capturePhoto(done: (String?) -> Unit) = avatar.capture { bitmap ->
        val name = bitmap?.let {
            val file = File(File(NativeGame.home, "photos").apply { mkdirs() }, "photo-${System.currentTimeMillis()}.png")
            val saved = runCatching { file.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) } }.getOrDefault(false)
            it.recycle()
            if (saved) file.name else { file.delete(); null }
        }
        if (name != null) NativeGame.action("photo:capture")
        done(name)
    }

    /** Plays the file from the start, replacing any current one; throws when it can't be played. */
    fun playMusic(file: File) {
        stopMusic()
        val media = MediaPlayer()
        try { media.setDataSource(file.path); media.prepare() } catch (error: Exception) { media.release(); throw error }
        media.setOnCompletionListener { stopMusic() }
        media.start()
        player = media; playing = file
        lines = File(file.parentFile, file.nameWithoutExtension + ".lrc").takeIf { it.isFile }?.let { lrc(it.readLines()) }.orEmpty()
        handler.post(lyricTick)
    }

    /** `[mm:ss.xx]text` lines, several tags on one line allowed, sorted by time in ms. */
    private fun lrc(text: List<String>): List<Pair<Long, String>> {
        val tag = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")
        return text.flatMap { line ->
            val tags = generateSequence(tag.matchAt(line, 0)) { tag.matchAt(line, it.range.last + 1) }.toList()
            val words = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
            tags.map { (it.groupValues[1].toLong() * 60_000 + (it.groupValues[2].toDouble() * 1000).toLong()) to words }
        }.sortedBy { it.first }
    }

    fun stopMusic() {
        handler.removeCallbacks(lyricTick)
        player?.release(); player = null; playing = null; lines = emptyList()
        if (::lyric.isInitialized) lyric.visibility = TextView.GONE
    }

    /** Ends the service; onDestroy then stops the music and settles the game. */
    fun quitApp() = stopSelf()

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        stopMusic()
        NativeGame.stop()
        if (added) {
            NativeGame.onMessage = previousMessage; NativeGame.onConfigChanged = previousConfig
            avatar.release(); windows.removeView(root); added = false
        }
        PetRuntime.service = null
        super.onDestroy()
    }
}
