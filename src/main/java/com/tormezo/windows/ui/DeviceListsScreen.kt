package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvBackground
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * The device's lists, one [DeviceListCard] each; a click opens the list into the home area and
 * the star marks the primary list. An empty state replaces the column when there are no lists.
 */
@Composable
fun DeviceListsScreen(
    uiState: ActivationUiState,
    onSelectListAndOpenHome: (String) -> Unit,
    onTogglePrimaryList: (String) -> Unit,
    onTriggerRefresh: () -> Unit
) {
    val lists = uiState.listSummaries
    Column(
        modifier = Modifier.fillMaxSize().background(tvBackground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Minhas Listas", color = tvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(text = "Selecione uma lista para começar", color = tvTextSecondary, fontSize = 13.sp)
            }
            if (uiState.isRefreshInProgress) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = tvSecondaryBlue, strokeWidth = 2.dp)
            }
            Button(onClick = onTriggerRefresh, enabled = !uiState.isRefreshInProgress, modifier = Modifier.padding(start = 12.dp)) {
                Text(text = "Atualizar")
            }
        }
        RefreshNotice(uiState)
        uiState.listErrorMessage?.let {
            Text(text = it, color = statusErrorText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }

        if (lists.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = "Nenhuma lista encontrada", color = tvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(text = "Peça ao seu provedor para adicionar uma lista a este dispositivo.", color = tvTextMuted, fontSize = 13.sp)
                }
            }
        } else {
            val itemContent = DeviceListItemContent(lists, uiState, onSelectListAndOpenHome, onTogglePrimaryList)
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(count = lists.size, key = { index -> lists[index].id }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}
