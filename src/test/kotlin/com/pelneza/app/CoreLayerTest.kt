/*
 * Exercises the app's core non-UI pieces under Robolectric: per-group encryption of text and bytes
 * in ChatCrypto, AuthManager's session through init and logout, ChatLocalDb's
 * one-database-per-user storage, and parsing in ChatMessage.fromJson. AuthManager is a shared
 * object, so the session and database tests set its fields directly before calling the code under
 * test. The database test also relies on ChatLocalDb.getInstance choosing its file by the current
 * AuthManager.chatUserId, so that id must be set before each getInstance call.
 */
package com.pelneza.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelneza.app.data.ChatLocalDb
import com.pelneza.app.model.ChatMessage
import com.pelneza.app.ui.theme.AuthManager
import com.pelneza.app.util.ChatCrypto
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application context whose preferences and database directory
 * AuthManager.init and ChatLocalDb use.
 */
@RunWith(RobolectricTestRunner::class)
class CoreLayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun cryptoRoundTripsPerGroupAndRefusesAnotherGroupsKey() {
        // Group 5's key encrypts; the same group decrypts, a different group or malformed input
        // yields null rather than an exception.
        val cipher = ChatCrypto.encrypt("你好 hello", 5)
        assertEquals("你好 hello", ChatCrypto.decrypt(cipher, 5))
        assertNull(ChatCrypto.decrypt(cipher, 6))
        assertNull(ChatCrypto.decrypt("not base64 at all!", 5))
        // Values 0 to 999 wrap through toByte, so all 256 byte values occur in the buffer.
        val bytes = ByteArray(1000) { it.toByte() }
        val enc = ChatCrypto.encryptBytes(bytes, 0)
        assertArrayEquals(bytes, ChatCrypto.decryptBytes(enc, 0))
        // Group 0 is a usable key index, and its ciphertext must still be refused under group 1.
        assertNull(ChatCrypto.decryptBytes(enc, 1))
    }

    @Test
    fun sessionPersistsAcrossInitAndLogoutKeepsSavedCredentials() {
        // The test requires that no session is present when it starts.
        assertFalse(AuthManager.isLoggedIn())
        AuthManager.chatToken = "tok"
        AuthManager.username = "alice"
        AuthManager.savedAccount = "alice"
        AuthManager.savedPassword = "pw"
        AuthManager.saveCredentials = true
        // The asserts after init require that it keeps the fields set just above instead of
        // overwriting them.
        AuthManager.init(app)
        assertTrue(AuthManager.isLoggedIn())
        assertEquals("alice", AuthManager.username)
        // Logout must drop the token and username while the remembered password survives.
        AuthManager.logout()
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.username)
        assertEquals("pw", AuthManager.savedPassword)
    }

    @Test
    fun localDbKeepsEachUsersMessagesAndClearUserDeletesTheDatabase() {
        // getInstance picks the database by this id, so user 7 writes to chat_local_7.db.
        AuthManager.chatUserId = 7
        val db = ChatLocalDb.getInstance(app)
        db.upsertMessages(listOf(
            ChatMessage(id = 1, groupId = 3, content = "a", senderId = 7, time = "2026-01-01 10:00:00"),
            ChatMessage(id = 2, groupId = 3, content = "b", senderId = 9, time = "2026-01-01 10:01:00"),
        ))
        // myId = 7 marks only the message with senderId 7 as mine; messages come back in id order
        // 1 then 2.
        val msgs = ChatLocalDb.getInstance(app).getMessages(3, myId = 7)
        assertEquals(listOf(1, 2), msgs.map { it.id })
        assertEquals(listOf(true, false), msgs.map { it.isMine })
        // Switching to user 8 opens another file with no group 3 messages, while user 7's file
        // stays on disk until clearUser.
        AuthManager.chatUserId = 8
        assertTrue(ChatLocalDb.getInstance(app).getMessages(3).isEmpty())
        assertTrue("chat_local_7.db" in app.databaseList())
        ChatLocalDb.clearUser(app, 7)
        assertFalse("chat_local_7.db" in app.databaseList())
    }

    @Test
    fun messageFromJsonTreatsNullTextAsAbsentAndMarksMine() {
        // The string "null" in file_id must map to a null fileId, and msg_type feeds the type
        // field.
        val j = JSONObject("""{"id":4,"group_id":2,"msg_type":"image","content":"x","sender_id":7,
            "sender_name":"a","file_id":"null","duration":3,"time":"t","recalled":true,"is_private":true}""")
        val m = ChatMessage.fromJson(j, 7)
        assertEquals("image", m.type)
        assertNull(m.fileId)
        assertTrue(m.isMine && m.recalled && m.isPrivate)
        // isMine compares sender_id with the viewer id passed in, so viewer 8 gets false for
        // sender 7.
        assertFalse(ChatMessage.fromJson(j, 8).isMine)
    }
}
