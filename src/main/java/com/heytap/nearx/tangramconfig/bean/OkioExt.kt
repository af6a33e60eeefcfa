/*
 * Short aliases over okio that open a File as an unbuffered Source or Sink and then wrap either
 * one in a buffer.
 */
package com.heytap.nearx.tangramconfig.bean

import java.io.File
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source

fun File.toSource(): Source = source()

fun File.toSink(): Sink = sink()

fun Source.toBuffer(): BufferedSource = buffer()

fun Sink.toBuffer(): BufferedSink = buffer()
