package com.melsavo.os

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom

// Read-only content provider:
//   content://com.melsavo.os.legacy/playlist       — files/playlist.m3u
//   content://com.melsavo.os.legacy/extra          — files/playlist-extra.m3u
//   content://com.melsavo.os.legacy/state          — JSON snapshot of the channel settings
//   content://com.melsavo.os.legacy/upload/{token} — a staged upload, readable once
// Uploads are parked under a random 32-hex token; staged files are swept after
// 10 minutes.
class LegacyExportProvider : ContentProvider() {

    override fun onCreate(): Boolean { sweep(context ?: return true); return true }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("read only")
        val ctx = context ?: throw FileNotFoundException()
        fun open(f: File) = if (f.exists()) ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY) else throw FileNotFoundException()
        when (uri.path) {
            "/playlist" -> return open(File(ctx.filesDir, "playlist.m3u"))
            "/extra" -> return open(File(ctx.filesDir, "playlist-extra.m3u"))
            "/state" -> {
                // One-shot staging file holding the state JSON, deleted right
                // after it is opened.
                uploadDir(ctx).mkdirs()
                val f = File(uploadDir(ctx), "state-${newToken()}.tmp")
                try { f.writeText(stateJson(ctx)); return open(f) } finally { f.delete() }
            }
        }
        val seg = uri.pathSegments
        if (seg.size != 2 || seg[0] != "upload") throw FileNotFoundException()
        val pf = uploadFile(ctx, seg[1]) ?: throw FileNotFoundException()
        // Rename before opening so each upload can be fetched only once.
        val staged = File(pf.parentFile, pf.name + ".taken")
        if (!pf.exists() || !pf.renameTo(staged)) throw FileNotFoundException()
        try { return open(staged) } finally { staged.delete() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, sa: Array<String>?) = 0
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTH = "com.melsavo.os.legacy"
        // 8 MiB
        const val MAX_UPLOAD = 8 * 1024 * 1024

        // 32 lowercase hex from SecureRandom, so tokens are unguessable.
        private val TOKEN = Regex("[0-9a-f]{32}")

        fun uploadDir(ctx: Context) = File(ctx.cacheDir, "phone-uploads")

        fun newToken() = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        fun uploadFile(ctx: Context, token: String) =
            if (TOKEN.matches(token)) File(uploadDir(ctx), "$token.m3u") else null

        // Deletes staged files older than 10 minutes, then all but the newest 4.
        fun sweep(ctx: Context, now: Long = System.currentTimeMillis()) {
            val dir = uploadDir(ctx)
            val expired = dir.listFiles()?.filter { now - it.lastModified() > 10 * 60_000 } ?: return
            expired.forEach(File::delete)
            // keep only the newest 4 files
            dir.listFiles()?.sortedBy { it.lastModified() }?.dropLast(4)?.forEach(File::delete)
        }

        // Park an upload under a fresh token. Returns the token, or null when
        // the text is too large.
        fun stage(ctx: Context, text: String): String? {
            if (text.length > MAX_UPLOAD || text.toByteArray(Charsets.UTF_8).size > MAX_UPLOAD) return null // bytes, not chars
            sweep(ctx); uploadDir(ctx).mkdirs()
            val token = newToken(); uploadFile(ctx, token)!!.writeText(text)
            return token
        }

        // The v1 state JSON: favourites, parental rules, the source and the
        // PIN fields.
        fun stateJson(ctx: Context): String {
            val fav = ctx.applicationContext.getSharedPreferences("channels", Context.MODE_PRIVATE)
            val pr = ctx.applicationContext.getSharedPreferences("channel_rules", Context.MODE_PRIVATE)
            fun arr(s: MutableSet<String>?) = JSONArray().also { a -> s?.forEach(a::put) }
            return JSONObject()
                .put("v", 1)
                .put("fav", arr(fav.getStringSet("fav", emptySet())))
                .put("locked", arr(pr.getStringSet("locked", emptySet())))
                .put("hidden", arr(pr.getStringSet("hidden", emptySet())))
                .put("top", arr(pr.getStringSet("top", emptySet())))
                .put("limit", pr.getInt("limit", 0))
                .also {
                    fav.getString("src", null)?.let { v -> it.put("src", v) }
                    pr.getString("pin", null)?.let { v -> it.put("pin", v) }
                    pr.getString("salt", null)?.let { v -> it.put("salt", v) }
                }.toString()
        }
    }
}
