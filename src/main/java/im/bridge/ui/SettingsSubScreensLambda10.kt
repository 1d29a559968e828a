package im.bridge.ui

import androidx.compose.runtime.Composer
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ServerConnectionConfig

class SettingsSubScreensLambda10(
    val theme: ColorThemeConfig,
    val connectionConfig: ServerConnectionConfig,
    val onConnectionChange: (ServerConnectionConfig) -> Unit,
    val carrierState: CarrierState,
    val first: Long,
    val second: Long,
    val onFirstClick: () -> Unit,
    val onSecondChange: (Boolean) -> Unit,
    val onThirdChange: (Float) -> Unit,
    val onThirdClick: () -> Unit,
    val onFourthChange: (Float) -> Unit,
    val onFourthClick: () -> Unit,
    val flags: Int,
    val flags2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call forwards the captured arguments, including both flags values, unchanged. Only
     * composer and changed come from the caller, so the content is rebuilt from the same inputs.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        settingsSubScreensContent(
            theme = theme,
            connectionConfig = connectionConfig,
            onConnectionChange = onConnectionChange,
            carrierState = carrierState,
            first = first,
            second = second,
            onFirstClick = onFirstClick,
            onSecondChange = onSecondChange,
            onThirdChange = onThirdChange,
            onThirdClick = onThirdClick,
            onFourthChange = onFourthChange,
            onFourthClick = onFourthClick,
            flags = flags,
            flags2 = flags2,
            composer = composer,
            changed = changed,
        )
    }
}
