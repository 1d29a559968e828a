package im.bridge.ui.markdown

/** 블록 수준 토큰 */
sealed class MdBlock {
    data class Paragraph(val text: String) : MdBlock()
    /** 인용 */
    data class Quote(val text: String) : MdBlock()
    /** 제목 */
    data class Heading(val level: Int, val text: String) : MdBlock()
    /** 수평선 */
    data object Rule : MdBlock()
    data class Code(val lang: String, val code: String, val closed: Boolean) : MdBlock()
    /** 목록 항목 묶음 */
    data class Bullets(val items: List<ListItem>) : MdBlock()
    data class Think(val text: String, val closed: Boolean) : MdBlock()
    /** 표. 헤더는 rows와 별도로 header에 담김 */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock()
    /**
     * ListItem does not extend MdBlock, so an exhaustive when over MdBlock never needs a branch
     * for it; items are held by Bullets.
     */
    data class ListItem(val depth: Int, val marker: String, val text: String)
}
