/*
 * Holds fixed live-TV screen UI pieces as top-level composable lambdas, so each is created once
 * and can be passed into slots: a text field's placeholder and icons, a button's row content, or a
 * badge container. None takes parameters or reads state, so each always draws the same Portuguese
 * text or icon in theme colors.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextSecondary

internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Pesquisar em todos os canais...",
        color = tvTextMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Buscar",
        modifier = Modifier.size(18.dp),
        tint = tvSecondaryBlue
    )
}

/**
 * Drawn 2 dp smaller than searchIcon and in the muted color.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "Limpar busca",
        modifier = Modifier.size(16.dp),
        tint = tvTextMuted
    )
}

/**
 * The RowScope receiver lets this be passed where a button expects row content; the body uses no
 * RowScope member.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Tentar novamente",
        fontSize = 11.sp
    )
}

/**
 * Identical to retryButtonContent, but a separate value, so either can change without affecting
 * the other.
 */
internal val retryButtonContentAlt: @Composable RowScope.() -> Unit = {
    Text(
        text = "Tentar novamente",
        fontSize = 11.sp
    )
}

/**
 * Only padding and white text are set here; any background behind the badge must come from where
 * it is placed.
 */
internal val liveBadge: @Composable () -> Unit = {
    Text(
        text = "AO VIVO",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Differs from liveBadge only in its text and its tvTextSecondary color.
 */
internal val upNextBadge: @Composable () -> Unit = {
    Text(
        text = "A SEGUIR",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = tvTextSecondary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}
