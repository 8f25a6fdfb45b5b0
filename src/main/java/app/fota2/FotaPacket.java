package app.fota2;

/**
 * Plain mutable holder with no constructor; unassigned fields stay null, opcode stays 0.
 */
public final class FotaPacket {

	/**
	 * Opcode
	 */
	public byte opcode;

	/**
	 * Partition name of flash
	 */
	public String partitionName;

	/**
	 * Partition address of flash
	 */
	public String partitionAddr;

	/**
	 * SHA256 string
	 */
	public String sha256;

	/**
	 * File path
	 */
	public String filePath;

}
