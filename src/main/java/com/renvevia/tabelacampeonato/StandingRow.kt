/*
 * One team's line in the standings, as computeStandings builds it: points, games, results, goals
 * and the last five results, with the goal difference and the aproveitamento derived from them.
 */
package com.renvevia.tabelacampeonato

data class StandingRow(
    val team: Team,
    val pts: Int,
    val played: Int,
    val w: Int,
    val d: Int,
    val l: Int,
    val gf: Int,
    val ga: Int,
    val form: List<Char>
) {
    val gd: Int get() = gf - ga

    /** Whole percentage of the points at stake that were won; 0 when nothing was played. */
    val pct: Int get() = if (played == 0) 0 else pts * 100 / (played * 3)
}
