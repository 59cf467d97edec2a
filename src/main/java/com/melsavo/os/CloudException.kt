package com.melsavo.os

/** Failure carrying the server's error code and the HTTP status (0 when there is none). */
class CloudException(val code: String, val http: Int = 0) : Exception(code)
