package certificate;

import java.lang.ref.WeakReference;

/**
 * Helper class that computes the encoded bytes once and keeps them weakly for equals and hashCode.
 */
public abstract class CachedCertificate extends CertificateBase {
	/**
	 * Shared reference to null, so the first getEncodedBytes call always computes.
	 */
	public static final WeakReference<byte[]> EMPTY_REFERENCE = new WeakReference<>(null);

	public abstract byte[] computeBytes();

	public WeakReference<byte[]> cachedBytes = EMPTY_REFERENCE;

	public CachedCertificate(byte[] byteArray) {
		super(byteArray);
	}

	@Override
	public final byte[] getEncodedBytes() {
		// Locking stops concurrent callers from computing at once; after the bytes are collected,
		// the next call computes them again.
		synchronized (this) {
			byte[] bytes = cachedBytes.get();
			if (bytes != null) return bytes;

			bytes = computeBytes();
			cachedBytes = new WeakReference<>(bytes);
			return bytes;
		}
	}
}
