/*
 * Supplies fixed icon and label content for the on-demand player's controls. The RowScope
 * extensions emit children that the calling Row lays out side by side, so they belong in a
 * Row-scoped slot such as a Button's content. The other functions emit a single Icon and can sit
 * in any composable. Icons without an explicit tint take the surrounding content colour.
 */
package com.tormezo.windows.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvTextSecondary

@Composable
internal fun RowScope.VoltarAosDetalhesTextContent() {
    // Declared on RowScope although it emits only one Text, so it still needs a Row-scoped caller.
    Text(
        text = "Voltar aos detalhes",
        fontSize = 12.sp
    )
}

@Composable
internal fun RowScope.TentarNovamenteButtonContent() {
    // A null description leaves the icon decorative, so screen readers rely on the label beside
    // it.
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Tentar novamente",
        fontSize = 12.sp
    )
}

@Composable
internal fun FecharIconContent() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fechar",
        modifier = Modifier.size(14.dp),
        tint = tvTextSecondary
    )
}

@Composable
internal fun RowScope.VoltarAosDetalhesButtonContent() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Voltar aos Detalhes",
        modifier = Modifier.size(14.dp)
    )
    Spacer(Modifier.width(4.dp))
    // The label adds its own arrow glyph, so a drawn arrow and a text arrow both appear.
    Text(
        text = "◄ Voltar aos Detalhes",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun Replay10IconContent() {
    // At 20 dp with a fixed tint, these skip icons are larger than the 14 dp icons and keep the
    // same colour whatever container holds them.
    Icon(
        imageVector = Icons.Default.Replay10,
        contentDescription = "Voltar 10s",
        modifier = Modifier.size(20.dp),
        tint = tvSecondaryBlue
    )
}

@Composable
internal fun Forward10IconContent() {
    Icon(
        imageVector = Icons.Default.Forward10,
        contentDescription = "Avançar 10s",
        modifier = Modifier.size(20.dp),
        tint = tvSecondaryBlue
    )
}
