/*
 * Checks a product's configuration items for newer versions and installs them, either by asking
 * the update server directly or by syncing them over the kit IPC channel. requestUpdateConfigs
 * runs on a scheduler thread, merges extra codes, deduplicates them and picks a path. The server
 * path goes doCheckUpdateV3, then loadAllUpdateSourceV3, then downloadConfigV3; the kit path goes
 * syncRemoteKitConfigs, then loadAllKitSource, then loadKitConfig. Both paths store data through
 * DirConfig with the same file, database and plugin handler tasks, report to the controller's
 * listener and IConfigStateListener, share concurrent code collections, and end by releasing keys
 * with clearConfigKey.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.content.Context
import android.text.TextUtils
import com.heytap.baselib.utils.SecurityUtils
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.IConfigStateListener
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigData
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.toBuffer
import com.heytap.nearx.tangramconfig.bean.toSink
import com.heytap.nearx.tangramconfig.bean.toSource
import com.heytap.nearx.tangramconfig.datasource.task.ContentHandleCloudTask
import com.heytap.nearx.tangramconfig.datasource.task.DatabaseHandleCloudTask
import com.heytap.nearx.tangramconfig.datasource.task.FileHandleCloudTask
import com.heytap.nearx.tangramconfig.datasource.task.NetSourceDownCloudTask
import com.heytap.nearx.tangramconfig.datasource.task.PluginFileHandlerCloudTask
import com.heytap.nearx.tangramconfig.datasource.task.SourceDownRet
import com.heytap.nearx.tangramconfig.device.DeviceInfo
import com.heytap.nearx.tangramconfig.env.InnerEnv
import com.heytap.nearx.tangramconfig.kit.DataCallback
import com.heytap.nearx.tangramconfig.kit.KitSdk
import com.heytap.nearx.tangramconfig.kit.bean.ConfigIpcResponse
import com.heytap.nearx.tangramconfig.net.ICloudHttpClient
import com.heytap.nearx.tangramconfig.observable.Scheduler
import com.heytap.nearx.tangramconfig.retry.IRetryPolicy
import com.heytap.nearx.tangramconfig.stat.TaskStat
import com.heytap.nearx.tangramconfig.util.SystemLogUtils
import com.heytap.nearx.tangramconfig.util.buildThreadNameWithSuffix
import com.heytap.nearx.tangramconfig.util.getLastFiveCharsOfProductId
import com.heytap.nearx.tangramconfig.util.printHostDesensitize
import com.heytap.nearx.tangramconfig.util.updateThreadNameIfNeeded
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * One instance serves one product's DirConfig. Its collections are concurrent and guarded by locks
 * because requestUpdateConfigs can start overlapping background tasks, and kit callbacks arrive on
 * other threads.
 */
class ConfigsUpdateLogic(
    /**
     * 请求器
     */
    private val requestV3: CheckUpdateRequestV5,
    /**
     * 配置管理
     */
    private val dirConfig: DirConfig,
    /**
     * 配置状态调度控制器
     */
    private val controller: TangramConfigCtrl,
    /**
     * 状态回调
     */
    private val stateListener: IConfigStateListener,
    /**
     * 数据访问http客户端
     */
    private val httpClient: ICloudHttpClient,
    /**
     * 接口地址
     */
    private val areaHost: AreaHost,
    /**
     * 重试策略
     */
    private val iRetryPolicy: IRetryPolicy,
    /**
     * 数字签名公钥
     */
    private val signatureKey: String,
    /**
     * 统计对象
     */
    private val iLogic: ILogic
) {
    /**
     * The logger comes from the controller, so print output follows the controller's log settings.
     * Every debug line in this class goes through print, which uses the tag DataSource unless a
     * tag is given.
     */
    private val logger: Logger = controller.logger
    /**
     * 本次加载的配置项code列表
     */
    private val loadingList = CopyOnWriteArrayList<String>()

    /**
     * Deduplicates incoming key lists. The keys it returns must later be released with
     * clearConfigKey, which is why every exit path of both the server flow and the kit flow ends
     * with that call.
     */
    private val configKeysMgr = ConfigKeysList(controller)

    /**
     * 正在检查更新的配置项code集合
     */
    private val isCheckingModuleList = CopyOnWriteArraySet<String>()

    /**
     * 检测配置更新，检测在后台线程执行
     * @param context 上下文
     * @param productId 产品id
     * @param keyOrigList 需要检测的配置项code列表
     * @param sync 非kit模式下是否向服务端检测升级
     * @param syncConfig kit模式下是否触发kit检测升级
     * @return 始终返回 true
     */
    fun requestUpdateConfigs(
        context: Context,
        productId: String,
        keyOrigList: List<String>,
        sync: Boolean = true,
        syncConfig: Boolean = true
    ): Boolean {

        // The body runs asynchronously on a thread named from the product id with the suffix
        // "ruc". The method returns true before any of this work happens, so callers learn results
        // only through the listeners and the progress callbacks.
        Scheduler.executeSDK({
            updateThreadNameIfNeeded(productId, "ruc")
            SystemLogUtils.i(
                "CloudConfig",
                "ruc " + getLastFiveCharsOfProductId(productId) + " enter"
            )

            var keyList: List<String> = keyOrigList

            // Extra codes from controller.extConfigs are added only when at least one of them is
            // missing from the caller's list. For example, keys [a, b] with extras [b, c] become
            // [a, b, b, c]. filterConfigKey later yields the deduplicated list, but configList
            // below is still built from this full list. Any exception while reading the extras is
            // swallowed and the original list is kept.
            try {
                val extConfigs = controller.extConfigs
                if (!extConfigs.isNullOrEmpty()) {
                    if (!keyOrigList.containsAll(extConfigs)) {
                        print("requestUpdateConfigs will checking keyList  $keyOrigList")
                        keyList = keyOrigList + extConfigs
                        print("requestUpdateConfigs will checking keyList  $keyList")
                    }
                }
            } catch (e: Throwable) {}

            // Null or empty codes are dropped here, so they never produce request items or failure
            // callbacks.
            val configLists = keyList.filter { !it.isNullOrEmpty() }

            // Each request item carries the locally recorded max version and version from
            // DirConfig. checkConfigList treats a max version of Int.MIN_VALUE as a code that is
            // not stored locally, and isNewConfig treats both fields being Int.MIN_VALUE as a
            // first install.
            val configList = configLists.map { configCode ->
                CheckUpdateConfigItem.Builder().apply {
                    config_code = configCode
                    config_version = configMaxVersion(configCode)
                    version = configVersion(configCode)
                }.build()
            }
            val url = areaHost.configUpdateUrl
            // With no update URL nothing can be requested. The current network type is reported,
            // every item fails with -101 (which also tells the retry policy that the check
            // failed), and progress is closed at 100. Keys are not passed to clearConfigKey on
            // this branch.
            if (url.isNullOrEmpty()) {
                stateListener.onNetStateChanged(DeviceInfo.getNetworkType(context))
                callOnItemLoadingFailed(configList)
                controller.updateProgress(100)
            } else {

                // 去重
                val deduplicatedKeyList = configKeysMgr.filterConfigKey(keyList)
                // When deduplication leaves nothing, progress is closed at 100 and the task
                // returns early. The taskRunning reset below is skipped on this exit.
                if (deduplicatedKeyList.isNullOrEmpty()) {
                    controller.updateProgress(100)
                    SystemLogUtils.i(
                        "CloudConfig",
                        "ruc " + getLastFiveCharsOfProductId(productId) + " exit"
                    )
                    return@executeSDK
                }
                print("requestUpdateConfigs 去重后最终配置列表 $deduplicatedKeyList")

                // Kit mode is chosen whenever the kit helper reports it usable. The sync flag is
                // ignored on this path, and syncConfig decides only whether the kit also runs its
                // own update check.
                if (controller.kitHelper.canUseKitMode()) {
                    print("requestUpdateConfigs 优先kit模式获取配置 ... ...")
                    print("requestUpdateConfigs will checking configList  ${configList}")
                    print("requestUpdateConfigs will checking productId  ${productId}")
                    print("requestUpdateConfigs will checking keyList  ${deduplicatedKeyList}")
                    // sdkCheckUpdate is true only when kit mode is not forced. In that case a
                    // direct server check still runs if any requested code has no local copy. This
                    // call passes the full keyList rather than the deduplicated list, so
                    // doCheckUpdateV3's finally block releases all of those keys.
                    if (sdkCheckUpdate() && !checkConfigList(keyList)) {
                        print("requestUpdateConfigs kit模式中检查业务需要的配置列表中本地无缓存 ... ...")
                        doCheckUpdateV3(context, configList, productId, keyList)
                    } else {
                        print("requestUpdateConfigs kit模式本地都存在产品" + productId + "配置列表" + deduplicatedKeyList + ",仅kit同步")
                        // In every other case, data comes from the kit over IPC. The observer is
                        // registered at most once per instance, because the flag only turns true
                        // when regOberverKitDataChange returns true.
                        syncRemoteKitConfigs(context, productId, deduplicatedKeyList, configList)
                        if (!isEnableIpcReg.get()) {
                            // 尚未注册时注册kit数据变化监听
                            isEnableIpcReg.set(controller.kitHelper.regOberverKitDataChange())
                        }
                    }
                    // This is independent of the branch above: with syncConfig set, the kit is
                    // asked to start its own update check even right after a direct server check.
                    if (syncConfig) {
                        controller.kitHelper.checkUpdate()
                    }
                } else {
                    print("requestUpdateConfigs 优先SDK模式获取配置 " + sync + "... ...")
                    // With sync false, no request is made. Progress is closed and the deduplicated
                    // keys are released at once, so a later call can check them again.
                    if (sync) {
                        doCheckUpdateV3(context, configList, productId, deduplicatedKeyList)
                    } else {
                        controller.updateProgress(100)
                        configKeysMgr.clearConfigKey(deduplicatedKeyList)
                    }
                }
            }
            // This runs once the branches above return. On the kit path the IPC callback may still
            // be pending, so it does not mean loading has finished. A new AtomicBoolean is
            // assigned rather than the existing one being set, so code holding the old instance
            // keeps seeing the old value.
            controller.taskRunning = AtomicBoolean(false)

            SystemLogUtils.i(
                "CloudConfig",
                "ruc " + getLastFiveCharsOfProductId(productId) + " exit"
            )

        }, buildThreadNameWithSuffix(productId, "ruc"))
        return true
    }

    /**
     * Records whether the kit data-change observer has been registered. Only requestUpdateConfigs
     * sets it here; internal visibility lets other classes in the module read or reset it.
     */
    internal var isEnableIpcReg: AtomicBoolean = AtomicBoolean(false)

    /**
     * Forwards to the controller's inner listener and does nothing when there is none. The default
     * ConfigVersionInfo is used for progress steps that concern no single item.
     */
    private fun updateProgress(
        checkupdateInfo: CheckupdateInfo,
        configVersionInfo: ConfigVersionInfo = ConfigVersionInfo(false, "")
    ) {
        controller.innerConfigUpdateListener?.onConfigUpdateProgress(
            checkupdateInfo,
            configVersionInfo
        )
    }

    private fun configVersion(configCode: String): Int {
        return dirConfig.configVersion(configCode)
    }

    private fun configMaxVersion(configCode: String): Int {
        return dirConfig.configMaxVersion(configCode)
    }

    /*
    * 检查配置项本地是否都存在
    * */
    private fun checkConfigList(keyList: List<String>): Boolean {
        // Returns false at the first non-empty code whose local max version is Int.MIN_VALUE or
        // whose lookup throws. Empty codes are skipped, so an empty list or a list of blanks
        // yields true.
        keyList.forEach {
            if (!it.isNullOrEmpty()) {
                try {
                    val maxVersion = dirConfig.configMaxVersion(it)
                    if (maxVersion == Int.MIN_VALUE) {
                        print("checkConfigList 本地没有的配置config" +
                            "code : " + it)
                        //当前请求中依赖的配置项，本地不存在
                        return false
                    }
                } catch (t: Throwable) {
                    print("checkConfigList dirConfig is null when calling configMaxVersion for key: $it")
                    return false
                }
            }
        }
        return true
    }

    /**
     * Performs one server check and applies the response. Every early return, including the one
     * inside the synchronized block, still runs the finally block, which closes progress at 100
     * and releases keyList through clearConfigKey. Exceptions never escape: they are reported to
     * iLogic, and progress is finished with a noneedupdate marker.
     */
    private fun doCheckUpdateV3(
        context: Context,
        checkUpdateList: List<CheckUpdateConfigItem>,
        productId: String,
        keyList: List<String>
    ) {
        try {
            print("doCheckUpdateV3 will checking " + checkUpdateList)
            print("doCheckUpdateV3 will checking " + keyList)
            // When the business has disabled network use, no request is sent and no item gets a
            // failure callback. Only progress is closed, here and again in finally.
            if (!controller.isNetworkAvailable()) {
                print("business forbid network using !")
                controller.updateProgress(100)
                return
            }
            print("doCheckUpdateV3 will checking under network is OK !")
            //限制同一业务线上，未完成的请求重复请求服务器相同数据
            print("will checking $isCheckingModuleList", "RequestV3")
            // Filtering, the timeout test and claiming the codes happen under one lock, so two
            // concurrent checks cannot both claim the same config code. The return inside the
            // block leaves doCheckUpdateV3 itself, because synchronized is inline.
            val shouldRequestList = synchronized(isCheckingModuleList) {
                val mayRequestList = checkUpdateList.filter {
                    !isCheckingModuleList.contains(it.config_code)
                }
                //15s内没有返回，则忽略，采用新请求
                val overCheckingTime =
                    (System.currentTimeMillis() - checkModuleListTimeOut) > 15 * 1000
                // The call stops only when every code is already in flight and the previous check
                // started less than 15 s ago. For example, with the previous start at t=0, a call
                // at t=10 s returns here, while a call at t=16 s goes on even with an empty list.
                if (mayRequestList.isEmpty() && !overCheckingTime) {
                    print("doCheckUpdateV3 没有配置需要更新,或者当前配置正在更新")
                    //当前业务没有新数据，或者暂时不用查询, 本次请求结束
                    return
                }
                // The timestamp moves only when a request actually proceeds, so repeated skipped
                // calls do not extend the 15 s window.
                checkModuleListTimeOut = System.currentTimeMillis()

                mayRequestList.forEach {
                    stateListener.onConfigVersionChecking(it.config_code.toString())
                }
                // Codes are marked in flight before the network call, and the block after
                // requestUpdateConfig returns unmarks them. onConfigVersionChecking has already
                // been sent for each of them.
                isCheckingModuleList.addAll(mayRequestList.map { it.config_code })
                return@synchronized mayRequestList
            }
            print("will checking $shouldRequestList", "RequestV3")
            val url = areaHost.configUpdateUrl
            print("will url $url", "RequestV3")
            // A URL that already contains the path template is used as is. Otherwise
            // "/v5/sdk/%snextCheckUpdate" is appended to the base. Either way, the template and
            // "productId/" go to InnerEnv.getSingleProductConfigUpdateUrls.
            var updateUrl: String =
                if (url.contains("/v5/sdk/%snextCheckUpdate")) {
                    InnerEnv.getSingleProductConfigUpdateUrls(
                        url,
                        "$productId/"
                    )

                } else {
                    val addUrl = "$url/v5/sdk/%snextCheckUpdate"
                    print("will add url $addUrl", "RequestV3")
                    InnerEnv.getSingleProductConfigUpdateUrls(
                        addUrl,
                        "$productId/"
                    )
                }
            print("++ will url : $updateUrl", "RequestV3")

            var isNewInstallItem = false
            shouldRequestList.forEach {
                if (isNewConfig(it)) {
                    isNewInstallItem = true
                }
            }
            // The "us" test ignores case and matches anywhere in the URL. A single first-install
            // item, as decided by isNewConfig, switches the whole batch from /nextCheckUpdate to
            // /checkUpdate.
            if (updateUrl.contains("us", true) || isNewInstallItem) {
                // 首次安装或 us 地址走checkUpdate
                updateUrl = updateUrl.replace("/nextCheckUpdate", "/checkUpdate")
                print("will use first url : $updateUrl", "RequestV3")
            }
            val batchResponse = requestV3.requestUpdateConfig(
                context,
                updateUrl,
                shouldRequestList, dirConfig.dimen()
            )
            // In-flight marks are dropped as soon as the call returns, before the response is
            // checked, so a null or failed response does not block the next check of these codes.
            synchronized(isCheckingModuleList) {
                isCheckingModuleList.removeAll(shouldRequestList.map { it.config_code })
            }
            // A null response yields no per-item callbacks and no retry notice, only the progress
            // close.
            if (batchResponse == null) {
                //请求返回为空！
                print("batchResponse is null , update exception : $shouldRequestList", "Request")
                controller.updateProgress(100)
                return
            }
            // The first product is used only when error_code is 200 and the product list is
            // non-empty. A 200 with an empty or missing list means the local configs are newest:
            // noneedupdate is reported to onConfigUpdateAfter and to progress, and the method
            // returns. Any other code or missing product falls to the next run block, which fails
            // each requested item with -101.
            val responseV3 = batchResponse.product?.takeIf {
                batchResponse.error_code != null && batchResponse.error_code == 200 && it.size > 0
            }?.get(0)
                ?: run {
                    if (batchResponse.error_code != null && batchResponse.error_code == 200) {
                        //本地配置最新
                        print(
                            "batchResponse local configs is newest, nothing configs $shouldRequestList need to update !",
                            "Request"
                        )
                        controller.innerConfigUpdateListener.onConfigUpdateAfter(
                            ConfigVersionInfo("noneedupdate", -1, 0, 0, 0)
                        )
                        updateProgress(
                            CheckupdateInfo(keyList, 100),
                            ConfigVersionInfo("noneedupdate", -1, 0, 0, 0)
                        )
                        return
                    }
                    null
                }
                ?: run {
                    //请求返回为空！
                    print(
                        "responseV3 is null , can not update configs : $shouldRequestList",
                        "Request"
                    )
                    callOnItemLoadingFailed(shouldRequestList)
                    updateProgress(
                        CheckupdateInfo(keyList, 100),
                        ConfigVersionInfo("noneedupdate", -1, 0, 0, 0)
                    )
                    return
                }

            // An empty item list is treated as a failed check. Each requested code gets -101 and
            // the retry policy is notified, yet a positive product_version is still saved, and
            // progress carries an empty update list.
            if (responseV3.item.isNullOrEmpty()) {
                print("config update list is empty, need not to pull new configs", "Request")
                callOnItemLoadingFailed(shouldRequestList)
                responseV3.product_version?.also {
                    if (it > 0) {
                        dirConfig.updateProductVersion(it)
                    }
                }
                updateProgress(
                    CheckupdateInfo(
                        responseV3.product_version,
                        productId,
                        keyList,
                        cvtItemList2List(responseV3.item),
                        100
                    )
                )
                return
            }
            // A missing or non-positive product version rejects the whole response. Only items
            // whose version is at most 0 are reported as unavailable (-2), nothing is downloaded,
            // and progress is closed by finally.
            val productVersion = responseV3.product_version
            if (productVersion == null || productVersion <= 0) {
                print("unavailable checkUpdate Request, maxVersion is 0", "Request")
                responseV3.item?.filter {
                    it.version!! <= 0
                }?.forEach {
                    callOnItemUnavailable(it.config_code, it.type)
                }
                return
            }
            // Progress 4 marks the moment between the check and the per-item loading, whose own
            // reports start at 5.
            updateProgress(
                CheckupdateInfo(
                    responseV3.product_version,
                    productId,
                    keyList, cvtItemList2List(responseV3.item),
                    4
                )
                , ConfigVersionInfo("noneedupdate", -1, 0, 0, 0)
            )

            // Cleared before loading, so the network state chosen below reflects only the failures
            // of this run.
            networkChangeCodes.clear()
            val allSuccess = loadAllUpdateSourceV3(keyList, context, responseV3.item, productId, responseV3)
            // Only a fully successful batch records the new product version and resets the network
            // state to -1. A partial success leaves the old product version, so the next check
            // asks again.
            if (allSuccess) {
                // 更新正常
                dirConfig.updateProductVersion(responseV3.product_version)
                dirConfig.netWorkChangeState = -1
                updateProgress(
                    CheckupdateInfo(
                        responseV3.product_version,
                        productId,
                        keyList, cvtItemList2List(responseV3.item),
                        100
                    )
                    , ConfigVersionInfo("updatefinish", -1, 0, 0, 0)
                )
                iRetryPolicy.onRetrySuccess()
            } else {
                // The state becomes 1 when any failed download was blocked by or tied to the
                // Wi-Fi-only rule (codes added by downloadConfigV3), and 0 otherwise. When the
                // state is 1 and netWorkChangeSettingState is true, the retry policy is not told
                // about this failure.
                if (networkChangeCodes.contains(1)) {
                    dirConfig.netWorkChangeState = 1
                } else {
                    dirConfig.netWorkChangeState = 0
                }
                if (!(
                    dirConfig.netWorkChangeState == 1 && dirConfig
                        .netWorkChangeSettingState
                    )
                ) {
                    iRetryPolicy.onCheckUpdateFailed(System.currentTimeMillis().toString())
                }
            }

            // Runs after both success and partial failure. It is skipped by the early returns
            // above and by exceptions.
            dirConfig.clearOtherConditionsConfig()
        } catch (t: Throwable) {
            // Any exception, including the non-null assertions used on response fields, ends up
            // here. It is finished as noneedupdate and passed to iLogic with an empty message when
            // the throwable has none.
            updateProgress(
                CheckupdateInfo(keyList, 100),
                ConfigVersionInfo("noneedupdate", -1, 0, 0, 0)
            )
            print("checkUpdateRequest failed exist exception !", "Request")
            iLogic.onUnexpectedException(t.message ?: "", t)
        } finally {
            print("checkUpdateRequest end !")
            // Always runs, even after the returns inside the synchronized block, so callers see
            // progress 100 and the keys become eligible again.
            controller.updateProgress(100)
            configKeysMgr.clearConfigKey(keyList)
        }
    }

    /**
     * Inverts isForceKitMode: true means a server check is still allowed while kit mode is in use.
     */
    private fun sdkCheckUpdate(): Boolean {
        var ret = controller.kitHelper.isForceKitMode()
        print("isForceKitMode " + ret)
        return !ret
    }

    /**
     * Maps update items to their config codes in order. An empty list yields a new empty list.
     */
    private fun cvtItemList2List(updateList: MutableList<UpdateConfigItem>): List<String> {
        updateList?.also {
            if (it.isNotEmpty()) {
                return updateList.map { it.config_code }
            }
        }
        return ArrayList()
    }
    /**
     * Collects the config codes of kit items, skipping items without an update item or code. Null,
     * an empty list, or an exception while iterating yields an empty list.
     */
    private fun cvtReItemList2List(updateList: List<RemoteKitItem>?): List<String> {
        updateList?.also {
            if (it.isNotEmpty()) {
                return try {
                    val components = ArrayList<String>()
                    it.forEach {
                        val configCode = it.updateConfigItem?.config_code
                        if (configCode != null) {
                            components.add(configCode)
                        }
                    }
                    return components
                } catch (t: Throwable) {
                    ArrayList()
                }
            }
        }
        return ArrayList()
    }
    /**
     * 加载检查更新返回的配置项
     *
     * @return boolean 更新状态，true 全部下载成功，false 有下载失败
     */
    private fun loadAllUpdateSourceV3(
        keyList: List<String>,
        context: Context,
        updateList: MutableList<UpdateConfigItem>,
        productId: String,
        responseV3: CheckUpdateConfigResponse
    ): Boolean {
        // allCount includes items dropped by the null-version filter, and index counts only items
        // processed without an exception. So progress is measured against the whole server list.
        val allCount = updateList.size
        var index = 0
        var result = true
        updateList.filter {
            it.version != null
        }.forEach {
            var newVersion = 0
            var configCacheVersion = 0
            try {
                // For a version of 0 or less, the local max version and version are overwritten
                // before branching. configCacheVersion is read first, so the -1 branch still finds
                // local files under the old version.
                newVersion = it.version ?: 0

                configCacheVersion = configVersion(it.config_code)
                if (newVersion <= 0) {
                    //版本号不大于0时，同步更新本地记录的版本
                    dirConfig.updateConfigMaxVersion(it.config_code, it.version)
                    dirConfig.updateConfigVersion(it.config_code, it.version)
                }
            } catch (t: Throwable) {
                // A failed lookup skips the item: it changes neither index nor result and sends no
                // progress for it.
                return@forEach
            }
            index++

            when {
                // A positive version is skipped as already present only when no inline content
                // came and the local version equals it. Inline content is always reapplied.
                newVersion > 0 -> {
                    //本地已存在所需要的版本，不需要重新请求.
                    if (it.content == null && configCacheVersion == newVersion) {
                        callOnItemExistsV3(it)
                    } else {
                        // A local plugin (type 3) newer than the server's version is never
                        // downgraded. For example, local 7 against server 5 gives a -8 callback
                        // instead of a download.
                        if (configCacheVersion > newVersion && it.type != null && it.type == 3) {
                            //本地版本大于云端版本的插件不更新
                            callOnItemDeleteAndEmergenceV3(it, configCacheVersion)
                        } else {
                            //下载新版本
                            print(
                                "start download ConfigItem:" +
                                    " ${it.printHostDesensitize()}",
                                "Down[${it.config_code}]"
                            )
                            stateListener.onConfigNewVersion(
                                it.type,
                                it.config_code,
                                newVersion
                            )
                            // The code is marked as loading under lock. callConfigItemLoaded
                            // removes it later.
                            synchronized(lock) {
                                loadingList.add(it.config_code)
                            }
                            val isSuccess: Boolean = downloadConfigV3(context, it, responseV3)
                            // One failure makes the batch result false, but the loop still
                            // processes the remaining items.
                            result = result && isSuccess
                        }
                    }
                }
                // Version -1 means the local copy should be removed. A plugin entry only gets the
                // -8 callback and is not deleted here.
                newVersion == -1 -> {
                    if ((it.type != null && it.type == 3)) {
                        callOnItemDeleteAndEmergenceV3(it, configCacheVersion)
                    } else {
                        // With no type sent, the type is guessed from local files: if a type 1
                        // file exists for the old version the type is 1, else if a type 2 file
                        // exists it is 2, otherwise it is 3.
                        val configCode: String = it.config_code
                        //未下发类型时按本地已存在的文件判断类型
                        val type = it.type
                            ?: if (File(
                                    dirConfig.filePath(
                                        configCode,
                                        configCacheVersion,
                                        1
                                    )
                                )
                                .exists()
                            ) {
                                1
                            } else {
                                val filePath =
                                    File(dirConfig.filePath(configCode, configCacheVersion, 2))
                                if (filePath.exists()) {
                                    2
                                } else {
                                    3
                                }
                            }

                        // When the file exists, DirConfig clears it and onConfigUpdated reports
                        // the removal with version -1 and the removed path.
                        val configPath = dirConfig.filePath(configCode, configCacheVersion, type)
                        val localFile = File(configPath)
                        if (localFile.exists()) {
                            dirConfig.clearConfig(configCode, type, localFile)
                            print("start delete local ConfigItem: $localFile", "Clean")
                            stateListener.onConfigUpdated(type, it.config_code, newVersion, localFile.path)
                        } else {
                            //不存在本地要清除的配置
                            print("unavailable module was found $configCode", "Clean")
                            // Nothing to delete, so the -8 callback is sent with newVersion, which
                            // is -1 here, as the version shown in the message.
                            callOnItemDeleteAndEmergenceV3(it, newVersion)
                        }
                    }
                }
                // Version -2 reports the item as unavailable with code -2 and does not touch local
                // data.
                newVersion == -2 -> {
                    //通知无效数据
                    callOnItemUnavailable(it.config_code, it.type)
                }
                // Version 0 reports a disabled item with code -3. The local version was already
                // set to 0 before branching.
                newVersion == 0 -> {
                    //后台已停用配置
                    val error =
                        "后台已停用配置，配置项code [${it.config_code}]，" +
                            "请检查对应配置项是否正确！！"
                    logger.w("DataSource", error)
                    stateListener.onConfigLoadFailed(
                        it.type ?: 0,
                        it.config_code, -3, IllegalArgumentException(error)
                    )
                }
            }
            // Per-item progress is clamped to 5..99, leaving 100 to the caller. With 3 items, the
            // first gives 33; with 30 items, the first gives 3.3, raised to 5; the last gives 100,
            // lowered to 99.
            var progress: Float = (index / allCount.toFloat() * 100)
            if (progress < 5) {
                progress = 5f
            }
            if (progress >= 100) {
                progress = 99f
            }

            // A failure while building the progress report is only logged, so it never affects
            // loading or the result.
            try {
                print(
                    "start update progress percent : " +
                        progress,
                    "Down[${it.config_code}]"
                )
                val productVersion = responseV3.product_version
                val upitems = cvtItemList2List(responseV3.item)
                updateProgress(CheckupdateInfo(productVersion, productId, keyList, upitems, progress.toInt()),
                    ConfigVersionInfo(
                        it.config_code,
                        it.type ?: 0,
                        it.version,
                        if (it.version > 0) {
                            it.config_version
                        } else {
                            it.version
                        }, responseV3.product_version
                ))
            } catch (t: Throwable) {
                print("start update progress throwable : $t", "Down[${it.config_code}]")
            }
        }
        // The last check time is stored under the key "productId-lastCheckUpdateTime", and only
        // when every downloaded item succeeded.
        if (result) {
            val nowTime = System.currentTimeMillis()
            controller.discreteTimeManager
                .updateLastCheckUpdateTimeWithSP("$productId-lastCheckUpdateTime", nowTime)
        }
        return result
    }

    /**
     * 下载配置项
     *
     * @param context 上下文
     * @param config  待下载配置项
     * @return 下载是否成功
     */
    private fun downloadConfigV3(
        context: Context,
        config: UpdateConfigItem,
        responseV3: CheckUpdateConfigResponse
    ): Boolean {
        //网络类型
        val checkNetworkType = DeviceInfo.getNetworkType(context)
        // Stays null if the task constructor throws. The TaskStat created below collects the step
        // and error data that reportResult and recordStat read.
        var downloadRet: SourceDownRet? = null
        //提交Task任务
        val taskStat = iLogic.newStat(config)
        var failed: Throwable? = null
        val tag = "Down[${config.config_code}]"

        print(
            "检查网络状态: 当前为「" +
                (if (config.download_under_wifi == null || config.download_under_wifi != 1) "有网络均可下载" else "仅Wifi下载") + '」', tag
        )
        // download_under_wifi equal to 1 means Wi-Fi only, and null or any other value allows
        // every network. A Wi-Fi-only item off Wi-Fi fails at once with step -12 and adds code 1
        // to networkChangeCodes, which doCheckUpdateV3 uses to choose the network state.
        if (!(config.download_under_wifi == null || config.download_under_wifi != 1 ||
                checkNetworkType == "WIFI"
            )
        ) {
            // 仅 wifi 下载的文件，当前并不符合条件
            networkChangeCodes.add(1)
            taskStat.taskStep = -12

            val error =
                "当前设备网络类型 [${checkNetworkType}] 与下载配置项：${config.config_code}" +
                    " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络..."
            stateListener.onConfigLoadFailed(
                config.type!!,
                config.config_code!!, taskStat.taskStep, IllegalStateException(error)
            )
            controller.innerConfigUpdateListener.onConfigUpdateFailed(
                ConfigVersionInfo(
                    config.config_code,
                    config.type,
                    config.version,
                    if (config.version > 0) {
                        config.config_version
                    } else {
                        config.version
                    },
                    responseV3.product_version,
                    error
                )
            )
            return false
        } else {
            // 根据任务状态通知结果，返回是否成功
            fun reportResult(): Boolean {
                // Failure is decided only by taskStat, not by downloadRet. The failure is reported
                // to both listeners, then the current network is sampled: UNKNOWN adds 0, and
                // Wi-Fi with a Wi-Fi-only item adds 1, for doCheckUpdateV3 to read.
                if (!taskStat.isSuccess()) {
                    val error =
                        "下载失败异常配置项：${config.config_code}, " +
                            "错误信息 ：message-> ${taskStat.errorMessage}"
                    stateListener.onConfigLoadFailed(
                        config.type!!, config.config_code!!,
                        taskStat.taskStep, IllegalStateException(error)
                    )

                    controller.innerConfigUpdateListener.onConfigUpdateFailed(
                        ConfigVersionInfo(
                            config.config_code,
                            config.type,
                            config.version,
                            if (config.version > 0) {
                                config.config_version
                            } else {
                                config.version
                            }, responseV3.product_version,
                            error
                        )
                    )
                    val currentNetworkType = DeviceInfo.getNetworkType(context)
                    print(
                        "cloudConfig:[${config.config_code!!}" +
                            "].... 下载失败了,当前网络状态：$currentNetworkType", tag
                    )
                    if (currentNetworkType == "UNKNOWN") {
                        networkChangeCodes.add(0)
                    }
                    if (currentNetworkType == "WIFI") {
                        if (config.download_under_wifi != null && config
                                .download_under_wifi == 1
                        ) {
                            networkChangeCodes.add(1)
                        }
                    }
                    return false
                }
                print(
                    "cloudConfig:[${config.config_code!!}" +
                        "].... 下载成功了, 更新configcode:${config.config_code}" +
                        "的config_max_version:${config.version}", tag
                )
                // The recorded max version is config_version when version is positive, otherwise
                // version. For example, version 5 with config_version 12 stores 12.
                dirConfig.updateConfigMaxVersion(
                    config.config_code, if (config.version > 0) {
                        config
                            .config_version
                    } else {
                        config.version
                    }
                )
                controller.innerConfigUpdateListener.onConfigUpdateAfter(
                    ConfigVersionInfo(
                        config.config_code,
                        config.type,
                        config.version,
                        if (config.version > 0) {
                            config.config_version
                        } else {
                            config.version
                        }, responseV3.product_version
                    )
                )
                return true
            }

            // 上报统计
            fun recordStat() {
                // Statistics are recorded only when toMap returns a map, under the fixed event ids
                // used throughout this class.
                val resultMap = taskStat.toMap(context)
                if (resultMap != null) {
                    iLogic.recordCustomEvent(context, "10010", "10011", resultMap)
                }
            }

            try {
                // Inline content is processed directly from the response. Otherwise the item is
                // fetched over HTTP with the retry policy's retryTime as the attempt count. Both
                // tasks get the signature key.
                downloadRet = if (config.content != null) {
                        //read data body from content.
                    ContentHandleCloudTask(dirConfig, taskStat, config, signatureKey)
                            .execute()
                } else {
                    val netSourceDownTask = NetSourceDownCloudTask(
                        dirConfig, httpClient, taskStat,
                        config, signatureKey, iRetryPolicy.retryTime.toInt()
                    )
                    netSourceDownTask.execute()
                }

                // Only valid data is handed to a storage task: type 2 goes to the file directory,
                // type 1 to the database, type 3 to the plugin directory. An unknown type is only
                // logged, so success then depends on what taskStat already holds.
                if (downloadRet!!.isDataValid()) {
                    val configId = downloadRet.updateConfig?.configId
                    print(
                        "配置项 [$configId" +
                            "]下载校验成功，文件目录为: ${downloadRet.tempConfigFile}", tag
                    )

                    when {
                        config.type != null && config.type == 2 -> {
                            print(
                                "解压配置项[$configId" +
                                    "] 并存放至文件目录", tag
                            )
                            FileHandleCloudTask(dirConfig, downloadRet, taskStat).execute()
                        }
                        config.type != null && config.type == 1 -> {
                            print(
                                "解压配置项[$configId" +
                                    "] 并存放至 数据库", tag
                            )
                            DatabaseHandleCloudTask(dirConfig, downloadRet, taskStat).execute()
                        }
                        config.type != null && config.type == 3 -> {
                            print(
                                "解压配置项[$configId" +
                                    "] 存放至插件包目录", tag
                            )
                            PluginFileHandlerCloudTask(dirConfig, downloadRet, taskStat)
                                .execute()
                        }
                        else -> {
                            print(
                                "未知的配置项" + configId +
                                    "]，解压失败", tag
                            )
                        }
                    }
                } else {
                    print(
                        "配置项 [${downloadRet.updateConfig?.configId}" +
                            "] 下载失败...", tag
                    )
                }
            } catch (e: Throwable) {
                failed = e
            }
            // The failure is recorded in taskStat before reporting. If onException itself throws,
            // the result is still reported and recorded before that exception propagates.
            failed?.also {
                try {
                    taskStat.onException(it)
                } catch (e2: Throwable) {
                    reportResult()
                    recordStat()
                    throw e2
                }
            }
            val isSuccess = reportResult()
            recordStat()
            // Success needs both no exception from the tasks and a successful taskStat.
            return failed == null && isSuccess
        }
    }

    /**
     * Reports an invalid product id or config code with code -2. A null type is sent as 0.
     */
    private fun callOnItemUnavailable(configId: String, configType: Int?) {
        val error = "非法的产品id 或 配置项code [$configId" +
            "]，请检查配置后台对应配置项是否正确！！"
        logger.w("DataSource", error)
        stateListener.onConfigLoadFailed(
            configType ?: 0,
            configId,
            -2, IllegalArgumentException(error)
        )
    }

    /**
     * Notifies the retry policy once per call, even for an empty list, then fails every item with
     * type 0 and code -101.
     */
    private fun callOnItemLoadingFailed(checkUpdateList: List<CheckUpdateConfigItem>) {
        iRetryPolicy.onCheckUpdateFailed(System.currentTimeMillis().toString())
        checkUpdateList.forEach {
            stateListener.onConfigLoadFailed(
                0,
                it.config_code!!,
                -101,
                IllegalStateException("配置项 ：${it.config_code} 请求检查更新出错.....")
            )
        }
    }

    /**
     * Code -5 means the requested version is already stored. It is reported through
     * onConfigLoadFailed although nothing failed.
     */
    private fun callOnItemExistsV3(
        updateConfigItem: UpdateConfigItem
    ) {
        stateListener.onConfigLoadFailed(
            updateConfigItem.type,
            updateConfigItem.config_code, -5, IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Code -8 covers items deleted or disabled on the server, items whose conditions changed, and
     * refused plugin downgrades. The version in the message is whatever the caller passes.
     */
    private fun callOnItemDeleteAndEmergenceV3(
        updateConfigItem: UpdateConfigItem,
        configCacheVersion: Int
    ) {
        //删除模块的处理
        val error =
            "后台已删除停用配置或者下发条件发生变更，配置项code [${updateConfigItem.config_code}" +
                "]，配置项Version [${configCacheVersion}]，请检查对应配置项是否正确！！"
        stateListener.onConfigLoadFailed(
            updateConfigItem.type ?: 0,
            updateConfigItem.config_code, -8, IllegalArgumentException(error)
        )
    }

    /**
     * 下载失败时记录的网络状态码
     */
    private val networkChangeCodes = CopyOnWriteArrayList<Int>()

    /**
     * loadingList 的同步锁
     */
    private val lock = byteArrayOf()

    /**
     * 配置项加载完成调用
     *
     * @param configId   配置项Id
     * @param configType 配置项类型
     * @param version    配置项版本
     */
    fun callConfigItemLoaded(configId: String, configType: Int, version: Int) {
        // Removes the code from the loading list under the same lock used when adding it. The
        // other two parameters are not read.
        synchronized(lock) {
            if (loadingList.contains(configId)) {
                loadingList.remove(configId)
            }
        }
    }

    /**
     * 上次发起检查更新的时间
     */
    private var checkModuleListTimeOut: Long = 0

    companion object {
        /**
         * An item counts as a first install only when both config_version and version are present
         * and equal Int.MIN_VALUE. doCheckUpdateV3 then switches the request to /checkUpdate.
         */
        fun isNewConfig(item: CheckUpdateConfigItem): Boolean {
            if (item.config_version != null &&
                (item.config_version!! == Int.MIN_VALUE) &&
                item.version != null && (item.version!! == Int.MIN_VALUE)
            ) {
                return true
            }

            return false
        }
    }

    /**
     * 清空加载中与检查中的配置列表
     *
     */
    fun clear() {
        // Clears the loading and in-flight sets without taking their locks. Codes a running check
        // still holds can then be requested again at once.
        loadingList.clear()
        isCheckingModuleList.clear()
    }

    private fun print(message: Any?, tag: String = "DataSource") {
        logger.d(tag, message.toString())
    }

    /**
     * Returns false at the first requested code missing from a non-empty response item list and
     * reports it with code -11. A null or empty list passes.
     */
    private fun checkResponseConfigCodeV3(
        willCheckList: List<CheckUpdateConfigItem>,
        responseV3: CheckUpdateConfigResponse
    ): Boolean {
        val resultConfigCodeList =
            CopyOnWriteArrayList<String>()
        responseV3.item?.also {
            if (it.isNotEmpty()) {
                it.forEach {
                    resultConfigCodeList.add(it.config_code)
                }
                willCheckList.forEach {
                    if (!resultConfigCodeList.contains(it.config_code)) {
                        stateListener.onConfigLoadFailed(
                            0,
                            it.config_code!!,
                            -11,
                            IllegalStateException(
                                "response config_code:${resultConfigCodeList}" +
                                    " no match request config_code:${it.config_code}" +
                                    ", response data:${responseV3.item}"
                            )
                        )
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Asks the kit for this product's configs over IPC and loads the results in the callback. Keys
     * are released on every path: the success callback, the failure callback, a null request, or
     * an exception while sending. The strategy sync is started regardless of the IPC outcome
     * unless an exception occurred first.
     */
    fun syncRemoteKitConfigs(
        context: Context,
        productId: String,
        keyList: List<String>,
        checkUpdateList: List<CheckUpdateConfigItem>
    ) {
        try {
            val ipcRequest =
                controller.kitHelper.convConditionToJson(keyList, productId)
            // ipc 远程同步
            if (ipcRequest != null) {
                KitSdk.getConfigData(context, productId, ipcRequest, object :
                        DataCallback<ConfigIpcResponse?> {
                    override fun callback(result: ConfigIpcResponse?) {
                        var itemList :List<RemoteKitItem>? = null
                        print("syncRemoteKitConfigs will checking keyList : " +
                            keyList.toString())
                        print("syncRemoteKitConfigs will checking result : " + result)
                        // A null result leaves itemList null, so nothing is loaded and only
                        // synKitConfigEnd runs.
                        result?.also {
                            itemList = controller.kitHelper.convKitItems(result!!, keyList)
                        }
                        print("syncRemoteKitConfigs will checking itemList : " + itemList)
                        // 加载kit同步的配置项
                        itemList?.also {
                            if (it.isNotEmpty()) {
                                print("syncRemoteKitConfigs 开始加载kit模式下的配置 : " + itemList)
                                // The product version is updated only when every kit item loads
                                // successfully and the kit sent a max version. A missing version
                                // is passed to loading as 0.
                                if (loadAllKitSource(keyList, context,
                                        itemList!!,
                                        productId,
                                        result!!.productMaxVersion ?: 0)) {
                                    result.productMaxVersion?.also {
                                        dirConfig.updateProductVersion(it)
                                    }
                                }
                            }
                        }
                        // Runs after both a successful and a failed load, so progress reaches 100
                        // and the keys are freed.
                        synKitConfigEnd(productId, keyList)
                    }

                    // An IPC failure sends StartKitFreqLimit to the inner listener and frees the
                    // keys. No per-item failure callbacks are sent.
                    override fun onFailed(e: Throwable, result: ConfigIpcResponse?) {
                        print("syncRemoteKitConfigs will checking keyList : " +
                            keyList.toString())
                        print("syncRemoteKitConfigs will checking result : " + result)
                        print("同步kit数据失败, 错误信息 ：message-> ${e.message}")
                        controller.innerConfigUpdateListener.onCheckUpdateStatus(
                            CheckUpdateStatus.StartKitFreqLimit
                        )
                        configKeysMgr.clearConfigKey(keyList)
                    }
                })
            } else {
                configKeysMgr.clearConfigKey(keyList)
            }
            // 发起策略拉取
            controller.kitHelper.syncStrategyConfig()
        } catch (t: Throwable) {
            print("syncRemoteKitConfigs 发起同步失败")
            configKeysMgr.clearConfigKey(keyList)
        }
    }

    private fun synKitConfigEnd(productId: String, keyList: List<String>) {
        try {
            // Reports completion with the stored product version and the requested keys as the
            // update list. Failures in the report are swallowed, so the keys are always cleared.
            updateProgress(CheckupdateInfo(dirConfig.productVersion(),
                productId,
                keyList, keyList,
                100),
                ConfigVersionInfo("updatefinish", -1, 0, 0, 0))
        } catch (t: Throwable) {}
        configKeysMgr.clearConfigKey(keyList)
    }

    /**
     * Mirrors loadAllUpdateSourceV3 for kit items. Version semantics, progress clamping and the
     * last check time rule are the same, but versions of 0 or less are not written locally, and
     * the -1 branch looks up the current local version each time.
     */
    private fun loadAllKitSource(
        keyList: List<String>,
        context: Context,
        updateList: List<RemoteKitItem>,
        productId: String,
        productVersion : Int
    ): Boolean {
        val allCount = updateList.size
        var index = 0
        var result = true
        updateList.forEach {
            val updateConfig = it.updateConfigItem
            // A missing update item is read as version 0, but the next line then throws on its
            // null code. Such an exception leaves this method.
            val newVersion = updateConfig?.version ?: 0
            val configCode = updateConfig?.config_code!!
            val configCacheVersion = configVersion(configCode)
            print("loadAllKitSource config code : " + updateConfig?.config_code)
            print("loadAllKitSource local configCacheVersion : " + configCacheVersion)
            print("loadAllKitSource kit : " + updateConfig?.config_version)

            index++

            when {
                newVersion > 0 -> {
                    //本地已存在所需要的版本，不需要重新请求.
                    if (updateConfig?.content == null && configCacheVersion == newVersion) {
                        updateConfig?.also { callOnItemExistsV3(it) }
                    } else {
                        if (configCacheVersion > newVersion && updateConfig?.type != null && updateConfig.type == 3) {
                            //本地版本大于kit版本的插件不更新
                            callOnItemDeleteAndEmergenceV3(updateConfig!!, configCacheVersion)
                        } else {
                            //加载新版本
                            print(
                                "start download ConfigItem: " + it,
                                "Down[${updateConfig!!.config_code}]"
                            )
                            stateListener.onConfigNewVersion(updateConfig?.type!!, updateConfig?.config_code!!, newVersion)
                            synchronized(lock) {
                                loadingList.add(updateConfig!!.config_code!!)
                            }
                            // Unlike the server path, the data already arrived with the kit item,
                            // so loadKitConfig only verifies, copies and stores it.
                            val isSuccess: Boolean = loadKitConfig(context, it, productVersion)
                            result = result && isSuccess
                        }
                    }
                }
                // Same removal rule as the server path. The onConfigUpdated callback here uses the
                // kit's own ConfigData and requires sourceDownRet to be non-null.
                newVersion == -1 -> {
                    if (updateConfig != null &&
                        (updateConfig.type != null && updateConfig.type == 3)) {
                        callOnItemDeleteAndEmergenceV3(updateConfig, configCacheVersion)
                    } else {
                        //未下发类型时按本地已存在的文件判断类型
                        val type = updateConfig?.type
                            ?: if (File(dirConfig.filePath(configCode, configVersion(configCode), 1)).exists()) {
                                1
                            } else {
                                val filePath = File(dirConfig.filePath(configCode, configVersion(configCode), 2))
                                if (filePath.exists()) {
                                    2
                                } else {
                                    3
                                }
                            }

                        val configPath = dirConfig.filePath(configCode, configVersion(configCode), type)
                        val localFile = File(configPath)
                        if (localFile.exists()) {
                            dirConfig.clearConfig(configCode, type, localFile)
                            print("start delete local ConfigItem: $localFile", "Clean")
                            it.sourceDownRet!!.updateConfig?.also {
                                stateListener.onConfigUpdated(it, localFile.path)
                            }
                        } else {
                            //不存在本地要清除的配置
                            print("unavailable module was found $configCode", "Clean")
                            updateConfig?.also { callOnItemDeleteAndEmergenceV3(it, newVersion) }
                        }
                    }
                }
                // Kit unavailability is always reported with type 0, whatever type the item had.
                newVersion == -2 -> {
                    //通知无效数据
                    callOnItemUnavailable(updateConfig!!.config_code!!, 0)
                }
                newVersion == 0 -> {
                    //后台已停用配置
                    val error =
                        "后台已停用配置，配置项code [${updateConfig!!.config_code!!}]，" +
                            "请检查对应配置项是否正确！！"
                    logger.w("DataSource", error)
                    stateListener.onConfigLoadFailed(
                        0,
                        updateConfig?.config_code!!, -3, IllegalArgumentException(error)
                    )
                }
            }
            // Same 5..99 clamp as the server path. The update list in each report is rebuilt from
            // all kit items.
            var progress: Float = (index / allCount.toFloat() * 100)
            if (progress < 5) {
                progress = 5f
            }
            if (progress >= 100) {
                progress = 99f
            }

            try {
                print(
                    "start update progress percent : " +
                        progress,
                    "Down[${updateConfig?.config_code}]"
                )
                val upitems = cvtReItemList2List(updateList)
                updateProgress(CheckupdateInfo(productVersion, productId, keyList, upitems, progress.toInt()),
                    ConfigVersionInfo(
                        updateConfig?.config_code!!,
                        updateConfig?.type!!,
                        updateConfig?.version!!,
                        if (updateConfig?.version!! > 0) {
                            updateConfig?.config_version!!
                        } else {
                            updateConfig?.version!!
                        }, productVersion
                    ))
            } catch (t: Throwable) {
                print("start update progress throwable : $t", "Down[${updateConfig?.config_code}]")
            }
        }
        // Same rule as the server path: the last check time is stored only when every loaded item
        // succeeded.
        if (result) {
            val nowTime = System.currentTimeMillis()
            controller.discreteTimeManager
                .updateLastCheckUpdateTimeWithSP("$productId-lastCheckUpdateTime", nowTime)
        }
        return result
    }

    /**
     * 加载kit同步的配置项
     *
     * @param context 上下文
     * @param config  kit同步的配置项
     * @return 加载是否成功
     */
    private fun loadKitConfig(
        context: Context,
        config: RemoteKitItem,
        productVersion: Int
    ): Boolean {
        // With no update item there is no TaskStat. The method then never reports success or
        // failure and returns true unless an exception occurs.
        val updateConfig = config.updateConfigItem
        //提交Task任务
        val taskStat = updateConfig?.let { iLogic.newStat(it) }
        val tag = "KitLoad[${updateConfig?.config_code}]"
        // Failure is reported with the step stored in the given TaskStat. The kit path does not
        // send onConfigUpdateFailed to the inner listener.
        fun reportFailure(taskStat :TaskStat) {
            val error =
                "下载失败异常配置项：${updateConfig?.config_code}, " +
                    "错误信息 ：message-> ${taskStat.errorMessage}"

            stateListener.onConfigLoadFailed(
                updateConfig?.type!!, updateConfig?.config_code!!,
                taskStat.taskStep, IllegalStateException(error)
            )
        }
        // Records the max version with the same rule as the server path, for example version 5
        // with config_version 12 stores 12, and then notifies onConfigUpdateAfter.
        fun reportSuccess() {
            dirConfig.updateConfigMaxVersion(
                updateConfig!!.config_code,
                if (updateConfig.version > 0) {
                    updateConfig.config_version
                } else {
                    updateConfig.version
                }
            )
            controller.innerConfigUpdateListener.onConfigUpdateAfter(
                ConfigVersionInfo(
                    updateConfig.config_code,
                    updateConfig.type,
                    updateConfig.version,
                    if (updateConfig.version > 0) {
                        updateConfig.config_version
                    } else {
                        updateConfig.version
                    }, productVersion
                )
            )
        }

        try {
            val sourceDownRet = config.sourceDownRet
            if (sourceDownRet != null) {
                print("解压配置项00[" + sourceDownRet.updateConfig?.configId + "] 并存放至 数据库", tag)
            }
            print("解压配置项tempConfigFile : [" + sourceDownRet?.tempConfigFile + "] 并存放至 数据库", tag)
            print("配置项downloadRet :  [" + sourceDownRet + "]", tag)

            print("配置项downloadRet kit文件路径:  [" + sourceDownRet?.tempConfigFile + "]", tag)
            val updateConfig: ConfigData? = sourceDownRet?.updateConfig
            // With no inline content, the kit file is parsed and its signature verified by
            // checkAndCopyFile. With content, it is copied byte for byte by copyKitToLocal. Either
            // way, tempConfigFile is replaced by the copy's path, and checkAndCopyFile gives an
            // empty string on failure.
            if (TextUtils.isEmpty(updateConfig?.content)) {
                // 校验kit文件后复制到临时文件，避免直接操作kit缓存文件
                sourceDownRet?.also {
                    it.tempConfigFile = checkAndCopyFile(it.tempConfigFile, it.updateConfig?.configId)
                }
            } else {
                sourceDownRet?.also {
                    it.tempConfigFile = copyKitToLocal(it.tempConfigFile, it.updateConfig)
                }
            }

            // An empty path is only logged here. Whether processing goes on depends on isDataValid
            // below.
            if (sourceDownRet?.tempConfigFile.isNullOrEmpty()) {
                print("校验配置文件结果 :  [" + sourceDownRet?.tempConfigFile + "] 失败", tag)
            }

            if (sourceDownRet != null && sourceDownRet.isDataValid()) {
                val configId = sourceDownRet.updateConfig?.configId
                print("配置项 [$configId" +
                    "]下载校验成功，文件目录为: ${sourceDownRet.tempConfigFile}", tag)
                print("配置项downloadRet :  [" + sourceDownRet + "]", tag)
                // The storage task is chosen by the kit item's declared type, using the same
                // mapping as downloadConfigV3: 2 goes to the file directory, 1 to the database, 3
                // to the plugin directory.
                when (config.updateConfigItem?.type) {
                    2 -> {
                        print("开始解压配置项[$configId" +
                            "] 并存放至文件目录", tag)
                        FileHandleCloudTask(dirConfig, sourceDownRet, taskStat).execute()
                    }
                    1 -> {
                        print("开始解压配置项[$configId" +
                            "] 并存放至 数据库", tag)
                        print("开始解压配置项tempConfigFile+[" +
                            sourceDownRet.tempConfigFile + "] 并存放至 数据库", tag)
                        DatabaseHandleCloudTask(dirConfig, sourceDownRet, taskStat).execute()
                    }
                    3 -> {
                        print("开始解压配置项[$configId" +
                            "] 存放至插件包目录", tag)
                        PluginFileHandlerCloudTask(dirConfig, sourceDownRet, taskStat)
                            .execute()
                    }
                    else -> {
                        print("未知的配置项" + sourceDownRet.updateConfig?.configId +
                            "]，解压失败", tag)
                    }
                }
            } else {
                sourceDownRet?.also {
                    print("配置项 [${it.updateConfig?.configId}" +
                        "] 下载失败...", tag)
                }
            }
        } catch (t: Throwable) {
            // 处理过程中发生异常！！
            taskStat?.also {
                // If recording the exception itself throws, the result and statistics are still
                // reported before that exception leaves the method.
                try {
                    it.onException(t)
                } catch (t2: Throwable) {
                    if (!it.isSuccess()) {
                        reportFailure(it)
                    } else {
                        reportSuccess()
                    }
                    // 上报统计
                    val resultMap = it.toMap(context)
                    if (resultMap != null) {
                        iLogic.recordCustomEvent(context, "10010", "10011", resultMap)
                    }
                    throw t2
                }
            }
            // Otherwise the outcome comes from taskStat, statistics are recorded, and false is
            // returned whatever taskStat says.
            taskStat?.also {
                if (!it.isSuccess()) {
                    reportFailure(it)
                } else {
                    reportSuccess()
                }
            }

            // 上报统计
            val resultMap = taskStat?.toMap(context)
            if (resultMap != null) {
                iLogic.recordCustomEvent(context, "10010", "10011", resultMap)
            }
            return false
        }
        // Without an exception, the result follows taskStat. With no TaskStat, true is returned.
        val taskResult = if (taskStat != null) {
            if (!taskStat.isSuccess()) {
                reportFailure(taskStat)
                false
            } else {
                reportSuccess()
                true
            }
        } else {
            true
        }

        // 上报统计
        val resultMap = taskStat?.toMap(context)
        if (resultMap != null) {
            iLogic.recordCustomEvent(context, "10010", "10011", resultMap)
        }
        return taskResult
    }

    /**
     * Copies the kit file into the local temp_file path for the item's id and version. Okio's use
     * closes both streams even when copying fails, and a null path, id or version throws here.
     */
    private fun copyKitToLocal(filePath: String?, configData: ConfigData?): String {

        val fileStoragePath = dirConfig.filePath(configData?.configId!!, configData?.configVersion!!, endType = "temp_file")
        print("copyKitToLocal " + filePath)
        val destFile = File(fileStoragePath)
        File(filePath!!).source().buffer().use { source ->
            destFile.sink().buffer().use { sink ->
                sink.writeAll(source)
            }
        }
        print("copyKitToLocal " + destFile.name)
        return fileStoragePath
    }

    /**
     * @return 签名校验通过后复制出的临时配置文件路径，失败返回空串
     */
    private fun checkAndCopyFile(moduleConfigFile: String?, configId: String?): String {
        // A null path returns an empty string at once. Every other failure, such as a short file,
        // a bad signature or a null configId, is caught and also returns an empty string.
        if (moduleConfigFile == null) return ""
        var fileInputStream: BufferedSource? = null
        return try {
            fileInputStream = File(moduleConfigFile).toSource().toBuffer()
            // The file is read in order: two shorts that are skipped, the content length int, a
            // short signature size, that many skipped bytes, the version int, and one skipped
            // byte.
            fileInputStream.readShort()
            fileInputStream.readShort()

            val contentLen = fileInputStream.readInt()
            val signatureSize = fileInputStream.readShort()
            fileInputStream.readByteArray(signatureSize.toLong())
            //读出版本
            val fileVersion = fileInputStream.readInt()
            fileInputStream.readByte()
            // The signature length is computed as contentLen - 2 - signatureSize - 5. For example,
            // contentLen 100 and signatureSize 10 give 83 bytes. Everything after the signature is
            // the config payload.
            val signature: ByteArray =
                fileInputStream.readByteArray((contentLen - 2 - signatureSize - 5).toLong())
            val configFileBytes = fileInputStream.readByteArray()
            fileInputStream.close()
            // The payload is verified with ECDSA against the constructor's signature key. A failed
            // check returns an empty string, so nothing is copied and the source file is kept.
            val isSuccess: Boolean = SecurityUtils.ECDSA.verify(
                configFileBytes, signature, signatureKey
            )
            if (!isSuccess) return ""
            // The temp file is named by config id and the version read from the file header, not
            // by the version the kit reported.
            val tempConfigFile = configId?.let {
                dirConfig.filePath(
                    it,
                    fileVersion,
                    endType = "temp_config"
                )
            }
            val fileOutputStream = File(tempConfigFile!!).toSink().toBuffer()
            fileOutputStream.write(configFileBytes)
            fileOutputStream.flush()
            fileOutputStream.close()
            //复制临时配置文件后，删除源文件
            File(moduleConfigFile).delete()
            tempConfigFile
        } catch (t: Throwable) {
            ""
        } finally {
            // Closes the reader again on every path, covering exits before the explicit close
            // above.
            fileInputStream?.close()
        }
    }
}
