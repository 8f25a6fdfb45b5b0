/*
 * Holds the two CertificateBase values used as known certificates.
 */
package certificate;

/**
 * Defined trusted certificates.
 */
public final class KnownCertificates {
	public static final CertificateBase[] knownCertificates = {CertificateValues.first, CertificateValues.second};
}
