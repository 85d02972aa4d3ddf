package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.DeviceListSummary
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvFocusBorder
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * One device list: title, source, expiration and status. The selected list gets the focus border
 * and a check mark, the primary list a filled star; the star button toggles the primary list.
 */
@Composable
fun DeviceListCard(
    listSummary: DeviceListSummary,
    selected: Boolean,
    primary: Boolean,
    onSelect: () -> Unit,
    onTogglePrimary: () -> Unit
) {
    CatalogSelectableSurface(selected, onSelect, cornerRadius = 12.dp, color = tvSurface) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Placeholder art: a solid rounded square with a list icon.
            Box(
                modifier = Modifier.size(44.dp).background(tvSurfaceVariant, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.PlaylistPlay, contentDescription = null, modifier = Modifier.size(24.dp), tint = tvSecondaryBlue)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = listSummary.title,
                        color = tvTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (selected) {
                        Icon(Icons.Default.CheckCircle, contentDescription = "Lista selecionada", modifier = Modifier.size(16.dp), tint = tvFocusBorder)
                    }
                    if (primary) {
                        Text(
                            text = "PRINCIPAL",
                            modifier = Modifier
                                .background(tvSecondaryBlue, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Text(text = "Fonte: ${listSummary.sourceName}", color = tvTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = "Vencimento: ${listSummary.formattedExpiration}", color = tvTextMuted, fontSize = 12.sp)
            }
            Text(
                text = listStatusLabel(listSummary.status),
                color = if (listSummary.status == ListStatus.ACTIVE) tvSecondaryBlue else statusErrorText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onTogglePrimary) {
                Icon(
                    imageVector = if (primary) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = if (primary) "Remover lista principal" else "Definir como lista principal",
                    tint = if (primary) tvSecondaryBlue else tvTextMuted
                )
            }
        }
    }
}

private fun listStatusLabel(status: ListStatus): String = when (status) {
    ListStatus.ACTIVE -> "Ativa"
    ListStatus.INACTIVE -> "Inativa"
    ListStatus.EXPIRED -> "Vencida"
    ListStatus.BLOCKED -> "Bloqueada"
}
