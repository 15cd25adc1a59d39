/*
 * Stand-in for CubismRendererAndroid of the Live2D Cubism SDK for Java: not the real library, and
 * not a renderer: it keeps the target size and draws nothing, so a Live2D skin shows an empty
 * (transparent) surface.
 */
package com.live2d.sdk.cubism.framework.rendering.android

import com.live2d.sdk.cubism.framework.model.CubismModel

class CubismRendererAndroid private constructor(var width: Int, var height: Int) {
    fun setRenderTargetSize(width: Int, height: Int) { this.width = width; this.height = height }
    /** The real renderer draws the model's meshes here. */
    fun drawModel(model: CubismModel) = Unit

    companion object {
        @JvmStatic fun create(width: Int, height: Int): Any = CubismRendererAndroid(width, height)
        /** The real renderer recompiles its shaders for a new GL context; there are none here. */
        @JvmStatic fun reloadShader() = Unit
    }
}
