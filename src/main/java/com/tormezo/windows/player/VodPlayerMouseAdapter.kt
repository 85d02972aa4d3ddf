/*
 * AWT mouse listener that treats every move, drag, click or press as user activity, handing its
 * scope, interaction timestamp and controls-visibility state to triggerUserInteraction.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlinx.coroutines.CoroutineScope

class VodPlayerMouseAdapter(
    private val coroutineScope: CoroutineScope,
    private val lastInteractionTime: MutableState<Long>,
    private val isControlsVisible: MutableState<Boolean>
) : MouseAdapter() {
    /**
     * The event, which may be null, is never read; only its arrival counts.
     */
    override fun mouseMoved(e: MouseEvent?) {
        triggerUserInteraction(coroutineScope, lastInteractionTime, isControlsVisible)
    }

    override fun mouseDragged(e: MouseEvent?) {
        triggerUserInteraction(coroutineScope, lastInteractionTime, isControlsVisible)
    }

    override fun mouseClicked(e: MouseEvent?) {
        triggerUserInteraction(coroutineScope, lastInteractionTime, isControlsVisible)
    }

    override fun mousePressed(e: MouseEvent?) {
        triggerUserInteraction(coroutineScope, lastInteractionTime, isControlsVisible)
    }
}
