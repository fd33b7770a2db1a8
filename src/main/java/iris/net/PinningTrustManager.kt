package iris.net

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

// Cert-fingerprint pinning: the platform default TrustManager validates the
// chain first. Only a chain the default TrustManager *rejects* is considered
// further: an exact match against the non-blank pinned fingerprint is accepted,
// otherwise a typed [TlsFingerprintRequired] carrying the offered fingerprint
// is thrown.
class PinningTrustManager(private val pinnedFingerprint: () -> String) : X509TrustManager {
    // Delegates to the platform default TrustManager so certs chaining to the
    // system store still validate normally.
    private val delegate: X509TrustManager = defaultTrustManager()

    /**
     * Client certificates are never pinned; only the platform default decides.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Only the leaf certificate's fingerprint is compared.
            val fingerprint = certFingerprint(chain.first())
            // Already-persisted pin matches the offered cert → treat as trusted.
            if (pinnedFingerprint().isNotBlank() && fingerprint == pinnedFingerprint()) return
            // Replaces the delegate's rejection, and the original exception is not attached.
            throw TlsFingerprintRequired(fingerprint)
        }
    }
}
