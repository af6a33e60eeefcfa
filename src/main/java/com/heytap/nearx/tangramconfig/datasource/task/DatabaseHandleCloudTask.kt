/*
 * Turns a verified gzip JSON array into a SQLite database for one version, with one TEXT column
 * for each key seen in any row. It then calls onConfigStored to record the version and delete the
 * old database and the temp file.
 */
package com.heytap.nearx.tangramconfig.datasource.task

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.stat.TaskStat
import java.io.File
import okio.GzipSource
import okio.buffer
import okio.source
import org.json.JSONArray

/**
 * 解压临时文件（JSON 数组，每个对象一行），存入该版本数据库的 config 表
 * @return 数据库路径
 */
class DatabaseHandleCloudTask(
    private val dirConfig: DirConfig,
    private val sourceDownRet: SourceDownRet,
    private val taskStat: TaskStat?
) {
    fun execute(): String {
        val data = sourceDownRet.updateConfig!!
        val tempFile = File(sourceDownRet.tempConfigFile!!)
        val rows = JSONArray(GzipSource(tempFile.source()).buffer().use { it.readUtf8() })
        // Example: [{"a":1},{"b":"x"},{}] drops the empty object and yields columns a and b. Each
        // row sets only its own keys, so the other columns stay NULL.
        val objects = (0 until rows.length()).map { rows.getJSONObject(it) }.filter { it.length() > 0 }
        val columns = objects.flatMap { it.keys().asSequence().toList() }.toSet()
        val dbFile = File(dirConfig.filePath(data.configId, data.configVersion, 1))
        // Removes any database already at this version's path, so the table is always created
        // fresh.
        SQLiteDatabase.deleteDatabase(dbFile)
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY" + columns.joinToString("") { ", ${quote(it)} TEXT" } + ")")
            db.beginTransaction()
            try {
                objects.forEach { row ->
                    val keys = row.keys().asSequence().toList()
                    db.execSQL(
                        "INSERT INTO config (${keys.joinToString { quote(it) }}) VALUES (${keys.joinToString { "?" }})",
                        keys.map { row.get(it).toString() }.toTypedArray()
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                // Without setTransactionSuccessful this rolls back, so a failed insert leaves no
                // rows.
                db.endTransaction()
            }
        }
        onConfigStored(dirConfig, data, 1, tempFile, taskStat)
        return dbFile.path
    }

    /**
     * Wraps a key in double quotes and doubles any quotes inside it, so my"col becomes "my""col".
     */
    private fun quote(column: String) = "\"" + column.replace("\"", "\"\"") + "\""
}
