/*
 * The app's one activity. It shows one route at a time (home, chat, photos, files, mods,
 * settings + section, music, editor, editor + lyric), each built into a scrolling LinearLayout
 * through NativePage with the theme colours, and keeps the routes visited before for back. pick
 * opens the system chooser and copies the chosen content into NativeGame.home, where the page for
 * that kind reads it.
 */
package lab.elcross.sodiumpet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** getString that takes format args only when there are some, so a plain "%" stays as written. */
fun s(context: Context, id: Int, vararg args: Any?): String =
    if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

/**
 * Keeps the current screen as a route plus an argument string and rebuilds it from nothing on
 * every refresh, giving NativePage a fresh padded vertical layout that ends up inside a
 * ScrollView. navigate pushes the old pair onto history and back pops it, and route, arg, pickKind
 * and history go into the saved-state bundle so a recreated activity returns to the same screen.
 * Home buttons send game actions through act, which shows the game's reply and rebuilds. pick
 * records a kind before the chooser opens, and onActivityResult later uses that kind to decide
 * where import copies the content.
 */
class UiActivity : Activity() {
    private var route = "home"
    private var arg = ""
    private val history = ArrayList<String>()
    private var pickKind = ""
    // The Lazy is kept apart from the delegate so onDestroy can check whether a chat was ever made
    // without building one just to close it.
    private val chatLazy = lazy { NativeChat(this) }
    private val chat by chatLazy
    // Each helper is built on the first visit to its route, so a session that never opens it never
    // creates it.
    private val library by lazy { NativeLibrary(this) }
    private val mods by lazy { NativeMods(this) }
    private val settings by lazy { NativeSettings(this) }

    fun s(id: Int, vararg args: Any?): String = s(this, id, *args)

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Restores the state written by onSaveInstanceState; a missing key falls back to the
            // home route with an empty argument.
            route = it.getString("route", "home"); arg = it.getString("arg", ""); pickKind = it.getString("pick", "")
            history.addAll(it.getStringArrayList("history").orEmpty())
        }
        refresh()
        // The update check runs only on a fresh start, not when the activity is recreated, for
        // example after rotation.
        if (savedInstanceState == null) Updater.checkAtStart(this)
    }

    override fun onDestroy() {
        // Reading chat here would construct a NativeChat, so it is closed only if it already
        // exists.
        if (chatLazy.isInitialized()) chat.close()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("route", route); outState.putString("arg", arg); outState.putString("pick", pickKind)
        outState.putStringArrayList("history", history)
    }

    fun navigate(route: String, arg: String = "") {
        // Saves the route and argument as one string split at the first newline, so "settings"
        // with arg "sound" is stored as "settings\nsound" and restored by onBackPressed.
        history.add("${this.route}\n${this.arg}")
        this.route = route; this.arg = arg
        refresh()
    }

    @Deprecated("Activity back handling")
    override fun onBackPressed() {
        // With an empty history, back falls through to the platform's default handling.
        val previous = history.removeLastOrNull() ?: return super.onBackPressed()
        route = previous.substringBefore('\n'); arg = previous.substringAfter('\n')
        refresh()
    }

    /** Rebuilds the current route from scratch. */
    fun refresh() {
        // The theme is resolved on each rebuild, so a changed theme or accent shows on the next
        // refresh.
        val colors = PetUiTheme.resolve(this)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp converted to pixels; at density 2.0 this gives 32 px on each side.
            val pad = (16 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
        }
        val page = NativePage(this, body, colors)
        when (route) {
            "chat" -> chat.show(page)
            "photos", "files" -> library.show(page, route)
            "mods" -> { page.title(s(R.string.settings_mods)); mods.show(page, arg) }
            "settings" -> {
                settings.show(page, arg)
                // show clears the body first, so the title is moved to the top afterwards.
                val title = page.title(settings.sectionTitle(arg) ?: s(R.string.home_settings))
                body.removeView(title); body.addView(title, 0)
            }
            "music" -> music(page)
            "editor" -> if (arg == "lyric") lyric(page) else editor(page)
            else -> home(page)
        }
        window.statusBarColor = colors.bg
        // Setting a new content view drops the previous tree along with all its button listeners.
        setContentView(ScrollView(this).apply { setBackgroundColor(colors.bg); addView(body) })
    }

    private fun act(name: String, payload: String = "") {
        // NativeGame.action returns the text to show; the rebuild then shows the changed state.
        toast(NativeGame.action(name, payload)); refresh()
    }

    // Keeps the hours and minutes of the local time, so a LocalTime printed as 09:30:15.123
    // becomes "09:30".
    private fun time(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime().toString().take(5)

    private fun home(page: NativePage) {
        val game = NativeGame; val state = game.state; val level = game.level
        page.title(state.optString("name", "小钠"))
        // Shows experience gained within the current level: with exp 250 and xpAt(level) 200 the
        // line shows 50 against requiredXp(level).
        page.text(s(R.string.home_level_fmt, level, state.optLong("exp") - game.xpAt(level), game.requiredXp(level), game.cap, state.optLong("money")))
        // Each stat is rounded to a whole number, and the stats are joined by two spaces in the
        // order of their keys.
        page.text(game.stats.keys().asSequence().joinToString("  ") { "${game.statLabel(it)} ${game.stats.optDouble(it).roundToInt()}" })
        val job = state.optJSONObject("job")
        // When the job has no mult, it shows as 1; endAt goes through time for display.
        page.text(if (job == null) s(R.string.home_no_job) else s(R.string.home_job_fmt, job.optString("name"), job.optInt("mult", 1), time(job.optLong("endAt"))))
        if (job != null) page.button(s(R.string.home_cancel_job)) { act("canceljob") }
        // The label depends on whether a service instance is registered at build time.
        page.button(s(if (PetRuntime.service == null) R.string.home_start_pet else R.string.home_stop_pet)) { togglePet() }
        page.button(s(R.string.home_chat)) { navigate("chat") }
        page.button(s(R.string.home_photos)) { navigate("photos") }
        page.button(s(R.string.home_files)) { navigate("files") }
        page.button(s(R.string.settings_mods)) { navigate("mods") }
        page.button(s(R.string.home_settings)) { navigate("settings") }
        page.section(s(R.string.home_actions))
        page.button(s(R.string.home_pet)) { act("pet") }
        page.button(s(R.string.home_rest)) { act("rest") }
        page.button(s(if (state.optBoolean("sleeping")) R.string.home_wake else R.string.home_sleep)) { act("sleep") }
        page.button(s(R.string.home_gift)) { act("daily:gift") }
        val sale = game.special()
        page.button(s(R.string.home_special_fmt, game.itemName(sale), game.discount(sale), sale.optInt("price"))) { act("daily:buy") }
        page.button(s(R.string.home_event_preview)) { act("event:preview") }
        page.button(s(R.string.home_event_resolve)) { act("event:resolve") }
        page.section(s(R.string.home_shop))
        // The state must contain an inventory object; held counts are read from it by item id.
        val inventory = state.getJSONObject("inventory")
        // groupBy keeps categories in the order they first appear among the items.
        game.items.groupBy { it.optString("category") }.forEach { (category, items) ->
            page.text(game.categoryLabel(category))
            items.forEach { item ->
                val id = item.optString("id"); val held = inventory.optInt(id)
                page.button(s(R.string.home_buy_fmt, item.optString("icon"), game.itemName(item), item.optInt("price"), game.itemDesc(item))) { act("buy", id) }
                // The use button appears only while at least one of the item is held.
                if (held > 0) page.button(s(R.string.home_use_fmt, game.itemName(item), held)) { act("use", id) }
            }
        }
        page.section(s(R.string.home_work))
        game.jobs.forEach { work ->
            page.button(s(R.string.home_job_item_fmt, work.optString("icon"), game.itemName(work), work.optInt("level", 1), work.optInt("minutes"), work.optInt("coin"))) {
                // The game caps the multiplier by level; the menu offers its full range.
                PetChoiceMenu.show(this, s(R.string.home_mult_title), (1..10).map { s(R.string.home_mult_fmt, it) }) {
                    // The menu reports a 0-based index, so choosing the third entry sends mult 3
                    // as {"id":…,"mult":3}.
                    act("work", JSONObject().put("id", work.optString("id")).put("mult", it + 1).toString())
                }
            }
        }
        page.section(s(R.string.home_achievements))
        val done = state.getJSONObject("achievements")
        // An achievement counts as done when its id is a key in the state's achievements object.
        rows(game.catalog.getJSONArray("achievements")).forEach {
            page.text((if (done.has(it.optString("id"))) "★ " else "☆ ") + it.optString("title"))
        }
        page.section(s(R.string.home_log))
        val log = state.getJSONArray("log")
        for (i in 0 until log.length()) page.text(log.optString(i))
    }

    private fun togglePet() {
        val intent = Intent(this, PetService::class.java)
        when {
            PetRuntime.service != null -> stopService(intent)
            // Without overlay permission the service window would be refused, so the user is sent
            // to this package's permission screen and no refresh is scheduled.
            !Settings.canDrawOverlays(this) -> {
                toast(s(R.string.home_overlay_permission))
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                return
            }
            else -> startForegroundService(intent)
        }
        // The service starts and stops after this call returns, so the label follows a moment later.
        window.decorView.postDelayed({ if (!isDestroyed) refresh() }, 300)
    }

    // Creates the music folder on demand so listing and copying always have a directory.
    private fun musicDir() = File(NativeGame.home, "music").apply { mkdirs() }

    private fun music(page: NativePage) {
        page.title(s(R.string.lib_music))
        val pet = PetRuntime.service
        // Lyric files are skipped because they pair with tracks; a null listing becomes an empty
        // list.
        val tracks = musicDir().listFiles()?.filter { it.isFile && !it.name.endsWith(".lrc", true) }?.sortedBy { it.name }.orEmpty()
        if (tracks.isEmpty()) page.text(s(R.string.music_empty))
        // The stop control shows only while the running service reports a track.
        pet?.playing?.let { playing ->
            page.text(s(R.string.music_playing_fmt, playing.name))
            page.button(s(R.string.music_stop)) { pet.stopMusic(); refresh() }
        }
        tracks.forEach { file ->
            page.button("▶ ${file.name}") {
                // The service is read again on click because it may have started or stopped since
                // the page was built.
                val service = PetRuntime.service
                if (service == null) toast(s(R.string.hint_start_pet_first))
                else runCatching { service.playMusic(file) }.onFailure { toast(s(R.string.pick_failed_fmt, it.message.orEmpty())) }
                refresh()
            }
        }
        page.button(s(R.string.music_import)) { pick("music") }
    }

    private fun editor(page: NativePage) {
        page.title(s(R.string.lib_edit_data))
        page.text(s(R.string.editor_intro))
        val field = EditText(this).apply {
            // Prefills the editor with the base items and jobs, pretty-printed with an indent of
            // 2.
            setText(JSONObject().put("items", JSONArray(NativeGame.baseItems)).put("jobs", JSONArray(NativeGame.baseJobs)).toString(2))
            textSize = 13f; setTextColor(page.colors.onSurface)
        }
        page.body.addView(field)
        page.button(s(R.string.action_save)) {
            val edited = runCatching { JSONObject(field.text.toString()) }
            // A parse failure supplies its own message; otherwise validateMod's result is used,
            // and any non-null result blocks the save.
            val error = edited.fold({ NativeGame.validateMod(it) }, { it.message.orEmpty() })
            if (error != null) { toast(s(R.string.editor_invalid_fmt, error)); return@button }
            val file = File(NativeGame.home, "catalog.json")
            // A missing or unreadable catalog.json starts from an empty object; otherwise only its
            // items and jobs keys are replaced below.
            val catalog = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
            // An edit without items or jobs stores an empty array for that key.
            edited.getOrThrow().let { catalog.put("items", it.optJSONArray("items") ?: JSONArray()).put("jobs", it.optJSONArray("jobs") ?: JSONArray()) }
            file.writeText(catalog.toString(2))
            // Reloads so the game uses the saved catalog before the page is rebuilt.
            NativeGame.reloadCatalog()
            toast(s(R.string.editor_saved)); refresh()
        }
    }

    private fun lyric(page: NativePage) {
        page.title(s(R.string.settings_lyric_style))
        val config = NativeGame.config
        // Each button shows the current stored value next to its label and opens a picker for that
        // key.
        listOf(R.string.editor_lyric_text to "lyricColor", R.string.editor_lyric_background to "lyricBackground").forEach { (label, key) ->
            page.button("${s(label)}  ${config.optString(key)}") {
                PetColorPicker.show(this, s(label), config.optString(key)) {
                    // Only the picked key is sent to configure, then the page is rebuilt so the
                    // preview shows the new colour.
                    NativeGame.configure(JSONObject().put(key, it)); refresh()
                }
            }
        }
        // The preview uses the same fallbacks as the overlay lyric line: white text on 0x99000000.
        page.body.addView(TextView(this).apply {
            text = s(R.string.editor_lyric_preview); textSize = 16f
            setTextColor(parseCssColor(config.optString("lyricColor"), android.graphics.Color.WHITE))
            setBackgroundColor(parseCssColor(config.optString("lyricBackground"), 0x99000000.toInt()))
            setPadding(page.dp(8), page.dp(4), page.dp(8), page.dp(4))
        })
    }

    /** Opens the system chooser; the result is copied in onActivityResult by kind. */
    fun pick(kind: String) {
        // The kind is stored before the chooser opens and is saved with the instance state, so it
        // survives recreation while the chooser is showing.
        pickKind = kind
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (kind == "photos") "image/*" else "*/*")
        // A failure to open the chooser is reported as a toast.
        runCatching { startActivityForResult(Intent.createChooser(intent, s(R.string.pick_title)), PICK) }
            .onFailure { toast(s(R.string.pick_failed_fmt, it.message.orEmpty())) }
    }

    @Deprecated("Activity result handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode != PICK || resultCode != RESULT_OK || uri == null) return
        runCatching { import(pickKind, uri) }
            .onSuccess { toast(s(R.string.pick_done, it)) }
            .onFailure { toast(s(R.string.pick_failed_fmt, it.message.orEmpty())) }
        refresh()
    }

    /** Copies the content into home for the kind and returns its original name. */
    private fun import(kind: String, uri: Uri): String {
        // Prefers the provider's display name and otherwise uses the last segment of the URI path.
        val original = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        // Keeps the name a single path segment.
        val safe = original.replace(Regex("""[/\\:*?"<>|]"""), "_").trim('.', ' ').ifEmpty { "file" }
        // Creates the parent folders, copies the content from a newly opened stream and returns
        // the target file.
        fun copy(target: File) = target.also { out ->
            out.parentFile?.mkdirs()
            requireNotNull(contentResolver.openInputStream(uri)).use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        val now = System.currentTimeMillis()
        // The mod branch appends ".json" when missing and reloads the catalog, the skin branch
        // unpacks into skins/skin-<ms>, and any other kind, including music, is copied into the
        // music folder under its cleaned name.
        when (kind) {
            "photos", "files" -> {
                // The millisecond prefix keeps two imports with the same name from overwriting
                // each other, for example "<ms>-cat.jpg".
                val name = "$now-$safe"
                copy(File(NativeGame.home, "$kind/$name"))
                val entry = if (kind == "photos") JSONObject().put("id", UUID.randomUUID().toString()).put("file", name).put("at", now)
                    .put("category", "默认").put("favorite", false).put("original", original)
                    else JSONObject().put("name", name).put("original", original)
                val key = NativeGame.profileKey(kind)
                // The new entry is placed first and the stored entries follow, so lists are
                // newest-first; stored data that is not an array is replaced.
                NativeGame.write(key, JSONArray().put(entry).also { list -> (NativeGame.read(key) as? JSONArray)?.let { for (i in 0 until it.length()) list.put(it.get(i)) } })
            }
            "mod" -> { copy(File(NativeGame.home, "mods/" + if (safe.endsWith(".json", true)) safe else "$safe.json")); NativeGame.reloadCatalog() }
            "skin" -> requireNotNull(contentResolver.openInputStream(uri)).use { unzipSkin(it, "skin-$now") }
            else -> copy(File(musicDir(), safe))
        }
        return original
    }

    /** Unpacks a skin zip into home/skins/<id>; the folder holding skin.json becomes the skin. */
    private fun unzipSkin(input: InputStream, id: String) {
        val skins = File(NativeGame.home, "skins").apply { mkdirs() }
        // The working folder is dot-prefixed beside the skins and is resolved to a canonical path,
        // so the containment test compares fully resolved paths.
        val temp = File(skins, ".$id").canonicalFile
        try {
            ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                    val out = File(temp, entry.name).canonicalFile
                    // An entry such as "../x" resolves outside the working folder, and require
                    // then throws with the entry name.
                    require(out.path.startsWith(temp.path + File.separator)) { entry.name }
                    out.parentFile?.mkdirs(); out.outputStream().use { zip.copyTo(it) }
                }
            }
            // Takes the first skin.json in walk order, so a zip that wraps the skin in an extra
            // folder still works.
            val root = temp.walk().firstOrNull { it.name == "skin.json" }?.parentFile ?: error(s(R.string.pick_skin_invalid))
            // Parsing makes a skin.json that is not valid JSON abort the import.
            JSONObject(File(root, "skin.json").readText())
            // The found folder is moved to its final name, and check throws when the rename fails;
            // the finally block then removes whatever remains of the working folder.
            check(root.renameTo(File(skins, id)))
        } finally { temp.deleteRecursively() }
    }

    // The request code that onActivityResult compares to recognise results from pick.
    private companion object { const val PICK = 7 }
}
