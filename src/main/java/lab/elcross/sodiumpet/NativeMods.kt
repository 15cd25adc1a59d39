/*
 * Lists the JSON mod files kept in a mods folder under NativeGame.home and lets the user inspect,
 * enable, disable, delete, import or generate them on a NativePage. Enabled mods end in .json and
 * disabled ones in .json.disabled, so toggling is a rename and the file name is the only on-off
 * state. Each action that changes a file calls NativeGame.reloadCatalog and then activity.refresh,
 * so the page is rebuilt through show. Status labels come from NativeGame.modErrors, which is
 * keyed by file name.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.widget.Toast
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NativeMods(private val activity: UiActivity) {
    private var page: NativePage? = null

    /**
     * Runs before every listing and write; mkdirs creates the folder when it is missing, and its
     * result is ignored because the folder may already exist.
     */
    private fun dir(): File = File(NativeGame.home, "mods").apply { mkdirs() }

    /**
     * The extension of a.json.disabled is disabled, so the second test is what keeps disabled mods
     * listed. A null from listFiles becomes an empty list, and sorting is case-insensitive with
     * Locale.ROOT so the order does not change with the device language.
     */
    private fun files(): List<File> =
        dir().listFiles()
            ?.filter { file ->
                file.isFile &&
                    (
                        file.extension.equals("json", ignoreCase = true) ||
                        file.name.endsWith(".json.disabled", ignoreCase = true)
                        )
            }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            .orEmpty()

    /**
     * Only names ending in .json count as enabled; a.json.disabled does not.
     */
    private fun enabled(file: File) = file.name.endsWith(".json", ignoreCase = true)

    /**
     * For a.json.disabled, removing .disabled and then .json gives a; for a.json it also gives a.
     */
    private fun displayName(file: File): String =
        file.name.removeSuffix(".disabled").removeSuffix(".json")

    fun show(page: NativePage, argument: String = "") {
        this.page = page
        val allFiles = files()
        // Loaded is the total minus disabled and failed files, e.g. 5 files with 1 disabled and 1
        // failed gives 3 loaded.
        val disabledCount = allFiles.count { !enabled(it) }
        val failedCount = allFiles.count { NativeGame.modErrors.containsKey(it.name) }
        val loadedCount = allFiles.size - disabledCount - failedCount
        // The failure format takes a third count and is used only when at least one listed file
        // has an error.
        page.section(
            if (failedCount > 0)
                s(activity, R.string.mods_section_failed_fmt, loadedCount, disabledCount, failedCount)
            else
                s(activity, R.string.mods_section_fmt, loadedCount, disabledCount)
        )
        page.text(s(activity, R.string.mods_intro))
        if (NativeGame.modErrors.isNotEmpty()) {
            page.section(s(activity, R.string.mods_load_failed))
            // Prints every modErrors entry as file name and message, separately from the file list
            // below.
            NativeGame.modErrors.forEach { (fileName, message) ->
                page.text("$fileName：$message")
            }
        }
        if (allFiles.isEmpty()) {
            page.text(s(activity, R.string.mods_empty))
        }
        allFiles.forEach { file ->
            val summary = summary(file)
            // Failure is checked before the suffix, so a file with a recorded error shows as
            // failed whether it is enabled or not.
            val status = when {
                NativeGame.modErrors.containsKey(file.name) ->
                    s(activity, R.string.mods_state_failed)
                enabled(file) ->
                    s(activity, R.string.state_enabled)
                else ->
                    s(activity, R.string.state_disabled)
            }
            page.button("${displayName(file)}　·　$status${if (summary == null) "" else "　$summary"}") {
                // The index passed back by the menu is the position in this list: 0 details, 1
                // enable or disable, 2 delete, matching the when below. Reordering the entries
                // means changing both places.
                val options = mutableListOf(s(activity, R.string.mods_detail))
                options.add(
                    if (enabled(file))
                        s(activity, R.string.mods_disable)
                    else
                        s(activity, R.string.mods_enable)
                )
                options.add(s(activity, R.string.action_delete))
                PetChoiceMenu.show(activity, displayName(file), options) { chosen ->
                    when (chosen) {
                        0 -> details(file)
                        1 -> toggle(file)
                        else -> confirmDelete(file)
                    }
                }
            }
        }
        page.section(s(activity, R.string.mods_actions))
        // Passes the import to the activity's picker with the mod tag.
        page.button(s(activity, R.string.mods_import)) { activity.pick("mod") }
        page.button(s(activity, R.string.mods_example)) { writeExample() }
        // Rebuilds the catalog from disk, toasts either success or the number of entries in
        // modErrors, then redraws the page.
        page.button(s(activity, R.string.action_reload)) {
            NativeGame.reloadCatalog()
            activity.toast(
                if (NativeGame.modErrors.isEmpty())
                    s(activity, R.string.mods_reloaded)
                else
                    s(activity, R.string.mods_reload_failed_fmt, NativeGame.modErrors.size)
            )
            activity.refresh()
        }
        page.text(s(activity, R.string.mods_disable_hint))
    }

    private fun summary(file: File): String? {
        // JSON that is unreadable or not an object gives no summary instead of breaking the page.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        val parts = mutableListOf<String>()
        // optJSONArray gives null when the key is missing or is not an array, and that is counted
        // as 0.
        val items = root.optJSONArray("items")?.length() ?: 0
        val jobs = root.optJSONArray("jobs")?.length() ?: 0
        val removeItems = root.optJSONArray("removeItems")?.length() ?: 0
        val removeJobs = root.optJSONArray("removeJobs")?.length() ?: 0
        if (items > 0) {
            parts += s(activity, R.string.mods_sum_items_fmt, items)
        }
        if (jobs > 0) {
            parts += s(activity, R.string.mods_sum_jobs_fmt, jobs)
        }
        if (removeItems > 0) {
            parts += s(activity, R.string.mods_sum_remove_items_fmt, removeItems)
        }
        if (removeJobs > 0) {
            parts += s(activity, R.string.mods_sum_remove_jobs_fmt, removeJobs)
        }
        if (root.optJSONObject("levels") != null) {
            parts += s(activity, R.string.mods_sum_levels)
        }
        // For 2 items and 1 removeJobs this joins the two formatted parts with a middle dot; with
        // no counts and no levels object it returns null.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun details(file: File) {
        // Parses the file again and pretty-prints it with an indent of 2; if that fails, the
        // dialog shows the formatted error message instead.
        val json = runCatching {
            JSONObject(file.readText()).toString(2)
        }.getOrElse { error ->
            s(activity, R.string.mods_read_failed_fmt, error.message.orEmpty())
        }
        // The message is cut to the first 4000 characters, so a longer mod appears truncated.
        AlertDialog.Builder(activity)
            .setTitle(displayName(file))
            .setMessage(json.take(4000))
            .setPositiveButton(s(activity, R.string.action_close), null)
            .show()
    }

    private fun toggle(file: File) {
        // a.json becomes a.json.disabled. a.json.disabled loses its last nine characters and
        // becomes a.json, which also works for an upper-case suffix because only the length is
        // removed.
        val target =
            if (enabled(file)) {
                File(file.parentFile, "${file.name}.disabled")
            } else {
                File(file.parentFile, file.name.dropLast(".disabled".length))
            }
        // Stops when the other form already exists, e.g. when a.json and a.json.disabled are both
        // present, so renameTo is never aimed at a taken name.
        if (target.exists()) {
            activity.toast(s(activity, R.string.mods_toggle_conflict))
            return
        }
        if (!file.renameTo(target)) {
            activity.toast(s(activity, R.string.mods_rename_failed))
            return
        }
        // After a successful rename the catalog reloads, and the toast shows any error recorded
        // under the new name, or else the new state.
        NativeGame.reloadCatalog()
        activity.toast(
            NativeGame.modErrors[target.name]?.let {
                s(activity, R.string.mods_load_failed_detail_fmt, it)
            } ?: if (enabled(target))
                s(activity, R.string.state_enabled)
            else
                s(activity, R.string.state_disabled)
        )
        activity.refresh()
    }

    private fun confirmDelete(file: File) {
        AlertDialog.Builder(activity)
            .setMessage(s(activity, R.string.mods_delete_confirm_fmt, displayName(file)))
            .setNegativeButton(s(activity, R.string.action_cancel), null)
            .setPositiveButton(s(activity, R.string.action_delete)) { _, _ ->
                if (file.delete()) {
                    NativeGame.reloadCatalog()
                    activity.toast(s(activity, R.string.mods_deleted))
                } else {
                    activity.toast(s(activity, R.string.mods_delete_failed))
                }
                activity.refresh()
            }
            .show()
    }

    private fun writeExample() {
        // Takes the first free name: example-mod.json, then example-mod-2.json, -3 and so on.
        var target = File(dir(), "example-mod.json")
        var suffix = 2
        while (target.exists()) {
            target = File(dir(), "example-mod-$suffix.json")
            suffix += 1
        }
        // Builds a sample mod with one item and one job, so its summary shows a count for each.
        val root = JSONObject()
            .put("name", "示例 MOD：柠檬气泡水")
            .put("author", "SodiumPet")
            .put(
                "items",
                JSONArray().put(
                    JSONObject()
                        .put("id", "mod-soda")
                        .put("icon", "🥤")
                        .put("name", "柠檬气泡水")
                        .put("nameNormal", "柠檬汽水")
                        .put("category", "drink")
                        .put("price", 6)
                        .put("desc", "实验室自制，酸得很清醒")
                        .put("descNormal", "酸酸甜甜，气很足")
                        .put(
                            "effects",
                            JSONObject()
                                .put("paraffin", 18)
                                .put("mood", 4)
                        )
                )
            )
            .put(
                "jobs",
                JSONArray().put(
                    JSONObject()
                        .put("id", "mod-soda-run")
                        .put("icon", "🥤")
                        .put("name", "取气泡水")
                        .put("nameNormal", "跑腿买汽水")
                        .put("kind", "work")
                        .put("minutes", 5)
                        .put("coin", 15)
                        .put("exp", 5)
                        .put("electron", 3)
                        .put("satiety", 1)
                        .put("mood", 1)
                        .put("level", 1)
                        .put("desc", "顺手带一瓶回来")
                        .put("descNormal", "顺便给自己也买一瓶")
                )
            )
        // Write errors are caught and toasted with their message. The catalog reloads only on
        // success, and the page refreshes in both cases.
        runCatching { target.writeText(root.toString(2)) }
            .onSuccess {
                NativeGame.reloadCatalog()
                Toast.makeText(
                    activity,
                    s(activity, R.string.mods_generated_fmt, target.name),
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onFailure { error ->
                Toast.makeText(
                    activity,
                    s(activity, R.string.mods_write_failed_fmt, error.message.orEmpty()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        activity.refresh()
    }
}
