package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * Поле формы.
 * @property name название поля
 * @property value значение поля
 */
@Serializable
data class FormField(
    val name: String,
    val value: String
)
