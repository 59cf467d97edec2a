package com.melsavo.os

// A saved IPTV channel.
class Channel(val name: String, val url: String, val group: String, val logo: String?, val tvgId: String?)
