/*
 * Holds a championship's mutable state: its name, teams, fixtures, the generated flag and idSeq.
 */
package com.renvevia.tabelacampeonato

data class ChampState(
    var champName: String,
    var teams: MutableList<Team>,
    var fixtures: MutableList<Fixture>,
    var generated: Boolean,
    var idSeq: Int
)
