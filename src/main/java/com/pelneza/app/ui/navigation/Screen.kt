/*
 * Defines every navigation destination as a singleton subclass of one sealed class, each holding a
 * route pattern, a display label and an emoji icon. Patterns mark path and query arguments with
 * {name} placeholders; destinations that take arguments add a builder that puts concrete values
 * into the same shape. The companion object holds plain string constants, and GamePlay builds its
 * route through the top-level gamePlayRoute function.
 */
package com.pelneza.app.ui.navigation

/**
 * Being sealed, every subclass is declared in this file, so a when over Screen can cover all
 * destinations without an else branch.
 */
sealed class Screen(val route: String, val label: String, val icon: String) {
    data object Home : Screen("home", "首页", "🏡")
    /**
     * The module placeholder is a query argument; no builder here fills it, so callers append it
     * themselves.
     */
    data object Stats : Screen("stats?module={module}", "统计", "📈")
    data object FilterPredict : Screen("filter?scrollTo={scrollTo}", "筛选", "🎯")
    data object Record : Screen("record", "战绩", "🏅")
    data object Settings : Screen("settings", "设置", "⚙️")

    // 聊天 tab
    data object Chat : Screen("chat", "聊天", "💬")
    data object Contacts : Screen("contacts", "通讯录", "📒")
    data object Discover : Screen("discover", "发现", "🔍")
    data object Moments : Screen("moments", "朋友圈", "🖼️")
    data object Scan : Screen("scan", "扫一扫", "📷")
    data object Shake : Screen("shake", "摇一摇", "📳")
    data object ChatSettings : Screen("chat_settings", "聊天设置", "⚙️")

    // 子页面
    data object GroupList : Screen("group_list", "群列表", "👥")
    /**
     * go(5, true) yields "chat_room/5?private=true"; the Boolean is written through its string
     * form, matching the private placeholder.
     */
    data object ChatRoom : Screen("chat_room/{groupId}?private={private}", "聊天", "💬") {
        fun go(groupId: Int, private: Boolean) = "chat_room/$groupId?private=$private"
    }
    data object MomentDetail : Screen("moment_detail/{mid}", "详情", "🖼️") {
        fun routeWith(mid: Int) = "moment_detail/$mid"
    }
    data object MomentPublish : Screen("moment_publish", "发表", "📷")
    data object SystemMessages : Screen("system_messages", "系统消息", "📢")
    /**
     * routeWith(7, "Ann") yields "user_moments/7?name=Ann"; name is inserted verbatim, so any
     * encoding it needs must come from the caller.
     */
    data object UserMoments : Screen("user_moments/{uid}?name={name}", "他的朋友圈", "🖼️") {
        fun routeWith(uid: Int, name: String) = "user_moments/$uid?name=$name"
    }
    data object FriendDetail : Screen("friend_detail/{friendId}", "好友详情", "👤") {
        fun routeWith(friendId: Int) = "friend_detail/$friendId"
    }
    data object FriendRequest : Screen("friend_request", "好友申请", "📨")
    data object PrivateChatInfo : Screen("private_chat_info/{groupId}", "私聊信息", "ℹ️") {
        fun routeWith(groupId: Int) = "private_chat_info/$groupId"
    }
    data object CreateGroup : Screen("create_group", "创建群", "➕")
    /**
     * Each group-scoped builder only replaces {groupId} with the integer, e.g. routeWith(3) gives
     * "group_detail/3".
     */
    data object GroupDetail : Screen("group_detail/{groupId}", "群详情", "👥") {
        fun routeWith(groupId: Int) = "group_detail/$groupId"
    }
    data object GroupManage : Screen("group_manage/{groupId}", "群管理", "⚙️") {
        fun routeWith(groupId: Int) = "group_manage/$groupId"
    }
    data object JoinRequests : Screen("join_requests/{groupId}", "进群申请", "📨") {
        fun routeWith(groupId: Int) = "join_requests/$groupId"
    }
    data object GroupAdmin : Screen("group_admin/{groupId}", "群管理员", "🛡️") {
        fun routeWith(groupId: Int) = "group_admin/$groupId"
    }
    data object ChatProfile : Screen("chat_profile", "个人资料", "👤")
    data object AddFriend : Screen("add_friend?kw={kw}", "添加好友", "➕") {
        /** kw must already be URL-encoded. */
        fun routeWith(kw: String) = "add_friend?kw=$kw"
    }
    data object Login : Screen("login", "登录", "🔑")
    data object ChangePassword : Screen("change_password", "修改密码", "🔑")

    // 管理员通道
    data object Admin : Screen("admin", "管理员通道", "🛡️")

    // 游戏
    data object GameList : Screen("game_list", "游戏", "🎮")
    /**
     * Delegates so the roomId query appears only for a positive id; routeWith("g", 0) gives
     * "game_play/g".
     */
    data object GamePlay : Screen("game_play/{gid}?roomId={roomId}", "游戏", "🎮") {
        fun routeWith(gid: String, roomId: Long) = gamePlayRoute(gid, roomId)
    }
    data object TransferOwner : Screen("transfer_owner/{groupId}", "选择新群主", "👑") {
        fun routeWith(groupId: Int) = "transfer_owner/$groupId"
    }

    companion object {
        /**
         * Matches the AddFriend pattern with its kw query removed.
         */
        const val ADD_FRIEND = "add_friend"
        const val MODULE_PINGTE = "pingte"
        const val MODULE_LIUXIAO = "liuxiao"
        const val MODULE_ZODIAC = "zodiac"
        const val MODULE_SZPT = "szpt"
        const val MODULE_JQS6 = "jqs6"
        const val MODULE_JQS7 = "jqs7"
        const val MODULE_JQS_SQPT = "jqs_sqpt"
        const val MODULE_SQBK = "sqbk"
        const val MODULE_LAOHUANGLI = "laohuangli"
        const val MODULE_WAVE = "wave"
        const val MODULE_SEGMENT = "segment"
        const val MODULE_SS_PINGTE = "ss_pingte"
        const val MODULE_SS_SQBK = "ss_sqbk"
        const val MODULE_SS_24M = "ss_24m"
    }
}
