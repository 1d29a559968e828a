package im.bridge.ui

/** Плотность/скорость дождя. */
enum class RainMode(
    val label: String,
    val frameDelayMs: Long,
    /** Размер ячейки сетки, sp. */
    val cellSp: Float,
    /** Длина «хвоста» падающей струи. */
    val minTrail: Int,
    val maxTrail: Int,
    /** Число оттенков. */
    val shades: Int,
) {
    /**
     * OFF has zero trail lengths and no shades; frameDelayMs 83 is about 12 frames per second.
     */
    OFF("Выкл", 0, 16f, 0, 0, 0),
    MIN("Мин", 166, 24f, 6, 12, 3),
    LOW("Эконом", 110, 20f, 8, 16, 4),
    NORMAL("Обычный", 83, 16f, 8, 24, 6),
}
