/*
 * The chat page against the local stand-in server (stubs/server/StubServer.java): streamed
 * replies without their think part, the fallback without a key, and web search.
 */
package lab.elcross.sodiumpet

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/server/StubServer.java", "$port").inheritIO().start()

    @After fun stop() { server.destroy() }

    @Test
    fun streamedRepliesFallbackAndSearch() {
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(200)
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        val game = NativeGame
        game.write(game.profileKey("llm"), JSONObject().put("apiKey", "k").put("reasoningEffort", "low")
            .put("baseUrl", "http://127.0.0.1:$port"))
        activity.navigate("chat")
        for (text in listOf("你好", "钠在哪")) {
            say(activity, text)
            assertTrue(waitFor(activity) { it.any { line -> line.contains("收到「$text」") } })
        }
        assertFalse(texts(activity.window.decorView).any { it.contains("<think>") || it.contains("这句话有") })

        game.write(game.profileKey("llm"), JSONObject())
        say(activity, "在吗")
        val fallback = listOf("嗯嗯，我在听！", "今天也要好好照顾我哦。", "这个问题……等我想想。", "你说什么我都喜欢听。")
        assertTrue(texts(activity.window.decorView).any { it in fallback })

        game.configure(JSONObject().put("searchUrl", "http://127.0.0.1:$port"))
        assertTrue(PetWebSearch.search("钠").contains("钠"))
        server.destroy(); server.waitFor()
        assertEquals("", PetWebSearch.search("钠"))
    }

    private fun say(activity: UiActivity, text: String) {
        val root = activity.window.decorView
        all(root).filterIsInstance<EditText>().first().setText(text)
        all(root).filterIsInstance<Button>().first { it.text == activity.getString(R.string.chat_send) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun waitFor(activity: UiActivity, check: (List<String>) -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (check(texts(activity.window.decorView))) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = all(view).filterIsInstance<TextView>().map { it.text.toString() }
}
