/*
 * A Live2D skin on the Cubism user model. open reads skin.json's avatar entry (the .model3.json)
 * and everything it names: the .moc3, the expressions by Name and the motion groups with their
 * duration and loop flag, so a broken file fails the load instead of a later frame. emote and play
 * only pick from what was read. frame advances the motion clock (a finished one-shot motion
 * returns to "Idle"), sets the gaze and breath parameters, applies the expression and draws.
 */
package lab.elcross.sodiumpet

import android.content.Context
import kotlin.math.sin
import org.json.JSONObject

class CubismAvatar(private val context: Context, private val labels: IntArray) : CubismApi() {
    private class Motion(val seconds: Float, val loop: Boolean)
    private val expressions = HashMap<String, Map<String, Float>>()
    private val motions = HashMap<String, List<Motion>>()
    private var expression: Map<String, Float> = emptyMap()
    private var motion: Motion? = null
    private var motionTime = 0f
    private var time = 0f

    fun open(files: AvatarFiles, width: Int, height: Int) {
        try {
            val entry = files.json("skin.json").getJSONObject("avatar").getString("entry")
            // Paths in the model3.json are relative to its own folder.
            val folder = entry.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
            val refs = files.json(entry).getJSONObject("FileReferences")
            loadModel(files.bytes(folder + refs.getString("Moc")))
            refs.optJSONArray("Expressions")?.rows()?.forEach { item ->
                val parameters = files.json(folder + item.getString("File")).optJSONArray("Parameters")?.rows().orEmpty()
                expressions[item.getString("Name")] = parameters.associate { it.getString("Id") to it.optDouble("Value", 0.0).toFloat() }
            }
            refs.optJSONObject("Motions")?.let { groups ->
                groups.keys().forEach { group ->
                    motions[group] = groups.getJSONArray(group).rows().map { item ->
                        val meta = files.json(folder + item.getString("File")).optJSONObject("Meta") ?: JSONObject()
                        Motion(meta.optDouble("Duration", 0.0).toFloat(), meta.optBoolean("Loop"))
                    }
                }
            }
        } catch (error: Exception) {
            throw IllegalArgumentException(context.getString(labels[1]), error)
        }
        val model = requireNotNull(model)
        if (model.drawableCount == 0 || model.partCount == 0) throw IllegalArgumentException(context.getString(labels[2]))
        setupRenderer(createRendererForSize(width, height))
        play("Idle")
    }

    /** An unknown name or null clears the expression. */
    fun emote(name: String?) { expression = expressions[name].orEmpty() }

    /** Starts a random motion of the group; an unknown group leaves the current one running. */
    fun play(name: String) {
        motion = motions[name]?.randomOrNull() ?: return
        motionTime = 0f
    }

    fun frame(delta: Float, width: Int, height: Int, gazeX: Float, gazeY: Float) {
        val model = model ?: return
        time += delta; motionTime += delta
        motion?.let { if (motionTime >= it.seconds) { if (it.loop) motionTime %= it.seconds.coerceAtLeast(0.001f) else { motion = null; play("Idle") } } }
        model.setParameterValue("ParamAngleX", gazeX * 30f)
        model.setParameterValue("ParamAngleY", gazeY * 30f)
        model.setParameterValue("ParamBodyAngleX", gazeX * 10f)
        model.setParameterValue("ParamEyeBallX", gazeX)
        model.setParameterValue("ParamEyeBallY", gazeY)
        model.setParameterValue("ParamBreath", (sin(time * 2f) + 1f) / 2f)
        expression.forEach { (id, value) -> model.setParameterValue(id, value) }
        val renderer = renderer ?: return
        if (renderer.width != width || renderer.height != height) resize(width, height)
        renderer.drawModel(model)
    }

    fun dispose() = releaseModel()
}
