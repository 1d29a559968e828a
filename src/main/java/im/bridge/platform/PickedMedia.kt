package im.bridge.platform

/** A picked or recorded file: uri is a content:// URI, a file: URI or an absolute path. */
data class PickedFile(val name: String, val uri: String, val size: Long)

data class PickedContact(val name: String, val phone: String)

data class GeoLocation(val latitude: Double, val longitude: Double, val label: String)
