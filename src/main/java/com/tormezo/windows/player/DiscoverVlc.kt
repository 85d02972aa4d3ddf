/*
 * Reports whether vlcj found native VLC libraries; any throwable yields false.
 */
package com.tormezo.windows.player

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

internal suspend fun discoverVlc(): Boolean = try {
    NativeDiscovery().discover()
} catch (_: Throwable) {
    false
}
