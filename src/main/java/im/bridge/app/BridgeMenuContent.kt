/*
 * Builds the entries of an overflow menu whose clicks change state held by the caller. Each click
 * first closes the menu by clearing showMenu. Most entries then raise one dialog or screen flag.
 * The Add Contact entry runs the QR scanner instead: the scanned text is turned into a JID and
 * optional name using the current account domain, a conversation is fetched or created, the
 * contact is added over XMPP in a coroutine, and the conversation becomes the active one.
 */
package im.bridge.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import im.bridge.qr.parseDeepLinkContact
import im.bridge.ui.ColorThemeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

/**
 * Every flag this class changes is a MutableState passed in, so the screen that owns those states
 * decides what each flag opens. Calling an instance as a composable emits the menu items.
 */
class BridgeMenuContent(
    private val mediaPicker: PlatformMediaPicker,
    private val chatRepository: ChatRepository,
    private val coroutineScope: CoroutineScope,
    private val xmppClient: XmppClient,
    private val themeConfig: ColorThemeConfig,
    private val showMenu: MutableState<Boolean>,
    private val connectionConfig: MutableState<ServerConnectionConfig>,
    private val activeConversation: MutableState<ChatConversation?>,
    private val showMyQrDialog: MutableState<Boolean>,
    private val showCreateGroupDialog: MutableState<Boolean>,
    private val showChangeStatusDialog: MutableState<Boolean>,
    private val showCallLogsDialog: MutableState<Boolean>,
    private val isSettingsOpen: MutableState<Boolean>
) {

    // Content of the main overflow DropdownMenu
    @Composable
    operator fun invoke(
        dropdownMenuScope: ColumnScope
    ) {
        // Add Contact
        DropdownMenuItem(
            text = {
                Text(text = "Add Contact", color = themeConfig.text)
            },
            onClick = {
                showMenu.value = false
                mediaPicker.launchQrScanner { raw ->
                    val config = connectionConfig.value
                    // The domain is read from connectionConfig when the scan finishes, not when
                    // the menu was built, so a changed server configuration is used. A null result
                    // is treated as not being a deep link. Otherwise first is used as the display
                    // name and second as the JID.
                    val parsed = parseDeepLinkContact(raw, config.accountDomain)
                    // Fall back to the raw scanned text when it is not a deep link
                    val jid = parsed?.second ?: raw.trim()
                    // A blank scan, such as one that trims to nothing, creates and opens nothing,
                    // and the menu stays closed.
                    if (jid.isNotBlank()) {
                        // A plain scanned JID carries no display name, so the same empty string
                        // goes to both the repository and the background add.
                        val name = parsed?.first ?: ""
                        // The conversation comes from the local repository before any network work
                        // starts, so it can be opened whatever the XMPP add later does.
                        val newConv = chatRepository.getOrCreateConversation(jid, name)
                        // The contact is added in the background. The conversation opens at once
                        // without waiting for it to finish.
                        coroutineScope.launch { addContactFromDialog(xmppClient, jid, name) }
                        // This assignment runs in the scanner callback right after the launch
                        // call, so the chat usually opens before the contact add has finished.
                        activeConversation.value = newConv
                    }
                }
            }
        )

        // My QR Code
        DropdownMenuItem(
            text = {
                Text(
                    text = "My QR Code",
                    color = themeConfig.text
                )
            },
            onClick = {
                showMenu.value = false
                showMyQrDialog.value = true
            }
        )

        // Create Group
        DropdownMenuItem(
            text = {
                Text(
                    text = "Create Group",
                    color = themeConfig.text
                )
            },
            onClick = {
                showMenu.value = false
                showCreateGroupDialog.value = true
            }
        )

        // Change Status
        DropdownMenuItem(
            text = {
                Text(
                    text = "Change Status",
                    color = themeConfig.text
                )
            },
            onClick = {
                showMenu.value = false
                showChangeStatusDialog.value = true
            }
        )

        // Archived
        DropdownMenuItem(
            text = {
                Text(
                    text = "Archived",
                    color = themeConfig.text
                )
            },
            onClick = { showMenu.value = false }
        )

        // Call Log
        DropdownMenuItem(
            text = {
                Text(
                    text = "Call Log",
                    color = themeConfig.text
                )
            },
            onClick = {
                showMenu.value = false
                showCallLogsDialog.value = true
            }
        )

        // Settings
        DropdownMenuItem(
            text = {
                Text(
                    text = "Settings",
                    color = themeConfig.text
                )
            },
            onClick = {
                showMenu.value = false
                isSettingsOpen.value = true
            }
        )
    }
}
