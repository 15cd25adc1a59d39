/*
 * Builds the photo gallery and the file library pages from JSON lists kept in NativeGame profile
 * storage. The route given to show picks one of the two page builders, and both builders add their
 * views to the page stored for that call. Each list entry names a file under NativeGame.home, and
 * entries whose file fails the folder check are not shown. Changes rewrite the whole list through
 * save, which then asks the activity to refresh. Opening a file hands it to other apps through a
 * FileProvider URI with read permission granted.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class NativeLibrary(private val activity: UiActivity) {
    /**
     * Set on each show call and used by the builders and menu callbacks, so show must run before
     * any of them.
     */
    private lateinit var page: NativePage
    /**
     * Kept on this instance, so the photo filter stays on across page rebuilds until it is toggled
     * again.
     */
    private var favorites = false

    fun show(page: NativePage, route: String) {
        this.page = page
        if (route == "photos") photos() else files()
    }

    /**
     * A missing key or a stored value that is not a JSONArray gives an empty list.
     */
    private fun list(kind: String) =
        (NativeGame.read(NativeGame.profileKey(kind)) as? JSONArray)?.rows().orEmpty()

    private fun save(kind: String, items: List<JSONObject>) {
        NativeGame.write(NativeGame.profileKey(kind), JSONArray(items))
        activity.refresh()
    }

    // Only accepts regular files located directly inside the given folder.
    private fun file(folder: String, name: String): File? {
        val root = File(NativeGame.home, folder)
        val file = File(root, name)
        // Canonical paths resolve "..", so a name such as "../x" or "sub/x" has a different
        // parent, and the result is null; a directory with a valid name is also rejected.
        return file.takeIf { it.canonicalFile.parentFile == root.canonicalFile && it.isFile }
    }

    private fun open(file: File) {
        // The authority is the package name plus ".files".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        // An unknown or missing extension falls back to the generic binary type.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Failure to start the viewer, such as no app handling the type, is reported with a toast
        // instead of crashing.
        runCatching { activity.startActivity(intent) }
            .onFailure { activity.toast(activity.s(R.string.lib_open_failed)) }
    }

    private fun delete(kind: String, item: JSONObject, file: File?) {
        AlertDialog.Builder(activity)
            .setMessage(activity.s(R.string.lib_delete_confirm))
            .setNegativeButton(activity.s(R.string.action_cancel), null)
            .setPositiveButton(activity.s(R.string.action_delete)) { _, _ ->
                if (file?.delete() == false) {
                    activity.toast(activity.s(R.string.mods_delete_failed))
                    return@setPositiveButton
                }
                // Entries are matched by their JSON text, so every entry with the same fields and
                // order is removed together.
                save(kind, list(kind).filterNot { it.toString() == item.toString() })
            }
            .show()
    }

    private fun photos() {
        page.button(activity.s(R.string.lib_take_photo)) {
            // Capture needs the running pet service; without it the user only gets a hint.
            val pet = PetRuntime.service
            if (pet == null) activity.toast(activity.s(R.string.hint_start_pet_first))
            else pet.capturePhoto { file ->
                if (file == null) activity.toast(activity.s(R.string.lib_capture_failed))
                else save("photos", listOf(JSONObject()
                    .put("id", file).put("file", file).put("at", System.currentTimeMillis())
                    .put("category", "默认").put("favorite", false)) + list("photos"))
            }
        }
        page.button(activity.s(R.string.lib_import_photo)) { activity.pick("photos") }
        page.button(if (favorites) activity.s(R.string.lib_show_all) else activity.s(R.string.lib_only_favorites)) {
            favorites = !favorites; activity.refresh()
        }
        // With the filter off every entry passes; with it on only entries whose favorite is true
        // remain.
        val visible = list("photos").filter { !favorites || it.optBoolean("favorite") }
        if (visible.isEmpty()) {
            page.text(if (favorites) activity.s(R.string.lib_no_favorite_photos) else activity.s(R.string.lib_no_photos))
        }
        visible.forEach { item ->
            val name = item.optString("file")
            // Entries whose name fails the folder check are skipped silently.
            val file = file("photos", name) ?: return@forEach
            ImageView(activity).apply {
                adjustViewBounds = true
                contentDescription = item.optString("original", name)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass only reads the dimensions and allocates no pixels.
                BitmapFactory.decodeFile(file.path, bounds)
                val size = max(bounds.outWidth, bounds.outHeight)
                // Downsample by powers of two until the longer side is at most 450 px.
                var scale = 1
                // For a 1800 px side: 1800 > 450 gives 2, 900 > 450 gives 4, and 450 stops the
                // loop, so 4 is used; an unreadable file reports -1 and keeps 1.
                while (size / scale > 450) scale *= 2
                setImageBitmap(BitmapFactory.decodeFile(file.path,
                    BitmapFactory.Options().apply { inSampleSize = scale }))
                setOnClickListener { open(file) }
            }.also { page.body.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, page.dp(128))) }
            val category = item.optString("category", "默认")
            val mark = if (item.optBoolean("favorite")) "  ★"
                else "  ·  ${activity.s(R.string.lib_manage_photos)}"
            page.button("$category$mark") {
                val options = listOf(
                    activity.s(R.string.action_open),
                    activity.s(if (item.optBoolean("favorite")) R.string.lib_unfavorite else R.string.lib_favorite),
                    activity.s(R.string.lib_edit_category),
                    activity.s(R.string.action_delete),
                )
                // The index passed to the callback follows the order of options, so the when
                // branches must match it.
                PetChoiceMenu.show(activity, item.optString("original", name), options) { option ->
                    when (option) {
                        0 -> open(file)
                        1 -> {
                            // Flips the flag on this entry object before the list is written back.
                            item.put("favorite", !item.optBoolean("favorite"))
                            save("photos", list("photos"))
                        }
                        2 -> {
                            val input = EditText(activity).apply { setText(item.optString("category", "默认")) }
                            AlertDialog.Builder(activity).setTitle(activity.s(R.string.lib_category))
                                .setView(input)
                                .setPositiveButton(activity.s(R.string.action_save)) { _, _ ->
                                    item.put("category", input.text.toString().ifBlank { "默认" })
                                    save("photos", list("photos"))
                                }
                                .setNegativeButton(activity.s(R.string.action_cancel), null).show()
                        }
                        3 -> delete("photos", item, file)
                    }
                }
            }
        }
    }

    private fun files() {
        page.button(activity.s(R.string.lib_import_file)) { activity.pick("files") }
        page.button(activity.s(R.string.lib_open_gallery)) { activity.navigate("photos") }
        page.button(activity.s(R.string.lib_music)) { activity.navigate("music") }
        page.button(activity.s(R.string.lib_edit_data)) { activity.navigate("editor") }
        val files = list("files")
        if (files.isEmpty()) page.text(activity.s(R.string.lib_no_files))
        files.forEach { item ->
            val file = file("files", item.optString("name")) ?: return@forEach
            page.button(item.optString("original", file.name)) {
                val options = mutableListOf(activity.s(R.string.action_open))
                // Only txt and md files get the knowledge-base entry, in either letter case.
                if (file.extension.lowercase() in setOf("txt", "md"))
                    options += activity.s(R.string.lib_save_to_kb)
                options += activity.s(R.string.action_delete)
                PetChoiceMenu.show(activity, item.optString("original", file.name), options) {
                    // Matches on the label text, not the index, because the optional
                    // knowledge-base entry shifts the positions of later entries.
                    when (options[it]) {
                        activity.s(R.string.action_open) -> open(file)
                        activity.s(R.string.lib_save_to_kb) -> {
                            // Creates the kb folder on first use.
                            val root = File(NativeGame.home, "kb").apply { mkdirs() }
                            // Overwrite is true, so a kb file with the same name is replaced.
                            runCatching { file.copyTo(File(root, file.name), true) }
                                .onSuccess { activity.toast(activity.s(R.string.lib_added_kb)) }
                                .onFailure { activity.toast(activity.s(R.string.lib_save_failed)) }
                        }
                        activity.s(R.string.action_delete) -> delete("files", item, file)
                    }
                }
            }
        }
        // listFiles returns null when the folder is missing, which gives an empty list; subfolders
        // are left out.
        val workspace = File(NativeGame.home, "workspace").listFiles()?.filter { it.isFile }.orEmpty()
        // The section header appears only when there is at least one workspace file.
        if (workspace.isNotEmpty()) page.section(activity.s(R.string.lib_workspace))
        workspace.forEach { file -> page.button(file.name) { open(file) } }
    }
}
