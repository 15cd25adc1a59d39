/*
 * The chat page against the local stand-in server (stubs/server/StubServer.java): streamed
 * replies without their think part, the fallback without a key, and web search; a topic's good or
 * bad branch, the 搜索： command, the knowledge base, saving to the workspace, clearing the log, an
 * empty message and a failed request.
 */
package lab.elcross.sodiumpet

import android.app.AlertDialog
import android.widget.EditText
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val port = freePort()
    private val server = startStubServer(port)
    private val base = "http://127.0.0.1:$port"

    @After fun stop() { server.destroy() }

    @Test
    fun streamedRepliesFallbackAndSearch() {
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        val game = NativeGame
        game.write(game.profileKey("llm"), JSONObject().put("apiKey", "k").put("reasoningEffort", "low")
            .put("baseUrl", base))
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

        game.configure(JSONObject().put("searchUrl", base))
        assertTrue(PetWebSearch.search("钠").contains("钠"))
        server.destroy(); server.waitFor()
        assertEquals("", PetWebSearch.search("钠"))
    }

    @Test
    fun topicSearchKnowledgeSaveClearAndFailure() {
        val activity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
        val game = freshGame()
        game.write(game.profileKey("llm"), JSONObject().put("apiKey", "k").put("baseUrl", base))
        game.configure(JSONObject().put("searchUrl", base))
        activity.navigate("chat")
        val root = activity.window.decorView
        val log = { game.read(game.profileKey("chatlog")) as JSONArray }

        val mood = game.stats.optDouble("mood")
        button(root, activity.getString(R.string.chat_choose_topic)).performClick()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val label = menu.items[0].toString()
        menu.clickOnItem(0)
        val topic = JSONObject(activity.resources.openRawResource(R.raw.chat_dialogue).bufferedReader().readText())
            .getJSONObject("presets").getJSONArray(if (game.normal) "normal" else "chemistry").rows()
            .first { it.getString(if (game.normal) "textNormal" else "text") == label }
        val reply = log().getJSONObject(1).getString("text")
        val good = reply == topic.getString("replyGood")
        assertEquals(topic.getString(if (good) "replyGood" else "replyBad"), reply)
        val branch = topic.getJSONObject(if (good) "good" else "bad")
        assertEquals(branch.getString("toast"), ShadowToast.getTextOfLatestToast())
        assertEquals((mood + branch.optDouble("mood", 0.0)).coerceIn(0.0, game.cap.toDouble()), game.stats.optDouble("mood"), 1e-6)
        button(root, activity.getString(R.string.chat_choose_topic)).performClick()
        assertFalse(label in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })

        fun reply(text: String, part: String): String {
            say(activity, text)
            return waitFor(15_000) { texts(root).firstOrNull { part in it } }
        }
        assertTrue("结果 1: 钠 是什么" in reply("搜索：钠 是什么", "总结回答这个问题：「钠 是什么」"))
        File(game.home, "kb").apply { mkdirs() }.resolve("01_guide.md").writeText("金属钠要保存在煤油里。")
        reply("钠应该怎么保存？", "参考了【知识库参考】【guide】【联网搜索结果】")
        File(game.home, "kb").deleteRecursively()
        val saved = reply("把这段保存为 notes.md", "收到「把这段保存为 notes.md」")
        assertEquals(activity.getString(R.string.chat_saved_workspace_fmt, "notes.md"), ShadowToast.getTextOfLatestToast())
        assertEquals(saved, File(game.home, "workspace/notes.md").readText())
        button(root, activity.getString(R.string.chat_clear_log)).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, log().length())

        say(activity, "   ")
        assertEquals(0, log().length())
        game.configure(JSONObject().put("searchUrl", "http://127.0.0.1:${freePort()}"))
        reply("搜索：钠", "没查到诶")
        game.write(game.profileKey("llm"), JSONObject().put("apiKey", "k").put("baseUrl", "$base/update"))
        say(activity, "在吗")
        assertEquals(activity.getString(R.string.chat_reply_failed_fmt, "HTTP 404"),
            waitFor(15_000) { ShadowToast.getTextOfLatestToast()?.takeIf { "HTTP" in it } })
    }

    private fun say(activity: UiActivity, text: String) {
        val root = activity.window.decorView
        allViews(root).filterIsInstance<EditText>().first().setText(text)
        button(root, activity.getString(R.string.chat_send)).performClick()
        ShadowLooper.idleMainLooper()
    }
}
