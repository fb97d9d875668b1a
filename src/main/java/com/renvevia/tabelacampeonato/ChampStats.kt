/*
 * Read-only summary of a championship's counts and goal figures, with four nullable highlight
 * labels.
 */
package com.renvevia.tabelacampeonato

data class ChampStats(
    val teams: Int,
    val rounds: Int,
    val played: Int,
    val total: Int,
    val goals: Int,
    val avgGoals: Double,
    val currentRound: Int,
    val biggestWin: String?,
    val topScorer: String?,
    val mostWins: String?,
    val bestDefense: String?
)
