package im.bridge.ui

import kotlin.random.Random

/** Состояние потоков — чистые массивы Int (без аллокаций на кадр). */
internal class RainState(private val mode: RainMode) {
    private var cols = 0
    private var rows = 0

    /** y головы каждой струи (в строках). */
    var heads = IntArray(0)
    var lengths = IntArray(0)
    private var speeds = IntArray(0)
    private var ticks = IntArray(0)

    /** Индекс глифа каждой ячейки. */
    private var cells = IntArray(0)

    /**
     * Inclusive range: NORMAL gives 8..24, and OFF always gives 0.
     */
    private fun newTrail(): Int =
        mode.minTrail + Random.nextInt(mode.maxTrail - mode.minTrail + 1)

    fun ensure(c: Int, r: Int) {
        if (c == cols && r == rows) return
        cols = c; rows = r
        // Heads start above the top, e.g. r = 40 gives -39..0, so columns enter staggered. r must
        // be positive, because nextInt(0) throws.
        heads = IntArray(c) { -Random.nextInt(r) }
        lengths = IntArray(c) { newTrail() }
        // Each column moves one row every 1 to 3 step calls.
        speeds = IntArray(c) { Random.nextInt(3) + 1 }
        ticks = IntArray(c)
        cells = IntArray(c * r) { Random.nextInt(RAIN_GLYPH_COUNT) }
    }

    /** Шаг симуляции: двигать головы, перебрасывать ушедшие за край. */
    fun step(totalRows: Int) {
        for (col in 0 until cols) {
            if (++ticks[col] >= speeds[col]) {
                ticks[col] = 0
                heads[col]++
                if (heads[col] - lengths[col] > totalRows) {
                    heads[col] = -Random.nextInt(totalRows / 2 + 1)
                    lengths[col] = newTrail()
                    speeds[col] = Random.nextInt(3) + 1
                }
            }
        }
        // случайный «треск» матрицы — несколько ячеек меняют глиф за кадр
        repeat(cols / 2 + 1) {
            // Glyph indices are always 0..59. Needs a non-empty grid from ensure, because
            // nextInt(0) throws.
            cells[Random.nextInt(cells.size)] = Random.nextInt(RAIN_GLYPH_COUNT)
        }
    }

    /**
     * Row-major: with cols = 30, (2, 3) reads index 92.
     */
    fun glyphAt(col: Int, row: Int): Int = cells[row * cols + col]
}
