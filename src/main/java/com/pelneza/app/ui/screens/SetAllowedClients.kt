package com.pelneza.app.ui.screens

import com.pelneza.app.network.AdminApi

/** 按固定顺序拼接已选客户端并提交；结果以 toast 提示。 */
internal suspend fun setAllowedClients(token: String, next: Set<String>, onToast: (String) -> Unit) {
    try {
        // Fixed order keeps the list stable, and names outside these three are dropped: {web,
        // pelneza} gives "pelneza,web".
        val list = listOf("pelneza", "web", "lottery").filter { it in next }.joinToString(",")
        AdminApi.setAllowedClients(token, list)
        onToast("✅ 已更新接入控制")
    } catch (e: Exception) {
        onToast(e.message ?: "保存失败")
    }
}
