/*
 * Does keyword search over text files in the kb folder. Queries become whole words plus
 * two-character slices. Each file is scored by which terms appear and how early, and the best
 * files come back as excerpts labelled with cleaned names.
 */
package lab.elcross.sodiumpet

import java.io.File

/**
 * 轻量本地知识库：对 kb 目录里的文本文件做朴素的关键词匹配。
 */
object PetKnowledge {
    private val textExtensions = setOf(
        "md", "txt", "json", "csv", "log", "html", "htm", "yml", "yaml", "js", "ts", "py", "java", "cpp", "c", "h"
    )

    fun dir(): File = File(NativeGame.home, "kb")

    fun files(): List<File> = dir().listFiles()
        .orEmpty()
        .filter { it.isFile && it.extension.lowercase() in textExtensions }
        .sortedBy { it.name }

    /**
     * Removes a leading run of eight or more digits, then a short numbered prefix, then the
     * extension: "12345678-01_guide.md" becomes "guide".
     */
    fun cleanName(name: String): String = name
        .replace(Regex("^\\d{8,}[-_]?"), "")
        .replace(Regex("^\\d{1,3}[-_]"), "")
        .replace(Regex("\\.(md|txt|json|csv|log|html?|ya?ml|js|ts|py|java|cpp|c|h)$", RegexOption.IGNORE_CASE), "")

    fun index(): String = files().joinToString("、") { cleanName(it.name) }

    private fun terms(query: String): Set<String> {
        val raw = query.split(Regex("[\\s，。？！、,.!?；;：:]+")).map { it.trim() }.filter { it.length >= 2 }
        val out = linkedSetOf<String>()
        raw.forEach { t ->
            out += t
            // Words longer than four characters also add every overlapping two-character slice, so
            // "abcde" adds ab, bc, cd and de, which lets text without spaces match in part.
            if (t.length > 4) for (i in 0..(t.length - 2)) out += t.substring(i, i + 2)
        }
        return out
    }

    fun search(query: String, maxDocs: Int = 5): String {
        data class Hit(val file: File, val text: String, val score: Int)

        val ts = terms(query)
        if (ts.isEmpty()) return ""
        val hits = files().mapNotNull { f ->
            val text = runCatching { f.bufferedReader().use { it.readText().take(20_000) } }.getOrNull() ?: return@mapNotNull null
            var score = 0
            val lower = text.lowercase()
            for (t in ts) {
                val idx = lower.indexOf(t.lowercase())
                // A term found in the first 200 characters scores 3 and a later one scores 1. Each
                // term counts once per file.
                if (idx >= 0) score += if (idx < 200) 3 else 1
            }
            if (score <= 0) null else Hit(f, text, score)
        }.sortedByDescending { it.score }.take(maxDocs)
        if (hits.isEmpty()) return ""
        return hits.joinToString("\n\n") { h ->
            // 每篇只取第一个命中词附近的一小段，未命中时取开头。
            val excerpt = ts.firstNotNullOfOrNull { t ->
                val i = h.text.lowercase().indexOf(t.lowercase())
                // The excerpt runs from 200 characters before to 900 after the first query term,
                // in query order, that the file contains.
                if (i < 0) null else h.text.substring((i - 200).coerceAtLeast(0), (i + 900).coerceAtMost(h.text.length))
            } ?: h.text.take(1_100)
            "【${cleanName(h.file.name)}】\n$excerpt"
        }
    }
}
