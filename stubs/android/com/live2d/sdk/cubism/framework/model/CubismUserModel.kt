/*
 * Stand-in for CubismUserModel and CubismModel of the Live2D Cubism SDK for Java: not the real
 * library. loadModel reads a .moc3 the way its header lays it out: "MOC3", a version byte, an
 * endian flag, then at offset 64 the section table whose first entry points to the count table
 * (parts at index 0, art meshes, i.e. drawables, at index 4, parameters at 5). Anything else throws.
 * The model keeps parameter values by id; nothing is deformed, and the renderer draws nothing.
 */
package com.live2d.sdk.cubism.framework.model

import com.live2d.sdk.cubism.framework.rendering.android.CubismRendererAndroid
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CubismModel(val partCount: Int, val drawableCount: Int, val parameterCount: Int) {
    private val values = HashMap<String, Float>()
    fun getParameterValue(id: String) = values[id] ?: 0f
    fun setParameterValue(id: String, value: Float) { values[id] = value }
    fun addParameterValue(id: String, value: Float) { values[id] = getParameterValue(id) + value }

    companion object {
        fun read(moc: ByteArray): CubismModel {
            require(moc.size >= 128 && String(moc, 0, 4, Charsets.US_ASCII) == "MOC3") { "Not a moc3 file" }
            require(moc[4] >= 1) { "Unknown moc3 version ${moc[4]}" }
            val buffer = ByteBuffer.wrap(moc).order(if (moc[5].toInt() == 0) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
            val counts = buffer.getInt(64)
            require(counts in 64..moc.size - 24) { "Broken moc3 section table" }
            val (parts, drawables, parameters) = intArrayOf(0, 4, 5).map { buffer.getInt(counts + it * 4) }
            require(parts >= 0 && drawables >= 0 && parameters >= 0) { "Broken moc3 counts" }
            return CubismModel(parts, drawables, parameters)
        }
    }
}

open class CubismUserModel {
    var model: CubismModel? = null; private set
    var renderer: CubismRendererAndroid? = null; private set

    protected fun loadModel(buffer: ByteArray) { model = CubismModel.read(buffer) }
    protected fun setupRenderer(renderer: CubismRendererAndroid) { this.renderer = renderer }
    fun setRenderTargetSize(width: Int, height: Int) { renderer?.setRenderTargetSize(width, height) }
    fun deleteRenderer() { renderer = null }
    fun delete() { model = null }
}
