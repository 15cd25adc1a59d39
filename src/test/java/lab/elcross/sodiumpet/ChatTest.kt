/*
 * The chat page against the local stand-in server (stubs/server/StubServer.java): streamed
 * replies without their think part, the fallback without a key, and web search.
 */
package lab.elcross.sodiumpet

import android.widget.EditText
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
    private val port = freePort()
    private val server = startStubServer(port)

    @After fun stop() { server.destroy() }

    @Test
    fun streamedRepliesFallbackAndSearch() {
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        val game = NativeGame
        game.write(game.profileKey("llm"), JSONObject().put("apiKey", "k").put("reasoningEffort", "low")
            .put("baseUrl", "http://127.0.0.1:$port"))
        activity.navigate("chat")
        for (text in listOf("你好", "钠在哪")) {
            say(activity, text)
            waitFor(15_000) { texts(activity.window.decorView).firstOrNull { it.contains("收到「$text」") } }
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
        allViews(root).filterIsInstance<EditText>().first().setText(text)
        button(root, activity.getString(R.string.chat_send)).performClick()
        ShadowLooper.idleMainLooper()
    }
}
