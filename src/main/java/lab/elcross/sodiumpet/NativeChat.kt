/*
 * Runs a chat panel for the pet and keeps each profile's chat log through NativeGame. show builds
 * a scrollable transcript, an input field and buttons from the stored log. Sending a message
 * records the user turn and applies keyword effects. It then either picks a canned fallback reply
 * or, on a single background worker, builds a system prompt with knowledge and web context and
 * streams a chat-completions response. Streamed pieces pass through ThinkFilter and update the
 * last bubble on the UI thread, and the finished reply is logged before the page is rebuilt. The
 * fields pending, streaming and activeRequestProfile are only touched on the UI thread, and close
 * stops the worker and any open connection.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Large-model chat with persona presets, context memory, persistence and canned fallback replies. */
class NativeChat(private val activity: UiActivity) {
    private val game = NativeGame
    /**
     * Lazy, so the raw JSON resource is parsed once on first use; it supplies presets, prompt
     * templates and fallback replies.
     */
    private val content by lazy {
        activity.resources.openRawResource(R.raw.chat_dialogue).bufferedReader().use { JSONObject(it.readText()) }
    }
    /**
     * One thread, so requests run one at a time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set only by close; the stream loop and every UI callback check it so work finishing after
     * close is dropped.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Volatile because close reads it on the UI thread while the worker sets and clears it.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var transcript: LinearLayout? = null
    private var draftField: EditText? = null
    /**
     * True from the start of a network send until its UI-thread completion; blocks new sends,
     * topic choice and clearing the log.
     */
    private var pending = false
    private var streaming = ""
    /**
     * Profile captured at send time; replies arriving after a profile switch are still logged
     * under the original key but not displayed or announced.
     */
    private var activeRequestProfile = ""
    private var currentPage: NativePage? = null

    /**
     * Re-entrant: renderAgain clears the body and calls this again, so it rebuilds every view and
     * reassigns transcript and draftField each time.
     */
    fun show(page: NativePage) {
        currentPage = page
        page.title(activity.s(R.string.chat_title))
        val log = game.read(game.profileKey("chatlog")) as? JSONArray ?: JSONArray()
        transcript = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        ScrollView(activity).apply {
            addView(transcript)
            // Height is 40% of screen height but never below 160dp, e.g. a 2000px screen gives
            // 800px.
            page.body.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.4f).toInt().coerceAtLeast(page.dp(160))))
            log.rows().forEach { bubble(it.optString("text"), it.optString("role") == "user") }
            // While a request for the shown profile is in flight, a placeholder bubble is added
            // last, because the stream callback writes into the transcript's last child.
            if (pending && activeRequestProfile == game.activeProfile) bubble(streaming.ifEmpty { activity.s(R.string.chat_replying) }, false)
            post { fullScroll(View.FOCUS_DOWN) }
        }
        val input = EditText(activity).apply {
            hint = activity.s(R.string.chat_placeholder_fmt, game.state.optString("name", "小钠"))
            minHeight = page.dp(48); maxLines = 3
            setTextColor(page.colors.onSurface); setHintTextColor(page.colors.onVariant)
            imeOptions = EditorInfo.IME_ACTION_SEND; setSingleLine(true)
        }
        page.body.addView(input)
        draftField = input
        // Blank input is ignored, and the field is cleared only when the send actually proceeds.
        fun submit() {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return
            if (pending) { activity.toast(activity.s(R.string.chat_busy)); return }
            input.setText(""); send(text)
        }
        input.setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_SEND) { submit(); true } else false }
        page.button(activity.s(R.string.chat_send)) { submit() }
        page.button(activity.s(R.string.chat_choose_topic)) { if (!pending) choosePreset() else activity.toast(activity.s(R.string.hint_wait)) }
        // Shown only when the log has entries; the confirm handler re-checks pending at click
        // time, since a request could be running by then.
        if (log.length() != 0) page.button(activity.s(R.string.chat_clear_log)) {
            AlertDialog.Builder(activity).setMessage(activity.s(R.string.chat_clear_confirm))
                .setPositiveButton(activity.s(R.string.chat_clear)) { _, _ ->
                    if (pending) activity.toast(activity.s(R.string.chat_clear_busy))
                    else { game.write(game.profileKey("chatlog"), JSONArray()); renderAgain() }
                }
                .setNegativeButton(activity.s(R.string.action_cancel), null).show()
        }
    }

    /**
     * Adds nothing and returns null before show has set the page and transcript.
     */
    private fun bubble(text: String, mine: Boolean): TextView? {
        val page = currentPage ?: return null
        val holder = transcript ?: return null
        return TextView(activity).apply {
            this.text = text; textSize = 15f
            setTextColor(if (mine) page.colors.onAccent else page.colors.onSurface)
            setTextIsSelectable(true)
            setPadding(page.dp(12), page.dp(9), page.dp(12), page.dp(9))
            maxWidth = (activity.resources.displayMetrics.widthPixels * 0.78f).toInt()
            background = GradientDrawable().apply { cornerRadius = page.dp(14).toFloat(); setColor(if (mine) page.colors.accent else page.colors.surface2) }
            holder.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = if (mine) Gravity.END else Gravity.START; bottomMargin = page.dp(7)
            })
        }
    }

    /**
     * Rebuilds only while the transcript is attached, so callbacks after the page is gone do
     * nothing; the unsent draft survives the rebuild.
     */
    private fun renderAgain() {
        val page = currentPage; val holder = transcript
        if (page != null && holder != null && holder.isAttachedToWindow) {
            val draft = draftField?.text?.toString().orEmpty()
            page.body.removeAllViews(); show(page); draftField?.setText(draft)
        }
    }

    private fun append(key: String, role: String, text: String) {
        val array = (game.read(key) as? JSONArray) ?: JSONArray()
        // Drops the oldest entries first so the log holds at most 80 after the put.
        while (array.length() >= 80) array.remove(0)
        array.put(JSONObject().put("role", role).put("text", text).put("at", System.currentTimeMillis()))
        game.write(key, array)
    }

    /**
     * Topics rotate in cycles: 5 to 7 ids (upper bound exclusive) are stored in game.state with a
     * 30-minute expiry of 1,800,000 ms and regenerated when missing, expired or of the other
     * flavor.
     */
    private fun choosePreset() {
        val flavor = if (game.normal) "normal" else "chemistry"
        val all = content.getJSONObject("presets").getJSONArray(flavor).rows()
        val now = System.currentTimeMillis()
        val route = game.state.optJSONObject("presets")
        val persisted = if (route == null || route.optString("flavor") != flavor ||
            route.optLong("cycleAt") <= now || !route.has("ids")) {
            JSONObject().put("flavor", flavor).put("cycleAt", now + 1_800_000L)
                .put("ids", JSONArray(all.shuffled().take(Random.nextInt(5, 8)).map { it.getString("id") }))
                .put("used", JSONArray()).also { game.state.put("presets", it); game.flush() }
        } else route
        val ids = persisted.getJSONArray("ids")
        val used = persisted.optJSONArray("used") ?: JSONArray().also { persisted.put("used", it) }
        // Keeps the stored order, skipping ids not found in content and ids already in used.
        val topics = (0 until ids.length())
            .mapNotNull { index -> all.find { it.getString("id") == ids.optString(index) }?.takeIf { topic ->
                (0 until used.length()).none { used.optString(it) == topic.getString("id") }
            } }
        if (topics.isEmpty()) { activity.toast(activity.s(R.string.chat_topics_done)); return }
        val labels = topics.map { it.getString(if (game.normal) "textNormal" else "text") }
        PetChoiceMenu.show(activity, activity.s(R.string.chat_choose_topic), labels) { choice ->
            val topic = topics[choice]
            val baseline = listOf("mood", "electron", "satiety", "paraffin").map { game.stats.optDouble(it) }.average()
            // Random topics use 0.5; otherwise 0.35 + (baseline − 50) / 125 clamped to 0.15..0.85,
            // e.g. baseline 80 gives 0.59 and baseline 0 gives −0.05, clamped to 0.15.
            val chance = if (topic.optString("kind") == "random") 0.5 else
                (0.35 + (baseline - 50) / 125).coerceIn(0.15, 0.85)
            val good = Random.nextDouble() < chance
            // used belongs to the object held in game.state, so the topic is not offered again
            // within this cycle.
            used.put(topic.getString("id"))
            game.applyEffects(topic.getJSONObject(if (good) "good" else "bad"))
            val reply = topic.getString(if (good) "replyGood" else "replyBad")
            val key = game.profileKey("chatlog")
            append(key, "user", labels[choice]); append(key, "assistant", reply)
            game.onMessage?.invoke(reply); activity.toast(topic.getJSONObject(if (good) "good" else "bad").optString("toast"))
            renderAgain()
        }
    }

    /**
     * mapOf keeps insertion order and firstNotNullOfOrNull stops at the first matching pattern, so
     * a message applies at most one effect group even if it matches several.
     */
    private fun effect(text: String) {
        mapOf("摸头|摸摸|乖|抱抱" to mapOf("mood" to 4, "bond" to 1), "夸|可爱|好看|厉害|喜欢" to mapOf("mood" to 3, "bond" to 1),
            "吃饭|吃点什么|饿不饿" to mapOf("satiety" to 5), "睡|休息|困" to mapOf("electron" to 5),
            "钠离子|Na\\+|失电子" to mapOf("mood" to -3), "扔进水里|丢水里|加水|遇水" to mapOf("mood" to -4),
            "抛光|擦一擦|变暗" to mapOf("mood" to 2, "bond" to 1)).firstNotNullOfOrNull { (pattern, map) ->
            if (Regex(pattern).containsMatchIn(text)) JSONObject(map) else null
        }?.let(game::applyEffects)
    }

    /**
     * Uses the active persona's prompt (default id xiaona); if it is missing or blank, the flavor
     * template is used with __OWNER__ replaced. Name, level, money and stats are then appended.
     */
    private fun systemPrompt(cfg: JSONObject): String {
        val personas = cfg.optJSONArray("personas")?.rows().orEmpty()
        val active = personas.firstOrNull { it.optString("id") == cfg.optString("activePersona", "xiaona") }
        var prompt = active?.optString("prompt")?.trim().orEmpty()
        val flavor = if (game.normal) "normal" else "chemistry"
        val ownerName = cfg.optString("userName").takeIf { it.isNotBlank() } ?: "你"
        if (prompt.isBlank()) prompt = content.getJSONObject("prompt").getString(flavor).replace("__OWNER__", ownerName)
        return prompt +
            "\n称呼主人：$ownerName。角色：${game.state.optString("name")}。当前等级：${game.level}。经费：${game.state.optLong("money")}。当前状态：${game.stats}"
    }

    /**
     * Local search matches win; otherwise up to 8 file names are listed. The full index is added
     * when the question mentions the library. Web results are added only when webSearch is on
     * (default true), the text looks like a question and is at least 6 chars; a failed search
     * contributes nothing.
     */
    private fun knowledge(question: String, cfg: JSONObject): String {
        val matches = PetKnowledge.search(question)
        val files = PetKnowledge.files()
        val local = when {
            matches.isNotEmpty() -> matches
            files.isNotEmpty() -> "已收录资料：" + files.take(8).joinToString("、") { PetKnowledge.cleanName(it.name) }
            else -> ""
        }
        val withIndex = if (files.isNotEmpty() && Regex("知识库|资料库|资料|文档|文件|目录").containsMatchIn(question)) {
            "${local}${if (local.isEmpty()) "" else "\n\n"}知识库共 ${files.size} 份资料：${PetKnowledge.index()}"
        } else local
        val questionLike = Regex("[？?]|吗|呢|为什么|怎么|如何|多少|是什么|谁是|哪里").containsMatchIn(question)
        return if (cfg.optBoolean("webSearch", true) && questionLike && question.length >= 6) {
            val web = runCatching { PetWebSearch.search(question) }.getOrDefault("")
            if (web.isEmpty()) withIndex else "${withIndex}${if (withIndex.isEmpty()) "" else "\n\n"}【联网搜索结果】\n$web"
        } else withIndex
    }

    /**
     * Returns null unless the text starts with a search prefix and a non-empty query. Otherwise it
     * returns either a canned no-result message or results plus a summarising instruction, and the
     * caller tells these apart by the results prefix.
     */
    private fun searchCommand(text: String): String? {
        val query = Regex("^(?:搜索|帮我查|查一下|search)[:：\\s]+(.+)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.get(1)?.trim() ?: return null
        if (query.isEmpty()) return null
        val web = runCatching { PetWebSearch.search(query) }.getOrDefault("")
        return if (web.isEmpty()) "（挠头）没查到诶，网络好像不太配合 (・_・;)"
        else "搜索结果：\n$web\n\n请用小钠的语气、三句话以内总结回答这个问题：「$query」"
    }

    /**
     * History is read from the log before the new turn is appended, so the current message is not
     * duplicated in the request.
     */
    private fun send(text: String) {
        val key = game.profileKey("chatlog")
        activeRequestProfile = game.activeProfile
        val cfg = game.read(game.profileKey("llm")) as? JSONObject ?: JSONObject()
        val log = game.read(key) as? JSONArray ?: JSONArray()
        val messages = JSONArray()
        val prompt = systemPrompt(cfg)
        // maxHistory defaults to 8 and is clamped to 0..100.
        log.rows().takeLast(cfg.optInt("maxHistory", 8).coerceIn(0, 100)).forEach {
            messages.put(JSONObject().put("role", it.optString("role")).put("content", it.optString("text")))
        }
        messages.put(JSONObject().put("role", "user").put("content", text)); effect(text)
        append(key, "user", text); val fallback = content.getJSONArray("fallback")
        // When disabled or without an API key, a random fallback reply is logged synchronously and
        // no network call is made.
        if (!cfg.optBoolean("enabled", true) || cfg.optString("apiKey").isBlank()) {
            val reply = fallback.getString(Random.nextInt(fallback.length()))
            append(key, "assistant", reply); game.onMessage?.invoke(reply); renderAgain(); return
        }
        // renderAgain here adds the placeholder bubble that streaming fills in.
        pending = true; streaming = ""; renderAgain()
        // Copied through its JSON text so the worker gets its own object.
        val requestCfg = JSONObject(cfg.toString())
        worker.execute {
            val result = runCatching {
                val command = searchCommand(text)
                // Three cases: no command sends the user text with knowledge context; a results
                // prompt is sent in place of the text without knowledge; the no-result message
                // skips the request and becomes the reply directly.
                val effectiveInput = if (command == null || command.startsWith("搜索结果：")) (command ?: text) else null
                val searchBlock = if (command == null) knowledge(text, requestCfg) else ""
                val preparedPrompt = if (searchBlock.isEmpty()) prompt else "$prompt\n【知识库参考】\n$searchBlock"
                when (effectiveInput) {
                    null -> command!!
                    else -> {
                        val request = JSONArray().put(JSONObject().put("role", "system").put("content", preparedPrompt))
                        // Drops the raw user turn added last so effectiveInput can replace it
                        // after the system prompt and history.
                        messages.rows().dropLast(1).forEach { request.put(it) }
                        request.put(JSONObject().put("role", "user").put("content", effectiveInput))
                        requestStream(requestCfg, request)
                    }
                }
            }
            activity.runOnUiThread {
                // After close, the result is neither logged nor shown.
                if (closed.get()) return@runOnUiThread
                pending = false
                val storedReply = result.getOrNull()
                if (storedReply != null) {
                    append(key, "assistant", storedReply)
                    if (activeRequestProfile == game.activeProfile) {
                        game.onMessage?.invoke(storedReply); saveRequestedFile(text, storedReply)
                    }
                }
                // On failure only a toast with the exception message appears; the user turn stays
                // logged without an assistant reply.
                result.exceptionOrNull()?.let {
                    activity.toast(activity.s(R.string.chat_reply_failed_fmt, it.message.orEmpty()))
                }
                renderAgain()
            }
        }
    }

    /**
     * Looks for a save verb followed within 20 chars by a file name with a listed extension, e.g.
     * a request naming notes.md writes the reply to workspace/notes.md under game.home, replacing
     * any existing file.
     */
    private fun saveRequestedFile(text: String, reply: String) {
        val name = Regex("(?:保存|写成|写到|创建)[^\\n]{0,20}?([\\w\\p{IsHan}][\\w\\p{IsHan}.-]*\\.(?:md|txt|py|js|ts|html|css|cpp|c|java|json))")
            .find(text)?.groupValues?.get(1) ?: return
        runCatching { File(File(game.home, "workspace").apply { mkdirs() }, name).writeText(reply) }
            .onSuccess { activity.toast(activity.s(R.string.chat_saved_workspace_fmt, name)) }
            .onFailure { activity.toast(activity.s(R.string.chat_write_failed)) }
    }

    private fun requestStream(cfg: JSONObject, messages: JSONArray): String {
        // Trailing slashes are trimmed so the path is joined with exactly one slash.
        val url = URL(cfg.optString("baseUrl", "https://api.deepseek.com").trimEnd('/') + "/chat/completions")
        val http = (url.openConnection() as HttpURLConnection).also { connection = it }
        try {
            http.connectTimeout = 15_000; http.readTimeout = 45_000; http.requestMethod = "POST"; http.doOutput = true
            // Redirects are not followed, so a 3xx status falls outside 200..299 and raises an
            // error.
            http.instanceFollowRedirects = false
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("Authorization", "Bearer ${cfg.getString("apiKey")}")
            JSONObject().put("model", cfg.optString("model", "deepseek-chat")).put("messages", messages)
                .put("temperature", cfg.optDouble("temperature", 0.9)).put("stream", true)
                .apply { cfg.optString("reasoningEffort").takeIf { it in setOf("low", "medium", "high") }?.let { put("reasoning_effort", it) } }
                .let { http.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
            if (http.responseCode !in 200..299) throw IllegalStateException("HTTP ${http.responseCode}")
            // Each filtered piece is posted to the UI thread and shown only while the request is
            // pending, not closed and its profile is still active.
            val filter = ThinkFilter { piece ->
                activity.runOnUiThread {
                    if (pending && !closed.get() && activeRequestProfile == game.activeProfile) {
                        streaming += piece
                        val holder = transcript
                        (holder?.getChildAt(holder.childCount - 1) as? TextView)?.text = streaming
                    }
                }
            }
            http.inputStream.bufferedReader().use { reader ->
                val contentType = http.contentType.orEmpty()
                // A plain JSON reply, when the server does not stream, is pushed through the
                // filter as one chunk.
                if (contentType.contains("application/json")) {
                    val body = reader.readText()
                    val message = JSONObject(body).getJSONArray("choices").getJSONObject(0)
                        .getJSONObject("message").getString("content")
                    filter.push(message); return@use
                }
                // Server-sent events loop: skips non-data lines and ends at [DONE], end of stream
                // or close; malformed JSON throws and fails the request.
                while (!closed.get()) {
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.substringAfter(':').trim()
                    if (data == "[DONE]") break
                    val choices = JSONObject(data).optJSONArray("choices") ?: continue
                    val delta = choices.optJSONObject(0)?.optJSONObject("delta")
                    // Skips empty deltas and the literal text null.
                    val piece = delta?.optString("content").orEmpty().takeIf { it.isNotEmpty() && it != "null" } ?: continue
                    filter.push(piece)
                }
            }
            // Flushes held text; a blank result becomes an exception with the no-reply message.
            return filter.finish().trim().ifBlank { throw IllegalStateException(activity.s(R.string.chat_no_reply)) }
        } finally { http.disconnect(); connection = null }
    }

    /**
     * The flag is set first so callbacks bail out, then disconnecting unblocks a pending read and
     * shutdownNow interrupts the worker.
     */
    fun close() { closed.set(true); connection?.disconnect(); worker.shutdownNow() }

    /** Hides reasoning tags even when a provider splits them across server-sent events. */
    private class ThinkFilter(private val sink: (String) -> Unit) {
        private val open = "<think>"; private val openAlt = "<thinking>"
        private val close = "</think>"; private val closeAlt = "</thinking>"
        /**
         * hold buffers characters that might still form a tag; all collects everything passed to
         * sink.
         */
        private val hold = StringBuilder()
        private val all = StringBuilder()
        private var inside = false
        /**
         * After a "<|" marker, characters are swallowed until "|>" or until hold exceeds 64 chars.
         */
        private var discarding = false
        fun push(chunk: String) {
            for (ch in chunk) {
                if (ch == '\uFEFF') continue
                hold.append(ch)
                if (discarding) {
                    if (hold.endsWith("|>") || hold.length > 64) { hold.setLength(0); discarding = false }
                    continue
                }
                if (inside) {
                    if (endsWith(close) || endsWith(closeAlt)) { hold.setLength(0); inside = false }
                    else while (hold.length > closeAlt.length) hold.deleteCharAt(0)
                    continue
                }
                if (endsWith(open) || endsWith(openAlt)) { hold.setLength(0); inside = true; continue }
                // Stray close tags outside a block are dropped.
                if (endsWith(close) || endsWith(closeAlt)) { hold.setLength(0); continue }
                // Text before the "<|" marker is emitted, then discarding starts.
                if (hold.endsWith("<|")) {
                    hold.substring(0, hold.length - 2).takeIf { it.isNotEmpty() }?.let { all.append(it); sink(it) }
                    hold.setLength(0); discarding = true; continue
                }
                // Holds back a suffix that could begin a tag and emits the rest, e.g. "ab<th"
                // keeps "<th" and emits "ab".
                val keep = pendingTagLength(hold)
                if (hold.length > keep) {
                    val flush = hold.substring(0, hold.length - keep)
                    hold.delete(0, hold.length - keep)
                    if (flush.isNotEmpty()) { all.append(flush); sink(flush) }
                }
            }
        }
        /**
         * Leftover text is emitted whole only if it is longer than its tag-like suffix: "x<t" is
         * emitted, while a lone "<t" is dropped.
         */
        fun finish(): String {
            if (!inside && !discarding && hold.isNotEmpty()) {
                val keep = pendingTagLength(hold)
                if (hold.length > keep) { all.append(hold); sink(hold.toString()) }
            }
            hold.setLength(0); inside = false; discarding = false
            return all.toString()
        }
        /**
         * Length of the longest suffix, up to 11 chars, that case-insensitively begins any tag or
         * "<|"; 0 if none.
         */
        private fun pendingTagLength(text: StringBuilder): Int {
            val max = minOf(text.length, closeAlt.length)
            for (size in max downTo 1) {
                val suffix = text.substring(text.length - size)
                if (listOf(open, openAlt, close, closeAlt, "<|").any { it.startsWith(suffix, true) }) return size
            }
            return 0
        }
        /**
         * Case-insensitive check that hold currently ends with the tag.
         */
        private fun endsWith(tag: String) =
            hold.length >= tag.length && hold.substring(hold.length - tag.length).equals(tag, true)
    }
}
