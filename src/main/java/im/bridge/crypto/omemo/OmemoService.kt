package im.bridge.crypto.omemo

fun aesGcmUrl(httpsUrl: String, fragment: String): String {
    val stripped = httpsUrl.substringAfter("://").substringBefore('#')
    return "aesgcm://$stripped#$fragment"
}

fun aesGcmDownloadUrl(aesgcmUrl: String): String =
    "https://" + aesgcmUrl.removePrefix("aesgcm://").substringBefore('#')
