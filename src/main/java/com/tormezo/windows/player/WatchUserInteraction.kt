/*
 * Compose pointer loop that treats moves, presses and enters as user activity; releases, scrolls
 * and exits are ignored.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.watchUserInteraction(
    coroutineScope: CoroutineScope,
    lastInteractionTime: MutableState<Long>,
    isControlsVisible: MutableState<Boolean>
) {
    // Never returns normally; it ends only when the pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Move || event.type == PointerEventType.Press || event.type == PointerEventType.Enter) {
            triggerUserInteraction(coroutineScope, lastInteractionTime, isControlsVisible)
        }
    }
}
