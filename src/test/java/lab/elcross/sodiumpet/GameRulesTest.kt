/*
 * The care game's rules through NativeGame as the app joins it (PetApplication runs init): actions
 * and cooldowns, work and levels, achievements, mod validation and the catalog merge.
 */
package lab.elcross.sodiumpet

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val game get() = freshGame()

    @Test
    fun actionsCooldownsAndShop() {
        val g = game
        assertEquals("被摸了摸头", g.action("pet"))
        assertEquals(74.0, g.stats.optDouble("mood"), 0.0)
        assertEquals("再摸就秃了", g.action("pet"))
        assertEquals("休息了一会儿", g.action("rest"))
        assertTrue(g.action("rest").startsWith("还要等 "))
        // The liked oil gives 35 × 1.2 = 42 paraffin, clamped at the cap of 100; exp is price / 4.
        assertEquals("使用了煤油", g.action("use", "oil"))
        assertEquals(100.0, g.stats.optDouble("paraffin"), 0.0)
        assertEquals(4L, g.state.optLong("exp"))
        assertEquals("背包里没有了", g.action("use", "oil"))
        assertEquals("购买了小烧瓶", g.action("buy", "flask"))
        assertEquals("购买了小烧瓶", g.action("buy", "flask"))
        assertEquals("金币不够啦", g.action("buy", "flask"))
        assertEquals(20L, g.state.optLong("money"))
        assertEquals("领取每日礼包 +30", g.action("daily:gift"))
        assertEquals("今天的礼包已经领过了", g.action("daily:gift"))
        val sale = g.special()
        g.action("daily:buy")
        assertEquals(50L - g.discount(sale), g.state.optLong("money"))
        assertEquals("未知操作", g.action("dance"))
    }

    @Test
    fun workLevelsAndAchievements() {
        val g = game
        assertEquals("需要 Lv.3", g.action("work", "tutor"))
        assertEquals("开始滴定实验（×1）", g.action("work", """{"id":"titration","mult":5}"""))
        assertEquals("已经有进行中的活动", g.action("work", "titration"))
        assertEquals("已取消当前活动", g.action("canceljob"))
        assertEquals("当前没有进行中的活动", g.action("canceljob"))
        g.action("work", "titration")
        g.state.getJSONObject("job").put("endAt", 0)
        g.tick()
        assertEquals(125L, g.state.optLong("money"))
        assertTrue(g.state.isNull("job"))
        assertEquals(115L, g.xpAt(3))
        g.state.put("exp", g.xpAt(12))
        assertEquals(12, g.level)
        assertEquals(110, g.cap)
        assertEquals("开始化学辅导（×4）", g.action("work", """{"id":"tutor","mult":8}"""))
        val done = g.state.getJSONObject("achievements")
        assertTrue(done.has("first_job") && done.has("lv5"))
        assertFalse(done.has("job10"))
    }

    @Test
    fun modsValidateAndMerge() {
        val g = game
        assertEquals("items 第 1 项缺少 name", g.validateMod(JSONObject("""{"items":[{"id":"x"}]}""")))
        assertEquals("removeItems 需要字符串数组", g.validateMod(JSONObject("""{"removeItems":[1]}""")))
        assertEquals("levels 需要对象", g.validateMod(JSONObject("""{"levels":[]}""")))
        assertNull(g.validateMod(JSONObject("""{"items":[{"id":"ice","name":"冰"}]}""")))
        File(g.home, "catalog.json").writeText("""{"items":[],"removeItems":["battery"]}""")
        val mods = File(g.home, "mods").apply { mkdirs() }
        File(mods, "a.json").writeText("""{"items":[{"id":"oil","name":"煤油","price":99},{"id":"ice","name":"冰"}],"removeJobs":["tutor"]}""")
        File(mods, "b.json").writeText("{bad")
        g.reloadCatalog()
        val items = g.items.associateBy { it.optString("id") }
        assertEquals(99, items.getValue("oil").optInt("price"))
        assertTrue("ice" in items && "battery" !in items && "riceball" in items)
        assertEquals(15, g.baseItems.first { it.optString("id") == "oil" }.optInt("price"))
        assertFalse(g.jobs.any { it.optString("id") == "tutor" })
        assertEquals("不是有效的 JSON 对象", g.modErrors["b.json"])
    }
}
