/*
 * Builds the inner content of a reconnect button: a 14 dp refresh icon, a 4 dp gap and an 11 sp
 * label, which the enclosing Row places side by side.
 */
package com.tormezo.windows.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ReconnectButtonContent() {
    // A null description marks the icon as decorative, so accessibility services read only the
    // label beside it.
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Reconectar",
        fontSize = 11.sp
    )
}
