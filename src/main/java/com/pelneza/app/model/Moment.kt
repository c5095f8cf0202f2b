/*
 * Holds one moments-feed post parsed from backend JSON and offers views over it. fromJson builds
 * the post and passes each media, like and comment entry to its own parser; entries that are not
 * JSON objects are skipped, and media entries rejected by their parser are dropped. The stored
 * content stays ciphertext: plainText decrypts it on demand with ChatCrypto under
 * MomentsViewModel.NS and gives an empty string on failure. video and photos both split the single
 * images list by isVideo, so a post's video and photos come from the same field.
 */
package com.pelneza.app.model

import com.pelneza.app.util.ChatCrypto
import com.pelneza.app.viewmodel.MomentsViewModel
import org.json.JSONObject

/** 朋友圈动态。 */
data class Moment(
    val id: Int,
    val userId: Int,
    val name: String,
    /** 作者头像，缺失时为空串。 */
    val avatar: String = "",
    /** 密文；明文见 plainText()。 */
    val content: String = "",
    val images: List<MomentImage> = emptyList(), // 后端给 [{file_id,w,h}]
    /** 发布地点，空串=未填。 */
    val location: String = "",
    val time: String = "",
    val likes: List<MomentLike> = emptyList(),
    val comments: List<MomentComment> = emptyList(),
    /** 当前用户是否点过赞。 */
    val liked: Boolean = false,
    val isMine: Boolean = false,
) {
    /** 正文明文，解密失败时为空串。 */
    fun plainText(): String = ChatCrypto.decrypt(content, MomentsViewModel.NS) ?: ""

    /** 地点解析成 名称 + 地址。 */
    fun locationInfo(): MomentLocation? = MomentLocation.parse(location)

    /** 首个视频条目，没有则为 null。 */
    fun video(): MomentImage? = images.firstOrNull { it.isVideo }

    /** 图片列表（不含视频）。 */
    fun photos(): List<MomentImage> = images.filterNot { it.isVideo }

    /**
     * Missing keys fall back to the opt defaults of 0, empty string or false, and an avatar or
     * location that is empty or the literal string "null" is stored as an empty string.
     */
    companion object {
        /** 解析一条朋友圈 JSON（含 is_mine）。 */
        fun fromJson(j: JSONObject): Moment = Moment(
            id = j.optInt("id"),
            userId = j.optInt("user_id"),
            name = j.optString("name"),
            avatar = j.optString("avatar").takeIf { it.isNotEmpty() && it != "null" } ?: "",
            content = j.optString("content"),
            // images 的元素可以是对象，也可以是 file_id 字符串
            images = j.optJSONArray("images")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i)
                    // Object entries go through MomentImage.fromJson, which returns null when
                    // there is no usable file_id, so mapNotNull removes them from the list.
                    if (obj != null) {
                        MomentImage.fromJson(obj)
                    } else {
                        // A bare string entry becomes an image holding only its file id, with w
                        // and h set to 0 and type "image". An empty string entry is dropped.
                        arr.optString(i).takeIf { it.isNotEmpty() }?.let { MomentImage(it) }
                    }
                }
            } ?: emptyList(),
            location = j.optString("location").takeIf { it.isNotEmpty() && it != "null" } ?: "",
            time = j.optString("time"),
            likes = j.optJSONArray("likes")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(MomentLike::fromJson) }
            } ?: emptyList(),
            comments = j.optJSONArray("comments")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(MomentComment::fromJson) }
            } ?: emptyList(),
            liked = j.optBoolean("liked", false),
            isMine = j.optBoolean("is_mine", false),
        )
    }
}
