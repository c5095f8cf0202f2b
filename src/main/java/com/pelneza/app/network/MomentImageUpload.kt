/*
 * Uploads raw image bytes to the chat server's moments endpoint as a multipart form and returns
 * the file id the server assigns. The blocking OkHttp call runs on the IO dispatcher, is
 * authorized through ChatApiClient, and every failure surfaces as a thrown Exception.
 */
package com.pelneza.app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

private suspend fun uploadMomentImageRequest(data: ByteArray, fileType: String, token: String): String =
    withContext(Dispatchers.IO) {
        val body = data.toRequestBody("application/octet-stream".toMediaType())
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "moment.bin", body)
            .addFormDataPart("file_type", fileType)
            .build()
        val request = Request.Builder()
            .url("${ChatApiClient.CHAT_BASE_URL}/api/moments/upload")
            .post(requestBody)
            .header("Authorization", ChatApiClient.authHeader(token))
            .build()
        ChatApiClient.client.newCall(request).execute().use { response ->
            val responseText = response.body?.string() ?: throw Exception("空响应")
            // A JSON error body yields its detail text; a non-JSON body makes JSONObject throw
            // JSONException, which is swapped for a generic message carrying the HTTP code.
            if (!response.isSuccessful) {
                try {
                    val json = JSONObject(responseText)
                    throw Exception(json.optString("detail", "上传失败 HTTP ${response.code}"))
                } catch (e: Exception) {
                    // The detail exception thrown just above also lands in this catch and is
                    // rethrown unchanged.
                    if (e is JSONException) throw Exception("上传失败 HTTP ${response.code}") else throw e
                }
            }
            val json = JSONObject(responseText)
            val fileData = json.getJSONObject("data")
            fileData.getString("file_id")
        }
    }
