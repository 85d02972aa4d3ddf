/*
 * Draws the activation card from an ActivationUiState and passes its two button presses to the
 * callbacks it is given, keeping no state of its own. ActivationScreen builds the card from
 * helpers: CredentialLine for the id, key and status rows, ProgressLine for at most one loading
 * row, then the error texts, RefreshNotice and the buttons. activationStatusLabel turns each
 * ActivationStatus into the text of the status row. Everything shown comes from the state, so each
 * change the view model publishes redraws the card.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvBackground
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * Shown until the device is active and confirmed online: the device id and key to give the
 * provider, the stored activation status, the state's messages and the refresh and retry buttons.
 */
@Composable
fun ActivationScreen(
    uiState: ActivationUiState,
    onRefreshDeviceStatus: () -> Unit,
    onRetryLoad: () -> Unit
) {
    // Read once so the three credential rows below work from the same nullable credentials value.
    val credentials = uiState.credentials
    // The Box fills the window with the background colour and centres one card of fixed 520 dp
    // width, which has rounded corners, a border and inner padding.
    Box(modifier = Modifier.fillMaxSize().background(tvBackground), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(tvSurface, RoundedCornerShape(16.dp))
                .border(1.dp, tvSurfaceVariant, RoundedCornerShape(16.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Ativação do Dispositivo", color = tvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "Informe o ID e a chave abaixo ao seu provedor para ativar este dispositivo.",
                color = tvTextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // A null credentials object means the identity is not loaded (yet, or at all).
            CredentialLine("ID do dispositivo", credentials?.deviceId ?: "—")
            CredentialLine("Chave", credentials?.key ?: "—")
            // The status row goes through activationStatusLabel; null credentials give the dash
            // instead of a label.
            CredentialLine("Status", credentials?.status?.let { activationStatusLabel(it) } ?: "—")

            // The branches are checked in order, so only the first true flag gets a progress row.
            // For example, while the local read runs, the online-check and refresh rows stay
            // hidden even if their flags are set. With no flag set, no progress row is drawn.
            when {
                uiState.isLoadingLocal -> ProgressLine("Carregando dados do dispositivo...")
                uiState.isCheckingOnline -> ProgressLine("Verificando status online...")
                uiState.isRefreshInProgress -> ProgressLine("Atualizando...")
            }
            // listOfNotNull drops unset messages, so zero to three error lines appear, always in
            // storage, network, list order.
            listOfNotNull(uiState.storageErrorMessage, uiState.networkErrorMessage, uiState.listErrorMessage).forEach {
                Text(text = it, color = statusErrorText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            RefreshNotice(uiState)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled while isRefreshInProgress holds, so a second refresh cannot be started
                // from here until the first one clears the flag; the retry button beside it has no
                // such guard.
                Button(onClick = onRefreshDeviceStatus, enabled = !uiState.isRefreshInProgress) {
                    Text(text = "Atualizar status")
                }
                OutlinedButton(onClick = onRetryLoad) {
                    Text(text = "Tentar novamente")
                }
            }
        }
    }
}

@Composable
private fun CredentialLine(label: String, value: String) {
    // The label is in small muted text and the value in large bold text, on one vertically centred
    // row; callers pass a dash when the value is missing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = "$label: ", color = tvTextMuted, fontSize = 14.sp)
        Text(text = value, color = tvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ProgressLine(text: String) {
    // An 18 dp spinner beside a caption; ActivationScreen picks the caption from the first loading
    // flag that is set.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = tvSecondaryBlue, strokeWidth = 2.dp)
        Text(text = text, color = tvTextSecondary, fontSize = 13.sp)
    }
}

/**
 * The refresh notice of the activation, lists and home screens; it shows while
 * isRefreshNoticeOpen holds and the view model hides it after a pause.
 */
@Composable
internal fun RefreshNotice(uiState: ActivationUiState) {
    // Copied to a local so the null check below smart-casts it for the Text.
    val message = uiState.refreshNoticeMessage
    // Both conditions are needed. The message can stay set after the notice closes, so
    // isRefreshNoticeOpen decides visibility, and a null message draws nothing even while the
    // notice is open.
    if (uiState.isRefreshNoticeOpen && message != null) {
        Text(
            text = message,
            modifier = Modifier
                .background(tvSurfaceVariant, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = tvTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The when is an exhaustive expression over ActivationStatus with no else, so a new enum constant
 * stops this from compiling until it gets a label.
 */
private fun activationStatusLabel(status: ActivationStatus): String = when (status) {
    ActivationStatus.WAITING_ACTIVATION -> "Aguardando ativação"
    ActivationStatus.ACTIVE -> "Ativo"
    ActivationStatus.EXPIRED -> "Expirado"
    ActivationStatus.BLOCKED -> "Bloqueado"
}
