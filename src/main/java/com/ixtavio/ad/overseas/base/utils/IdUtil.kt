/*
 * Keeps two device identifiers, gaid and duid, in volatile in-memory fields backed by an MMKV
 * store, and fetches them through IdTool when neither holds a value. Most public getters first
 * check the collection-disabled flag in MMKV (the IgnoreTsStringSetting variants skip it), then
 * return the field if non-empty, otherwise call a synchronized getAndUpdate method. That method
 * returns the stored MMKV value when present and launches one background IO refresh of the store.
 * When the store is empty, it asks IdTool on the calling thread and saves any non-empty answer.
 * Getters log exceptions and return whatever the field holds.
 */
package com.ixtavio.ad.overseas.base.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.ixtavio.acs.st.cmn.third.id.IdTool
import com.tencent.mmkv.MMKV
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object IdUtil {
    const val TAG = "IdUtil"

    /**
     * When createMmkv yields null, every read below returns null or false and every write is
     * skipped, so collection counts as on and each cache miss goes to IdTool.
     */
    private val mmkv: MMKV? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createMmkv()
    }

    /**
     * Stores the inverse of the enabled flag, so a missing key reads as false and collection is on
     * by default.
     */
    private const val IS_COLLECTION_DISABLED = "disable_report_gaid"

    /**
     * Within this object it is only ever set to true, so the background refresh after a store hit
     * is launched at most once; updateDuid works the same way for duid.
     */
    internal val updateGaid = AtomicBoolean(false)

    @Volatile
    var gaid: String = ""

    internal val updateDuid = AtomicBoolean(false)

    // deviceUid
    @Volatile
    var duid: String = ""

    @JvmStatic
    fun getGAID(context: Context?): String {
        try {
            // If both the argument and the app context are null, the !! throws, the catch logs it
            // and the current field is returned.
            val ct = context ?: ContextHelper.getAppContext()!!
            // 如果是被策略控制关闭了数据上报能力，直接返回空串
            if (isCollectionOff()) {
                return ""
            }
            // Non-empty field is returned without taking the lock taken by getAndUpdateGAID.
            if (!TextUtils.isEmpty(gaid)) {
                return gaid
            }
            // A null result is mapped to "", and an empty field makes the next call fetch again.
            gaid =
                getAndUpdateGAID(
                    ct
                ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
        return gaid
    }

    @JvmStatic
    fun getGAIDIgnoreTsStringSetting(context: Context?): String {
        try {
            val ct = context ?: ContextHelper.getAppContext()!!
            if (!TextUtils.isEmpty(gaid)) {
                return gaid
            }
            gaid =
                getAndUpdateGAID(
                    ct
                ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
        return gaid
    }

    @Synchronized
    private fun getAndUpdateGAID(context: Context, sync: Boolean = false): String? {
        val timeStart = System.currentTimeMillis()
        val r = getMMKV("gaid")?.apply {
            if (updateGaid.compareAndSet(false, true)) {
                CoroutineScope(Dispatchers.IO).launch {
                    getAndUpdateGAIDIntoMMKV(context, "gaid", sync)
                }
            }
        } ?: getAndUpdateGAIDIntoMMKV(context, "gaid", sync)
        if (CmnLogUtils.isLogOpen()) {
            CmnLogUtils.d(TAG, "getAndUpdateGAID:" + (System.currentTimeMillis() - timeStart) + "," + r)
        }
        return r
    }

    /**
     * sync picks IdTool.getGAIDSync over IdTool.getGAID; only a non-empty value is written, so an
     * empty answer leaves an older stored value in place.
     */
    fun getAndUpdateGAIDIntoMMKV(context: Context, key: String, sync: Boolean = false): String {
        val gaid = if (sync) IdTool.getGAIDSync(context) else IdTool.getGAID(context)
        if (!TextUtils.isEmpty(gaid)) {
            putMMKV(key, gaid!!)
        }
        return gaid
    }

    /**
     * Reads the field only: no fetch and no flag check.
     */
    fun getGAIDFromCache(): String {
        return gaid ?: ""
    }

    fun getDUIDFromCache(): String {
        return duid ?: ""
    }

    /**
     * Passes sync = true, so both the store-miss fetch and the background refresh use
     * IdTool.getGAIDSync.
     */
    @JvmStatic
    fun getGAIDSync(context: Context?): String {
        try {
            val ct = context ?: ContextHelper.getAppContext()!!
            // 如果是被策略控制关闭了数据上报能力，直接返回空串
            if (isCollectionOff()) {
                return ""
            }
            if (!TextUtils.isEmpty(gaid)) {
                return gaid
            }
            gaid =
                getAndUpdateGAID(
                    ct,
                    true
                ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
        return gaid
    }

    @JvmStatic
    fun getDUID(context: Context?): String {
        try {
            val ct = context ?: ContextHelper.getAppContext()!!
            if (isCollectionOff()) {
                return ""
            }
            if (!TextUtils.isEmpty(duid)) {
                return duid
            }
            duid =
                getAndUpdateDUID(
                    ct
                ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
        return duid
    }

    /**
     * Like getDUID but without the isCollectionOff check.
     */
    @JvmStatic
    fun getDUIDIgnoreTsStringSetting(context: Context?): String {
        try {
            val ct = context ?: ContextHelper.getAppContext()!!

            if (!TextUtils.isEmpty(duid)) {
                return duid
            }
            duid =
                getAndUpdateDUID(
                    ct
                ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
        return duid
    }

    @Synchronized
    private fun getAndUpdateDUID(context: Context): String? {
        val timeStart = System.currentTimeMillis()
        val r = getMMKV("duid")?.apply {
            if (updateDuid.compareAndSet(false, true)) {
                CoroutineScope(Dispatchers.IO).launch {
                    getAndUpdateDUIDIntoMMKV(context, "duid")
                }
            }
        } ?: getAndUpdateDUIDIntoMMKV(context, "duid")
        if (CmnLogUtils.isLogOpen()) {
            CmnLogUtils.d(TAG, "getAndUpdateDUID:" + (System.currentTimeMillis() - timeStart) + "," + r)
        }
        return r
    }

    fun getAndUpdateDUIDIntoMMKV(context: Context, key: String): String {
        val duid = IdTool.getDUID(context)
        if (!TextUtils.isEmpty(duid)) {
            putMMKV(key, duid!!)
        }
        return duid
    }

    /**
     * Re-reads duid straight from IdTool after the refresh and sets only the field, not the MMKV
     * store; context is passed on even when null.
     */
    @JvmStatic
    fun updateOpenId(context: Context?) {
        try {
            if (!isCollectionOff()) {
                IdTool.updateOpenId(context)
                duid = IdTool.getDUID(context) ?: ""
            }
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
    }

    @JvmStatic
    fun updateGAID(context: Context?) {
        try {
            val ct = context ?: ContextHelper.getAppContext()!!
            if (!isCollectionOff()) {
                IdTool.updateGAID(ct)
                // Reads the updated ID and stores it, so MMKV no longer serves the old one.
                gaid = getAndUpdateGAIDIntoMMKV(ct, "gaid")
            }
        } catch (e: Exception) {
            Log.e(TAG, ExceptionUtil.stackTraceToString(e))
        }
    }

    private fun getMMKV(key: String): String? {
        return mmkv?.getString(key, null)
    }

    private fun putMMKV(key: String, value: String) {
        mmkv?.putString(key, value)
    }

    /**
     * Stores the inverse, so passing true clears the disabled flag.
     */
    @JvmStatic
    fun setDataCollectionEnabled(value: Boolean) {
        mmkv?.putBoolean(IS_COLLECTION_DISABLED, !value)
    }

    fun isCollectionOff(): Boolean {
        // Each time the flag reads as disabled, the in-memory gaid is dropped; duid is left as it
        // is.
        var isDisabled = mmkv?.getBoolean(IS_COLLECTION_DISABLED, false) ?: false
        if (isDisabled) {
            gaid = ""
        }
        return isDisabled
    }
}
