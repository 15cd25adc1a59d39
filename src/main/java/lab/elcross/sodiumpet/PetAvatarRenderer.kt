/*
 * Extends the GLSurfaceView renderer with named motion, expression and selection calls, gaze,
 * release.
 */
package lab.elcross.sodiumpet

import android.opengl.GLSurfaceView

interface PetAvatarRenderer : GLSurfaceView.Renderer {
    fun motion(name: String)
    fun expression(name: String?)
    fun select(id: String)
    fun lookAt(x: Float, y: Float)
    fun release()
}
