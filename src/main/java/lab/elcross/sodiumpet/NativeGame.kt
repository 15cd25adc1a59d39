/*
 * rows keeps a JSONArray's object entries; fillMissing copies each default whose key is absent, or
 * is null where the default isn't.
 */
package lab.elcross.sodiumpet

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.rows(): List<JSONObject> = buildList { for (i in 0 until length()) optJSONObject(i)?.let { add(it) } }

private fun JSONObject.fillMissing(defaults: JSONObject) {
    defaults.keys().forEach { key -> if (!has(key) || isNull(key) && !defaults.isNull(key)) put(key, defaults[key]) }
}
