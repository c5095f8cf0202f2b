/*
 * Reads everything behind a content URI into memory. When the URI cannot be opened, it looks up a
 * video in external MediaStore whose display name matches the URI's last path segment, then reads
 * that video instead. It returns null when neither read gets a stream.
 */
package com.pelneza.app.viewmodel

import android.content.Context
import android.net.Uri

internal fun ChatViewModel.bytesFromUri(context: Context, uri: Uri): ByteArray? =
    // A link that no longer opens throws FileNotFoundException; it falls back like a null stream.
    (try { context.contentResolver.openInputStream(uri) } catch (_: java.io.FileNotFoundException) { null })
        ?.use { it.readBytes() }
        ?: run {
            // 无法直接打开时，按文件名在媒体库中查找视频再读取
            val displayName = uri.lastPathSegment ?: ""
            val cursor =
                context.contentResolver.query(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(android.provider.MediaStore.Video.Media._ID),
                    "${android.provider.MediaStore.Video.Media.DISPLAY_NAME}=?",
                    arrayOf(displayName),
                    null
                )
            // If several videos share the name, only the first row is used. The cursor is closed
            // on both branches, and a null cursor gives null.
            if (cursor?.moveToFirst() == true) {
                val mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media._ID))
                cursor.close()
                val mediaUri =
                    android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        mediaId
                    )
                // Unlike the first open, a FileNotFoundException here is not caught and reaches
                // the caller.
                context.contentResolver.openInputStream(mediaUri)?.use { it.readBytes() }
            } else {
                cursor?.close()
                null
            }
        }
