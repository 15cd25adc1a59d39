/*
 * rows keeps a JSONArray's object entries; fillMissing copies each default whose key is absent, or
 * is null where the default isn't.
 *
 * Runs a single-player pet game whose saves, settings and profiles all live in one in-memory JSON
 * object (`data`), which `flush` writes whole to one atomic file. `init` builds the catalog from
 * bundled defaults, an optional catalog.json and mod files, then loads the active profile. `state`
 * and `config` are the same objects stored inside `data`, so every change made through them is
 * persisted by the next `flush`. `tick` settles elapsed time, drives the sleep schedule, auto-buy,
 * events and barks, and saves at most every 15 s. `action` runs player commands, then logs, checks
 * achievements and flushes. Most members throw the NOT_READY error until `init` has run.
 */
package lab.elcross.sodiumpet

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.time.LocalTime
import java.time.MonthDay
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun JSONArray.rows(): List<JSONObject> = buildList { for (i in 0 until length()) optJSONObject(i)?.let { add(it) } }
@JvmName("rowsOf") fun rows(array: JSONArray) = array.rows()

private fun JSONObject.fillMissing(defaults: JSONObject) {
    defaults.keys().forEach { key -> if (!has(key) || isNull(key) && !defaults.isNull(key)) put(key, defaults[key]) }
}

/**
 * 游戏规则核心：离线时间结算、商店与背包、工作/事件/成就、配置、档案隔离存储，以及 MOD 合并。
 */
object NativeGame {
    private const val NS = "sodiumpet.android.v1"
    private const val NOT_READY = "NativeGame 尚未初始化，请先在 Application.onCreate 里调用 NativeGame.init(context)"

    /**
     * Set only in `init`; the `store` getter throws NOT_READY while it is null.
     */
    private var storeRef: AtomicFile? = null
    private var homeDir: File? = null
    /**
     * Holds the profile list, the active id and, for each profile, keys built as
     * NS.kind.profileId; it is the only thing written to disk.
     */
    private var data = JSONObject()
    var catalog = JSONObject(); private set
    var state = JSONObject(); private set
    var config = JSONObject(); private set
    /**
     * Catalog snapshot taken after catalog.json is applied and before mods are merged, so
     * `baseItems`/`baseJobs` show the catalog without mods.
     */
    private var base = JSONObject()
    var profiles = JSONArray(); private set
    var activeProfile = ""; private set
    /**
     * Maps a mod file name to its first validation error; it is rebuilt on every `reloadCatalog`,
     * and listed files are skipped during the merge.
     */
    val modErrors = linkedMapOf<String, String>()

    var onConfigChanged: (() -> Unit)? = null
    var onMessage: ((String) -> Unit)? = null

    /**
     * Last "HH:mm" checked by `tick`, so that the sleep and wake times fire once per minute and
     * not once per tick.
     */
    private var lastSchedule = ""
    /**
     * Last time each bark id was spoken, used for the per-bark cooldown; it is cleared when a
     * profile is loaded.
     */
    private val barkTimes = mutableMapOf<String, Long>()
    private var nextEvent = 0L
    /**
     * Epoch ms at which the running event times out; 0 means no event is running.
     */
    private var eventUntil = 0L
    private var nextBark = 0L
    /**
     * The custom event now running, or null for the built-in water event.
     */
    private var customEvent: JSONObject? = null
    private var savedAt = 0L
    /**
     * False until the first `tick`, so time elapsed before play starts is settled at the offline
     * rate; `stop` sets it back to false.
     */
    private var playing = false
    /**
     * Parsed bundled catalog; also the source of the default save and config for new profiles.
     */
    private var defaults = JSONObject()

    private val store get() = storeRef ?: error(NOT_READY)
    var home: File
        get() = homeDir ?: error(NOT_READY)
        private set(value) { homeDir = value }
    private var ready = false

    val isReady get() = ready
    val items get() = rows(catalog.getJSONArray("items"))
    val baseItems get() = rows(base.getJSONArray("items"))
    val jobs get() = rows(catalog.getJSONArray("jobs"))
    val baseJobs get() = rows(base.getJSONArray("jobs"))
    val stats get() = state.getJSONObject("stats")

    // 从 1 级起逐级扣除所需经验，最高 500 级。
    val level: Int get() {
        // Example: exp 120 → 120 ≥ 50 leaves 70 at Lv2 → 70 ≥ 65 leaves 5 at Lv3 → 5 < 80 stops,
        // so the level is 3.
        var xp = state.optLong("exp")
        var current = 1
        while (current < 500 && xp >= requiredXp(current)) { xp -= requiredXp(current); current++ }
        return current
    }

    /**
     * Total exp needed to reach a level, the sum of `requiredXp` over the lower levels: xpAt(3) =
     * 2·(100+15)/2 = 115 = 50 + 65, and xpAt(1) = 0.
     */
    fun xpAt(level: Int): Long { val n = level.toLong(); return (n - 1) * (100 + 15 * (n - 2)) / 2 }

    fun requiredXp(level: Int): Long = (level - 1) * 15 + 50L

    /**
     * Maximum value of any stat; it gains 10 for each threshold reached, e.g. level 20 passes 5
     * and 15 → 120, and level 275+ → 200.
     */
    val cap: Int get() = 100 + 10 * listOf(5, 15, 30, 50, 75, 105, 140, 180, 225, 275).count { level >= it }

    /**
     * An explicit flavorMode wins; otherwise normal text is used only with a skin other than the
     * default whose skin.json declares flavor "normal".
     */
    val normal: Boolean get() = when (config.optString("flavorMode")) {
        "normal" -> true
        "chemistry" -> false
        else -> config.optString("currentSkin", "xiaona") != "xiaona" && skinFlavor() == "normal"
    }

    private fun skinFlavor(): String {
        val id = config.optString("currentSkin")
        // Ids containing path separators or ".." are never used to build a file path and count as
        // "normal".
        if (id.contains('/') || id.contains('\\') || id.contains("..")) return "normal"
        // A missing or unparsable skin.json also falls back to "normal".
        return runCatching { JSONObject(File(home, "skins/$id/skin.json").readText()).optString("flavor", "normal") }.getOrDefault("normal")
    }

    fun itemName(it: JSONObject) = if (normal) it.optString("nameNormal", it.optString("name")) else it.optString("name")
    fun itemDesc(it: JSONObject) = if (normal) it.optString("descNormal", it.optString("desc")) else it.optString("desc")
    /**
     * Labels fall back to the raw key when the current flavor has no entry for it.
     */
    fun statLabel(key: String) = catalog.getJSONObject("labels").getJSONObject(if (normal) "normal" else "chemistry").optString(key, key)
    fun categoryLabel(key: String) = catalog.getJSONObject("categories").getJSONObject(if (normal) "normal" else "chemistry").optString(key, key)

    /**
     * The day is taken in UTC, so the daily gift and the special offer roll over at UTC midnight,
     * not local midnight.
     */
    fun today(): String = Instant.now().atZone(ZoneOffset.UTC).toLocalDate().toString()
    fun special(): JSONObject {
        // Hashes the date string into 0..99999 and picks an item by index, so every call on one
        // UTC day returns the same item; the item list must not be empty.
        var h = 0; today().forEach { h = (h * 31 + it.code) % 100000 }
        return items[h % items.size]
    }
    /**
     * 70% of the list price, rounded, e.g. 100 → 70.
     */
    fun discount(item: JSONObject) = (item.optInt("price") * 0.7).roundToInt()
    private fun addStat(key: String, delta: Double) {
        // Keys not already present in stats are ignored, as are NaN or infinite deltas; each
        // result is clamped to 0..cap.
        if (!stats.has(key) || !delta.isFinite()) return
        stats.put(key, (stats.optDouble(key) + delta).coerceIn(0.0, cap.toDouble()))
    }
    /**
     * Flushes on every call, including the event outcomes applied from `advanceEvents` and
     * `resolveEvent`.
     */
    fun applyEffects(effects: JSONObject) { effects.keys().asSequence().forEach { addStat(it, effects.optDouble(it, 0.0)) }; flush() }
    /**
     * Adds one to the named counter; the counters feed the achievement checks.
     */
    private fun count(key: String) = state.getJSONObject("counters").let { it.put(key, it.optInt(key) + 1) }

    fun log(message: String) {
        val old = state.getJSONArray("log")
        // 新记录在前，最多保留 60 条。
        val now = LocalTime.now().toString().take(5)
        // The new entry goes first, then at most 59 older ones, so the log holds at most 60
        // entries.
        state.put("log", JSONArray().put("$now $message").also { next -> repeat(min(59, old.length())) { next.put(old[it]) } })
    }

    /**
     * Must run after `home` is set, because it reads catalog.json and the mods folder through that
     * getter.
     */
    fun reloadCatalog() {
        catalog = JSONObject(defaults.toString())
        // catalog.json 覆盖默认目录；items/jobs 为空数组时不覆盖。
        val file = File(home, "catalog.json")
        // An unreadable or invalid catalog.json is skipped silently, leaving the defaults in
        // place.
        if (file.isFile) runCatching { JSONObject(file.readText()) }.getOrNull()?.let { root ->
            listOf("items", "jobs", "levels", "customEvents", "periodic", "periodicSchemes").forEach { key ->
                if (root.has(key) && (key !in listOf("items", "jobs") || root.optJSONArray(key)?.length()?.let { it > 0 } == true)) catalog.put(key, root.get(key))
            }
            // Removals run after the overrides, so they also apply to an items or jobs array
            // supplied by catalog.json.
            mapOf("items" to "removeItems", "jobs" to "removeJobs").forEach { (key, removeKey) ->
                val remove = root.optJSONArray(removeKey)?.let { array ->
                    (0 until array.length()).map { array.optString(it) }.toSet()
                } ?: return@forEach
                catalog.put(key, JSONArray(rows(catalog.getJSONArray(key)).filterNot { it.optString("id") in remove }))
            }
        }
        base = JSONObject(catalog.toString())
        modErrors.clear()
        // mods 目录下的 JSON 按文件名顺序依次合并。
        File(home, "mods").listFiles()?.filter { it.isFile && it.extension.equals("json", true) }?.sortedBy { it.name }?.forEach { mod ->
            val root = runCatching { JSONObject(mod.readText()) }.getOrNull()
            // A mod is applied only when it parses and `validateMod` returns no error.
            val error = if (root == null) "不是有效的 JSON 对象" else validateMod(root)
            error?.let { modErrors[mod.name] = it; return@forEach }
            root?.let { root ->
                root.optJSONObject("levels")?.let { patchLevels ->
                    val target = catalog.optJSONObject("levels") ?: JSONObject().also { catalog.put("levels", it) }
                    for (flavor in listOf("chemistry", "normal")) {
                        val patchFlavor = patchLevels.optJSONObject(flavor) ?: continue
                        val targetFlavor = target.optJSONObject(flavor) ?: JSONObject().also { target.put(flavor, it) }
                        for (bucket in patchFlavor.keys()) {
                            val patchBucket = patchFlavor.optJSONObject(bucket) ?: continue
                            val targetBucket = targetFlavor.optJSONObject(bucket) ?: JSONObject().also { targetFlavor.put(bucket, it) }
                            for (key in patchBucket.keys()) targetBucket.put(key, patchBucket.get(key))
                        }
                    }
                }
                // Per collection the order is: index the current rows by id, remove the listed
                // ids, then patch; a later mod therefore sees the rows left by earlier ones.
                for ((collectionKey, removeKey) in listOf("items" to "removeItems", "jobs" to "removeJobs")) {
                    val merged = linkedMapOf<String, JSONObject>()
                    // Rows with the same id collapse to the last one.
                    rows(catalog.getJSONArray(collectionKey)).forEach { merged[it.optString("id")] = it }
                    root.optJSONArray(removeKey)?.let { remove -> repeat(remove.length()) { merged.remove(remove.optString(it)) } }
                    root.optJSONArray(collectionKey)?.let { rows(it) }?.forEach {
                        val id = it.optString("id")
                        // A known id is patched field by field, and a new id is appended at the
                        // end; rows with blank ids are ignored.
                        if (id.isNotBlank()) merged.getOrPut(id) { JSONObject() }.let { target -> it.keys().forEach { key -> target.put(key, it.get(key)) } }
                    }
                    // If removals leave nothing, the previous array is kept unchanged.
                    if (merged.isNotEmpty()) catalog.put(collectionKey, JSONArray(merged.values.toList()))
                }
            }
        }
    }

    /**
     * Returns the first problem found as a message, or null; it checks only the shape of the
     * fields that the merge reads.
     */
    fun validateMod(mod: JSONObject): String? {
        for (key in listOf("items", "jobs")) if (mod.has(key)) {
            val array = mod.optJSONArray(key) ?: return "$key 需要数组"
            repeat(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return "$key 第 ${index + 1} 项不是对象"
                if (item.optString("id").isBlank()) return "$key 第 ${index + 1} 项缺少 id"
                if (item.optString("name").isBlank()) return "$key 第 ${index + 1} 项缺少 name"
            }
        }
        for (key in listOf("removeItems", "removeJobs")) if (mod.has(key)) {
            val array = mod.optJSONArray(key) ?: return "$key 需要字符串数组"
            // Every entry must be a JSON string; numbers are not accepted as ids.
            repeat(array.length()) { if (array.opt(it) !is String) return "$key 需要字符串数组" }
        }
        if (mod.has("levels") && mod.opt("levels") !is JSONObject) return "levels 需要对象"
        return null
    }

    private fun profile(id: String, name: String, skin: String) = JSONObject()
        .put("id", id).put("name", name).put("skinId", skin).put("createdAt", System.currentTimeMillis())
    /**
     * Key of a per-profile entry in `data`, e.g. kind "save" with profile main →
     * "sodiumpet.android.v1.save.main".
     */
    fun profileKey(kind: String) = "$NS.$kind.$activeProfile"

    @Synchronized
    fun init(context: Context) {
        // Calling it more than once does nothing.
        if (ready) return
        val filesDir = File(context.filesDir, "pet").also { it.mkdirs() }
        // `home` and the store are assigned before anything else, because `reloadCatalog` and the
        // file read go through getters that throw while these are unset.
        home = filesDir
        storeRef = AtomicFile(File(context.filesDir, "native-game.json"))
        defaults = context.resources.openRawResource(R.raw.game_catalog).bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        reloadCatalog()
        // A file that exists but holds invalid JSON is not caught here, so the exception
        // propagates out of init.
        data = try { JSONObject(store.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }) } catch (_: FileNotFoundException) {
            // 存储文件不存在时，从旧存储迁移本命名空间下的数据；之后不再读取旧存储。
            JSONObject().also { migrated ->
                LegacyStorage.read(context).forEach { (key, value) ->
                    if (key.startsWith("$NS.")) migrated.put(key, if (key == "$NS.active") value else runCatching { JSONTokener(value).nextValue() }.getOrDefault(value))
                }
            }
        }
        profiles = data.optJSONArray("$NS.profiles") ?: JSONArray()
        // A fresh install gets a single default profile with id "main".
        if (profiles.length() == 0) profiles.put(profile("main", "小钠", "xiaona"))
        data.put("$NS.profiles", profiles)
        // Uses the stored active id if it still names a profile; otherwise it uses the first
        // profile.
        activeProfile = rows(profiles).firstOrNull { it.optString("id") == data.optString("$NS.active") }?.getString("id") ?: profiles.getJSONObject(0).getString("id")
        loadProfile()
        ready = true
        flush()
    }

    /**
     * Requires `activeProfile` to name an existing profile; `first` throws otherwise.
     */
    private fun loadProfile() {
        val profile = rows(profiles).first { it.optString("id") == activeProfile }
        val now = System.currentTimeMillis()
        data.put("$NS.active", activeProfile)
        val baseState = JSONObject(defaults.getJSONObject("save").toString())
            .put("name", profile.optString("name", "小钠")).put("createdAt", now).put("lastTick", now)
        // A profile with no save starts from the default save, with its name taken from the
        // profile and both timestamps set to now.
        state = data.optJSONObject(profileKey("save")) ?: baseState
        state.fillMissing(baseState)
        state.getJSONObject("stats").fillMissing(baseState.getJSONObject("stats"))
        val baseConfig = JSONObject(defaults.getJSONObject("config").toString())
            .put("currentSkin", profile.optString("skinId", "xiaona"))
        config = data.optJSONObject(profileKey("config")) ?: baseConfig
        // 已保存的 themeMode 为 day/night 时覆盖 theme。
        val storedTheme = config.optString("themeMode")
        config.fillMissing(baseConfig)
        if (storedTheme in listOf("day", "night")) config.put("theme", storedTheme)
        config.put("scale", config.optDouble("scale", 0.75).coerceIn(0.5, 1.5))
        // Writes the objects back so that `state` and `config` are the very objects stored in
        // `data`, even for a new profile.
        data.put(profileKey("config"), config).put(profileKey("save"), state)
        // Settles the time since the profile's last tick at the offline rate.
        applyElapsed(now, false)
        // The first bark comes 90 s after loading and the first event check after 150 s; event and
        // bark bookkeeping starts fresh for each profile.
        nextBark = now + 90_000
        nextEvent = now + 150_000
        eventUntil = 0
        lastSchedule = ""
        barkTimes.clear()
    }

    @Synchronized
    fun createProfile(name: String, skin: String = "xiaona"): String {
        // Only adds the profile and does not switch to it; a blank name becomes "新档案". Returns the
        // new id.
        val id = UUID.randomUUID().toString(); profiles.put(profile(id, name.trim().ifEmpty { "新档案" }, skin)); flush(); return id
    }

    @Synchronized
    fun switchProfile(id: String) {
        // Switching to the current profile or to an unknown id does nothing.
        if (id == activeProfile || rows(profiles).none { it.optString("id") == id }) return
        // Settles elapsed time on the outgoing profile first, so its lastTick is now when it is
        // next loaded.
        applyElapsed(System.currentTimeMillis(), playing)
        activeProfile = id
        loadProfile(); flush(); onConfigChanged?.invoke()
    }

    @Synchronized
    fun renameProfile(id: String, name: String) {
        if (name.isBlank()) return
        rows(profiles).firstOrNull { it.optString("id") == id }?.put("name", name.trim()) ?: return
        // Also renames the stored save if one exists; for the active profile that object is
        // `state` itself.
        data.optJSONObject("$NS.save.$id")?.put("name", name.trim()); flush()
    }

    @Synchronized
    fun deleteProfile(id: String) {
        // The active profile cannot be deleted, so `loadProfile` always has a profile to find.
        if (id == activeProfile) return
        val index = rows(profiles).indexOfFirst { it.optString("id") == id }
        if (index < 0) return
        profiles.remove(index)
        // Drops every per-profile key of these six kinds for the deleted id.
        listOf("save", "config", "llm", "chatlog", "photos", "files").forEach { data.remove("$NS.$it.$id") }
        flush()
    }

    @Synchronized
    fun configure(patch: JSONObject) {
        // Shallow merge: each top-level key in the patch replaces the stored value.
        patch.keys().forEach { config.put(it, patch.get(it)) }
        config.put("scale", config.optDouble("scale", 0.75).coerceIn(0.5, 1.5))
        // Copying theme into themeMode lets `loadProfile` restore a day/night choice.
        if (patch.has("theme")) config.put("themeMode", config.optString("theme"))
        // Turning events off also cancels a running event's timer, so no timeout effects are
        // applied.
        if (!config.optBoolean("eventsEnabled", true)) eventUntil = 0L
        // Keeps the profile list's skin in step with the config, so new default configs for this
        // profile use the same skin.
        if (patch.has("currentSkin")) rows(profiles).firstOrNull { it.optString("id") == activeProfile }?.put("skinId", config.getString("currentSkin"))
        flush(); onConfigChanged?.invoke()
    }

    /**
     * Raw access to any key of `data`, e.g. one built with `profileKey`; `write` persists at once.
     */
    fun read(key: String): Any? = data.opt(key)
    @Synchronized fun write(key: String, value: Any) {
        data.put(key, value)
        flush()
    }

    // 整份数据原子写入存储文件。
    @Synchronized
    fun flush() {
        val out = store.startWrite()
        try {
            out.write(data.toString().toByteArray(Charsets.UTF_8))
            store.finishWrite(out)
            // `savedAt` advances only after a successful write, so `tick` tries again on its next
            // call after a failure.
            savedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // Discards the partial write, leaving the previous file intact, then rethrows to the
            // caller.
            store.failWrite(out)
            throw e
        }
    }

    private fun applyElapsed(now: Long, online: Boolean) {
        // The gap is clamped to 0..12 h, so a clock set backwards costs nothing and a long absence
        // counts as at most 12 h.
        val delta = (now - state.optLong("lastTick", now)).coerceIn(0, 43_200_000)
        state.put("lastTick", now)
        if (online) state.put("playtimeMs", state.optLong("playtimeMs") + delta)
        // Offline time counts half. Example: 2 h offline → 120 × 0.5 = 60 min, satiety −13.2 (−6.6
        // while sleeping).
        val minutes = delta / 60000.0 * if (online) 1.0 else 0.5
        val sleeping = state.optBoolean("sleeping")
        val drain = if (sleeping) 0.5 else 1.0
        addStat("satiety", -0.22 * minutes * drain)
        addStat("paraffin", -0.3 * minutes * drain)
        // Oxidation rises twice as fast while paraffin is below 20.
        addStat("oxidation", (if (stats.optDouble("paraffin") < 20) 0.3 else 0.15) * minutes * drain)
        addStat("electron", minutes * if (sleeping) 0.35 else -0.25)
        // Mood falls faster when satiety is below 20 or oxidation above 70, and rises slightly
        // while sleeping.
        val bad = stats.optDouble("satiety") < 20 || stats.optDouble("oxidation") > 70
        addStat("mood", minutes * if (sleeping) 0.05 else if (bad) -0.18 else -0.12)
        addStat("bond", minutes * -0.05 * drain)
        // A job finishes the first time elapsed time is settled at or after its endAt, online or
        // offline.
        state.optJSONObject("job")?.let { job ->
            if (job.optLong("endAt") <= now) {
                // Adds 5% per five levels, capped at ×2. Example: level 12 → 1 + 2 × 0.05 = 1.1,
                // so coin 30 pays 33.
                val multiplier = min(2.0, 1 + (level / 5) * 0.05)
                // Coin is paid into money and exp into exp; the job values were already multiplied
                // by the work multiplier when it started.
                mapOf("money" to "coin", "exp" to "exp").forEach { (target, source) -> state.put(target, state.optLong(target) + (job.optDouble(source) * multiplier).roundToInt()) }
                addStat("electron", -job.optDouble("electron"))
                addStat("satiety", -job.optDouble("satiety"))
                addStat("mood", job.optDouble("mood", 0.0))
                state.put("jobsDone", state.optInt("jobsDone") + 1).put("job", JSONObject.NULL)
                count("job:${job.optString("id")}"); log("完成${job.optString("name")}")
                // Accidents are rolled only during live play, never for time settled offline.
                if (online && Random.nextDouble() < 0.12) accident()
            }
        }
    }

    private fun accident() {
        // Each accident appears in the list as many times as its weight, so a weight of 3 is three
        // times as likely as a weight of 1.
        val weighted = rows(catalog.getJSONArray("accidents")).flatMap { event -> List(event.optInt("weight")) { event } }.random()
        // The first accident of a save is only logged and costs nothing; the flag set here lets
        // later ones apply.
        if (!state.optBoolean("accidentForgiven")) {
            state.put("accidentForgiven", true); log("第一次翻车，老师免罚"); return
        }
        // Money never goes below 0.
        state.put("money", max(0L, state.optLong("money") + weighted.optInt("money")))
        addStat("mood", weighted.optDouble("mood", 0.0)); addStat("oxidation", weighted.optDouble("oxidation", 0.0))
        log(weighted.optString("name")); onMessage?.invoke(weighted.optString("bark"))
    }

    @Synchronized
    fun tick() {
        // The first tick after a start or `stop` settles the gap at the offline rate, then marks
        // play as live.
        val now = System.currentTimeMillis(); applyElapsed(now, playing); playing = true
        val hourMinute = LocalTime.now().toString().take(5)
        if (hourMinute != lastSchedule) {
            lastSchedule = hourMinute
            // Bedtime is skipped while a job is running; wake time always applies.
            if (hourMinute == config.optString("sleepAt") && state.isNull("job")) state.put("sleeping", true)
            if (hourMinute == config.optString("wakeAt")) state.put("sleeping", false)
        }
        // Auto-buy fires only when satiety is below 25 and no riceball is left; `buy` refuses when
        // money is short.
        if (config.optBoolean("autoBuy") && stats.optDouble("satiety") < 25 && state.getJSONObject("inventory").optInt("riceball") == 0) {
            items.firstOrNull { it.optString("id") == "riceball" }?.let { if (buy(it, it.optInt("price"))) log("购买了${itemName(it)}") }
        }
        advanceEvents(now)
        // The next bark is scheduled 55–135 s ahead whether or not `speak` finds a line.
        if (now >= nextBark) { nextBark = now + Random.nextLong(55_000, 135_001); speak(now) }
        // Achievements are checked and the file saved at most every 15 s from ticks.
        if (now - savedAt >= 15_000) { achievements(); flush() }
    }

    private fun advanceEvents(now: Long) {
        // On timeout, the built-in event costs mood 10 and adds oxidation 15; a custom event
        // applies its onTimeout, or nothing if it has none, and shows its timeoutText or a default
        // line.
        if (eventUntil != 0L && now >= eventUntil) { eventUntil = 0L; applyEffects(customEvent?.optJSONObject("onTimeout") ?: if (customEvent == null) JSONObject().put("mood", -10).put("oxidation", 15) else JSONObject()); onMessage?.invoke(customEvent?.optString("timeoutText")?.takeIf { it.isNotBlank() } ?: "没来得及处理……"); customEvent = null }
        if (config.optBoolean("eventsEnabled", true) && now >= nextEvent) {
            // Picks one enabled custom event at random, if any exist.
            val custom = rows(catalog.optJSONArray("customEvents") ?: JSONArray()).filter { it.optBoolean("enabled", true) }.randomOrNull()
            // A custom event sets the next check its everyMin minutes ahead (at least 1);
            // otherwise the next check is 150–300 s ahead.
            nextEvent = now + (custom?.optLong("everyMin")?.coerceAtLeast(1)?.times(60_000) ?: Random.nextLong(150_000, 300_001))
            // An event starts only while awake and with no job; a custom event always starts, the
            // built-in one with 35% chance.
            if (!state.optBoolean("sleeping") && state.isNull("job") && (custom != null || Random.nextDouble() < 0.35)) {
                startEvent(now, custom)
            }
        }
    }

    private fun startEvent(now: Long, event: JSONObject?) {
        // The event lasts durationSec seconds (default 10, at least 1).
        customEvent = event; eventUntil = now + (event?.optInt("durationSec", 10) ?: 10).coerceAtLeast(1) * 1000L
        onMessage?.invoke(event?.optString("text")?.takeIf { it.isNotBlank() } ?: "桌上有水！轻点帮我擦干。")
    }

    /**
     * Settles the last stretch at the live rate and saves; it does nothing if play has not
     * started.
     */
    @Synchronized
    fun stop() { if (playing) { applyElapsed(System.currentTimeMillis(), true); playing = false; flush() } }

    private fun speak(now: Long) {
        // No barks while sleeping or while an event is running.
        if (state.optBoolean("sleeping") || eventUntil != 0L) return
        val hour = LocalTime.now().hour
        val working = !state.isNull("job")
        val candidates = rows(catalog.getJSONArray("barks")).filter { bark ->
            val rule = bark.optJSONObject("when") ?: JSONObject()
            val id = bark.optString("id")
            val from = rule.optInt("hourFrom", 0); val to = rule.optInt("hourTo", 23)
            // A window with hourFrom after hourTo wraps past midnight, e.g. 22..6 matches hours
            // 22–23 and 0–6.
            val hourOk = if (from <= to) hour in from..to else hour >= from || hour <= to
            now - (barkTimes[id] ?: 0L) >= bark.optLong("cooldown") &&
                stats.optDouble("satiety") <= rule.optDouble("maxSatiety", Double.MAX_VALUE) && stats.optDouble("oxidation") >= rule.optDouble("minOxidation", 0.0) &&
                stats.optDouble("electron") <= rule.optDouble("maxElectron", Double.MAX_VALUE) &&
                stats.optDouble("mood") in rule.optDouble("minMood", 0.0)..rule.optDouble("maxMood", Double.MAX_VALUE) &&
                (!rule.has("working") || working == rule.optBoolean("working")) && (!rule.optBoolean("idle") || !working) && hourOk
        }
        // An empty candidate list ends the call with no message.
        val top = candidates.maxOfOrNull { it.optInt("priority") } ?: return
        // Chooses at random among candidates within 15 priority points of the best, e.g. a top of
        // 50 allows 35–50, and starts that bark's cooldown.
        val pick = candidates.filter { it.optInt("priority") >= top - 15 }.random(); barkTimes[pick.getString("id")] = now
        val text = pick.getString("text")
        // The normal flavor uses the normalBarks text for the same id when one exists.
        onMessage?.invoke(if (normal) catalog.getJSONObject("normalBarks").optString(pick.getString("id"), text) else text)
    }

    private fun buy(item: JSONObject, price: Int): Boolean {
        // A negative price or money below the price refuses the purchase and changes nothing.
        val money = state.optLong("money"); if (price < 0 || money < price) return false
        val id = item.getString("id"); val inventory = state.getJSONObject("inventory")
        state.put("money", money - price); inventory.put(id, inventory.optInt(id) + 1); count("buy:$id"); return true
    }

    @Synchronized
    fun action(name: String, payload: String = ""): String {
        // `cooldowns` stores the epoch ms until which "pet" and "rest" are refused.
        val now = System.currentTimeMillis(); val cooldowns = state.getJSONObject("cooldowns"); val inventory = state.getJSONObject("inventory")
        // Branches that `return` directly skip the logging, achievement check and flush below;
        // only the success texts reach them. Petting during an event resolves the event instead.
        val message = when (name) {
            "pet" -> { if (eventUntil > now) return resolveEvent(); if (now < cooldowns.optLong("pet")) return "再摸就秃了"; addStat("mood", 4.0); addStat("bond", 1.0); cooldowns.put("pet", now + 20_000); "被摸了摸头" }
            "use" -> {
                // The id must be in the current catalog and held at least once.
                val item = items.firstOrNull { it.optString("id") == payload } ?: return "没有这件商品"; val amount = inventory.optInt(payload); if (amount < 1) return "背包里没有了"
                // A liked item scales each effect by 1.2 before rounding, e.g. 5 → 6.
                inventory.put(payload, amount - 1); val gain = item.optJSONObject("effects") ?: JSONObject(); val multiplier = if (item.optBoolean("liked")) 1.2 else 1.0
                gain.keys().forEach { addStat(it, (gain.optDouble(it) * multiplier).roundToInt().toDouble()) }
                // Without an exp field the item gives price / 4, clamped to 2..15, e.g. price 20 →
                // 5 and price 100 → 15.
                state.put("exp", state.optLong("exp") + item.optInt("exp", (item.optInt("price") / 4.0).roundToInt().coerceIn(2, 15))); count("use:$payload"); "使用了${itemName(item)}"
            }
            "rest" -> { if (now < cooldowns.optLong("rest")) return "还要等 ${ceil((cooldowns.optLong("rest") - now) / 1000.0).toInt()} 秒"; addStat("electron", 25.0); cooldowns.put("rest", now + 180_000); "休息了一会儿" }
            "work" -> {
                if (!state.isNull("job")) return "已经有进行中的活动"
                // payload 可以是工作 id，也可以是 {"id": 工作 id, "mult": 倍数}。
                val request = if (payload.startsWith("{")) runCatching { JSONObject(payload) }.getOrNull() else null
                val jobId = request?.optString("id") ?: payload
                val job = jobs.firstOrNull { it.optString("id") == jobId } ?: return "没有这份工作"
                val requiredLevel = job.optInt("level", 1).coerceAtLeast(1)
                if (level < requiredLevel) return "需要 Lv.$requiredLevel"
                // The multiplier is limited by how far the level exceeds the requirement. Example:
                // Lv12 on a Lv3 job allows up to ×4, so a request of 8 runs at ×4; the cap is ×10.
                val multiplier = (request?.optInt("mult", 1) ?: 1).coerceIn(1, (level / requiredLevel).coerceIn(1, 10))
                // Works on a copy, so the catalog row is not changed; the duration does not scale
                // with the multiplier.
                val active = JSONObject(job.toString()).put("name", itemName(job)).put("startAt", now).put("endAt", now + job.optLong("minutes") * 60_000).put("mult", multiplier)
                // The stored rewards and costs are already multiplied, and `applyElapsed` pays
                // them out unchanged apart from the level bonus.
                listOf("exp", "coin", "mood", "electron", "satiety").forEach { active.put(it, job.optInt(it) * multiplier) }
                state.put("job", active); "开始${itemName(job)}（×$multiplier）"
            }
            "canceljob" -> { if (state.isNull("job")) return "当前没有进行中的活动"; state.put("job", JSONObject.NULL); "已取消当前活动" }
            "sleep" -> { val sleeping = state.optBoolean("sleeping"); state.put("sleeping", !sleeping); if (!sleeping) "晚安……" else "我醒了" }
            "photo:capture" -> { count(name); "拍下了照片" }
            // 生日格式为 MM-DD，两次修改至少间隔 30 天。
            "birthday:set" -> {
                // Prefixing "--" lets MonthDay parse MM-DD, so "02-29" is accepted and "13-01" is
                // rejected.
                if (runCatching { MonthDay.parse("--$payload") }.isFailure) return "请输入有效的月和日"
                val cooldown = 30L * 24L * 60L * 60L * 1000L
                // With no earlier setting, birthdaySetAt reads as 0, so the first change is always
                // allowed.
                val elapsed = now - state.optLong("birthdaySetAt")
                if (elapsed < cooldown) return "一个月只能改一次，还要等 ${ceil((cooldown - elapsed) / 86_400_000.0).toInt()} 天"
                state.put("birthday", payload).put("birthdaySetAt", now)
                "生日已设为 $payload"
            }
            "daily:gift" -> { val day = today(); if (state.optString("dailyGiftDay") == day) return "今天的礼包已经领过了"; state.put("dailyGiftDay", day).put("money", state.optLong("money") + 30); "领取每日礼包 +30" }
            "daily:buy" -> special().let { sale -> if (buy(sale, discount(sale))) "购买了${itemName(sale)}" else return "金币不够啦" }
            "event:preview" -> { startEvent(now, null); return "桌上有水，快帮我擦干！" }
            "event:resolve" -> return resolveEvent()
            "buy" -> items.firstOrNull { it.optString("id") == payload }?.let { if (buy(it, it.optInt("price"))) "购买了${itemName(it)}" else return "金币不够啦" } ?: return "没有这件商品"
            else -> return "未知操作"
        }
        // Only successful actions get here; e.g. "daily:gift" adds 30 coins once per UTC day, and
        // "daily:buy" pays the discounted price of today's special.
        log(message); achievements(); flush(); return message
    }

    private fun achievements() {
        val done = state.getJSONObject("achievements"); val counts = state.getJSONObject("counters")
        val counters = counts.keys().asSequence().associateWith { counts.optInt(it) }
        // Sums every counter whose key starts with "kind:", e.g. all "use:" counters.
        fun count(kind: String) = counters.filterKeys { it.startsWith("$kind:") }.values.sum()
        // Completed-job counts grouped by each job's kind, used when an achievement prefix is not
        // a known metric.
        val jobKinds = jobs.groupBy { it.optString("kind") }.mapValues { entry -> entry.value.sumOf { counters["job:${it.optString("id")}"] ?: 0 } }
        val categories = items.groupBy { it.optString("category") }.mapValues { entry -> entry.value.sumOf { counters["use:${it.optString("id")}"] ?: 0 } }
        val metrics = mapOf(
            "job" to state.optLong("jobsDone"),
            "money" to state.optLong("money"),
            "lv" to level.toLong(),
            "bond" to stats.optLong("bond"),
            "hour" to state.optLong("playtimeMs") / 3_600_000,
            "oil" to counts.optLong("use:oil"), "photo" to counts.optLong("photo:capture"),
            "book" to (categories["book"] ?: 0).toLong(), "gift" to (categories["gift"] ?: 0).toLong(),
            "use" to count("use").toLong(), "buy" to count("buy").toLong()
        )
        // 成就 id 形如“前缀+数字”（结尾 k 表示千），与同名指标或工作类别次数比较。
        rows(catalog.getJSONArray("achievements")).forEach { achievement ->
            val id = achievement.getString("id")
            if (!done.has(id)) {
                // Example: "money1k" → prefix "money", amount 1, compared against 1000; "job10" →
                // jobsDone ≥ 10. An id with no digits gets amount 0.
                val prefix = id.takeWhile { !it.isDigit() }; val amount = id.drop(prefix.length).trimEnd('k').toIntOrNull() ?: 0
                val unlocked = when (id) {
                    "first_job" -> state.optInt("jobsDone") > 0
                    "birthday_set" -> state.optString("birthday").length == 5
                    else -> (metrics[prefix] ?: jobKinds[prefix]?.toLong() ?: 0L) >= (if (id.endsWith("k")) 1000 else 1) * amount
                }
                // An unlocked achievement is stamped with its unlock time and never checked again.
                if (unlocked) {
                    done.put(id, System.currentTimeMillis()); log("解锁成就 · ${achievement.getString("title")}")
                }
            }
        }
    }

    private fun resolveEvent(): String {
        // Clears the timer first, so the timeout branch in `advanceEvents` cannot also fire for
        // this event.
        if (eventUntil == 0L) return "当前没有事件"; eventUntil = 0L
        val event = customEvent; customEvent = null
        // The built-in event gives mood +8 and oxidation −12; a custom one applies onResolve, or
        // nothing if it has none.
        applyEffects(event?.optJSONObject("onResolve") ?: if (event == null) JSONObject().put("mood", 8).put("oxidation", -12) else JSONObject())
        return event?.optString("resolveText")?.takeIf { it.isNotBlank() } ?: "处理好啦，谢谢你！"
    }
}
