/*
 * Checks that SafeEventListener passes every event to all wrapped listeners in order. A listener's
 * throwable, Error included, is logged rather than thrown.
 */
package com.heytap.mspsdk.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SafeEventListenerTest {
    private val calls = mutableListOf<String>()

    /**
     * Builds a proxy listener that records "name.method", plus ":message" when the last argument
     * is a Throwable, then throws fail if one was given. It returns null for every method.
     */
    private fun listener(name: String, fail: Throwable? = null) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(EventListener::class.java)
    ) { _, method, args ->
        calls += "$name.${method.name}${args?.lastOrNull()?.let { if (it is Throwable) ":" + it.message else "" } ?: ""}"
        if (fail != null) throw fail
        null
    } as EventListener

    @Test
    fun everyEventReachesEveryListenerDespiteAThrowingOne() {
        val error = Error("listener broke")
        // b throws an Error and c a RuntimeException, so both kinds must be caught, and d after
        // them must still run.
        val safe = SafeEventListener(listener("a"), listener("b", error), listener("c", RuntimeException("x")), listener("d"))

        safe.onCallStart("m", "trace", "call", "sub", 1)
        safe.onIpcFail("m", "trace", "ipc", "sub", 1, IllegalStateException("ipc"))
        safe.onCheckMspVersionStart()

        val names = listOf("a", "b", "c", "d")
        assertEquals(
            names.map { "$it.onCallStart" } + names.map { "$it.onIpcFail:ipc" } + names.map { "$it.onCheckMspVersionStart" },
            calls)
        // Each failure is logged with its throwable: 3 events x 2 failing listeners.
        val logged = ShadowLog.getLogs().mapNotNull { it.throwable }
        assertEquals(6, logged.size)
        // b is wrapped before c, so its Error is the first throwable logged.
        assertSame(error, logged[0])
    }
}
