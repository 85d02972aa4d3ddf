/*
 * Per-channel playback state lives in mutable states keyed on streamId. The event listener and
 * resolveAndPlay get the same state holders that the bottom bar reads. A change to the format or
 * to reconnectCount restarts the playback effect, so writing either one starts a new attempt. The
 * reconnect button is the only part of the bar that writes state.
 */
package com.tormezo.windows.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * Plays one live channel in an embedded VLC player. The URL comes from onResolvePlaybackUrl,
 * "m3u8" first and "ts" once after a failure (resolveAndPlay, VlcEventListener); the bar under the
 * video shows loading and errors, reconnects and toggles fullscreen. Without VLC on the machine
 * only a message is shown and no player is built.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ComposeVlcPlayer(
    streamId: String,
    onResolvePlaybackUrl: suspend (String, String) -> String,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // null while the native lookup runs off the main thread.
    val isVlcFound by produceState<Boolean?>(initialValue = null) {
        // The lookup runs on the IO dispatcher. Its true or false result replaces the null that
        // keeps the spinner shown.
        value = withContext(Dispatchers.IO) { discoverVlc() }
    }
    // The video is a heavyweight AWT component: without a window to host it (a test scene) no
    // player is built.
    val hostWindow = LocalAwtWindow.current
    // Keyed on the lookup result and the host window, so the component is built only once the
    // lookup returns true and a window exists, and is rebuilt if either key changes.
    val playerComponent = remember(isVlcFound, hostWindow) {
        if (isVlcFound == true && hostWindow != null) EmbeddedMediaPlayerComponent() else null
    }
    // The dispose step returned by ReleasePlayerOnDispose runs when the component key changes or
    // this composable leaves composition.
    DisposableEffect(playerComponent) {
        ReleasePlayerOnDispose(playerComponent)
    }

    // Every channel starts over with m3u8 and no fallback spent.
    val activeFormatExtension = remember(streamId) { mutableStateOf("m3u8") }
    val hasAttemptedTsFallback = remember(streamId) { mutableStateOf(false) }
    val isLoading = remember(streamId) { mutableStateOf(true) }
    // Error, loading and playing are reset per channel too. isLoading starts true, so the bar
    // shows the connecting message until something clears it.
    val errorMessage = remember(streamId) { mutableStateOf<String?>(null) }
    val isPlaying = remember(streamId) { mutableStateOf(false) }
    // It is never displayed. It serves only as a key of the playback effect, so the same channel
    // and format can be played again.
    val reconnectCount = remember(streamId) { mutableStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on the component and the channel. When either changes, the old listener's dispose step
    // runs before the new listener is added.
    DisposableEffect(playerComponent, streamId) {
        val mediaPlayer = playerComponent?.mediaPlayer() ?: return@DisposableEffect NoOpOnDispose()
        // Because the listener holds the bar's state holders, its writes redraw the bar.
        val listener = VlcEventListener(
            coroutineScope, streamId, streamId, isLoading, errorMessage, isPlaying, hasAttemptedTsFallback, activeFormatExtension
        )
        mediaPlayer.events().addMediaPlayerEventListener(listener)
        RemoveEventListenerOnDispose(mediaPlayer, listener)
    }
    // Runs again when the fallback switches the format to "ts" and on every reconnect.
    LaunchedEffect(playerComponent, streamId, activeFormatExtension.value, reconnectCount.value) {
        // Without a player this returns early and isLoading stays true. The bar ignores that
        // because it checks playerComponent first.
        val mediaPlayer = playerComponent?.mediaPlayer() ?: return@LaunchedEffect
        // The effect's coroutine is cancelled whenever a key changes, so a newer attempt takes
        // over from one still running.
        resolveAndPlay(
            mediaPlayer, onResolvePlaybackUrl, streamId, activeFormatExtension, hasAttemptedTsFallback, isLoading, errorMessage
        )
    }

    Column(modifier = modifier.background(Color.Black)) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // If VLC is found but there is no host window, no case matches and the area stays
            // black.
            when {
                isVlcFound == null -> CircularProgressIndicator(modifier = Modifier.size(28.dp), color = tvSecondaryBlue, strokeWidth = 2.dp)
                isVlcFound == false -> Text(
                    text = "VLC não encontrado neste computador. Instale o VLC para assistir aos canais.",
                    modifier = Modifier.padding(24.dp),
                    color = tvTextSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                // Compose cannot draw over the heavyweight video, so the states are drawn in the bar
                // below rather than over it.
                playerComponent != null -> SwingPanel(
                    factory = { playerComponent },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(tvSurface).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The value is read once into a local so the non-null smart cast works in the branch
            // below.
            val error = errorMessage.value
            // An error takes priority over loading, so a failed attempt shows its message even
            // while isLoading is still true.
            when {
                playerComponent == null -> Unit
                error != null -> Text(text = error, modifier = Modifier.weight(1f), color = statusErrorText, fontSize = 12.sp)
                isLoading.value -> {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = tvSecondaryBlue, strokeWidth = 2.dp)
                    Text(text = "Conectando ao canal...", modifier = Modifier.weight(1f), color = tvTextMuted, fontSize = 12.sp)
                }
                else -> Text(
                    text = "Formato: ${activeFormatExtension.value.uppercase()}",
                    modifier = Modifier.weight(1f),
                    color = tvTextMuted,
                    fontSize = 12.sp
                )
            }
            if (playerComponent != null) {
                // This restores a new channel's starting values and then bumps reconnectCount. If
                // the format was already m3u8, the counter is the only key that changes, and that
                // alone restarts playback.
                Button(onClick = {
                    hasAttemptedTsFallback.value = false
                    activeFormatExtension.value = "m3u8"
                    errorMessage.value = null
                    isLoading.value = true
                    reconnectCount.value++
                }) {
                    ReconnectButtonContent()
                }
            } else {
                // This weighted box takes the message's place, keeping the fullscreen button at
                // the right edge.
                Box(modifier = Modifier.weight(1f))
            }
            // The button is shown even without VLC, so fullscreen can still be left from the
            // message screen.
            IconButton(onClick = onToggleFullscreen, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                    contentDescription = if (isFullscreen) "Sair da tela cheia" else "Tela cheia",
                    tint = tvSecondaryBlue
                )
            }
        }
    }
}
