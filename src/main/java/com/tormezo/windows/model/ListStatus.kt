package com.tormezo.windows.model

/**
 * State of one subscription list; only ACTIVE lists are kept for streaming.
 */
enum class ListStatus {
    ACTIVE,
    INACTIVE,
    EXPIRED,
    BLOCKED;

    companion object {
        /**
         * Unknown values count as INACTIVE, so a list the app cannot read is never streamed.
         */
        fun fromString(raw: String?): ListStatus = when (raw?.trim()?.lowercase()) {
            "active", "ativo", "ativa" -> ACTIVE
            "expired", "vencido", "vencida" -> EXPIRED
            "blocked", "bloqueado", "bloqueada" -> BLOCKED
            else -> INACTIVE
        }
    }
}
