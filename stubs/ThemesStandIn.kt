// Stands in for themes.example (ThemeSync): /v1/themes serves the theme catalog in themes.json as it stands, and
// /v1/bg/<id>.png each theme's background, a plain placeholder: one solid image in the theme's first colour.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ThemesStandIn : StandIn {
    private val BG = Regex("^/v1/bg/([a-z0-9_-]{1,40})\\.png$")

    override fun serve(c: Call): Response {
        val text = StandIns.file("themes.json").readText()
        if (c.method == "GET" && c.path == "/v1/themes")
            return StandIns.bytes(text.toByteArray(), "application/json")
        val id = BG.find(c.path)?.groupValues?.get(1) ?: return StandIns.error(404, "not_found")
        val themes = JSONObject(text).getJSONArray("themes")
        val t = (0 until themes.length()).map { themes.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
            ?: return StandIns.error(404, "not_found")
        val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val rgb = t.getJSONArray("colors").getString(0).removePrefix("#").toInt(16)
        for (x in 0 until img.width) for (y in 0 until img.height) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return StandIns.bytes(out.toByteArray(), "image/png")
    }
}
