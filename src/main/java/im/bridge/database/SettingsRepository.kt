/*
 * Saves and restores the app's settings as flat key/value entries in a PlatformSettingsStorage.
 * The settings cover the server connection, a custom proxy, login state, appearance and the user
 * profile. Each setting has one string key in the companion. Load methods read with a default and
 * replace blank, non-positive or unparseable values, while save methods write each field as given.
 * The connection config is one object spread over many keys, and saveCredentials writes some of
 * the same keys (host, port, JID), so a later call of either path overwrites the other's values.
 * getLocalProxyPort and isLoggedIn compute their answers from stored values instead of storing
 * them.
 */
package im.bridge.database

import androidx.compose.ui.graphics.Color
import im.bridge.network.proxy.CustomProxy
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.ui.ThemeMode

/**
 * Keeps no cache, so every load reads storage again and sees the latest save at once.
 */
class SettingsRepository(val storage: PlatformSettingsStorage) {

    /**
     * These key strings decide where values live in storage, so changing one makes values saved
     * under the old string unreadable.
     */
    companion object {
        private const val KEY_SERVER_HOST = "cfg_server_host"
        private const val KEY_SERVER_PORT = "cfg_server_port"
        private const val KEY_PROXY_ENABLED = "cfg_proxy_enabled"
        private const val KEY_WEBPROXY_CALL_ENABLED = "cfg_webproxy_call_enabled"
        private const val KEY_PROXY_MODE = "cfg_proxy_mode"
        private const val KEY_USER_JID = "cfg_user_jid"
        private const val KEY_USER_PASSWORD = "cfg_user_password"
        private const val KEY_IS_LOGGED_IN = "cfg_is_logged_in"
        
        private const val KEY_CUSTOM_PROXY_TYPE = "cfg_cproxy_type"
        private const val KEY_CUSTOM_PROXY_HOST = "cfg_cproxy_host"
        private const val KEY_CUSTOM_PROXY_PORT = "cfg_cproxy_port"
        private const val KEY_CUSTOM_PROXY_USER = "cfg_cproxy_user"
        private const val KEY_CUSTOM_PROXY_SECRET = "cfg_cproxy_secret"
        private const val KEY_CUSTOM_PROXY_TLS = "cfg_cproxy_tls"
        private const val KEY_CUSTOM_PROXY_SNI = "cfg_cproxy_sni"
        private const val KEY_BRIDGE_KEY = "cfg_bridge_key"

        private const val KEY_THEME_MODE = "cfg_theme_mode"
        private const val KEY_THEME_OLED = "cfg_theme_oled"
        private const val KEY_THEME_ACCENT = "cfg_theme_accent_argb"
        /**
         * Packed as 0xAARRGGBB; toInt keeps the low 32 bits, so with alpha 0xFF the Int is
         * negative.
         */
        private const val DEFAULT_ACCENT_ARGB = 0xFF008069.toInt()

        private const val KEY_MONOCHROME_ICONS = "cfg_monochrome_icons"
        private const val KEY_ANTIDPI_SNI_ENABLED = "cfg_antidpi_sni_enabled"
        private const val KEY_SELECTED_SNI = "cfg_selected_sni"
        private const val KEY_USER_AVATAR_PATH = "cfg_user_avatar_path"
        private const val KEY_USER_NICKNAME = "cfg_user_nickname"
        private const val KEY_USER_STATUS_TEXT = "cfg_user_status_text"
    }

    // ----- ServerConnectionConfig -----

    fun loadConnectionConfig(): ServerConnectionConfig {
        // The getString default only covers a missing key; ifBlank and takeIf also fix stored
        // values, so a saved host of "  " becomes "chat.example" and a saved port of 0 or -1
        // becomes 443.
        return ServerConnectionConfig(
            serverHost = storage.getString(KEY_SERVER_HOST, "chat.example").ifBlank { "chat.example" },
            serverPort = storage.getInt(KEY_SERVER_PORT, 443).takeIf { it > 0 } ?: 443,
            isProxyEnabled = storage.getBoolean(KEY_PROXY_ENABLED, true),
            isWebProxyCallEnabled = storage.getBoolean(KEY_WEBPROXY_CALL_ENABLED, false),
            proxyMode = try {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // constant, so an unknown name falls back to BRIDGE_DEFAULT instead of failing the
                // whole load.
                ProxyMode.valueOf(storage.getString(KEY_PROXY_MODE, ProxyMode.BRIDGE_DEFAULT.name))
            } catch (e: Exception) {
                ProxyMode.BRIDGE_DEFAULT
            },
            customProxy = CustomProxy(
                type = try {
                    // Same fallback for the proxy type: an unknown stored name gives SOCKS5.
                    ProxyType.valueOf(storage.getString(KEY_CUSTOM_PROXY_TYPE, ProxyType.SOCKS5.name))
                } catch (e: Exception) {
                    ProxyType.SOCKS5
                },
                host = storage.getString(KEY_CUSTOM_PROXY_HOST, "127.0.0.1").ifBlank { "127.0.0.1" },
                port = storage.getInt(KEY_CUSTOM_PROXY_PORT, 1080).takeIf { it > 0 } ?: 1080,
                username = storage.getString(KEY_CUSTOM_PROXY_USER, ""),
                secret = storage.getString(KEY_CUSTOM_PROXY_SECRET, ""),
                useTls = storage.getBoolean(KEY_CUSTOM_PROXY_TLS, false),
                sni = storage.getString(KEY_CUSTOM_PROXY_SNI, "")
            ),
            userJid = storage.getString(KEY_USER_JID, ""),
            bridgeKey = storage.getString(KEY_BRIDGE_KEY, "")
        )
    }

    /**
     * Writes values without checks, so a blank host or zero port is stored as is and only fixed on
     * the next load; the password and login flag are not touched.
     */
    fun saveConnectionConfig(config: ServerConnectionConfig) {
        storage.putString(KEY_SERVER_HOST, config.serverHost)
        storage.putInt(KEY_SERVER_PORT, config.serverPort)
        storage.putBoolean(KEY_PROXY_ENABLED, config.isProxyEnabled)
        storage.putBoolean(KEY_WEBPROXY_CALL_ENABLED, config.isWebProxyCallEnabled)
        storage.putString(KEY_PROXY_MODE, config.proxyMode.name)
        storage.putString(KEY_USER_JID, config.userJid)
        storage.putString(KEY_BRIDGE_KEY, config.bridgeKey)

        storage.putString(KEY_CUSTOM_PROXY_HOST, config.customProxy.host)
        storage.putInt(KEY_CUSTOM_PROXY_PORT, config.customProxy.port)
        storage.putString(KEY_CUSTOM_PROXY_TYPE, config.customProxy.type.name)
        storage.putString(KEY_CUSTOM_PROXY_USER, config.customProxy.username)
        storage.putString(KEY_CUSTOM_PROXY_SECRET, config.customProxy.secret)
        storage.putBoolean(KEY_CUSTOM_PROXY_TLS, config.customProxy.useTls)
        storage.putString(KEY_CUSTOM_PROXY_SNI, config.customProxy.sni)
    }

    /**
     * Порт локального прокси (например Tor), через который идёт соединение: свой прокси на этом
     * устройстве. 0 — такого нет.
     */
    fun getLocalProxyPort(): Int {
        // Reloads the whole config on every call and so applies the same load-time defaults.
        val config = loadConnectionConfig()
        val local = config.customProxy.host == "127.0.0.1" || config.customProxy.host == "localhost"
        // Example: proxy on, CUSTOM_PROXY, host "localhost", port 9050 gives 9050; the same values
        // with BRIDGE_DEFAULT, or with the proxy off, give 0.
        return if (config.isProxyEnabled && config.proxyMode == ProxyMode.CUSTOM_PROXY && local) config.customProxy.port else 0
    }

    // ----- Авторизация -----

    fun isLoggedIn(): Boolean {
        // Both the flag and a non-blank JID are needed, so a flag left true with no stored JID
        // reads as logged out.
        val jid = storage.getString(KEY_USER_JID, "")
        return storage.getBoolean(KEY_IS_LOGGED_IN, false) && jid.isNotBlank()
    }

    /**
     * Sets the login flag without checking the credentials; the JID is trimmed but the password is
     * stored exactly as passed.
     */
    fun saveCredentials(jid: String, password: String, host: String = "", port: Int = 443) {
        val trimmedJid = jid.trim()
        storage.putString(KEY_USER_JID, trimmedJid)
        storage.putString(KEY_USER_PASSWORD, password)
        storage.putBoolean(KEY_IS_LOGGED_IN, true)
        
        // Если хост не задан, берём домен из JID, иначе сервер по умолчанию.
        val finalHost = host.trim().ifBlank { 
            if (trimmedJid.contains("@")) trimmedJid.substringAfter("@") else "chat.example" 
        }
        storage.putString(KEY_SERVER_HOST, finalHost)
        // The port is written even if it is zero; loadConnectionConfig then reads it as 443.
        storage.putInt(KEY_SERVER_PORT, port)
    }

    fun loadPassword(): String {
        return storage.getString(KEY_USER_PASSWORD, "")
    }

    /**
     * The JID stays stored, so only the cleared flag makes isLoggedIn return false.
     */
    fun logout() {
        storage.putBoolean(KEY_IS_LOGGED_IN, false)
        storage.putString(KEY_USER_PASSWORD, "")
        // Хост (KEY_SERVER_HOST) не сбрасываем.
    }

    // ----- Внешний вид -----

    fun loadThemeMode(): ThemeMode {
        // Falls back to SYSTEM both when no mode is saved and when the stored name matches no
        // ThemeMode.
        val name = storage.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)
        return try {
            ThemeMode.valueOf(name)
        } catch (_: Exception) {
            ThemeMode.SYSTEM
        }
    }

    fun saveThemeMode(mode: ThemeMode) {
        storage.putString(KEY_THEME_MODE, mode.name)
    }

    fun loadIsOled(): Boolean {
        return storage.getBoolean(KEY_THEME_OLED, false)
    }

    fun saveIsOled(isOled: Boolean) {
        storage.putBoolean(KEY_THEME_OLED, isOled)
    }

    fun loadIsMonochromeIcons(): Boolean {
        return storage.getBoolean(KEY_MONOCHROME_ICONS, false)
    }

    fun saveIsMonochromeIcons(isMonochrome: Boolean) {
        storage.putBoolean(KEY_MONOCHROME_ICONS, isMonochrome)
    }

    fun loadIsAntiDpiEnabled(): Boolean {
        // Anti-DPI (SNI fronting) по умолчанию включён.
        return storage.getBoolean(KEY_ANTIDPI_SNI_ENABLED, true)
    }

    fun saveIsAntiDpiEnabled(enabled: Boolean) {
        storage.putBoolean(KEY_ANTIDPI_SNI_ENABLED, enabled)
    }

    fun loadSelectedSni(): String {
        // Load value from storage by key KEY_SELECTED_SNI ("cfg_selected_sni")
        return storage.getString(KEY_SELECTED_SNI, "")
    }

    fun saveSelectedSni(sni: String) {
        // Writes SNI string to storage key KEY_SELECTED_SNI ("cfg_selected_sni")
        storage.putString(KEY_SELECTED_SNI, sni)
    }

    /**
     * Unpacks a 0xAARRGGBB Int into four channels of 0..255 and scales each to 0..1; the 0xFF mask
     * removes the sign bits that shr copies in from a negative value, so alpha 0xFF gives 1.0.
     */
    fun loadSelectedAccent(): Color {
        val argb = storage.getInt(KEY_THEME_ACCENT, DEFAULT_ACCENT_ARGB)
        val a = (argb shr 24) and 0xFF
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return Color(
            red = r / 255f,
            green = g / 255f,
            blue = b / 255f,
            alpha = a / 255f
        )
    }

    fun saveSelectedAccent(color: Color) {
        // Преобразуем компоненты Float (0.0..1.0) в Int (0..255) вручную без Math
        val a = (color.alpha * 255f + 0.5f).toInt() and 0xFF
        val r = (color.red * 255f + 0.5f).toInt() and 0xFF
        val g = (color.green * 255f + 0.5f).toInt() and 0xFF
        val b = (color.blue * 255f + 0.5f).toInt() and 0xFF
        // An alpha of 128 or more sets the sign bit, as in the default; a save then load round
        // trip keeps only 8 bits per channel, so the loaded Color can differ slightly from the
        // saved one.
        val argb = (a shl 24) or (r shl 16) or (g shl 8) or b
        storage.putInt(KEY_THEME_ACCENT, argb)
    }

    /** [value] — упакованный Color.value. */
    fun saveAccent(value: Long) {
        // toULong keeps the bits of the packed value unchanged, and the rebuilt Color then goes
        // through the same 8-bit packing as saveSelectedAccent.
        saveSelectedAccent(Color(value.toULong()))
    }

    fun loadUserAvatarPath(): String {
        return storage.getString(KEY_USER_AVATAR_PATH, "")
    }

    fun saveUserAvatarPath(path: String) {
        storage.putString(KEY_USER_AVATAR_PATH, path)
    }

    fun loadUserNickname(): String {
        return storage.getString(KEY_USER_NICKNAME, "")
    }

    fun saveUserNickname(nickname: String) {
        storage.putString(KEY_USER_NICKNAME, nickname)
    }

    fun loadUserStatusText(): String {
        // Unlike the other profile fields, the status defaults to a fixed non-empty text when none
        // was saved.
        return storage.getString(KEY_USER_STATUS_TEXT, "В сети")
    }

    fun saveUserStatusText(statusText: String) {
        storage.putString(KEY_USER_STATUS_TEXT, statusText)
    }
}
