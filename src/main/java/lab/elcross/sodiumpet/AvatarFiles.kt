/*
 * Reads a skin's files by relative path and keeps every lookup inside that skin's folder. It
 * prefers the copy under the app's files directory, falls back to the same path in assets, and can
 * parse the result as JSON.
 */
package lab.elcross.sodiumpet

import android.content.Context
import java.io.File
import java.io.InputStream
import org.json.JSONObject

/** Resolves skin files from private app storage with a bundled-asset fallback. */
class AvatarFiles(private val context: Context, skinId: String) {
    private val path = "skins/$skinId"
    private val folder = File(context.filesDir, "pet/$path").canonicalFile
    init {
        // Rejects separators and dot names so that skinId stays a single path segment.
        require(skinId.isNotBlank() && '/' !in skinId && '\\' !in skinId && skinId != ".." && skinId != ".")
    }
    fun bytes(relative: String): ByteArray {
        val file = File(folder, relative).canonicalFile
        // Canonical paths resolve "..", so a path like "../x" lands outside the folder and fails
        // the prefix check.
        require(file.path.startsWith(folder.path + File.separator) && !relative.startsWith('/'))
        return if (file.isFile) file.readBytes() else context.assets.open("$path/$relative").use(InputStream::readBytes)
    }
    fun json(relative: String) = JSONObject(bytes(relative).toString(Charsets.UTF_8))
}
