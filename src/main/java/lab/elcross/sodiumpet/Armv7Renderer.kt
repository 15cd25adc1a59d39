/*
 * Loads a separately packaged renderer class for 32-bit ARM devices from an asset dex and keeps
 * the loaded class for later calls. The dex is copied into the code cache under a name built from
 * its content hash, written read-only, and renamed into place. A filtering parent loader then
 * makes the dex supply its own Cubism and renderer classes.
 */
package lab.elcross.sodiumpet

import android.content.Context
import dalvik.system.DexClassLoader
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

object Armv7Renderer {
    private var renderer: Class<*>? = null

    @Synchronized
    fun load(context: Context): Class<*> = renderer ?: run {
        val bytes = context.assets.open("cubism-armv7.dex").use(InputStream::readBytes)
        val sha256 = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // Naming the copy by its digest means a changed asset gets a new file, while an unchanged
        // asset reuses the existing copy across launches.
        val cached = File(context.codeCacheDir, "cubism-$sha256.dex")
        if (!cached.isFile) {
            val temporary = File.createTempFile("cubism-", ".dex", context.codeCacheDir)
            try {
                temporary.outputStream().use {
                    // The file is made read-only while its stream is still open, so the write
                    // still succeeds, because newer Android releases reject writable dynamically
                    // loaded dex files.
                    check(temporary.setReadOnly())
                    it.write(bytes)
                }
                // A failed rename is accepted only when the target file already exists.
                check(temporary.renameTo(cached) || cached.isFile)
            } finally {
                // After a successful rename the temporary path no longer exists, so this only
                // removes a leftover copy.
                temporary.delete()
            }
        }
        val packagePrefix = "lab.elcross.sodiumpet."
        // Hides the Cubism classes of the main APK so the dex loads its own ARMv7 build.
        val parent = object : ClassLoader(context.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                if (name.startsWith("com.live2d.") ||
                    name.startsWith("${packagePrefix}NativeAvatarRenderer") ||
                    name.startsWith("${packagePrefix}Cubism")
                ) {
                    throw ClassNotFoundException(name)
                }
                return super.loadClass(name, resolve)
            }
        }
        DexClassLoader(
            cached.path,
            context.codeCacheDir.path,
            context.applicationInfo.nativeLibraryDir,
            parent,
        ).loadClass("lab.elcross.sodiumpet.NativeAvatarRenderer").also { renderer = it }
    }
}
