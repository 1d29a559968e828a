package im.bridge.webrtc

import im.bridge.crypto.OmemoCrypto

/**
 * Call Security Code — short authentication string (SAS) for a call.
 *
 * Both peers compute this from the DTLS fingerprints in the local and
 * remote SDP. The result does not depend on which side is local.
 */
object CallSecurityCode {

    /**
     * Exactly 64 entries, so every 6-bit index (0–63) is valid. Reordering or resizing changes
     * every code.
     */
    private val EMOJI: List<String> = listOf(
        "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC30", "\uD83E\uDD8A", "\uD83D\uDC3B", "\uD83D\uDC3C", "\uD83D\uDC28",
        "\uD83D\uDC2F", "\uD83E\uDD81", "\uD83D\uDC2E", "\uD83D\uDC37", "\uD83D\uDC38", "\uD83D\uDC35", "\uD83D\uDC14", "\uD83D\uDC27",
        "\uD83D\uDC22", "\uD83D\uDC19", "\uD83E\uDD8B", "\uD83D\uDC1D", "\uD83D\uDC33", "\uD83D\uDC2C", "\uD83E\uDD80", "\uD83D\uDC0C",
        "\uD83C\uDF35", "\uD83C\uDF32", "\uD83C\uDF3B", "\uD83C\uDF44", "\uD83C\uDF19", "\u2B50", "\uD83D\uDD25", "\uD83C\uDF08",
        "\u2744\uFE0F", "\u2602\uFE0F", "\u26A1", "\uD83C\uDF4E", "\uD83C\uDF4C", "\uD83C\uDF47", "\uD83C\uDF53", "\uD83C\uDF52",
        "\uD83C\uDF4B", "\uD83E\uDD55", "\uD83C\uDF3D", "\uD83C\uDF55", "\uD83C\uDF69", "\uD83C\uDF82", "\u2615", "\uD83C\uDF88",
        "\uD83C\uDF81", "\u26BD", "\uD83C\uDFC0", "\uD83C\uDFB8", "\uD83C\uDFBA", "\uD83D\uDE97", "\uD83D\uDEB2", "\u2708\uFE0F",
        "\uD83D\uDE80", "\u26F5", "\uD83C\uDFE0", "\u23F0", "\uD83D\uDD11", "\uD83D\uDD14", "\uD83D\uDCDA", "\u270F\uFE0F",
    )

    /**
     * Extract fingerprint tuples ("<hash> <hex>") from SDP lines.
     */
    fun fingerprints(sdp: String): Set<String> =
        sdp.lines()
            .asSequence()
            .map { it.trim() }
            .filter { it.startsWith("a=fingerprint:") }
            .mapNotNull { line ->
                val parts = line.removePrefix("a=fingerprint:")
                    .trim()
                    .split(' ', limit = 2)
                // Lines with no hex part after the hash name are dropped. The hash name is
                // lowercased and the hex uppercased, so case differences between peers don't
                // change the code.
                if (parts.size == 2) {
                    "${parts[0].lowercase()} ${parts[1].trim().uppercase()}"
                } else {
                    null
                }
            }
            .toSet()

    /**
     * Compute a 5-emoji security code from the local and remote SDPs.
     * Returns null if fingerprints are missing.
     */
    fun compute(localSdp: String, remoteSdp: String): String? {
        val localFps = fingerprints(localSdp)
        val remoteFps = fingerprints(remoteSdp)
        // If either side has no fingerprint, no code is returned rather than one computed from
        // partial input.
        if (localFps.isEmpty() || remoteFps.isEmpty()) return null

        // Order-independent: join each side's sorted fingerprints, then sort the pair.
        val localStr = localFps.sorted().joinToString(",")
        val remoteStr = remoteFps.sorted().joinToString(",")
        // Sorting the pair makes the input identical whichever peer is local.
        val sorted = listOf(localStr, remoteStr).sorted()
        val inputString = "bridge-call-sas-v1|${sorted.joinToString("|")}"

        val hash = OmemoCrypto.sha256(inputString.toByteArray())
        // Use first 4 bytes as base for 5 × 6-bit indexes
        var value = 0L
        for (i in 0..3) {
            // Masking with 0xFF stops negative bytes from sign-extending. Four bytes give a 32-bit
            // value.
            value = (value shl 8) or (hash[i].toLong() and 0xFF)
        }
        // Extract 5 × 6-bit values from the 32-bit value (MSB first)
        val indices = IntArray(5) { i ->
            val shift = (32 - (i + 1) * 6) // 26, 20, 14, 8, 2
            ((value shr shift) and 0x3F).toInt()
        }
        // Uses 30 of the 32 bits; the lowest 2 are dropped.
        return indices.joinToString(" ") { idx -> EMOJI[idx] }
    }
}
