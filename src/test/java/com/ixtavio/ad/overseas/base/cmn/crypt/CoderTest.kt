/*
 * Pins down how Base64Tool and UrlCoderTool treat round trips, empty and null input, and bad
 * input: Base64 decoding throws on malformed text, while URL coding turns every failure into an
 * empty string.
 */
package com.ixtavio.ad.overseas.base.cmn.crypt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoderTest {
    @Test
    fun base64RoundTripsAndEdges() {
        assertEquals("aGkgdGhlcmU/", Base64Tool.encodeToString("hi there?"))
        assertEquals("hi there?", Base64Tool.decodeToString("aGkgdGhlcmU/"))
        val bytes = byteArrayOf(0, -1, 7)
        // Bytes outside ASCII, including 0 and -1, survive encoding and then decoding.
        assertArrayEquals(bytes, Base64Tool.decode(Base64Tool.encode(bytes)))
        // Empty text encodes to empty and a null string decodes to empty, whereas a null byte
        // array encodes to null below.
        assertEquals("", Base64Tool.encodeToString("") + Base64Tool.decodeToString(null as String?))
        assertNull(Base64Tool.encode(null))
        // malformed input reaches the caller
        assertEquals(IllegalArgumentException::class.java, runCatching { Base64Tool.decodeToString("QUJD=") }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun urlFormCodingAndErrors() {
        // Form encoding: space becomes +, & is escaped, and the one non-ASCII character becomes
        // its three UTF-8 bytes.
        assertEquals("a+b%26c%E4%B8%AD", UrlCoderTool.encode("a b&c中"))
        assertEquals("a b&c中", UrlCoderTool.decode("a+b%26c%E4%B8%AD"))
        // A bad escape, an unknown charset name and null input each give "".
        assertEquals("", UrlCoderTool.decode("%G1") + UrlCoderTool.encode("x", "nope") + UrlCoderTool.encode(null))
    }
}
