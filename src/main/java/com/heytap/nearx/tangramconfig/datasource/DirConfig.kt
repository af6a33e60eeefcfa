/*
 * Stores a product's config files and version records, kept apart by delivery condition. Files
 * live under filesDir/tangram_config/productId/condTag. Versions sit in a per-product preference
 * file under keys that begin with condTag, so a change of conditions starts from a fresh set until
 * clearOtherConditionsConfig removes the old one.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * 配置管理：按产品和下发条件（维度）分目录存放配置，记录各配置项版本与产品版本
 * @param conditions 下发条件维度，变化后旧条件下的配置由 [clearOtherConditionsConfig] 清除
 */
class DirConfig @JvmOverloads constructor(
    val context: Context,
    productId: String,
    private val conditions: Map<String, String> = emptyMap()
) {
    /**
     * Because the map is sorted first, {b=2, a=1} and {a=1, b=2} give the same tag.
     */
    private val condTag = "c" + Integer.toHexString(conditions.toSortedMap().toString().hashCode())
    private val productDir = File(context.filesDir, "tangram_config/$productId")
    private val dir = File(productDir, condTag)
    private val sp = context.getSharedPreferences("tangram_config_$productId", Context.MODE_PRIVATE)

    /** 上次下载失败的网络原因：1 仅 wifi 下载而当前非 wifi，0 其他，-1 无失败 */
    @Volatile
    var netWorkChangeState = -1

    /** 仅 wifi 下载失败时等待网络变化，不交给重试策略 */
    @Volatile
    var netWorkChangeSettingState = false

    fun dimen(): Map<String, String> = conditions

    /** 本地版本，没有时为 Int.MIN_VALUE */
    fun configVersion(configCode: String): Int = sp.getInt("$condTag:$configCode:version", Int.MIN_VALUE)

    fun configMaxVersion(configCode: String): Int = sp.getInt("$condTag:$configCode:max", Int.MIN_VALUE)

    fun updateConfigVersion(configCode: String, version: Int) =
        sp.edit().putInt("$condTag:$configCode:version", version).apply()

    fun updateConfigMaxVersion(configCode: String, version: Int) =
        sp.edit().putInt("$condTag:$configCode:max", version).apply()

    /**
     * Unlike item versions, which read as Int.MIN_VALUE when missing, a missing product version
     * reads as 0.
     */
    fun productVersion(): Int = sp.getInt("$condTag:product_version", 0)

    fun updateProductVersion(version: Int) = sp.edit().putInt("$condTag:product_version", version).apply()

    /** 配置文件路径：按类型 1 数据库、2 文件、3 插件，给出 endType 时为该后缀的临时文件 */
    fun filePath(configCode: String, version: Int, type: Int = 2, endType: String = ""): String {
        // endType takes precedence over type. Code "a", version 3 and type 1 give db/a-3, but
        // adding endType "temp_config" gives temp/a-3.temp_config.
        val folder = when {
            endType.isNotEmpty() -> "temp"
            type == 1 -> "db"
            type == 3 -> "plugin"
            else -> "file"
        }
        val file = File(dir, "$folder/$configCode-$version" + if (endType.isEmpty()) "" else ".$endType")
        // Creates the folder on every call, so the returned path can be written to at once.
        file.parentFile?.mkdirs()
        return file.path
    }

    /** 删除本地配置项，版本记为 -1 */
    fun clearConfig(configCode: String, type: Int, localFile: File) {
        if (type == 1) SQLiteDatabase.deleteDatabase(localFile) else localFile.delete()
        updateConfigVersion(configCode, -1)
        updateConfigMaxVersion(configCode, -1)
    }

    /** 清除其他下发条件下的配置文件与版本记录 */
    fun clearOtherConditionsConfig() {
        // Keeps only the current condition's folder and the keys with its prefix, which include
        // that condition's product_version.
        productDir.listFiles()?.filter { it.name != condTag }?.forEach { it.deleteRecursively() }
        val editor = sp.edit()
        sp.all.keys.filter { !it.startsWith("$condTag:") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
