/*
 * Stand-in for CubismFramework of the Live2D Cubism SDK for Java: not the real library. It only
 * records the start-up options and the started/initialized state; the file loader is kept for
 * callers that read through the framework.
 */
package com.live2d.sdk.cubism.framework

object CubismFramework {
    class Option {
        /** Reads a file by path and returns its bytes. */
        @JvmField var loadFileFunction: ((String) -> ByteArray)? = null
    }

    private var option: Option? = null
    private var initialized = false

    /** Returns false when already started. */
    @JvmStatic fun startUp(option: Option?): Boolean {
        if (this.option != null) return false
        this.option = option ?: Option(); return true
    }
    @JvmStatic fun isStarted() = option != null
    @JvmStatic fun initialize() { check(isStarted()) { "CubismFramework.startUp must run first" }; initialized = true }
    @JvmStatic fun isInitialized() = initialized
}
