package com.melsavo.os

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URI

/**
 * Pairing QR helpers: validates the share URL and builds the boolean module
 * matrix with ZXing's QRCodeWriter.
 */
internal object LinkQr {
    /**
     * Returns [u] only if it is an https URL on the expected share host with no
     * user info and at most 300 characters; otherwise null.
     */
    fun safeUrl(u: String?): String? = try {
        // Null, empty or over-300-character input returns null before any URI parsing. Parse
        // errors also return null.
        if (u.isNullOrEmpty() || u.length > 300) null else {
            val uri = URI(u)
            // The host must match exactly, so subdomains are rejected.
            if (uri.scheme != "https" ||
                uri.host != "link.example" ||
                uri.userInfo != null) null else u            // no userinfo tricks
        }
    } catch (_: Exception) { null }

    /** ZXing boolean matrix (true = dark module). Null on any encode failure. */
    fun matrix(text: String): Array<BooleanArray>? = try {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,   // size 0 = native module size
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0,
            ),
        )
        // The BitMatrix is copied into rows indexed [y][x]. get takes (x, y).
        Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y) } }
    } catch (_: Exception) { null }
}
