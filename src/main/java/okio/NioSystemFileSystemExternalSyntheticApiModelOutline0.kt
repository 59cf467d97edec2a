/*
 * Exposes a static factory for the five-argument CertPathValidatorException constructor, plus an
 * empty static method; nothing here holds state.
 */
package okio

import java.security.cert.CertPath
import java.security.cert.CertPathValidatorException

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newCertPathValidatorException(
        message: String?,
        cause: Throwable?,
        certPath: CertPath?,
        index: Int,
        reason: CertPathValidatorException.Reason?
    ): CertPathValidatorException {
        // The constructor rejects an index below -1, a non-null certPath with index not less than
        // its size, and a null certPath with any index other than -1.
        return CertPathValidatorException(message, cause, certPath, index, reason)
    }

    @JvmStatic
    fun noOp() {
        return
    }
}
