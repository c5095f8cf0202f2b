/*
 * Keeps one user's chat messages in a local SQLite database and their attachment bytes as files in
 * a per-user directory, with a files table mapping each file id to its path. Callers get the
 * shared instance through getInstance, which opens a database named after AuthManager.chatUserId
 * and closes and replaces the current instance when that id changes. upsertMessage writes server
 * messages but keeps the locally stored voice playback state, which markVoicePlayed updates. The
 * bulk deletes collect file ids from the matching messages, remove those files, then the rows,
 * inside one transaction. Companion methods close the instance and wipe databases and file
 * directories for one user or for all users.
 */
package com.pelneza.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.theme.AuthManager
import java.io.File

/**
 * 聊天本地数据库 — 消息和文件均存于手机本地
 */
class ChatLocalDb private constructor(context: Context, uid: Int) {

    /**
     * Opened once at construction and used for every read and write until close.
     */
    private val db = DBHelper(context, uid).writableDatabase
    /**
     * Created at construction so saveFile can write into it without checking first.
     */
    private val filesDir = File(context.filesDir, "chat_files_$uid").also { it.mkdirs() }

    private class DBHelper(context: Context, uid: Int) :
        SQLiteOpenHelper(context, if (uid > 0) "chat_local_$uid.db" else "chat_local.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // id is supplied by the caller, not generated, so writing a message with an existing
            // id replaces that row; duration is kept in whole seconds, as markVoicePlayed stores
            // it.
            db.execSQL("""
                CREATE TABLE messages (
                    id INTEGER PRIMARY KEY,
                    group_id INTEGER NOT NULL,
                    type TEXT NOT NULL,
                    content TEXT NOT NULL,
                    sender_id INTEGER NOT NULL,
                    sender_name TEXT DEFAULT '',
                    file_id TEXT,
                    duration INTEGER DEFAULT 0,
                    time TEXT DEFAULT '',
                    recalled INTEGER DEFAULT 0,
                    is_private INTEGER DEFAULT 0,
                    private_viewed INTEGER DEFAULT 0,
                    is_mine INTEGER DEFAULT 0,
                    played INTEGER DEFAULT 0,
                    position INTEGER DEFAULT 0
                )
            """.trimIndent())
            // Every per-group query and delete filters on group_id.
            db.execSQL("CREATE INDEX idx_messages_group ON messages(group_id)")
            db.execSQL("""
                CREATE TABLE files (
                    file_id TEXT PRIMARY KEY,
                    path TEXT NOT NULL
                )
            """.trimIndent())
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
    }

    // ==================== 消息 ====================

    fun upsertMessage(msg: ChatMessage) {
        // Read before the write because CONFLICT_REPLACE deletes and reinserts the whole row, so
        // any column left out of cv would fall back to its default and lose local playback
        // progress.
        val existing = db.rawQuery(
            "SELECT played, position, duration FROM messages WHERE id=?", arrayOf(msg.id.toString())
        ).use { if (it.moveToFirst()) intArrayOf(it.getInt(0), it.getInt(1), it.getInt(2)) else null }
        val cv = android.content.ContentValues().apply {
            put("id", msg.id); put("group_id", msg.groupId); put("type", msg.type)
            put("content", msg.content); put("sender_id", msg.senderId)
            put("sender_name", msg.senderName); put("file_id", msg.fileId)
            // New rows take the message's duration; existing rows keep the stored one, which
            // markVoicePlayed may have set from the measured audio length.
            if (existing == null) put("duration", msg.duration)
            put("time", msg.time); put("recalled", if (msg.recalled) 1 else 0)
            put("is_private", if (msg.isPrivate) 1 else 0)
            put("private_viewed", if (msg.privateViewed) 1 else 0)
            put("is_mine", if (msg.isMine) 1 else 0)
            if (existing != null) {
                put("played", existing[0]); put("position", existing[1]); put("duration", existing[2])
            } else {
                put("played", 0); put("position", 0)
            }
        }
        db.insertWithOnConflict("messages", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertMessages(msgs: List<ChatMessage>) {
        // All upserts commit together; if any throws, endTransaction runs without success and none
        // are kept.
        db.beginTransaction()
        try { for (m in msgs) upsertMessage(m); db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    fun getMessages(groupId: Int, limit: Int = 0, myId: Int = 0): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        // limit <= 0 returns the whole group oldest first; a positive limit takes the newest rows.
        // Example: ids 1..10, limit 3 gives 10, 9, 8 from the query, and inserting each at index 0
        // yields 8, 9, 10.
        val sql = if (limit <= 0) "SELECT * FROM messages WHERE group_id=? ORDER BY id ASC"
                  else "SELECT * FROM messages WHERE group_id=? ORDER BY id DESC LIMIT ?"
        val args = if (limit <= 0) arrayOf(groupId.toString()) else arrayOf(groupId.toString(), limit.toString())
        db.rawQuery(sql, args).use {
            while (it.moveToNext()) {
                val m = cursorToMessage(it, myId)
                // DESC 查询结果需反转为按 id 升序
                if (limit > 0) list.add(0, m) else list.add(m)
            }
        }
        return list
    }

    /**
     * Strictly below beforeId, newest first from the query, then reversed to ascending. Example:
     * ids 1..10, beforeId 8, limit 3 returns 5, 6, 7.
     */
    fun getMessagesBefore(groupId: Int, beforeId: Int, limit: Int, myId: Int = 0): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        db.rawQuery("SELECT * FROM messages WHERE group_id=? AND id<? ORDER BY id DESC LIMIT ?",
            arrayOf(groupId.toString(), beforeId.toString(), limit.toString())).use {
            while (it.moveToNext()) list.add(0, cursorToMessage(it, myId))
        }
        return list
    }

    /**
     * Picks the largest id in each group; the LinkedHashMap keeps the query order, so the group
     * with the most recent message comes first.
     */
    fun getGroupsWithLastMsg(myId: Int = 0): Map<Int, ChatMessage> {
        val map = linkedMapOf<Int, ChatMessage>()
        db.rawQuery("SELECT * FROM messages WHERE id IN (SELECT MAX(id) FROM messages GROUP BY group_id) ORDER BY id DESC",
            null).use { while (it.moveToNext()) { val m = cursorToMessage(it, myId); map[m.groupId] = m } }
        return map
    }

    /**
     * Returns null when myId is not positive or nobody else has posted in the group, and an empty
     * string when the latest other sender's name is NULL.
     */
    fun getPeerName(groupId: Int, myId: Int): String? {
        if (myId <= 0) return null
        return db.rawQuery("SELECT sender_name FROM messages WHERE group_id=? AND sender_id<>? ORDER BY id DESC LIMIT 1",
            arrayOf(groupId.toString(), myId.toString())).use {
            if (it.moveToFirst()) it.getString(0) ?: "" else null
        }
    }

    /**
     * COALESCE makes an empty group report 0 instead of NULL.
     */
    fun getMaxId(groupId: Int): Int = db.rawQuery(
        "SELECT COALESCE(MAX(id),0) FROM messages WHERE group_id=?", arrayOf(groupId.toString())
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun getMinId(groupId: Int): Int {
        return db.rawQuery("SELECT COALESCE(MIN(id),0) FROM messages WHERE group_id=?",
            arrayOf(groupId.toString())).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun deleteGroupMessages(groupId: Int) {
        db.beginTransaction()
        try {
            val fileIds = mutableListOf<String>()
            // File ids must be read before the rows are deleted, since the rows are the only link
            // from a group to its files.
            db.rawQuery("SELECT file_id FROM messages WHERE group_id=?", arrayOf(groupId.toString())).use {
                while (it.moveToNext()) it.getString(0)?.let { fid -> fileIds.add(fid) }
            }
            for (fid in fileIds) deleteFile(fid)
            db.delete("messages", "group_id=?", arrayOf(groupId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun deleteMessageById(groupId: Int, messageId: Int) {
        // Requires both group and id to match, so an id from another group deletes nothing.
        db.delete("messages", "group_id=? AND id=?", arrayOf(groupId.toString(), messageId.toString()))
    }

    fun deleteMessagesBefore(groupId: Int, beforeId: Int) {
        db.beginTransaction()
        try {
            val fileIds = mutableListOf<String>()
            // Inclusive bound, unlike getMessagesBefore: beforeId 8 removes id 8 as well.
            db.rawQuery("SELECT file_id FROM messages WHERE group_id=? AND id<=?",
                arrayOf(groupId.toString(), beforeId.toString())).use {
                while (it.moveToNext()) it.getString(0)?.let { fid -> fileIds.add(fid) }
            }
            for (fid in fileIds) deleteFile(fid)
            db.delete("messages", "group_id=? AND id<=?", arrayOf(groupId.toString(), beforeId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun deleteAllBefore(beforeId: Int) {
        db.beginTransaction()
        try {
            val fileIds = mutableListOf<String>()
            // Same as deleteMessagesBefore but across every group.
            db.rawQuery("SELECT file_id FROM messages WHERE id<=?", arrayOf(beforeId.toString())).use {
                while (it.moveToNext()) it.getString(0)?.let { fid -> fileIds.add(fid) }
            }
            for (fid in fileIds) deleteFile(fid)
            db.delete("messages", "id<=?", arrayOf(beforeId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun clearAll() {
        db.beginTransaction()
        try {
            // Both tables are emptied and each entry directly under this user's file directory is
            // deleted.
            db.delete("messages", null, null); db.delete("files", null, null)
            filesDir.listFiles()?.forEach { it.delete() }; db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Exceptions are swallowed so getInstance, closeCurrent and clearUser can close an instance
     * without checking its state.
     */
    fun close() { try { db.close() } catch (_: Exception) {} }

    // ==================== 文件 ====================

    fun saveFile(fileId: String, encryptedBytes: ByteArray): String? {
        return try {
            // Ids that resolve outside filesDir yield null from fileFor, so nothing is written and
            // null is returned.
            val file = fileFor(fileId) ?: return null
            file.writeBytes(encryptedBytes)
            val cv = android.content.ContentValues().apply { put("file_id", fileId); put("path", file.absolutePath) }
            // Replace keeps a single row per file id when the same file is saved again.
            db.insertWithOnConflict("files", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            file.absolutePath
        } catch (e: Exception) { null }
    }

    fun loadFile(fileId: String): ByteArray? {
        // Reads from the path derived from the id; the files table is not consulted.
        val file = fileFor(fileId) ?: return null
        return if (file.isFile) try { file.readBytes() } catch (_: Exception) { null } else null
    }

    fun hasFile(fileId: String): Boolean = fileFor(fileId)?.isFile ?: false

    fun deleteFile(fileId: String) {
        fileFor(fileId)?.delete()
        db.delete("files", "file_id=?", arrayOf(fileId))
    }

    /**
     * Resolves the id under filesDir and rejects anything whose canonical path escapes it.
     * Example: with filesDir .../chat_files_5, id "../chat_files_6/a" canonicalizes to
     * .../chat_files_6/a and returns null; the trailing separator also keeps a sibling such as
     * chat_files_50 from passing the prefix test.
     */
    private fun fileFor(fileId: String): File? {
        return try {
            val file = File(filesDir, fileId)
            val basePath = filesDir.canonicalPath + File.separator
            if (file.canonicalPath.startsWith(basePath)) file else null
        } catch (_: Exception) { null }
    }

    // ==================== 语音播放进度 ====================

    fun markVoicePlayed(msgId: Int, positionMs: Int = -1, totalMs: Int = -1) {
        // played is always set; a negative position or total leaves that column unchanged. totalMs
        // is truncated to seconds: 65400 becomes 65.
        val cv = android.content.ContentValues().apply {
            put("played", 1)
            if (positionMs >= 0) put("position", positionMs)
            if (totalMs >= 0) put("duration", totalMs / 1000)
        }
        // Matches on id alone; an unknown id updates nothing.
        db.update("messages", cv, "id=?", arrayOf(msgId.toString()))
    }

    fun isVoicePlayed(msgId: Int): Boolean {
        return db.rawQuery("SELECT played FROM messages WHERE id=?", arrayOf(msgId.toString())).use {
            it.moveToFirst() && it.getInt(0) == 1
        }
    }

    /**
     * Returns -1 for a missing row, an unplayed message or no time left; otherwise rounds the
     * remainder to the nearest second. Example: duration 30 s, position 12300 ms gives 17700 ms
     * left, and (17700 + 500) / 1000 = 18.
     */
    fun getVoiceRemainSec(msgId: Int): Int {
        return db.rawQuery("SELECT played, position, duration FROM messages WHERE id=?", arrayOf(msgId.toString())).use {
            // This return leaves the whole function; since use is inline, the cursor is still
            // closed.
            if (!it.moveToFirst()) return -1
            val played = it.getInt(0) == 1
            val pos = it.getInt(1)
            val durSec = it.getInt(2)
            if (!played) return -1
            // position is stored in milliseconds and duration in seconds, so the duration is
            // scaled before subtracting.
            val durMs = durSec * 1000
            val remainMs = durMs - pos
            if (remainMs <= 0) -1 else (remainMs + 500) / 1000
        }
    }

    // ==================== 内部 ====================

    private fun cursorToMessage(cur: Cursor, myId: Int): ChatMessage {
        // Columns are found by name, so the order of SELECT * does not matter.
        val senderId = cur.getInt(cur.getColumnIndexOrThrow("sender_id"))
        // When myId is positive, isMine is derived from sender_id and the stored is_mine flag is
        // ignored.
        return ChatMessage(
            id = cur.getInt(cur.getColumnIndexOrThrow("id")),
            groupId = cur.getInt(cur.getColumnIndexOrThrow("group_id")),
            type = cur.getString(cur.getColumnIndexOrThrow("type")),
            content = cur.getString(cur.getColumnIndexOrThrow("content")) ?: "",
            senderId = senderId,
            senderName = cur.getString(cur.getColumnIndexOrThrow("sender_name")) ?: "",
            fileId = cur.getString(cur.getColumnIndexOrThrow("file_id")),
            duration = cur.getInt(cur.getColumnIndexOrThrow("duration")),
            time = cur.getString(cur.getColumnIndexOrThrow("time")) ?: "",
            recalled = cur.getInt(cur.getColumnIndexOrThrow("recalled")) == 1,
            isPrivate = cur.getInt(cur.getColumnIndexOrThrow("is_private")) == 1,
            privateViewed = cur.getInt(cur.getColumnIndexOrThrow("private_viewed")) == 1,
            isMine = if (myId > 0) senderId == myId else cur.getInt(cur.getColumnIndexOrThrow("is_mine")) == 1,
        )
    }

    companion object {
        /**
         * Volatile so the unlocked fast path in getInstance sees instances published under the
         * lock.
         */
        @Volatile private var instance: ChatLocalDb? = null
        @Volatile private var instanceUid: Int = 0

        fun getInstance(context: Context): ChatLocalDb {
            // The uid is read on every call, so a change of chat user switches databases on the
            // next call.
            val uid = AuthManager.chatUserId
            // 已登录时删除不带用户 ID 的 chat_local.db
            if (uid > 0) {
                try {
                    val legacy = context.applicationContext.getDatabasePath("chat_local.db")
                    if (legacy.exists()) context.applicationContext.deleteDatabase("chat_local.db")
                } catch (_: Exception) {}
            }
            // Double-checked: the common case returns without locking, and the check is repeated
            // under the lock before building a new instance.
            val inst = instance
            if (inst != null && instanceUid == uid) return inst
            synchronized(this) {
                val lockedInst = instance
                if (lockedInst != null && instanceUid == uid) return lockedInst
                // The old instance is closed before replacement, so any reference a caller still
                // holds points to a closed database.
                try { instance?.close() } catch (_: Exception) {}
                // The application context is kept so the singleton does not hold on to an
                // Activity.
                val newInst = ChatLocalDb(context.applicationContext, uid)
                instance = newInst
                instanceUid = uid
                return newInst
            }
        }

        fun closeCurrent() {
            synchronized(this) {
                try { instance?.close() } catch (_: Exception) {}
                instance = null
                instanceUid = 0
            }
        }

        /** 清除所有用户本地数据和缓存 */
        fun clearAllUsers(context: Context) {
            // Closed first so the open database is not deleted underneath it.
            closeCurrent()
            try {
                val app = context.applicationContext
                val filesRoot = app.filesDir
                // The prefix covers both chat_local.db and every chat_local_<uid>.db.
                app.databaseList().forEach { name ->
                    if (name.startsWith("chat_local") && name.endsWith(".db")) app.deleteDatabase(name)
                }
                filesRoot.listFiles()?.forEach { f ->
                    if (f.name.startsWith("chat_files")) { f.listFiles()?.forEach { it.delete() }; f.delete() }
                }
            } catch (_: Exception) {}
        }

        fun clearUser(context: Context, uid: Int) {
            // Non-positive uids have no per-user files to clear.
            if (uid <= 0) return
            synchronized(this) {
                // Only the instance belonging to this uid is closed; another user's open instance
                // stays in place.
                if (instanceUid == uid) { try { instance?.close() } catch (_: Exception) {}
                    instance = null; instanceUid = 0 }
            }
            try {
                val filesRoot = context.applicationContext.filesDir
                context.applicationContext.deleteDatabase("chat_local_$uid.db")
                val filesDir = File(filesRoot, "chat_files_$uid")
                if (filesDir.exists()) { filesDir.listFiles()?.forEach { it.delete() }; filesDir.delete() }
            } catch (_: Exception) {}
        }
    }
}
