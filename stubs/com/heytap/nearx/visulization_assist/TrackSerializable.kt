// Stand-in for the tracking SDK's TrackSerializable: extra key-values a crash report may carry.
package com.heytap.nearx.visulization_assist

interface TrackSerializable
