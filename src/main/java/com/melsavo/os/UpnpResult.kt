package com.melsavo.os

/** Result of an action, carrying either a value or an error message with an optional code. */
data class UpnpResult<T>(
    val ok: Boolean,
    val value: T?,
    val message: String,
    val code: Int? = null) {
    companion object {
        /**
         * Success carries an empty message and no code.
         */
        fun <T> good(v: T) = UpnpResult(true, v, "")
        /**
         * Failure never carries a value.
         */
        fun <T> bad(msg: String, code: Int? = null) = UpnpResult<T>(false, null, msg, code)
    }
}
