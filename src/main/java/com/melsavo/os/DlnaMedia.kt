/*
 * Classifies a UPnP item as a folder, video, audio, image or other type. It checks the container
 * flag first, then the MIME prefix, then the extension of the resource URL. It also sorts items
 * with folders first, then by lowercase title.
 */
package com.melsavo.os

/**
 * Classification + ordering only.
 */
object DlnaMedia {
    enum class Type { FOLDER, VIDEO, AUDIO, IMAGE, OTHER }

    private val video = setOf("mp4", "mkv", "avi", "mov", "m4v", "ts", "webm", "mpg", "mpeg", "wmv")
    private val audio = setOf("mp3", "m4a", "aac", "flac", "ogg", "wav", "opus")
    private val image = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

    fun typeOf(i: UpnpItem): Type {
        if (i.isContainer) return Type.FOLDER
        val m = i.mime?.lowercase()?.trim().orEmpty()
        when {
            m.startsWith("video/") -> return Type.VIDEO
            m.startsWith("audio/") -> return Type.AUDIO
            m.startsWith("image/") -> return Type.IMAGE
        }
        // The query string is cut first, so "movie.mkv?t=1" yields "mkv". A URL with no dot yields
        // an empty extension, which matches no set and gives OTHER.
        val ext = i.resUrl?.substringBefore('?')
            ?.substringAfterLast('.', "")
            ?.lowercase().orEmpty()
        return when {
            ext in video -> Type.VIDEO
            ext in audio -> Type.AUDIO
            ext in image -> Type.IMAGE
            else -> Type.OTHER
        }
    }

    /** Folders first, then alphabetical. */
    fun sorted(items: List<UpnpItem>): List<UpnpItem> =
        items.sortedWith(compareBy({ !it.isContainer }, { it.title.lowercase() }))
}
