// Stand-in for a TV's audio and video output (ExoPlayer's renderers). Robolectric has no codecs
// and no screen or speaker, so these renderers take the decoded stream's samples as the playback
// clock reaches them and drop them: the player loads, buffers, plays and ends as on a device.
// Tests hand StubRenderers.factory to PlayerActivity.testRenderersFactory.
package com.melsavo.os.stubs

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RenderersFactory

class StubRenderer(type: Int) : BaseRenderer(type) {
    private val buf = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    private val holder = FormatHolder()
    private var ended = false
    // Time of the last sample taken; the next is read only once the clock has passed it.
    private var lastUs = Long.MIN_VALUE

    override fun getName() = "StubRenderer"

    override fun supportsFormat(f: Format): Int = RendererCapabilities.create(
        if (MimeTypes.getTrackType(f.sampleMimeType) == trackType) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE)

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        while (!ended && lastUs <= positionUs) {
            buf.clear()
            if (readSource(holder, buf, 0) != C.RESULT_BUFFER_READ) return
            if (buf.isEndOfStream) ended = true else lastUs = buf.timeUs
        }
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean) { ended = false; lastUs = Long.MIN_VALUE }
    override fun isReady() = true
    override fun isEnded() = ended
}

object StubRenderers {
    val factory = RenderersFactory { _, _, _, _, _ -> arrayOf(StubRenderer(C.TRACK_TYPE_VIDEO), StubRenderer(C.TRACK_TYPE_AUDIO)) }
}
