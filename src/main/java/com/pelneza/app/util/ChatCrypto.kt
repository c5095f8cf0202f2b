/*
 * Encrypts and decrypts chat payloads with AES in GCM mode, using a key chosen by group id. The
 * byte methods do the work: encryptBytes puts a fresh random 12-byte IV in front of the ciphertext
 * and tag, and decryptBytes splits them apart again. The String methods wrap the byte methods with
 * UTF-8 and Base64 without line breaks. Each group's key is derived once and cached in a
 * concurrent map.
 */
package com.pelneza.app.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 消息加密：AES-256-GCM，每个群一把密钥（由应用常量与群 id 派生，朋友圈用 0）。
 * 密文 = 12 字节 IV + 密文与标签；字符串以 Base64 文本传输。失败返回 null，不抛异常。
 */
object ChatCrypto {
    private const val IV_LEN = 12
    private const val TAG_BITS = 128
    private const val KEY_SALT = "pelneza-chat-e2e-v1"
    private val random = SecureRandom()
    private val keys = java.util.concurrent.ConcurrentHashMap<Int, SecretKeySpec>()

    /**
     * The key is the SHA-256 digest of KEY_SALT, a colon and the group id, which gives the 32
     * bytes AES-256 needs. Under a race, two threads may compute the same key before one is
     * cached.
     */
    private fun key(groupId: Int): SecretKeySpec = keys.getOrPut(groupId) {
        val digest = MessageDigest.getInstance("SHA-256").digest("$KEY_SALT:$groupId".toByteArray())
        SecretKeySpec(digest, "AES")
    }

    fun encryptBytes(data: ByteArray, groupId: Int): ByteArray {
        // A new IV is drawn on every call, so encrypting the same text twice gives different
        // output. An empty plaintext still yields 12 + 16 = 28 bytes, which is 40 Base64
        // characters.
        val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(groupId), GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }

    fun decryptBytes(data: ByteArray, groupId: Int): ByteArray? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read from the first 12 bytes. Input shorter than that, a different group id or
        // altered bytes all throw, and the catch returns null.
        cipher.init(Cipher.DECRYPT_MODE, key(groupId), GCMParameterSpec(TAG_BITS, data, 0, IV_LEN))
        cipher.doFinal(data, IV_LEN, data.size - IV_LEN)
    } catch (_: Exception) {
        null
    }

    fun encrypt(plain: String, groupId: Int): String =
        Base64.encodeToString(encryptBytes(plain.toByteArray(Charsets.UTF_8), groupId), Base64.NO_WRAP)

    /**
     * Invalid Base64 makes decode throw, and that is caught here as well, giving null.
     */
    fun decrypt(cipher: String, groupId: Int): String? = try {
        decryptBytes(Base64.decode(cipher, Base64.NO_WRAP), groupId)?.toString(Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }
}
