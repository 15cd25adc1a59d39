/*
 * What the tests share: a fresh game, walking a window's views, clicking a button by its label, waiting on the
 * main looper, and running the stand-in server (stubs/server/StubServer.java) on a free port.
 */
package lab.elcross.sodiumpet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * NativeGame outlives each test's application and keeps its first home: drops the catalog.json and
 * mods that earlier tests left there and plays a new profile.
 */
internal fun freshGame() = NativeGame.apply {
    File(home, "catalog.json").delete(); File(home, "mods").deleteRecursively(); reloadCatalog()
    switchProfile(createProfile("测试"))
}

internal fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

internal fun texts(view: View) = allViews(view).filterIsInstance<TextView>().map { it.text.toString() }

internal fun button(view: View, label: String) = allViews(view).filterIsInstance<Button>().first { it.text.toString() == label }

/** Idles the main looper until [get] gives a value, failing after [millis]. */
internal fun <T> waitFor(millis: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

internal fun freePort() = ServerSocket(0).use { it.localPort }

/** Starts the stand-in server on [port] with the further [args] and returns once it accepts connections. */
internal fun startStubServer(port: Int, vararg args: String): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "stubs/server/StubServer.java", "$port", *args)
        .redirectErrorStream(true).redirectOutput(File("target/stubserver.log")).start()
    waitFor(30_000) { runCatching { Socket("127.0.0.1", port).close() }.getOrNull() }
    return process
}
