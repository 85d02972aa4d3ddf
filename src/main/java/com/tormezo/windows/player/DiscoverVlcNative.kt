/*
 * Reports whether vlcj finds the native VLC libraries, treating any thrown error as false.
 */
package com.tormezo.windows.player

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

internal fun discoverVlcNative(): Boolean {
    return try {
        NativeDiscovery().discover()
    } catch (throwable: Throwable) {
        false
    }
}
