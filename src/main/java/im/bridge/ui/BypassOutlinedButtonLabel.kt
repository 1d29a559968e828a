package im.bridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Текст кнопки «Проверка…» / «Подобрать лучший». */
internal class BypassOutlinedButtonLabel(
    private val isProbing: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(repeatOffset: RowScope, composer: Composer, changed: Int) {
        // Reading isProbing.value here ties this label to the state, so it recomposes when probing
        // starts or stops.
        Text(
            if (isProbing.value) "Проверка…" else "Подобрать лучший",
            fontSize = 12.sp,
        )
    }
}
