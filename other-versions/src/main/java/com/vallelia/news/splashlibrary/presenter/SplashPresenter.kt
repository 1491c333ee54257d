/*
 * Chooses and shows a splash ad through a SplashView, using a remote config response, a cached
 * copy of it and a rotation index kept in shared preferences. attach stores the view and creates a
 * DefaultSplashLoader, and it must run before loadSplash because every path reads view!!.context.
 * loadSplash asks the loader for the config, parses the reply into a BeanResponse and passes it to
 * showAd, or falls back to loadCache when the request or parsing fails. showAd picks one entry and
 * sends it to an SDK ad, a self ad or a legacy self ad on the view. tryNextSdk and detach drive
 * retries and teardown through the shared sdkIndex and response fields.
 */
package com.vallelia.news.splashlibrary.presenter

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.vallelia.news.splashlibrary.bean.BeanResponse
import com.vallelia.news.splashlibrary.callback.SplashRequestCallback
import com.vallelia.news.splashlibrary.contract.SplashBase
import com.vallelia.news.splashlibrary.contract.SplashLoader
import com.vallelia.news.splashlibrary.contract.SplashView
import com.vallelia.news.splashlibrary.loader.DefaultSplashLoader
import com.vallelia.news.splashlibrary.util.SpUtils
import sdk.utils.version.SdkVersion

class SplashPresenter : SplashBase() {

    /**
     * Created lazily by attach and cleared by detach. A later attach creates a fresh loader.
     */
    private var loader: SplashLoader? = null
    /**
     * The last parsed or cached response. loadCache reuses it when it is non-null, so a retry
     * shows the same data without loading from cache again.
     */
    private var response: BeanResponse? = null
    private var view: SplashView? = null
    /**
     * Counts how many SDK attempts have been made for the current splash. loadSplash and detach
     * reset it to 0, and tryNextSdk increases it.
     */
    private var sdkIndex: Int = 0

    override fun detach() {
        try {
            // The loader is cancelled before it is released, so an in-flight request is stopped
            // before its resources go.
            loader?.apply {
                cancel()
                release()
                loader = null
            }
            sdkIndex = 0
        }catch(e:Exception){
            e.printStackTrace()
            // Only the top stack frame is reported, as one file, line and method string under the
            // "flash_failed" event.
            val stackTrace = e.stackTrace[0]
            val map = HashMap<String,String>()
            map.put("detachError","File=${stackTrace.fileName}-Line=${stackTrace.lineNumber}-Method=${stackTrace.methodName}")
            UMPostUtils.onEventMap(view!!.context,"flash_failed",map)
        }
    }

    override fun attach(viewBase: SplashView) {
        view = viewBase
        if (loader == null) {
            loader = DefaultSplashLoader()
        }
    }

    override fun loadSplash() {
        sdkIndex = 0
        // Stays empty when the metadata key is missing, has another type, or the lookup throws.
        var metadataChannel = ""
        try {
            val pi = view!!.context.packageManager.getApplicationInfo(view!!.context.packageName, PackageManager.GET_META_DATA)
            val umengChannel = pi.metaData.get("UMENG_CHANNEL")
            // The manifest value can be parsed as an Int or a String, so both are read back and
            // turned into a string. For example, 1001 becomes "1001".
            if (umengChannel is Int) {
                metadataChannel = "${pi.metaData.getInt("UMENG_CHANNEL")}"
            } else if (umengChannel is String) {
                metadataChannel = pi.metaData.getString("UMENG_CHANNEL")!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The callbacks below run when the loader reports back, so they check view again because
        // detach may have cleared state in the meantime.
        loader!!.requestSupport(
                view!!.context, "https://screen.api.splash.example:421/SupportService/GetScreenSupports?time=",
                metadataChannel,
                view!!.context.packageName,
                SdkVersion.sdkApiVersion(view!!.context).toString(), object : SplashRequestCallback {
            override fun onError(errMsg: String) {
                if (view != null) {
                    val map = HashMap<String,String>()
                    map.put("error",errMsg)
                    UMPostUtils.onEventMap(view!!.context,"flash_pullfailed",map)
                    Log.e("DOSPLASH", errMsg)
                    // A network error falls back to the stored response, or to the cached one when
                    // none was parsed.
                    loadCache()
                } else {
                    view!!.onFail("onFail View  Is NULL")
                }
            }

            override fun onSuccess(responseJson: String) {
                if (view != null) {
                    if (responseJson != "") {
                        try {
                            UMPostUtils.onEvent(view!!.context,"flash_pullsucceed")
                            val gson = Gson()
                            response = gson.fromJson(responseJson, BeanResponse::class.java)
                            // Checked before the status switch, so the first successful reply
                            // records the API version even when the status is 200.
                            val versionFlag = checkVersionFlag()
                            when (response!!.statusCode) {
                                200 -> {
                                    // Only status 200 replies are cached, so loadCache later shows
                                    // the last successful config.
                                    loader!!.cacheResponse(view!!.context, responseJson)
                                    showResponse(response!!)
                                }
                                // For this status the splash is dropped when checkVersionFlag is
                                // true. Otherwise the fresh response is discarded so that
                                // loadCache reads the cached copy instead.
                                4022044 -> {
                                    if (versionFlag) {
                                        view!!.onFail("AD SWITCH OFF")
                                    } else {
                                        response = null
                                        loadCache()
                                    }
                                }
                                else -> {
                                    val map = HashMap<String,String>()
                                    map.put("error","Response: code:${response!!.statusCode} msg:${response!!.errorMsg}")
                                    UMPostUtils.onEventMap(view!!.context,"flash_pullfailed",map)
                                    loadCache()
                                }
                            }
                        } catch (e: Exception) {
                            // Parse errors and casting errors are both caught here, and they take
                            // the same fallback path as a failed request.
                            val map = HashMap<String,String>()
                            map.put("error","${e.message}")
                            UMPostUtils.onEventMap(view!!.context,"flash_pullfailed",map)
                            Log.e("DOSPLASH", "JSONException:${e.message}")
                            loadCache()
                        }

                    } else {
                        val map = HashMap<String,String>()
                        map.put("error"," ResponseJson is NULL")
                        UMPostUtils.onEventMap(view!!.context,"flash_pullfailed",map)
                        Log.e("DOSPLASH", "ResponseJson is NULL")
                        loadCache()
                    }
                } else {
                    view!!.onFail("onSuccess View  Is NULL")
                }
            }
        })
    }


    /**
     * 展示开屏服务器执行的逻辑
     */
    private fun showResponse(response: BeanResponse) {
        try {
            showAd(response, false)
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onFail(e.message ?: e.toString())
        }
    }

    /**
     * 展示开屏的具体逻辑
     */
    private fun showAd(response: BeanResponse, isCache: Boolean) {
        val dataSize = response.data.size
        if (dataSize > 0) {
            // Rotation example with 3 entries: a stored index of 3 resets to 0, entry 0 is shown
            // and 1 is stored for next time.
            var index = view!!.context.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE).getInt("splashlunboIndex", 0)
            if (index > dataSize - 1) {
                index = 0
            }
            val bean = response.data[index]
            if (bean.isAdIsOpen) {
                // The index moves forward only when the chosen entry is open. A closed entry ends
                // in onFail and is picked again on the next launch.
                SpUtils.applyEditor(view!!.context.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE).edit().putInt("splashlunboIndex", index + 1))
                try {
                    val adSupportType = response.data[index].adSupportType
                    // Entries without a support type go to the legacy self-ad layout in
                    // oldSelfDataMap.
                    if (adSupportType == null){
                        showLegacyAd(response,index)
                        return
                    }
                    when(adSupportType){
                        "THREE_PARTY_SEQUENCE"->{
                            val extendDataMap = response.data[index].extendDataMap
                            // With no SDK sequence, the self ad from the "self" extension map is
                            // shown.
                            if (extendDataMap == null || !extendDataMap.containsKey("sequence")){
                                showSelfAd(response,index)
                                return
                            }
                            val sdkName = extendDataMap["sequence"] as ArrayList<String>
                            // Example: with a sequence of two SDKs, sdkIndex 0 and 1 show those
                            // SDKs, and after two tryNextSdk calls sdkIndex is 2, so the self ad
                            // is shown.
                            if (sdkIndex >= sdkName.size){
                                showSelfAd(response,index)
                                return
                            }
                            if (isCache) {
                                UMPostUtils.onEvent(view!!.context, "flash_cache_sdk")
                            } else {
                                UMPostUtils.onEvent(view!!.context, "flash_pullsucceedsdk")
                            }
                            var showMode = 0.0
                            var downloadMode= 0.0
                            // Numbers in the extension map are read as Double, as Gson does for
                            // untyped values, and truncated below. For example, 1.0 becomes 1. A
                            // missing key passes 0.
                            if (extendDataMap.containsKey("showMode")){
                                showMode = extendDataMap["showMode"] as Double
                            }
                            if (extendDataMap.containsKey("downloadMode")){
                                downloadMode = extendDataMap["downloadMode"] as Double
                            }

                            val sdkNameStr = sdkName[sdkIndex]
                            view!!.showSdkAd(sdkNameStr,showMode.toInt(),downloadMode.toInt())
                            return
                        }
                        "FIRST_GDT","TOUTIAO","KS","GDT","BAIDU"->{
                            if (isCache) {
                                UMPostUtils.onEvent(view!!.context, "flash_cache_sdk")
                            } else {
                                UMPostUtils.onEvent(view!!.context, "flash_pullsucceedsdk")
                            }
                            // Here sdkIndex is compared with the number of entries, not with a
                            // sequence. With 2 entries, the first two attempts show this SDK and
                            // the third shows the legacy ad.
                            if (sdkIndex > response.data.size - 1) {
                                //显示自有
                                showLegacyAd(response,index)
                            } else {
                                view!!.showSdkAd(adSupportType,0,0)
                            }
                            return
                        }
                        else ->{
                            showLegacyAd(response,index)
                            return
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    view!!.onFail(e.message ?: e.toString())
                }
            } else {
                view!!.onFail("AD Switch Close")
            }
        } else {
            view!!.onFail("Data Size IS 0")
        }
    }

    private fun showLegacyAd(response:BeanResponse,index:Int){
        val legacyDataMap = response.data[index].oldSelfDataMap
        // Only the first six characters of the ad id are passed on, so an id shorter than six
        // characters throws here.
        val adVid = response.data[index].adVid!!.substring(0, 6)
        val mtImage = legacyDataMap["mtImage"]!!
        val mtUrl = legacyDataMap["mtUrl"]!!
        val mtPackageName = legacyDataMap["mtPackageName"]
        // An "OPEN" type needs only the URL. Any other type also needs a name, an icon and a
        // package name, and a missing one throws on !!.
        if ( legacyDataMap["mtType"] == "OPEN"){
            view!!.showSelfOpen(mtUrl,index,adVid)
        }else{
            val mtName = legacyDataMap["mtName"]!!
            val mtIcon = legacyDataMap["mtIcon"]!!
            view!!.showSelfAd(mtUrl,mtName,mtPackageName!!,mtIcon,index,adVid)
        }
        // The image is set after the click target in both branches.
        view!!.showSelfImage(mtImage,adVid)
    }

    override fun tryNextSdk() {
        sdkIndex++
        // showAd advanced the stored rotation when it picked this entry; step it back so the retry
        // picks the same entry, which advances it again.
        val prefs = view!!.context.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE)
        // A default of 1 makes the stepped-back value 0 when nothing is stored yet.
        SpUtils.applyEditor(prefs.edit().putInt("splashlunboIndex", prefs.getInt("splashlunboIndex", 1) - 1))
        loadCache()
    }

    private fun showSelfAd(response: BeanResponse, index: Int) {
        // Reads the "self" map inside extendDataMap, unlike showLegacyAd, which reads
        // oldSelfDataMap.
        val extendDataMap = response.data[index].extendDataMap["self"] as Map<String,String>
        val adVid = response.data[index].adVid!!.substring(0, 6)
        val mtImage = extendDataMap["mtImage"]
        val mtUrl = extendDataMap["mtUrl"]
        val mtPackageName = extendDataMap["mtPackageName"]
        if ( extendDataMap["mtType"] == "OPEN"){
            view!!.showSelfOpen(mtUrl!!,index,adVid)
        }else{
            val mtName = extendDataMap["mtName"]!!
            val mtIcon = extendDataMap["mtIcon"]!!
            view!!.showSelfAd(mtUrl!!, mtName,mtPackageName!!, mtIcon, index, adVid)
        }
        // The "flash_ziying_show" event is reported only for this path and not for legacy self
        // ads.
        UMPostUtils.onEvent(view!!.context, "flash_ziying_show")
        view!!.showSelfImage(mtImage!!, adVid)
    }


    private fun loadCache() {
        // The cache is read only when no response is held, so after a network success retries keep
        // using the network data even though they are tagged as cache events.
        if (response == null && view != null) {
            val cacheResponse = loader?.getCachedResponse(view!!.context)
            response = cacheResponse
        }
        if (response != null) {
            showAd(response!!, true)
        } else {
            view!!.onFail("NoCache")
        }
    }

    /**
     * 首次记录当前版本号；否则判断已记录版本是否不低于当前版本
     */
    private fun checkVersionFlag(): Boolean {
        val versionFlagKey = "sp_version_flag"
        // -1 stands for no stored version, and API versions are expected to be non-negative.
        val version_flag = view!!.context.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE).getInt(versionFlagKey, -1)
        val apiVersion = SdkVersion.sdkApiVersion(view!!.context)
        // On the first run the current version is stored and true is returned. Example: with a
        // stored 5 and a current 6 the result is false, so the 4022044 status falls back to the
        // cache.
        if (version_flag == -1) {
            SpUtils.applyEditor(view!!.context.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE).edit().putInt(versionFlagKey, apiVersion))
        } else {
            return version_flag >= apiVersion
        }
        return true
    }
}
