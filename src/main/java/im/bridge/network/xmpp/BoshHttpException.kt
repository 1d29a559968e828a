package im.bridge.network.xmpp

/**
 * HTTP error status from the BOSH endpoint; the message carries at most the
 * first 120 characters of the response body.
 */
class BoshHttpException(val status: Int, body: String) : Exception(
    "HTTP $status from BOSH: ${body.take(120)}",
)
