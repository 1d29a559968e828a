package im.bridge.database

internal object BridgeDatabaseSchema {

    const val DB_NAME = "bridge_messenger.db"

    const val DB_VERSION = 1

    /**
     * WAL lets readers run alongside one writer, and the mode is stored in the database file.
     */
    const val PRAGMA_WAL = "PRAGMA journal_mode=WAL;"

    const val PRAGMA_FOREIGN_KEYS = "PRAGMA foreign_keys=ON;"

    /**
     * With WAL this syncs less often; a power loss may drop recent commits without corrupting the
     * file.
     */
    const val PRAGMA_SYNCHRONOUS_NORMAL = "PRAGMA synchronous=NORMAL;"

    const val CREATE_TABLE_CONVERSATIONS = """
        CREATE TABLE IF NOT EXISTS conversations (
            id TEXT PRIMARY KEY NOT NULL,
            title TEXT NOT NULL,
            avatar_url TEXT,
            is_group INTEGER NOT NULL DEFAULT 0,
            unread_count INTEGER NOT NULL DEFAULT 0,
            last_message_text TEXT,
            last_message_time INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL DEFAULT 0
        );
    """

    const val CREATE_TABLE_MESSAGES = """
        CREATE TABLE IF NOT EXISTS messages (
            id TEXT PRIMARY KEY NOT NULL,
            conversation_id TEXT NOT NULL,
            sender_jid TEXT NOT NULL,
            body TEXT NOT NULL,
            timestamp INTEGER NOT NULL,
            is_outgoing INTEGER NOT NULL DEFAULT 0,
            delivery_status TEXT NOT NULL DEFAULT 'SENT',
            message_type TEXT NOT NULL DEFAULT 'TEXT',
            attachment_name TEXT,
            reactions_json TEXT,
            form_json TEXT,
            FOREIGN KEY (conversation_id) REFERENCES conversations(id) ON DELETE CASCADE
        );
    """

    /**
     * Matches reading one conversation's messages newest first.
     */
    const val CREATE_INDEX_MESSAGES_CONV_TIME = """
        CREATE INDEX IF NOT EXISTS idx_messages_conv_time 
        ON messages(conversation_id, timestamp DESC);
    """

    const val CREATE_INDEX_MESSAGES_STATUS = """
        CREATE INDEX IF NOT EXISTS idx_messages_delivery_status 
        ON messages(delivery_status);
    """

    /**
     * Only body is tokenized and searchable; the two ids are stored to map hits back.
     */
    const val CREATE_FTS_MESSAGES = """
        CREATE VIRTUAL TABLE IF NOT EXISTS messages_fts USING fts5(
            message_id UNINDEXED,
            conversation_id UNINDEXED,
            body,
            tokenize = 'unicode61'
        );
    """

    const val TRIGGER_MESSAGES_AI = """
        CREATE TRIGGER IF NOT EXISTS trg_messages_ai AFTER INSERT ON messages BEGIN
            INSERT INTO messages_fts(message_id, conversation_id, body)
            VALUES (new.id, new.conversation_id, new.body);
        END;
    """

    const val TRIGGER_MESSAGES_AD = """
        CREATE TRIGGER IF NOT EXISTS trg_messages_ad AFTER DELETE ON messages BEGIN
            DELETE FROM messages_fts WHERE message_id = old.id;
        END;
    """

    /**
     * Only body is copied, and the FTS row is found by old.id.
     */
    const val TRIGGER_MESSAGES_AU = """
        CREATE TRIGGER IF NOT EXISTS trg_messages_au AFTER UPDATE ON messages BEGIN
            UPDATE messages_fts SET body = new.body WHERE message_id = old.id;
        END;
    """

}
