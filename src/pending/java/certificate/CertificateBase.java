/*
 * Identifies a fixed byte sequence by a hash taken when it is built, and compares it with other
 * objects first by that hash and then by their encoded bytes. Subclasses supply getEncodedBytes,
 * which d wraps for use in equals.
 */
package certificate;

import android.os.RemoteException;
import android.util.Log;

import f6.d1_2;
import f6.e1_2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** Helper class to identify a unique series of bytes. */
public abstract class CertificateBase extends d1_2 {
	public static byte[] stringToBytes(String bytes) {
		try {
			return bytes.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	public final int contentHash;

	public CertificateBase(byte[] byteArray) {
		// Only 25-byte arrays are accepted, and contentHash is taken from this array alone.
		if (byteArray.length != 25) throw new IllegalArgumentException();

		contentHash = Arrays.hashCode(byteArray);
	}

	public abstract byte[] getEncodedBytes();

	@Override
	public final n6.b_2 d() {
		return new n6.b_2<>(getEncodedBytes());
	}

	@Override
	public final int a() {
		return contentHash;
	}

	@Override
	public final boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof e1_2))
			return false;

		try {
			e1_2 that = (e1_2) obj;
			// The hash check comes first, so bytes are fetched only when the hashes agree; a
			// RemoteException during the fetch gives false.
			if ((that.a() != hashCode())) return false;

			n6.b_2 theirBytesBuffer = that.d();
			if (theirBytesBuffer == null) return false;

			byte[] theirBytes = (byte[]) n6.b_2.o(theirBytesBuffer);

			return Arrays.equals(getEncodedBytes(), theirBytes);
		} catch (RemoteException e) {
			Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
		}

		return false;
	}

	@Override
	public final int hashCode() {
		return contentHash;
	}
}
