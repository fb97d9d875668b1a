/*
 * Persists the championship state as a single JSON object in the app's private files directory.
 * save writes the name, id sequence, generated flag and arrays of teams and fixtures, and load
 * reads the same keys back, so the key names in both methods must stay in step. load returns null
 * both when no file exists and when any parsing step throws, and save swallows every exception, so
 * callers never see an error. defaultState supplies a fresh championship for use when nothing can
 * be loaded.
 */
package com.renvevia.tabelacampeonato

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText

// ============================================================
// Persistência (JSON em filesDir)
// ============================================================

object Store {
    private const val FILE_NAME = "state.json"

    fun defaultState(): ChampState {
        val teams = defaultTeams().toMutableList()
        val fixtures = generateFixtures(teams, true).toMutableList()
        // idSeq starts one past the team count; for example, 20 default teams give 21 as the next
        // id.
        return ChampState(
            champName = "Brasileirão 2026 — Série A",
            teams = teams,
            fixtures = fixtures,
            generated = true,
            idSeq = teams.size + 1
        )
    }

    fun load(context: Context): ChampState? {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            // A missing file and a corrupt file both yield null, so the caller cannot tell them
            // apart.
            if (!file.exists()) return null
            val text = file.readText()
            val root = JSONObject(text)

            val teams = ArrayList<Team>()
            // teams and fixtures are required, because getJSONArray throws and the catch turns the
            // whole load into null; yc and rc fall back to 0 instead.
            val tarr = root.getJSONArray("teams")
            for (i in 0 until tarr.length()) {
                val o = tarr.getJSONObject(i)
                teams.add(
                    Team(
                        o.getInt("id"),
                        o.getString("name"),
                        if (o.isNull("crest")) null else o.getString("crest"),
                        if (o.isNull("customIcon")) null else o.getString("customIcon"),
                        o.optInt("yc", 0),
                        o.optInt("rc", 0)
                    )
                )
            }
            val fixtures = ArrayList<Fixture>()
            val farr = root.getJSONArray("fixtures")
            for (i in 0 until farr.length()) {
                val o = farr.getJSONObject(i)
                // Scores stay strings, and a missing score becomes an empty string; byeId keeps
                // null through isNull.
                fixtures.add(
                    Fixture(
                        o.getInt("round"),
                        o.getInt("leg"),
                        o.getInt("homeId"),
                        o.getInt("awayId"),
                        o.optString("hg", ""),
                        o.optString("ag", ""),
                        if (o.isNull("byeId")) null else o.getInt("byeId")
                    )
                )
            }
            // A missing idSeq is derived as the highest team id + 1; for example, ids 3 and 7 give
            // 8, and an empty team list gives 1.
            ChampState(
                champName = root.optString("champName", "Brasileirão 2026 — Série A"),
                teams = teams,
                fixtures = fixtures,
                generated = root.optBoolean("generated", false),
                idSeq = root.optInt("idSeq", (teams.maxOfOrNull { it.id } ?: 0) + 1)
            )
        } catch (e: Exception) {
            null
        }
    }

    fun save(context: Context, state: ChampState) {
        try {
            val root = JSONObject()
            root.put("champName", state.champName)
            root.put("idSeq", state.idSeq)
            root.put("generated", state.generated)

            val tarr = JSONArray()
            for (t in state.teams) {
                val o = JSONObject()
                o.put("id", t.id)
                o.put("name", t.name)
                // Nulls are written as JSONObject.NULL so the key exists and load's isNull check
                // reads it back as null.
                o.put("crest", t.crestAsset ?: JSONObject.NULL)
                o.put("customIcon", t.customIcon ?: JSONObject.NULL)
                o.put("yc", t.yc)
                o.put("rc", t.rc)
                tarr.put(o)
            }
            root.put("teams", tarr)

            val farr = JSONArray()
            for (f in state.fixtures) {
                val o = JSONObject()
                o.put("round", f.round)
                o.put("leg", f.leg)
                o.put("homeId", f.homeId)
                o.put("awayId", f.awayId)
                o.put("hg", f.hg)
                o.put("ag", f.ag)
                o.put("byeId", f.byeId ?: JSONObject.NULL)
                farr.put(o)
            }
            root.put("fixtures", farr)

            File(context.filesDir, FILE_NAME).writeText(root.toString())
        } catch (e: Exception) {
            // silencia — não derruba o app por falha ao salvar
        }
    }
}
