package app.fota2;

/**
 * Like FotaPacket but without partitionAddr; unassigned fields stay null or zero.
 */
public final class FotaFrame {

	/**
	 * Opcode
	 */
	public byte opcode;

	/**
	 * Partition name of flash
	 */
	public String partitionName;

	/**
	 * SHA256 string
	 */
	public String sha256;

	/**
	 * File path
	 */
	public String filePath;

}
