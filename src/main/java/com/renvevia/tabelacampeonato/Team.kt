package com.renvevia.tabelacampeonato

// ============================================================
// Modelos
// ============================================================

data class Team(
    var id: Int,
    var name: String,
    /** Nome do escudo embutido, ou null. */
    var crestAsset: String?,
    /** Nome do ícone personalizado, ou null. */
    var customIcon: String?,
    var yc: Int = 0,
    var rc: Int = 0
)
