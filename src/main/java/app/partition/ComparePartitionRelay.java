/*
 * Checks a device partition against the local firmware file by SHA-256 digest. genRacePackets
 * hashes the whole file into fileHash and queues one compare request. parseResponse then reads the
 * device's reply at fixed offsets, logs it, and marks the command failed with ERROR_SHA256 when
 * the returned digest differs. The generate step must therefore run before any response is parsed.
 */
package app.partition;

import bytes.ByteUtil;
import worker.FotaStep;
import com.lorvevel.liblogger.LorvevelLogger;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet.DataPacket;
import packet2.CommandPacket;
import race.CompareCommand;
import packet2.PacketStatus;
import app.fota2.FotaOpcode;
import app.fota2.FotaResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ComparePartitionRelay extends BaseCommand {
    /**
     * Set only by genRacePackets. While it is null, Arrays.equals never matches, so every response
     * counts as a mismatch.
     */
    public byte[] fileHash;

    public ComparePartitionRelay(FotaManager fotaManager) {
        super(fotaManager);
        this.autoStart = true;
        this.vendorCode = 3329;
        this.respCode = 93;
        this.opcode = FotaOpcode.ComparePartition;
        this.tag = "25_ComparePartitionFSRelay";
        this.flagsA = 1073;
        this.flagsB = 93;
    }

    @Override
    public final PacketStatus parseResponse(int length, byte[] idx, byte key, int modeManagementBuff) {
        // Reads fixed positions: role at 8, storage type at 9, address at 10–13, length at 14–17
        // and digest at 18–49, so idx must hold at least 50 bytes.
        byte type = idx[7];
        byte role = idx[8];
        byte storageType = idx[9];
        byte[] addr = new byte[4];
        System.arraycopy(idx, 10, addr, 0, 4);
        byte[] partitionLength = new byte[4];
        System.arraycopy(idx, 14, partitionLength, 0, 4);
        byte[] sha256 = new byte[32];
        System.arraycopy(idx, 18, sha256, 0, 32);
        LorvevelLogger log = this.logger;
        String tag = this.tag;
        String message = "resp storageType " + ByteUtil.byteToHex(storageType);
        log.d(tag, message);
        log = this.logger;
        tag = this.tag;
        log.d(tag, "resp role: " + role);
        log = this.logger;
        tag = this.tag;
        String data = "resp partitionAddress: " + ByteUtil.toHexString("", addr);
        log.d(tag, data);
        log = this.logger;
        tag = this.tag;
        data = "resp partitionLength: " + ByteUtil.toHexString("", partitionLength);
        log.d(tag, data);
        log = this.logger;
        tag = this.tag;
        data = "resp sha256: " + ByteUtil.toHexString("", sha256);
        log.d(tag, data);
        // Report a mismatch between the device's partition hash and the local file hash
        if (!Arrays.equals(sha256, this.fileHash)) {
            this.fotaResult = FotaResult.ERROR_SHA256;
            this.failed = true;
        }

        // The status is built from the key whether or not the digest matched; failure is carried
        // by failed and fotaResult.
        return this.buildStatus(key);
    }

    @Override
    public final void genRacePackets() {
        FotaManager manager = this.fotaManager;
        this.logger.d(this.tag, "genRacePackets()");

        try (InputStream source = manager.getFileStream()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bufferLen = 1024;
            byte[] buffer = new byte[bufferLen];
            int bytesRead;
            // Copies the stream in 1024-byte chunks until read returns -1, so the whole file sits
            // in memory before hashing.
            while ((bytesRead = source.read(buffer, 0, bufferLen)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            source.close();
            byte[] fileData = outputStream.toByteArray();
            this.logger.d(this.tag, "file data size = " + fileData.length);
            fileHash = FotaStep.sha256(fileData);
            outputStream.close();
            this.logger.d(this.tag, "FileSystem Bin SHA256" + ByteUtil.toHexString("", fileHash));
        } catch (IOException e) {
            this.logger.e(this.tag, e.getMessage());
            return;
        }
        // Only the first partition entry is used, and the manager's file length is narrowed to int
        // before conversion to bytes.
        CommandPacket rqPacket = new CompareCommand(partitions[0].role, partitions[0].type, partitions[0].address, ByteUtil.intToBytes((int) manager.fileLength));

        DataPacket pkt2 = this.buildDataPacket(rqPacket);
        // The packet is queued for sending and also recorded under this command's tag.
        this.commandQueue.offer(pkt2);
        commandsByName.put(this.tag, pkt2);
    }
}
