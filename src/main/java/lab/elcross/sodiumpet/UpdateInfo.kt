/*
 * Holds one release's version, notes, mandatory flag, download locations, SHA-256 and size.
 */
package lab.elcross.sodiumpet

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val notes: String,
    val mandatory: Boolean,
    val url: String,
    val mirror: String,
    val sha256: String,
    val size: Long
)
