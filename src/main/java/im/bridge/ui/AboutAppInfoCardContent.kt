package im.bridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import im.bridge.getDeviceModelName

internal class AboutAppInfoCardContent(
    private val theme: ColorThemeConfig,
    private val version: String,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(infoCard: ColumnScope, composable: Composer, changed: Int) {
        // The body runs when the masked bits of changed differ from 16 or the composer cannot
        // skip. Otherwise the group is skipped as a whole.
        var flag = changed and 17 != 16 || !composable.skipping

        if (flag) {
            // Passing 48 flags only the label as constant. Rows whose value is a literal pass 432,
            // which is 48 + 384 and flags the value too.
            InfoRow(
                    theme = theme,
                    label = "Версия",
                    value = version,
                    composer = composable,
                    changed = 48
            )
            InfoRow(
                    theme = theme,
                    label = "Пакет",
                    value = "im.bridge.kmp",
                    composer = composable,
                    changed = 432
            )
            InfoRow(
                    theme = theme,
                    label = "Устройство",
                    value = getDeviceModelName(),
                    composer = composable,
                    changed = 48
            )
            InfoRow(
                    theme = theme,
                    label = "Интерфейс",
                    value = "Compose Multiplatform",
                    composer = composable,
                    changed = 432
            )
        } else {
            // Skipping must jump to the group end so the composer's position stays aligned with
            // the rows it did not emit.
            composable.skipToGroupEnd()
        }
    }
}
