package firmware;

/**
 * One NV key record of an NVR image (written from its callers): the key id and its data.
 */
public record FirmwarePart(int opcode, byte[] payload) {
}
