package com.pelneza.app.util

import android.content.Context
import com.pelneza.app.LotteryApp
import com.pelneza.app.ui.theme.AuthManager

/** 个人资料中只存在本机的项（按账号分开）：性别、个性签名。 */
object ChatProfilePrefs {
    private val prefs get() = LotteryApp.instance.getSharedPreferences("chat_profile_${AuthManager.username}", Context.MODE_PRIVATE)

    fun getGender(): String = prefs.getString("gender", "") ?: ""
    fun setGender(gender: String) = prefs.edit().putString("gender", gender).apply()
    fun getSignature(): String = prefs.getString("signature", "") ?: ""
    fun setSignature(text: String) = prefs.edit().putString("signature", text).apply()
}
