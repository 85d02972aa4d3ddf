package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Records activity and shows the controls. AWT listeners call this too, so the state is written
 * on Main.
 */
internal fun triggerUserInteraction(
    coroutineScope: CoroutineScope,
    lastInteractionTime: MutableState<Long>,
    isControlsVisible: MutableState<Boolean>
) {
    coroutineScope.launch(Dispatchers.Main) {
        lastInteractionTime.value = System.currentTimeMillis()
        isControlsVisible.value = true
    }
}
