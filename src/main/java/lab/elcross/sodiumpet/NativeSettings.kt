/*
 * Builds the settings screens of the pet app into a shared NativePage: an overview list of
 * categories, plus one page per category for graphics, interaction, text flavor, roles (skins),
 * save profiles, AI personas, the knowledge folder and updates. show stores the page and clears
 * its body; all other builders then add views to that page, so show must run first. Most controls
 * write one config key through NativeGame.configure. Profile, skin-file, AI and knowledge actions
 * instead call NativeGame or the file system directly. After a change the activity is refreshed,
 * or recreated when theme, accent or profile changes.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class NativeSettings(private val activity: UiActivity) {
    /**
     * Set by show and read by every builder and dialog helper, so none of them may run before show
     * has been called.
     */
    private lateinit var page: NativePage
    private val game = NativeGame

    /**
     * Returns null for a key that is not in sections, so callers can tell an unknown section from
     * a real one.
     */
    fun sectionTitle(section: String): String? =
        sections[section]?.let { s(activity, it.title) }

    fun show(page: NativePage, section: String) {
        this.page = page
        // Clears the previous section's views so each call renders a single section; any
        // unrecognised section key falls back to the overview list.
        page.body.removeAllViews()
        when (section) {
            "graphic" -> graphics()
            "interact" -> interaction()
            "text" -> flavor()
            "role" -> roles()
            "save" -> profiles()
            "ai" -> ai()
            "kb" -> knowledge()
            "update" -> updates()
            else -> overview()
        }
    }

    private fun overview() {
        // Iterates the linked map in insertion order, so the overview rows appear in the order
        // sections declares them.
        sections.forEach { (key, section) ->
            val summary = if (key == "update") {
                // The update category's summary resource is a format string, so the current
                // version is passed as its argument; the other summaries take no arguments.
                s(activity, section.summary, Updater.currentVersion())
            } else s(activity, section.summary)
            page.body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = page.dp(68)
                setPaddingRelative(page.dp(16), page.dp(8), page.dp(16), page.dp(8))
                // The ripple tints with the accent at alpha 48 of 255 over a rounded
                // surface-colored shape; the null mask lets the content drawable bound the ripple.
                background = RippleDrawable(
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(page.colors.accent, 48)),
                    GradientDrawable().apply {
                        setColor(page.colors.surface)
                        cornerRadius = page.dp(14).toFloat()
                    },
                    null
                )
                isFocusable = true
                // Tapping a row reopens settings with that category's key, which show then
                // dispatches.
                setOnClickListener { activity.navigate("settings", key) }
                addView(ImageView(activity).apply {
                    setImageResource(section.icon)
                    setColorFilter(page.colors.onSurface)
                    setPadding(page.dp(8), page.dp(8), page.dp(8), page.dp(8))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ColorUtils.blendARGB(
                            page.colors.surface, page.colors.accent, .22f
                        ))
                    }
                    // The icon is decorative because the title text beside it already names the
                    // row.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(page.dp(38), page.dp(38)).apply {
                    marginEnd = page.dp(14)
                })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(activity).apply {
                        text = s(activity, section.title)
                        textSize = 17f
                        setTextColor(page.colors.onSurface)
                    })
                    addView(TextView(activity).apply {
                        text = summary
                        textSize = 13f
                        setTextColor(page.colors.onVariant)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = page.dp(6) })
        }
        page.button(s(activity, R.string.settings_exit)) {
            confirm(
                s(activity, R.string.settings_exit_confirm),
                s(activity, R.string.settings_exit_action)
            ) {
                // The safe call lets exit work whether or not the pet service is running; the
                // activity is finished after the service is told to quit.
                PetRuntime.service?.quitApp()
                activity.finish()
            }
        }
    }

    /**
     * Sends a one-key JSON object, such as {"scale":1.1}, to the game configuration.
     */
    private fun update(key: String, value: Any) =
        game.configure(JSONObject().put(key, value))

    private fun message(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    /**
     * Cancel does nothing; only the positive button runs the accepted callback.
     */
    private fun confirm(title: String, action: String, accepted: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setNegativeButton(s(activity, R.string.action_cancel), null)
            .setPositiveButton(action) { _, _ -> accepted() }
            .show()
    }

    /**
     * Thin wrapper over PetChoiceMenu, where selected is the index of the currently chosen entry.
     */
    private fun choose(
        title: String,
        choices: List<String>,
        selected: Int,
        accept: (Int) -> Unit
    ) = PetChoiceMenu.show(activity, title, choices, selected, accept)

    private fun edit(
        label: String,
        value: String = "",
        multiline: Boolean = false,
        accept: (String) -> Unit
    ) {
        val input = EditText(activity).apply {
            isSingleLine = !multiline
            // Multiline inputs grow from 3 to 8 lines; single-line inputs submit as one line.
            if (multiline) { minLines = 3; maxLines = 8 }
            setText(value)
            // Places the cursor after any prefilled text.
            setSelection(text.length)
            hint = label
        }
        val container = FrameLayout(activity).apply {
            setPadding(page.dp(20), page.dp(8), page.dp(20), 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(label)
            .setView(container)
            .setNegativeButton(s(activity, R.string.action_cancel), null)
            .setPositiveButton(s(activity, R.string.action_save), null)
            .create()
        // The positive button gets its listener only after the dialog is shown; a listener passed
        // to the builder would dismiss the dialog even for empty input.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                // Blank or whitespace-only input shows an error and keeps the dialog open;
                // otherwise the trimmed text is passed on and the dialog closes.
                if (text.isEmpty()) input.error = s(activity, R.string.settings_input_required_fmt, label)
                else { accept(text); dialog.dismiss() }
            }
        }
        dialog.show()
    }

    /**
     * Appends a switch to the page body; change fires on every checked-state change, including
     * user toggles.
     */
    private fun toggle(label: String, checked: Boolean, change: (Boolean) -> Unit) {
        page.body.addView(Switch(activity).apply {
            text = label
            textSize = 16f
            setTextColor(page.colors.onSurface)
            minHeight = page.dp(52)
            setPadding(0, page.dp(4), page.dp(4), page.dp(4))
            switchPadding = page.dp(12)
            isChecked = checked
            // The first matching state wins: the accent color when checked, the variant color for
            // every other state.
            thumbTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(page.colors.accent, page.colors.onVariant)
            )
            setOnCheckedChangeListener { _, value -> change(value) }
        })
    }

    private fun slider(
        label: String,
        value: Double,
        minimum: Double,
        maximum: Double,
        change: (Double) -> Unit
    ) {
        val title = page.text("")
        // Uses Locale.ROOT so the decimal separator is always a dot, for example "label 0.75" with
        // two decimals.
        fun display(value: Double) = String.format(Locale.ROOT, "%s　%.2f", label, value)
        title.text = display(value)
        // 20 steps per unit, i.e. a resolution of 0.05
        val seekBar = SeekBar(activity).apply {
            // For scale, minimum 0.5 and maximum 1.5 give max 20; a stored 0.75 gives progress 5,
            // and values outside the range are clamped to 0..max.
            max = ((maximum - minimum) * 20).roundToInt()
            progress = ((value - minimum) * 20).roundToInt().coerceIn(0, max)
            contentDescription = label
            minimumHeight = page.dp(48)
            progressTintList = ColorStateList.valueOf(page.colors.accent)
            thumbTintList = ColorStateList.valueOf(page.colors.accent)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // While dragging only the label follows; the value is applied on release
                private var dragging = false
                override fun onProgressChanged(seek: SeekBar?, raw: Int, user: Boolean) {
                    // Converts back from steps: raw 13 with minimum 0.5 gives 0.5 + 0.65 = 1.15.
                    val next = minimum + raw / 20.0
                    title.text = display(next)
                    // Non-drag user changes, such as keyboard or accessibility adjustments, apply
                    // at once; programmatic changes only update the label.
                    if (user && !dragging) change(next)
                }

                override fun onStartTrackingTouch(seek: SeekBar?) { dragging = true }

                override fun onStopTrackingTouch(seek: SeekBar?) {
                    dragging = false
                    // progress here is the SeekBar's own value from the enclosing apply, so the
                    // final position is applied once per drag.
                    change(minimum + progress / 20.0)
                }
            })
        }
        page.body.addView(seekBar)
    }

    private fun graphics() {
        // Reads the current config once; the controls below show these values until the page is
        // rebuilt.
        val config = game.config
        slider(
            s(activity, R.string.settings_scale),
            config.optDouble("scale", 0.75), 0.5, 1.5
        ) { update("scale", it) }
        toggle(
            s(activity, R.string.settings_edge_snap),
            config.optBoolean("edgeSnap", true)
        ) { update("edgeSnap", it) }
        val themes = listOf(
            s(activity, R.string.settings_theme_dark),
            s(activity, R.string.settings_theme_light)
        )
        // Only the stored value "day" selects the light entry at index 1; any other or missing
        // value shows dark.
        val currentTheme = if (config.optString("theme") == "day") 1 else 0
        page.section(s(activity, R.string.settings_theme))
        page.button(themes[currentTheme]) {
            choose(
                s(activity, R.string.settings_theme),
                themes,
                currentTheme
            ) {
                update("theme", if (it == 1) "day" else "night")
                // Recreating the activity makes the new theme take effect; writing "night" for
                // index 0 keeps the stored value explicit.
                activity.recreate()
            }
        }
        page.section(s(activity, R.string.settings_accent))
        val swatches = LinearLayout(activity)
        page.body.addView(swatches)
        val accentColors = listOf(
            s(activity, R.string.settings_accent_yellow) to "#ffd54a",
            s(activity, R.string.settings_accent_blue) to "#6fc8ff",
            s(activity, R.string.settings_accent_pink) to "#ff8fb1",
            s(activity, R.string.settings_accent_green) to "#8ef0b0",
            s(activity, R.string.settings_accent_purple) to "#cf9bff"
        )
        accentColors.forEach { (name, colorValue) ->
            val selected = config.optString("accent").equals(colorValue, true)
            swatches.addView(FrameLayout(activity).apply {
                contentDescription =
                    s(activity, R.string.settings_accent_desc_fmt, name)
                isSelected = selected
                isFocusable = true
                setOnClickListener {
                    // Stores the hex string and recreates the activity so the new accent applies
                    // everywhere.
                    update("accent", colorValue); activity.recreate()
                }
                addView(TextView(activity).apply {
                    gravity = Gravity.CENTER
                    // The check mark is drawn in black on the light swatch colors; isSelected and
                    // the description carry the same state for accessibility.
                    text = if (selected) "✓" else ""
                    setTextColor(Color.BLACK)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor(colorValue))
                    }
                }, FrameLayout.LayoutParams(page.dp(30), page.dp(30), Gravity.CENTER))
            }, LinearLayout.LayoutParams(0, page.dp(48), 1f))
        }
    }

    private fun interaction() {
        // Eye follow and auto-buy default to off when absent, events to on.
        val config = game.config
        toggle(
            s(activity, R.string.settings_eye_follow),
            config.optBoolean("eyeFollow")
        ) { update("eyeFollow", it) }
        toggle(
            s(activity, R.string.settings_events),
            config.optBoolean("eventsEnabled", true)
        ) { update("eventsEnabled", it) }
        toggle(
            s(activity, R.string.settings_auto_buy),
            config.optBoolean("autoBuy")
        ) { update("autoBuy", it) }
        page.section(s(activity, R.string.settings_music_lyric))
        toggle(
            s(activity, R.string.settings_lyric),
            config.optBoolean("lyricEnabled", false)
        ) {
            // Without a running service the user is also told it takes effect after start.
            update("lyricEnabled", it)
            if (PetRuntime.service == null) message(s(activity, R.string.settings_lyric_after_start))
        }
        page.button(s(activity, R.string.settings_lyric_style)) {
            activity.navigate("editor", "lyric")
        }
        page.button(s(activity, R.string.settings_music)) {
            activity.navigate("music")
        }
        page.section(s(activity, R.string.settings_schedule))
        // Each schedule entry is a label, config key and fallback time, e.g. sleep defaults to
        // 23:30 and wake to 07:30.
        listOf(
            Triple(
                s(activity, R.string.settings_sleep_at),
                "sleepAt", "23:30"
            ),
            Triple(
                s(activity, R.string.settings_wake_at),
                "wakeAt", "07:30"
            )
        ).forEach { (label, key, fallback) ->
            val current = config.optString(key, fallback)
            page.button("$label　$current") {
                TimePickerDialog(
                    activity,
                    { _, hour, minute ->
                        update(
                            key,
                            String.format(Locale.ROOT, "%02d:%02d", hour, minute)
                        )
                        // The callback stores a 24-hour "HH:mm" string, e.g. hour 7 and minute 5
                        // become "07:05", then refreshes so the button shows it.
                        activity.refresh()
                    },
                    current.substringBefore(':').toIntOrNull()?.coerceIn(0, 23) ?: 0,
                    current.substringAfter(':').toIntOrNull()?.coerceIn(0, 59) ?: 0,
                    true
                ).show()
            }
        }
    }

    private fun flavor() {
        // A linked map keeps key and label order aligned, so an index from the choice menu maps
        // back to the same key through elementAt.
        val options = linkedMapOf(
            "auto" to s(activity, R.string.settings_flavor_auto),
            "chemistry" to s(activity, R.string.settings_flavor_chemistry),
            "normal" to s(activity, R.string.settings_flavor_normal)
        )
        val selected = game.config.optString("flavorMode", "auto")
        page.section(s(activity, R.string.settings_flavor))
        // An unknown stored mode falls back to the automatic label.
        page.button(options[selected] ?: options.getValue("auto")) {
            choose(
                s(activity, R.string.settings_flavor),
                options.values.toList(),
                options.keys.indexOf(selected)
            ) {
                update("flavorMode", options.keys.elementAt(it))
                activity.refresh()
            }
        }
        page.text(s(activity, R.string.settings_flavor_hint))
    }

    /**
     * Returns skin id to display name, the built-in entry first, followed by valid skin folders
     * sorted by folder name.
     */
    private fun skins(): Map<String, String> {
        val result = linkedMapOf(
            "xiaona" to s(activity, R.string.settings_builtin_persona)
        )
        // listFiles returns null when the folder is missing, which leaves only the built-in entry.
        File(game.home, "skins").listFiles()?.sortedBy { it.name }?.forEach { directory ->
            val id = directory.name
            // Only directories that contain a skin.json file count; a folder with the built-in id
            // is skipped so it cannot shadow the built-in entry.
            if (directory.isDirectory && id != "xiaona" && File(directory, "skin.json").isFile) {
                // A missing name falls back to the folder id, and an unreadable or malformed
                // skin.json also falls back to the id instead of failing.
                result[id] = runCatching {
                    JSONObject(File(directory, "skin.json").readText()).optString("name", id)
                }.getOrDefault(id)
            }
        }
        return result
    }

    private fun roles() {
        skins().forEach { (id, name) ->
            val current = id == game.config.optString("currentSkin", "xiaona")
            page.section(name + if (current) s(activity, R.string.settings_current_role) else "")
            // The current skin gets no switch button; switching writes currentSkin and refreshes.
            if (!current) page.button(s(activity, R.string.settings_switch_to_fmt, name)) {
                update("currentSkin", id); activity.refresh()
            }
            // Only imported skins can be renamed; the built-in one has no skin.json to edit.
            if (id != "xiaona") {
                page.button(s(activity, R.string.action_rename)) {
                    edit(
                        s(activity, R.string.settings_role_name),
                        name,
                        false
                    ) { renamed ->
                        val file = File(game.home, "skins/$id/skin.json")
                        runCatching {
                            // Rewrites skin.json with only the name changed, indented 2 spaces;
                            // read, parse or write errors show a failure message.
                            file.writeText(JSONObject(file.readText()).put("name", renamed).toString(2))
                        }.onFailure { message(s(activity, R.string.settings_role_rename_failed)) }
                        // Refreshes in either case so the list re-reads names from disk through
                        // skins.
                        activity.refresh()
                    }
                }
            }
        }
        // Importing is handed to the activity's picker with the kind "skin".
        page.button(s(activity, R.string.settings_import_skin)) { activity.pick("skin") }
    }

    private fun profiles() {
        rows(game.profiles).forEach { profile ->
            val id = profile.getString("id")
            val name = profile.optString("name", id)
            val current = id == game.activeProfile
            page.button(name + if (current) s(activity, R.string.settings_current_profile) else "") {
                // The active profile offers only rename, so it cannot be switched to or deleted
                // from here.
                val choices =
                    if (current) listOf(s(activity, R.string.action_rename))
                    else listOf(
                        s(activity, R.string.settings_switch),
                        s(activity, R.string.action_rename),
                        s(activity, R.string.action_delete)
                    )
                PetChoiceMenu.show(activity, name, choices) { index ->
                    when (choices[index]) {
                        s(activity, R.string.settings_switch) -> {
                            // Switching profiles recreates the activity rather than just
                            // refreshing this page.
                            game.switchProfile(id); activity.recreate()
                        }

                        s(activity, R.string.action_rename) ->
                            edit(
                                s(activity, R.string.settings_profile_name),
                                name,
                                false
                            ) { game.renameProfile(id, it); activity.refresh() }

                        s(activity, R.string.action_delete) ->
                            confirm(
                                s(activity, R.string.settings_delete_profile_fmt, name),
                                s(activity, R.string.action_delete)
                            ) { game.deleteProfile(id); activity.refresh() }
                    }
                }
            }
        }
        page.button(s(activity, R.string.settings_new_profile)) {
            val roles = skins()
            // With a single role there is nothing to choose, so the name dialog opens directly for
            // it.
            if (roles.size == 1) newProfile(roles.keys.first())
            else choose(
                s(activity, R.string.settings_new_profile_role),
                roles.values.toList(),
                -1
            ) { newProfile(roles.keys.elementAt(it)) }
        }
        page.section(s(activity, R.string.settings_birthday))
        val birthday = game.state.optString("birthday")
        // An empty birthday shows the set-birthday prompt instead.
        page.button(birthday.ifEmpty { s(activity, R.string.settings_set_birthday) }) {
            DatePickerDialog(
                activity,
                { _, _, month, day ->
                    message(game.action(
                        "birthday:set",
                        String.format(Locale.ROOT, "%02d-%02d", month + 1, day)
                    ))
                    activity.refresh()
                },
                2000,
                (birthday.substringBefore('-').toIntOrNull() ?: 1) - 1,
                birthday.substringAfter('-').toIntOrNull() ?: 1
            ).show()
        }
        page.text(s(activity, R.string.settings_birthday_hint))
        page.section(s(activity, R.string.settings_extensions))
        page.button(s(activity, R.string.settings_mods)) { activity.navigate("mods") }
        page.text(s(activity, R.string.settings_mods_hint))
    }

    /**
     * Asks for a profile name, then creates the profile from the given role and refreshes.
     */
    private fun newProfile(baseRole: String) =
        edit(s(activity, R.string.settings_new_profile_name)) {
            game.createProfile(it, baseRole)
            activity.refresh()
        }

    private fun ai() {
        // The AI settings are stored per profile under the key returned for "llm".
        val key = game.profileKey("llm")
        // Re-parsing makes a separate copy, so the toggles below change only this copy until it is
        // written back.
        val config = (game.read(key) as? JSONObject)?.let { JSONObject(it.toString()) } ?: JSONObject()
        // Without stored personas a single built-in persona with an empty prompt is used.
        val personas = config.optJSONArray("personas") ?: JSONArray().put(
            JSONObject().put("id", "xiaona")
                .put("name", s(activity, R.string.settings_builtin_persona))
                .put("builtin", true).put("prompt", "")
        )
        val rows = rows(personas)
        val activeId = config.optString("activePersona")
        // Falls back to the first persona when the stored active id is missing or matches none.
        val active = rows.firstOrNull { it.optString("id") == activeId } ?: rows.firstOrNull()
        page.section(s(activity, R.string.settings_persona_cards))
        active?.let { persona ->
            page.button(persona.optString("name")) {
                choose(
                    s(activity, R.string.settings_current_persona),
                    rows.map { it.optString("name") },
                    rows.indexOf(persona)
                ) { switchPersona(key, personas, rows[it].getString("id")) }
            }
            // Built-in personas cannot be edited, renamed or deleted.
            if (!persona.optBoolean("builtin") && persona.optString("id") != "xiaona") {
                page.button(s(activity, R.string.settings_edit_persona_content)) {
                    edit(
                        s(activity, R.string.settings_persona_content),
                        persona.optString("prompt"),
                        true
                    ) {
                        persona.put("prompt", it)
                        switchPersona(key, personas, persona.getString("id"))
                    }
                }
                page.button(s(activity, R.string.settings_rename_persona)) {
                    edit(
                        s(activity, R.string.settings_persona_name),
                        persona.optString("name")
                    ) {
                        persona.put("name", it)
                        switchPersona(key, personas, persona.getString("id"))
                    }
                }
                // Delete is offered only while more than one persona exists, so at least one
                // always remains.
                if (rows.size > 1) {
                    page.button(s(activity, R.string.settings_delete_persona)) {
                        confirm(
                            s(activity, R.string.settings_delete_persona_confirm),
                            s(activity, R.string.action_delete)
                        ) {
                            personas.remove(rows.indexOf(persona))
                            // After removal the first remaining persona becomes active.
                            switchPersona(key, personas, personas.getJSONObject(0).getString("id"))
                        }
                    }
                }
            }
        }
        page.button(s(activity, R.string.settings_new_persona)) {
            // A new persona needs two dialogs in sequence, name then multiline content; it gets a
            // random UUID id and becomes active.
            edit(s(activity, R.string.settings_persona_name)) { name ->
                edit(s(activity, R.string.settings_persona_content), multiline = true) { content ->
                    val id = UUID.randomUUID().toString()
                    switchPersona(
                        key,
                        personas.put(
                            JSONObject().put("id", id).put("name", name).put("prompt", content)
                        ),
                        id
                    )
                }
            }
        }
        page.section(s(activity, R.string.settings_ai))
        toggle(
            s(activity, R.string.settings_ai_enabled),
            config.optBoolean("enabled", true)
        ) { config.put("enabled", it); game.write(key, config) }
        toggle(
            s(activity, R.string.settings_ai_web_search),
            config.optBoolean("webSearch", true)
        ) { config.put("webSearch", it); game.write(key, config) }
        page.button(s(activity, R.string.settings_ai_config)) { editAi(config, key) }
    }

    /**
     * Starts from the stored object rather than the local copy, so only the personas and
     * activePersona fields are replaced, then rebuilds the page.
     */
    private fun switchPersona(key: String, personas: JSONArray, activeId: String) {
        game.write(
            key,
            ((game.read(key) as? JSONObject) ?: JSONObject())
                .put("personas", personas)
                .put("activePersona", activeId)
        )
        activity.refresh()
    }

    private fun editAi(config: JSONObject, key: String) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(page.dp(20), 0, page.dp(20), 0)
        }
        // Adds a caption and a single-line input to the container and returns the input for
        // reading on save.
        fun field(label: String, value: String, type: Int): EditText {
            container.addView(TextView(activity).apply {
                text = label
                setPadding(0, page.dp(8), 0, 0)
            })
            return EditText(activity).apply {
                inputType = type
                isSingleLine = true
                contentDescription = label
                setText(value)
                container.addView(this)
            }
        }
        val userName = field(
            s(activity, R.string.settings_ai_user_name),
            config.optString("userName"),
            InputType.TYPE_CLASS_TEXT
        )
        // When nothing is stored, the base URL and model fields start with built-in default
        // values.
        val baseUrl = field(
            s(activity, R.string.settings_ai_base_url),
            config.optString("baseUrl", "https://api.deepseek.com"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        )
        val model = field(
            s(activity, R.string.settings_ai_model),
            config.optString("model", "deepseek-chat"),
            InputType.TYPE_CLASS_TEXT
        )
        // The stored API key is never put into the field; a hint only signals that one exists.
        val apiKey = field(
            s(activity, R.string.settings_ai_key),
            "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        )
        if (config.optString("apiKey").isNotEmpty()) {
            apiKey.hint = s(activity, R.string.settings_ai_key_saved)
        }
        // Shown as text; the stored value defaults to 0.9.
        val temperature = field(
            s(activity, R.string.settings_ai_temperature),
            config.optDouble("temperature", .9).toString(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        )
        // The empty string stands for the default effort; any stored value not in this list is
        // treated as empty.
        val efforts = listOf("", "low", "medium", "high")
        var effort = config.optString("reasoningEffort").takeIf { it in efforts }.orEmpty()
        container.addView(TextView(activity).apply {
            text = s(activity, R.string.settings_ai_effort)
            setPadding(0, page.dp(8), 0, 0)
        })
        container.addView(Spinner(activity).apply {
            adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_item,
                efforts.map {
                    if (it.isEmpty()) s(activity, R.string.settings_ai_effort_default)
                    else it
                }.toTypedArray()
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // The spinner starts on the stored effort; selections update the local effort
            // variable, which is only stored on save.
            setSelection(efforts.indexOf(effort))
            contentDescription = s(activity, R.string.settings_ai_effort)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) { effort = efforts[position] }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
        // Wrapped in a ScrollView so all fields stay reachable on small screens.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(s(activity, R.string.settings_ai_dialog))
            .setView(ScrollView(activity).apply { addView(container) })
            .setNegativeButton(s(activity, R.string.action_cancel), null)
            .setPositiveButton(s(activity, R.string.action_save), null)
            .create()
        dialog.setOnShowListener {
            // As in edit, the listener is set after showing so a failed check keeps the dialog
            // open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = temperature.text.toString().toDoubleOrNull()
                // Temperature must parse as a number in 0.2..1.4 inclusive; for example "1.5" or
                // "abc" shows an error and nothing is saved.
                if (value == null || value !in 0.2..1.4) {
                    temperature.error =
                        s(activity, R.string.settings_ai_temperature_error)
                    return@setOnClickListener
                }
                config.put("userName", userName.text.toString().trim())
                    .put("baseUrl", baseUrl.text.toString().trim())
                    .put("model", model.text.toString().trim())
                    .put("temperature", value)
                    .put("reasoningEffort", effort)
                // An empty key field keeps the stored key
                if (apiKey.text.isNotEmpty()) config.put("apiKey", apiKey.text.toString().trim())
                // Writes the updated copy only after validation passes, then closes and confirms.
                game.write(key, config)
                dialog.dismiss()
                message(s(activity, R.string.settings_ai_saved))
            }
        }
        dialog.show()
    }

    private fun updates() {
        val status = page.section(
            s(activity, R.string.update_current_fmt, Updater.currentVersion())
        )
        page.button(s(activity, R.string.update_check)) {
            // The lambda reports whether the status heading is still attached to a window, which
            // the update flow can query while it runs.
            UpdateFlow(activity).checkWithFeedback { status.isAttachedToWindow }
        }
        toggle(
            s(activity, R.string.update_auto),
            Updater.autoCheck(activity)
        ) { Updater.setAutoCheck(activity, it) }
        page.text(s(activity, R.string.update_hint))
    }

    private fun knowledge() {
        // Lists only regular files from the kb folder, sorted by name; a missing folder gives an
        // empty list and the empty-state text.
        val files = (File(game.home, "kb").listFiles() ?: emptyArray())
            .filter(File::isFile).sortedBy { it.name }
        if (files.isEmpty()) page.text(s(activity, R.string.settings_kb_empty))
        files.forEach { file ->
            page.button(file.name) {
                confirm(
                    s(activity, R.string.settings_kb_delete_fmt, file.name),
                    s(activity, R.string.action_delete)
                ) {
                    // A failed delete shows a message; the page is refreshed either way so the
                    // list matches the folder.
                    if (!file.delete()) message(s(activity, R.string.settings_delete_failed))
                    activity.refresh()
                }
            }
        }
    }

    /**
     * Holds resource ids for a category's title string, summary string and icon drawable.
     */
    private data class Category(val title: Int, val summary: Int, val icon: Int)

    /**
     * Key order here sets the overview order, and the keys match the ones show dispatches on.
     */
    private val sections = linkedMapOf(
        "graphic" to Category(
            R.string.sec_graphic,
            R.string.summary_graphic,
            R.drawable.ic_settings_display
        ),
        "interact" to Category(
            R.string.sec_interact,
            R.string.summary_interact,
            R.drawable.ic_settings_interact
        ),
        "text" to Category(
            R.string.sec_text,
            R.string.summary_text,
            R.drawable.ic_settings_text
        ),
        "role" to Category(
            R.string.sec_role,
            R.string.summary_role,
            R.drawable.ic_settings_role
        ),
        "save" to Category(
            R.string.sec_save,
            R.string.summary_save,
            R.drawable.ic_settings_save
        ),
        "ai" to Category(
            R.string.sec_ai,
            R.string.summary_ai,
            R.drawable.ic_settings_ai
        ),
        "kb" to Category(
            R.string.sec_kb,
            R.string.summary_kb,
            R.drawable.ic_settings_knowledge
        ),
        "update" to Category(
            R.string.sec_update,
            R.string.update_current_fmt,
            R.drawable.ic_settings_update
        )
    )
}
