package im.bridge.network.xmpp

import kotlin.comparisons.compareValues

/** TURN credential preference: secure `turns` entries (0) before all others (1). */
class TurnCredentialOrder : Comparator<Map<*, *>> {
    /**
     * A missing or non-"turns" type ranks 1; ties keep input order under a stable sort.
     */
    override fun compare(left: Map<*, *>, right: Map<*, *>): Int =
        compareValues(if (left["type"] != "turns") 1 else 0, if (right["type"] != "turns") 1 else 0)
}
