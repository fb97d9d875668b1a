/*
 * A scheduled pairing whose text scores count once both parse.
 */
package com.renvevia.tabelacampeonato

data class Fixture(
    var round: Int,
    var leg: Int,
    var homeId: Int,
    var awayId: Int,
    var hg: String = "",
    var ag: String = "",
    var byeId: Int? = null,
)
