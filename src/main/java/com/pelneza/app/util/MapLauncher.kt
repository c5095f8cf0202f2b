package com.pelneza.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 调起第三方地图 App（坐标均为 GCJ-02），以及高德网页地图兜底。 */
object MapLauncher {
    data class MapApp(val key: String, val label: String)

    private const val SRC = "com.pelneza.app"

    private val APPS = listOf(
        MapApp("amap", "高德地图") to "com.autonavi.minimap",
        MapApp("baidu", "百度地图") to "com.baidu.BaiduMap",
        MapApp("tencent", "腾讯地图") to "com.tencent.map",
    )

    fun availableApps(ctx: Context): List<MapApp> = APPS.filter { (_, pkg) ->
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (e: Exception) { false }
    }.map { it.first }

    fun uriFor(key: String, lat: Double, lng: Double, name: String, address: String, navigate: Boolean): String {
        val n = Uri.encode(name)
        return when (key) {
            "amap" -> if (navigate) "amapuri://route/plan/?sourceApplication=$SRC&dlat=$lat&dlon=$lng&dname=$n&dev=0&t=0"
                else "androidamap://viewMap?sourceApplication=$SRC&poiname=$n&lat=$lat&lon=$lng&dev=0"
            "baidu" -> if (navigate) "baidumap://map/direction?destination=${Uri.encode("latlng:$lat,$lng|name:$name")}&coord_type=gcj02&mode=driving&src=$SRC"
                else "baidumap://map/marker?location=$lat,$lng&title=$n&content=${Uri.encode(address)}&coord_type=gcj02&src=$SRC"
            "tencent" -> if (navigate) "qqmap://map/routeplan?type=drive&to=$n&tocoord=$lat,$lng&referer=$SRC"
                else "qqmap://map/marker?marker=${Uri.encode("coord:$lat,$lng;title:$name;addr:$address")}&referer=$SRC"
            else -> h5Url(lat, lng, name, navigate)
        }
    }

    /** 没有 App 能处理时返回 false。 */
    fun open(ctx: Context, uri: String): Boolean = try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) { false }

    fun h5Url(lat: Double, lng: Double, name: String, navigate: Boolean): String {
        val n = Uri.encode(name)
        return if (navigate) "https://uri.amap.com/navigation?to=$lng,$lat,$n&mode=car&coordinate=gaode&callnative=0"
        else "https://uri.amap.com/marker?position=$lng,$lat&name=$n&coordinate=gaode&callnative=0"
    }
}
