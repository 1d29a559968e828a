/*
 * Copies each conversation's messages from the legacy store into the target store, at most once,
 * guarded by the target's migrated flag. runMigrationIfNeeded moves the work onto
 * Dispatchers.Default and then checks the flag. It copies conversations one at a time, in provider
 * order, and reports counts in a MigrationResult. An exception anywhere turns into a failed result
 * rather than propagating.
 */
package im.bridge.database

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 旧消息存储 → 新消息存储的一次性迁移器。
 *
 *  1. 读 targetStorage.isMigrated() — 'true' 则 no-op
 *  2. 遍历 conversationsProvider() 返回的每个会话
 *  3. 对每个会话:  legacyStorage.loadMessages → targetStorage.saveMessages
 *  4. 全部成功 → targetStorage.setMigrated(true)
 *
 * 若迁移中途失败，setMigrated 不会执行，下次启动时重试。
 */
class MessageStorageMigrator(
    private val legacyStorage: IMessageStorage,
    private val targetStorage: IMessageStorage,
    private val conversationsProvider: () -> List<ChatConversation>,
) {

    data class MigrationResult(
        val isAlreadyMigrated: Boolean = false,
        val migratedConversationsCount: Int = 0,
        val migratedMessagesCount: Int = 0,
        val isSuccess: Boolean = true,
        val errorMessage: String? = null,
    )

    suspend fun runMigrationIfNeeded(): MigrationResult = withContext(Dispatchers.Default) {
        if (targetStorage.isMigrated()) {
            return@withContext MigrationResult(isAlreadyMigrated = true)
        }

        var migratedConvs = 0
        var migratedMsgs = 0

        try {
            val conversations = conversationsProvider()
            for (conv in conversations) {
                // Passing Int.MAX_VALUE as the limit asks for the whole stored history, not a
                // page.
                val messages = legacyStorage.loadMessages(conv.id, Int.MAX_VALUE)
                // Conversations with no messages are neither saved nor counted. For example,
                // messages of 5, 0 and 2 give 2 conversations and 7 messages.
                if (messages.isNotEmpty()) {
                    targetStorage.saveMessages(conv.id, messages)
                    migratedMsgs += messages.size
                    migratedConvs++
                }
            }
            // 落旗只在所有会话成功后
            targetStorage.setMigrated(true)

            return@withContext MigrationResult(
                migratedConversationsCount = migratedConvs,
                migratedMessagesCount = migratedMsgs,
                isSuccess = true,
            )
        } catch (e: Exception) {
            // Counts gathered before the failure are dropped, so the failed result reports zero
            // conversations and zero messages.
            return@withContext MigrationResult(
                isSuccess = false,
                errorMessage = e.message ?: "Unknown migration error",
            )
        }
    }
}
