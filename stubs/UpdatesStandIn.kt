// Stands in for updates.example (Updater, Gallery): /api/apps lists the apps in apps.json, each with the size and
// sha256 of the file it serves at /downloads/<slug>-<versionCode>.apk, worked out from that file. The files are
// plain placeholder archives made here (a zip naming the package and version), not installable APKs: no key of
// this install's signer can be had, so Updater.verifyArchive refuses them as it must.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object UpdatesStandIn : StandIn {
    private class App(val entry: JSONObject, val file: String, val bytes: ByteArray)

    private val apps by lazy {
        val a = JSONObject(StandIns.file("apps.json").readText()).getJSONArray("apps")
        (0 until a.length()).map { a.getJSONObject(it) }.map { e ->
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("stand-in.txt").apply { time = 0L })
                z.write("Placeholder archive of ${e.getString("package")} ${e.getString("version")} (${e.getLong("versionCode")})\n".toByteArray())
                z.closeEntry()
            }
            App(e, "${e.getString("slug")}-${e.getLong("versionCode")}.apk", out.toByteArray())
        }
    }

    override fun serve(c: Call): Response {
        if (c.method == "GET" && c.path == "/api/apps") {
            val list = JSONArray()
            for (a in apps) {
                val sha = MessageDigest.getInstance("SHA-256").digest(a.bytes).joinToString("") { "%02x".format(it) }
                list.put(JSONObject(a.entry.toString()).put("size", a.bytes.size).put("sha256", sha)
                    .put("url", "https://updates.example/downloads/${a.file}"))
            }
            return StandIns.json(JSONObject().put("apps", list))
        }
        val a = apps.firstOrNull { c.method == "GET" && c.path == "/downloads/${it.file}" } ?: return StandIns.error(404, "not_found")
        return StandIns.bytes(a.bytes, "application/vnd.android.package-archive")
    }
}
