/*
 * Builds the avatar renderer according to the name of the native library directory. Only an "arm"
 * directory makes it try the ARMv7 class from the separate dex, which is constructed reflectively
 * with the same three arguments.
 */
package lab.elcross.sodiumpet

import android.content.Context
import java.io.File

/** Picks the renderer for the device ABI, loading the ARMv7 build from its own dex and falling back to the bundled one. */
fun createAvatarRenderer(context: Context, status: (String?) -> Unit): PetAvatarRenderer {
    // Both renderer builds receive the same string resource ids, in this order.
    val text = intArrayOf(R.string.avatar_load_failed_fmt, R.string.avatar_cubism_unreadable, R.string.avatar_no_visible_layers)
    if (File(context.applicationInfo.nativeLibraryDir).name != "arm") return NativeAvatarRenderer(context, status, text)
    return runCatching {
        Armv7Renderer.load(context)
            .getConstructor(Context::class.java, Function1::class.java, IntArray::class.java)
            .newInstance(context, status, text) as PetAvatarRenderer
    }.getOrNull() ?: NativeAvatarRenderer(context, status, text)
}
