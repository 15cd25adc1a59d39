package lab.elcross.sodiumpet

/** App UI 主题色组 */
data class PetColors(
    val night: Boolean,
    val bg: Int,
    val surface: Int,
    val surface2: Int,
    val onSurface: Int,
    val onVariant: Int,
    val outline: Int,
    val accent: Int,
    val onAccent: Int,
)
