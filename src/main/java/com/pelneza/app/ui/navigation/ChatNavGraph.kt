/*
 * Builds the chat and moments part of the navigation graph. Each composable destination reads its
 * typed route arguments from its back stack entry and passes them, together with navigation
 * lambdas, to a screen. Most screens share the ChatViewModel.instance singleton, and the moment
 * screens share MomentsViewModel.instance, so state set on one screen is seen by the others. Most
 * callbacks push or pop one destination. Creating a group, opening a private chat, dissolving or
 * transferring a group, and logging out instead cut the back stack back to the Chat entry or past
 * it.
 */
package com.pelneza.app.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.pelneza.app.call.WebRtcCallManager
import com.pelneza.app.model.Friend
import com.pelneza.app.ui.components.ChatUpdateChecker
import com.pelneza.app.ui.screens.AddFriendScreen
import com.pelneza.app.ui.screens.AdminScreen
import com.pelneza.app.ui.screens.ChatRoomScreen
import com.pelneza.app.ui.screens.ChatSettingsScreen
import com.pelneza.app.ui.screens.ContactsScreen
import com.pelneza.app.ui.screens.CreateGroupScreen
import com.pelneza.app.ui.screens.DiscoverScreen
import com.pelneza.app.ui.screens.FriendDetailScreen
import com.pelneza.app.ui.screens.FriendRequestScreen
import com.pelneza.app.ui.screens.GameListScreen
import com.pelneza.app.ui.screens.GamePlayScreen
import com.pelneza.app.ui.screens.GroupDetailScreen
import com.pelneza.app.ui.screens.GroupListScreen
import com.pelneza.app.ui.screens.MainScreen
import com.pelneza.app.ui.screens.MomentDetailScreen
import com.pelneza.app.ui.screens.MomentPublishScreen
import com.pelneza.app.ui.screens.MomentsScreen
import com.pelneza.app.ui.screens.PrivateChatInfoScreen
import com.pelneza.app.ui.screens.ProfileScreen
import com.pelneza.app.ui.screens.ScanScreen
import com.pelneza.app.ui.screens.SettingsScreen
import com.pelneza.app.ui.screens.ShakeScreen
import com.pelneza.app.ui.screens.SystemMessagesScreen
import com.pelneza.app.viewmodel.ChatViewModel
import com.pelneza.app.viewmodel.ConfigViewModel
import com.pelneza.app.viewmodel.MomentsViewModel
import java.net.URLEncoder

/**
 * Every callback below captures this navController, so it must be the controller of the NavHost
 * whose builder this extension runs in; otherwise the route strings built by Screen would be
 * resolved against the wrong graph.
 */
fun NavGraphBuilder.ChatNavGraph(navController: NavHostController) {

    // The Chat entry is the hub that the reset callbacks further down pop back to with
    // popUpTo(Screen.Chat.route) or popBackStack(Screen.Chat.route, false), so its route must stay
    // on the back stack while any chat screen is open.
    composable(Screen.Chat.route) {
        val vm = ChatViewModel.instance
        // The API base is read once, from its current value, each time this destination enters
        // composition; a later change to ConfigViewModel's apiBase is not pushed into the chat
        // view model by this effect.
        LaunchedEffect(Unit) { vm.setApiBase(ConfigViewModel.instance.apiBase.value) }
        ChatUpdateChecker()
        // Every callback pushes a new entry above Chat without popUpTo, so Back from any of them
        // returns here; onOpenStarred does nothing, and AddFriend opens with an empty keyword.
        MainScreen(
            vm               = vm,
            onOpenGroup      = { gid ->
                navController.navigate(Screen.ChatRoom.go(gid, false))
            },
            onCreateGroup    = { navController.navigate(Screen.CreateGroup.route) },
            onAddGroup       = { navController.navigate(Screen.GroupList.route) },
            onScan           = { navController.navigate(Screen.Scan.route) },
            onAddFriend      = { navController.navigate(Screen.AddFriend.routeWith("")) },
            onOpenFriendReq  = { navController.navigate(Screen.FriendRequest.route) },
            onOpenDiscover   = { navController.navigate(Screen.Discover.route) },
            onOpenShake      = { navController.navigate(Screen.Shake.route) },
            onOpenFriendDetail = { fid -> navController.navigate(Screen.FriendDetail.routeWith(fid)) },
            onOpenMoments    = { navController.navigate(Screen.Moments.route) },
            onOpenProfile    = { navController.navigate(Screen.ChatProfile.route) },
            onOpenAdmin      = { navController.navigate(Screen.Admin.route) },
            onOpenSystemMsgs = { navController.navigate(Screen.SystemMessages.route) },
            onOpenChatSettings = { navController.navigate(Screen.ChatSettings.route) },
            onOpenStarred      = {},
        )
    }

    // The room's group id is reused as the argument of GroupDetail, PrivateChatInfo and
    // JoinRequests, so a private chat is addressed by the same id as its room.
    composable(
        Screen.ChatRoom.route,
        arguments = listOf(
            navArgument("groupId") { type = NavType.IntType },
            navArgument("private") { type = NavType.BoolType },
        )
    ) { backStack ->
        val groupId  = backStack.arguments?.getInt("groupId") ?: 0
        // Both arguments are declared without defaults, so a matching route always supplies them.
        // The fallbacks of group 0 and a non-private room only apply if the arguments bundle is
        // absent. Callers that only know the id (chat list, banner, notification) pass
        // private=false, so the conversation itself also tells whether the chat is private.
        val vm       = ChatViewModel.instance
        // Example: the chat list opens conversation 12 with private=false, but if conversations
        // holds id 12 with isPrivate true, priv becomes true and the screen is shown as a private
        // chat; a true flag in the route is never overridden.
        val priv     = (backStack.arguments?.getBoolean("private") ?: false) || vm.conversations.any { it.id == groupId && it.isPrivate }

        // A dissolved group or a kick shows the screen's notice, whose confirm goes back through
        // onBack. Calls show over every destination (MainActivity), so onCall needs nothing here.
        ChatRoomScreen(
            viewModel          = vm,
            groupId            = groupId,
            isPrivate          = priv,
            onBack             = { navController.popBackStack() },
            onOpenInfo         = {
                navController.navigate(Screen.GroupDetail.routeWith(groupId))
            },
            onOpenPrivateInfo  = {
                navController.navigate(Screen.PrivateChatInfo.routeWith(groupId))
            },
            onOpenJoinRequests = {
                navController.navigate(Screen.JoinRequests.routeWith(groupId))
            },
            onOpenGame         = { gameId, roomId ->
                navController.navigate(Screen.GamePlay.routeWith(gameId, roomId.toLong()))
            },
        )
    }

    // Only the friend's id goes into the route, so FriendDetail works from the id alone and does
    // not receive the Friend object chosen here.
    composable(Screen.Contacts.route) {
        ContactsScreen(
            viewModel        = ChatViewModel.instance,
            onOpenFriendRequests = { navController.navigate(Screen.FriendRequest.route) },
            onOpenGroups     = { navController.navigate(Screen.GroupList.route) },
            onOpenFriendDetail = { f ->
                navController.navigate(Screen.FriendDetail.routeWith(f.id))
            },
        )
    }

    // ── 添加好友 ───────────────────────────────────────────────
    composable(
        Screen.AddFriend.route,
        arguments = listOf(navArgument("kw") { type = NavType.StringType; defaultValue = "" })
    ) { backStack ->
        val kw = backStack.arguments?.getString("kw") ?: ""
        // The kw argument defaults to an empty string, so routes built with routeWith("") and
        // routes with no keyword both give an empty initialKeyword.
        AddFriendScreen(
            vm             = ChatViewModel.instance,
            onBack         = { navController.popBackStack() },
            initialKeyword = kw,
        )
    }

    // ── 建群 ───────────────────────────────────────────────────
    composable(Screen.CreateGroup.route) {
        // The second value passed to onCreated is ignored; the new group is always opened as a
        // non-private room.
        CreateGroupScreen(
            viewModel = ChatViewModel.instance,
            onBack   = { navController.popBackStack() },
            onCreated = { gid, _ ->
                navController.navigate(Screen.ChatRoom.go(gid, false)) {
                    // popUpTo without inclusive keeps Chat and removes everything above it,
                    // including this create screen, so Back from the new room goes straight to
                    // Chat and not to the form.
                    popUpTo(Screen.Chat.route)
                }
            },
        )
    }

    // ── 群广场 ──────────────────────────────────────────────────
    composable(Screen.GroupList.route) {
        // Rooms opened from here use private=false and no popUpTo, so Back from the room returns
        // to this list.
        GroupListScreen(
            viewModel = ChatViewModel.instance,
            onBack    = { navController.popBackStack() },
            onOpenGroup = { g ->
                navController.navigate(Screen.ChatRoom.go(g.id, false))
            },
        )
    }

    // ── 群详情 ──────────────────────────────────────────────────
    composable(
        Screen.GroupDetail.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // groupId has no default here, so the route must carry it; the screen always receives an
        // empty groupName and has only the id to go on.
        GroupDetailScreen(
            vm = ChatViewModel.instance,
            groupId = groupId,
            groupName = "",
            onBack = { navController.popBackStack() },
            onManage = { navController.navigate(Screen.GroupManage.routeWith(groupId)) },
            onJoinRequests = { navController.navigate(Screen.JoinRequests.routeWith(groupId)) }
        )
    }

    // ── 好友详情 ───────────────────────────────────────────────
    composable(
        route     = Screen.FriendDetail.route,
        arguments = listOf(navArgument("friendId") { type = NavType.IntType; defaultValue = 0 }),
    ) { backStack ->
        val fid = backStack.arguments?.getInt("friendId") ?: 0
        // remember has no key, so the placeholder friend is built once per back stack entry from
        // the fid of that entry; this holds because an entry's arguments do not change.
        val vm  = ChatViewModel.instance
        // 传入只带 id 的占位好友对象
        val friend = remember { Friend(id = fid, name = "", signature = "") }
        // Starting a chat calls beginPrivateChat first; once the private chat is open its room is
        // opened above the Chat entry, so the detail screen and anything between it and Chat are
        // removed and Back from the room returns to Chat.
        // The screen deletes and blocks through the view model itself, which refreshes the
        // contacts, and leaves through onBack.
        FriendDetailScreen(
            viewModel   = vm,
            friend      = friend,
            onBack      = { navController.popBackStack() },
            onOpenPrivate = { f ->
                vm.beginPrivateChat(f.id) { gid ->
                    navController.navigate(Screen.ChatRoom.go(gid, true)) { popUpTo(Screen.Chat.route) }
                }
            },
            onCall = { f, video ->
                WebRtcCallManager.startCall(f.id, f.displayName, video)
            },
        )
    }

    // ── 好友申请 ───────────────────────────────────────────────
    composable(Screen.FriendRequest.route) {
        // Adding a friend from here pushes AddFriend with an empty keyword above the request list,
        // so Back returns to the requests.
        FriendRequestScreen(
            viewModel        = ChatViewModel.instance,
            onBack           = { navController.popBackStack() },
            onAddFriend      = { navController.navigate(Screen.AddFriend.routeWith("")) },
        )
    }

    // ── 发现 ───────────────────────────────────────────────────
    composable(Screen.Discover.route) {
        // This screen takes no view model; it is only a menu of links, and its Scan and Shake
        // targets are the same destinations the Chat hub opens.
        DiscoverScreen(
            onBack          = { navController.popBackStack() },
            onOpenMoments   = { navController.navigate(Screen.Moments.route) },
            onOpenGameList  = { navController.navigate(Screen.GameList.route) },
            onOpenScan      = { navController.navigate(Screen.Scan.route) },
            onOpenShake     = { navController.navigate(Screen.Shake.route) },
        )
    }

    // ── 游戏中心 ────────────────────────────────────────────────
    composable(Screen.GameList.route) {
        // Games opened from the list pass room 0, the same value as the roomId default, so
        // GamePlay gets 0 whenever no room is given.
        GameListScreen(
            onBack    = { navController.popBackStack() },
            onOpenGame = { gid ->
                navController.navigate(Screen.GamePlay.routeWith(gid, 0L))
            },
        )
    }

    // ── 游戏详情 ────────────────────────────────────────────────
    composable(
        route     = Screen.GamePlay.route,
        arguments = listOf(
            navArgument("gid")   { type = NavType.StringType },
            navArgument("roomId"){ type = NavType.LongType; defaultValue = 0L },
        ),
    ) { backStack ->
        val gid    = backStack.arguments?.getString("gid") ?: ""
        // roomId is declared as LongType, so rooms coming from the chat room's Int callback are
        // converted with toLong before the route is built.
        val roomId = backStack.arguments?.getLong("roomId") ?: 0L
        // gid is a required string with no default; the empty-string fallback only applies when
        // the arguments bundle is absent.
        GamePlayScreen(
            gameId = gid,
            roomId = roomId,
            onBack = { navController.popBackStack() },
        )
    }

    // ── 管理后台 ────────────────────────────────────────────────
    composable(Screen.Admin.route) {
        // The admin screen gets only a back callback and no view model from this graph.
        AdminScreen(onBack = { navController.popBackStack() })
    }

    // ── 扫一扫 ─────────────────────────────────────────────────
    composable(Screen.Scan.route) {
        // Scanning shares the chat view model, and any follow-up action runs inside the screen;
        // the graph only supplies Back.
        ScanScreen(
            viewModel = ChatViewModel.instance,
            onBack = { navController.popBackStack() },
        )
    }

    // ── 摇一摇 ─────────────────────────────────────────────────
    composable(Screen.Shake.route) {
        // The friend's id is sent as AddFriend's search keyword; encName runs URLEncoder and then
        // turns "+" into "%20", and since URLEncoder leaves decimal digits and "-" unchanged, an
        // id such as 42 reaches the route as "42".
        ShakeScreen(
            viewModel     = ChatViewModel.instance,
            onBack        = { navController.popBackStack() },
            onOpenFriend  = { f -> navController.navigate(Screen.AddFriend.routeWith(encName("${f.id}"))) },
        )
    }

    // ── 朋友圈 ──────────────────────────────────────────────────
    composable(Screen.Moments.route) {
        // Author names are encoded before going into the route. Example: "Ann Lee" becomes
        // "Ann+Lee" from URLEncoder and then "Ann%20Lee"; a literal "+" is already "%2B" before
        // the replace, so it is not turned into a space.
        MomentsScreen(
            viewModel      = MomentsViewModel.instance,
            onBack         = { navController.popBackStack() },
            onPublish      = { navController.navigate(Screen.MomentPublish.route) },
            onOpenDetail   = { m -> navController.navigate(Screen.MomentDetail.routeWith(m.id)) },
            onOpenUser     = { m -> navController.navigate(Screen.UserMoments.routeWith(m.userId, encName(m.name))) },
        )
    }

    // Publishing pushes above the feed that opened it, so both leaving and a finished post simply
    // pop back to that feed.
    composable(Screen.MomentPublish.route) {
        // onPublished only pops, so any refresh of the feed after posting has to come from
        // MomentsViewModel, which the feed and this screen share.
        MomentPublishScreen(
            viewModel = MomentsViewModel.instance,
            onBack  = { navController.popBackStack() },
            onPublished = { navController.popBackStack() },
        )
    }

    // mid has no default, so the detail route must always carry the moment id.
    composable(
        Screen.MomentDetail.route,
        arguments = listOf(navArgument("mid") { type = NavType.IntType })
    ) { backStack ->
        val mid = backStack.arguments?.getInt("mid") ?: 0
        // Opening an author from a moment's detail pushes that user's feed above the detail, with
        // the name encoded the same way as from the main feed.
        MomentDetailScreen(
            viewModel = MomentsViewModel.instance,
            mid    = mid,
            onBack = { navController.popBackStack() },
            onOpenUser = { m -> navController.navigate(Screen.UserMoments.routeWith(m.userId, encName(m.name))) },
        )
    }

    // uid is required and name is optional. Each tap on a different author pushes another
    // UserMoments entry, so Back walks back through the feeds that were visited.
    composable(
        Screen.UserMoments.route,
        arguments = listOf(
            navArgument("uid")  { type = NavType.IntType },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
        )
    ) { backStack ->
        val uid  = backStack.arguments?.getInt("uid") ?: 0
        val name = backStack.arguments?.getString("name") ?: ""
        // The same MomentsScreen serves the feed of a single user. name defaults to an empty
        // string; the graph passes the author's name from the moment that was tapped.
        MomentsScreen(
            viewModel       = MomentsViewModel.instance,
            userId          = uid,
            userName        = name,
            onBack          = { navController.popBackStack() },
            onOpenDetail    = { m -> navController.navigate(Screen.MomentDetail.routeWith(m.id)) },
            onOpenUser      = { m ->
                // 已在该用户的朋友圈时不再重复进入
                if (m.userId != uid) navController.navigate(Screen.UserMoments.routeWith(m.userId, encName(m.name)))
            },
        )
    }

    // ── 个人主页 ──────────────────────────────────────────────
    composable(Screen.ChatProfile.route) {
        // Logout clears the session in the chat view model before navigating, then opens Login and
        // pops Chat inclusive, so Back from Login cannot return to any chat screen; the same
        // sequence appears in the two settings destinations below, and all three must be changed
        // together.
        ProfileScreen(
            vm                 = ChatViewModel.instance,
            onBack             = { navController.popBackStack() },
            onLogout           = {
                ChatViewModel.instance.logout()
                navController.navigate(Screen.Login.route) { popUpTo(Screen.Chat.route) { inclusive = true } }
            },
        )
    }

    // ── 系统消息 ────────────────────────────────────────────────────
    composable(Screen.SystemMessages.route) {
        // System messages use the shared chat view model and only need Back.
        SystemMessagesScreen(
            viewModel = ChatViewModel.instance,
            onBack = { navController.popBackStack() },
        )
    }

    // ── 聊天设置 ────────────────────────────────────────────────────
    composable(Screen.ChatSettings.route) {
        // Profile opened from settings is pushed above settings, so Back from it returns here and
        // not to the Chat hub.
        ChatSettingsScreen(
            chatViewModel = ChatViewModel.instance,
            onBack     = { navController.popBackStack() },
            onLogout   = {
                ChatViewModel.instance.logout()
                navController.navigate(Screen.Login.route) { popUpTo(Screen.Chat.route) { inclusive = true } }
            },
            onOpenProfile = { navController.navigate(Screen.ChatProfile.route) },
            onOpenSettings = { navController.navigate(Screen.Settings.route) },
        )
    }

    // ── 隐私与通知（从聊天设置进入）──────────────────────────────────
    composable(Screen.Settings.route) {
        // Settings is pushed from ChatSettings and logs out with the same three steps as the
        // profile and chat settings screens.
        SettingsScreen(
            chatViewModel = ChatViewModel.instance,
            onBack     = { navController.popBackStack() },
            onLogout   = {
                ChatViewModel.instance.logout()
                navController.navigate(Screen.Login.route) { popUpTo(Screen.Chat.route) { inclusive = true } }
            },
        )
    }

    // ── 私聊信息 ────────────────────────────────────────────────────
    composable(
        Screen.PrivateChatInfo.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType; defaultValue = 0 })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // groupId defaults to 0 here, unlike ChatRoom, so a route without an id still matches and
        // the screen receives group 0.
        PrivateChatInfoScreen(
            vm          = ChatViewModel.instance,
            groupId     = groupId,
            onBack      = { navController.popBackStack() },
        )
    }

    // ── 群管理 ──────────────────────────────────────────────────────
    composable(
        Screen.GroupManage.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType; defaultValue = 0 })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // When the group is dissolved, popBackStack back to Chat with inclusive false drops
        // manage, detail and the room in one step, so Back no longer leads to screens of a group
        // that is gone.
        com.pelneza.app.ui.screens.GroupManageScreen(
            viewModel   = ChatViewModel.instance,
            groupId     = groupId,
            onBack      = { navController.popBackStack() },
            onTransfer  = { navController.navigate(Screen.TransferOwner.routeWith(groupId)) },
            onManageAdmins = { navController.navigate(Screen.GroupAdmin.routeWith(groupId)) },
            onJoinRequests = { navController.navigate(Screen.JoinRequests.routeWith(groupId)) },
            onDismissed = { navController.popBackStack(Screen.Chat.route, inclusive = false) },
        )
    }

    // ── 转让群主 ────────────────────────────────────────────────────
    composable(
        Screen.TransferOwner.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType; defaultValue = 0 })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // After a transfer, onDone also returns straight to Chat, removing the manage screens
        // above it, which were built for the previous owner.
        com.pelneza.app.ui.screens.TransferOwnerScreen(
            viewModel = ChatViewModel.instance,
            groupId = groupId,
            onBack  = { navController.popBackStack() },
            onDone  = { navController.popBackStack(Screen.Chat.route, inclusive = false) },
        )
    }

    // ── 管理员任命 ────────────────────────────────────────────────────
    composable(
        Screen.GroupAdmin.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType; defaultValue = 0 })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // Admin appointment only pops back, so the group manage screen below it is shown again.
        com.pelneza.app.ui.screens.GroupAdminScreen(
            viewModel = ChatViewModel.instance,
            groupId = groupId,
            onBack  = { navController.popBackStack() },
        )
    }

    // ── 入群申请管理 ─────────────────────────────────────────────────
    composable(
        Screen.JoinRequests.route,
        arguments = listOf(navArgument("groupId") { type = NavType.IntType; defaultValue = 0 })
    ) { backStack ->
        val groupId = backStack.arguments?.getInt("groupId") ?: 0
        // Join requests are reached from the room, from group detail and from group manage; each
        // passes its own groupId and gets back to itself by popping.
        com.pelneza.app.ui.screens.JoinRequestsScreen(
            viewModel = ChatViewModel.instance,
            groupId = groupId,
            onBack  = { navController.popBackStack() },
        )
    }

}

// ── 辅助 ──────────────────────────────────────────────────────────────────
/** encodeURIComponent 等效，给 kw 参数编码 */
private fun encName(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")
