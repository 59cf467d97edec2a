/*
 * Answers JSON requests from a city picker, dispatching on "op" to list quick picks, search,
 * report the current place or save a chosen city. Rows carry id, cc and a name in the language
 * from lang(), and saving converts the entry with CityList.toPlace before handing it to save.
 * Failures come back as ok=false with a short error.
 */
package com.melsavo.os

import org.json.JSONArray
import org.json.JSONObject

/** Remote handler for the city picker. */
class CityRemote(
    private val list: () -> List<CityEntry>,
    private val current: () -> Place?,
    private val save: (Place) -> Unit,
    private val lang: () -> String
) {
    private fun fail(e: String) = JSONObject().put("ok", false).put("error", e)

    private fun row(c: CityEntry, l: String) =
        JSONObject().put("id", c.id).put("name", c.display(l)).put("cc", c.cc)

    fun handle(req: JSONObject): JSONObject {
        val l = lang()
        return when (req.optString("op")) {
            "quick" -> JSONObject().put("ok", true).put("cities", JSONArray(CityList.quick(list()).map { row(it, l) }))
            "search" -> {
                // The query is trimmed and capped at 40 characters, and is refused if under 2
                // characters or containing any character at or below 0x1F, so "a " fails as "short
                // query".
                val q = req.optString("q").trim().take(40)
                if (q.length < 2 || q.any { it.code <= 0x1F }) fail("short query")
                else JSONObject().put("ok", true).put("cities",
                    JSONArray(CityList.filter(list(), q, 12).map { row(it, l) }))
            }
            "get" -> JSONObject().put("ok", true)
                .put("city", current()?.city ?: JSONObject.NULL)
                .put("country", current()?.country ?: JSONObject.NULL)
                .put("manual", current()?.source?.startsWith("manual") == true)
            "set" -> {
                val id = req.optString("id")
                if (!Regex("^[0-9]{1,10}$").matches(id)) fail("bad id")
                else {
                    // A well-formed id missing from the list returns "not found" straight out of
                    // handle, and save is never called.
                    val city = list().firstOrNull { it.id == id } ?: return fail("not found")
                    val place = CityList.toPlace(city, l)
                    save(place)
                    JSONObject().put("ok", true).put("city", place.city ?: "")
                }
            }
            else -> fail("unknown op")
        }
    }
}
