/*
 * Provides a base over the Cubism user model for the renderers to extend. It wraps render-size
 * updates, Android renderer creation and the order of teardown. Its companion builds framework
 * options whose file loader reads from the app's assets.
 */
package lab.elcross.sodiumpet

import android.content.Context
import com.live2d.sdk.cubism.framework.CubismFramework
import com.live2d.sdk.cubism.framework.model.CubismUserModel
import com.live2d.sdk.cubism.framework.rendering.android.CubismRendererAndroid
import java.io.InputStream

/** Shared Cubism user-model boilerplate for ABI-specific renderers. */
open class CubismApi : CubismUserModel() {
    /** Updates the render target size to match the GL surface. */
    fun resize(width: Int, height: Int) = setRenderTargetSize(width, height)

    /** Creates an Android renderer for the given surface size. */
    protected fun createRendererForSize(width: Int, height: Int): CubismRendererAndroid =
        CubismRendererAndroid.create(width, height) as CubismRendererAndroid

    /** Releases the renderer before the model itself. */
    protected fun releaseModel() { deleteRenderer(); delete() }

    companion object {
        fun options(context: Context) = CubismFramework.Option().apply {
            // Leading slashes are stripped because asset paths are relative, so
            // "/skins/a/model.json" opens "skins/a/model.json".
            loadFileFunction = { path -> context.assets.open(path.trimStart('/')).use(InputStream::readBytes) }
        }
    }
}
