/*
 * Defines ready-made composable lambdas for slot parameters: left and right scroll arrows, an
 * empty-list message, a "Minhas Listas" label and a device-credentials info icon. Each is a
 * top-level `@Composable () -> Unit` value that a caller can pass straight into a slot without
 * wrapping it. They share no state and read only the theme colors tvSecondaryBlue and tvTextMuted.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvTextMuted

/**
 * The AutoMirrored arrow flips under a right-to-left layout direction, so it points toward the
 * start of the line. The contentDescription is what accessibility services announce.
 */
internal val scrollLeftIcon: @Composable () -> Unit = { // Ícone de rolagem para a esquerda
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Rolar para Esquerda", modifier = Modifier.size(18.dp), tint = tvSecondaryBlue)
    }
internal val scrollRightIcon: @Composable () -> Unit = { // Ícone de rolagem para a direita
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Rolar para Direita", modifier = Modifier.size(18.dp), tint = tvSecondaryBlue)
    }
/**
 * The Box fills the available width and centers the text inside 24 dp of padding, so the message
 * sits in the middle of the row rather than at its start.
 */
internal val emptyRecentContentMessage: @Composable () -> Unit = { // Mensagem de estado vazio
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Nenhum conteúdo recente encontrado nesta lista",
                color = tvTextMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
/**
 * The leading arrow character is part of the text itself, so it takes the label's color, size and
 * weight.
 */
internal val myListsLabel: @Composable () -> Unit = { // Rótulo "Minhas Listas"
        Text(
            text = "◄ Minhas Listas",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = tvSecondaryBlue,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
/**
 * At 20 dp it is slightly larger than the 18 dp scroll arrows.
 */
internal val deviceCredentialsIcon: @Composable () -> Unit = { // Ícone de credenciais do dispositivo
        Icon(Icons.Default.Info, contentDescription = "Credenciais do Dispositivo", modifier = Modifier.size(20.dp), tint = tvSecondaryBlue)
    }
/**
 * Matches scrollLeftIcon in icon, size, tint and description. Because it is a separate value,
 * editing one does not change the other.
 */
internal val secondScrollLeftIcon: @Composable () -> Unit = { // Ícone de rolagem para a esquerda
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Rolar para Esquerda", modifier = Modifier.size(18.dp), tint = tvSecondaryBlue)
    }
/**
 * Matches scrollRightIcon in the same way, so each pair of arrows can be changed on its own.
 */
internal val secondScrollRightIcon: @Composable () -> Unit = { // Ícone de rolagem para a direita
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Rolar para Direita", modifier = Modifier.size(18.dp), tint = tvSecondaryBlue)
    }
