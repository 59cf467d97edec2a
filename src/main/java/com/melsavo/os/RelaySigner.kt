package com.melsavo.os

import java.security.PublicKey

/**
 * The signing seam: the relay client never touches a private key, only this.
 */
interface RelaySigner {
    /**
     * RelaySig encodes this key as SPKI DER or a raw 65-byte point.
     */
    fun publicKey(): PublicKey

    /** ASN.1 DER ECDSA/SHA-256 signature over the exact signed bytes. */
    fun signDer(message: ByteArray): ByteArray

    fun hardwareBacked(): Boolean

    fun delete()
}
