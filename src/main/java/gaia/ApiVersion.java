/*
 * Builds a GAIA API version from a reply byte array as three numbers, protocol, major and minor,
 * each read with ByteUtil.readValue using first argument 0, 1 or 2.
 */
package gaia;

import bytes.ByteUtil;

public final class ApiVersion {
	public final int gaiaVersion;
	public final long protocolVersion;
	public final int apiVersionMajor;
	public final int apiVersionMinor;

	public ApiVersion(byte[] data) {
		this.protocolVersion = ByteUtil.readValue(0, 0, data);
		this.apiVersionMajor = ByteUtil.readValue(1,0, data);
		this.apiVersionMinor = ByteUtil.readValue(2,0, data);
		// gaiaVersion copies the major number, so both fields always agree.
		this.gaiaVersion = this.apiVersionMajor;
	}

	public String toString() {
		return "V2ApiVersion{gaiaVersion=" + this.gaiaVersion + ", protocolVersion=" + this.protocolVersion + ", apiVersionMajor=" + this.apiVersionMajor + ", apiVersionMinor=" + this.apiVersionMinor + "}";
	}
}
