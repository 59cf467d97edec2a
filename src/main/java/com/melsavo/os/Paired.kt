/*
 * Holds one paired device's id, name, shared key and pairing time.
 */
package com.melsavo.os

data class Paired(val id: String, val name: String, val key: ByteArray, val since: Long)
