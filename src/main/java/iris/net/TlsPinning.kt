package iris.net

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** The gateway offered a certificate the system does not trust and that is not pinned. */
class TlsFingerprintRequired(val fingerprint: String) :
    CertificateException("untrusted gateway certificate $fingerprint")

/** The [TlsFingerprintRequired] behind [e] (TLS wraps it in handshake errors), or null. */
fun tlsFingerprintRequired(e: Throwable): TlsFingerprintRequired? =
    generateSequence(e) { it.cause }.take(10).firstNotNullOfOrNull { it as? TlsFingerprintRequired }

/** SHA-256 of the certificate's DER encoding, as colon-separated uppercase hex pairs. */
fun certFingerprint(cert: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }

/** The platform's default X509 trust manager. */
fun defaultTrustManager(): X509TrustManager {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(null as KeyStore?)
    return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
}

fun pinningSslSocketFactory(tm: X509TrustManager): SSLSocketFactory =
    SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory
