/*
 * Builds a text dump of a thread's stack, one "class.method line: n" line per frame, and returns
 * "" if any Throwable is raised.
 */
package com.ixtavio.ad.overseas.base.utils

object ThreadExt {

    /**
     * 获取当前方法调用栈
     */
    fun getMethodStacktrace(): String {
        return try {
            Thread.currentThread().getCurrentMethodStacktrace()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * 获取某个线程当前正在调用的方法堆栈
     */
    fun Thread.getCurrentMethodStacktrace(): String {
        return try {
            val sb = StringBuilder()
            for (element in stackTrace) {
                sb.append(element.className + "." + element.methodName + " line: " + element.lineNumber + " \n")
            }
            sb.toString()
        } catch (e: Throwable) {
            ""
        }
    }
}
