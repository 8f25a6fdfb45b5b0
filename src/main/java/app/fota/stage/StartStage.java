/*
 * Tells the device an upgrade is starting and, when the reply arrives, checks the image sizes
 * against the device's limits before accepting it. buildRequest sends a target code and the app
 * mode, and raises the shared CommandPacket.active flag. onResponse reads sizes from the bin
 * stream or from the left and right streams, then rounds them up to 4096-byte blocks. It fails
 * with FOTA_BIN_FILE_SIZE_TOO_LARGE when a size exceeds its limit. Each failure path sets failed
 * and clears the active flag.
 */
package app.fota.stage;

import app.fota.Device;
import appmode.AppMode;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import java.io.InputStream;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * FOTA Start Stage - Command ID 7176
 * Notifies device that firmware upgrade is starting
 */
public final class StartStage extends BaseCommand {

    public boolean extraFlag = false;

    public StartStage(Device device, boolean onlyLeft) {
        super(device);
        name = "00_Start";
        id = 0x1C08; // 7176
        extraFlag = onlyLeft;
        group = 0x5D; // 93
        this.type = FotaCommand.Start;
    }

    @Override
    public final void buildRequest() {
        // Code 3 when onlyLeft is set, otherwise 1.
        int code = extraFlag ? 3 : 1;
        byte appMode = (byte) (device.background ? AppMode.Background.getValue() : AppMode.Active.getValue());
        CommandPacket request = new CommandPacket((byte) 0x5A, 0x1C08, new byte[]{(byte) code, appMode});
        // The shared active flag is set before the request is queued. Every failure path in
        // onResponse clears it again.
        CommandPacket.active = true;
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public final void onResponse(int status, byte[] payload, byte actualIndex, int seqId) {
        logger.d(name, "resp status: " + actualIndex);
        CommandPacket cmdPacket = (CommandPacket) pending.get(name);

        InputStream _binStream = device.binStream;
        InputStream _leftStream = device.leftStream;
        InputStream _rightStream = device.rightStream;
        boolean _swapped = device.swapped;

        int leftLimit;
        int rightLimit;
        // swapped decides which configured limit goes with which side, and 4096 is taken off each,
        // so a firstLimit of 65536 gives 61440. A limit of 4096 or less ends up non-positive and
        // disables that side's check.
        if (_swapped) {
            leftLimit = device.firstLimit - 4096;
            rightLimit = device.secondLimit - 4096;
        } else {
            rightLimit = device.firstLimit - 4096;
            leftLimit = device.secondLimit - 4096;
        }

        try {

            int left, right;
            // A single bin stream gives the same size for both sides. Otherwise the left and right
            // streams are read, exchanged when not swapped.
            if (_binStream != null) {
                left = _binStream.available();
                right = _binStream.available();
            } else {
                if (_swapped) {
                    left = _leftStream.available();
                    right = _rightStream.available();
                }
                else {
                    right = _leftStream.available();
                    left = _rightStream.available();
                }

            }

            // Round the sizes up to whole 4096-byte blocks
            if (left % 4096 != 0) {
                // A size of 5000 becomes (1+1)*4096 = 8192, while exact multiples stay as they
                // are.
                left = ((left / 4096)+1)*4096;
            }
            if (right % 4096 != 0) {
                right = ((right / 4096)+1)*4096;
            }
            if (leftLimit > 0 && left > leftLimit) {
                logger.e(name, "Right Bin File Size is too large");
                failed = true;
                result = FotaResult.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                CommandPacket.active = false;
                return;
            }
            if (rightLimit > 0 && right > rightLimit) {
                logger.e(name, "Left Bin File Size is too large");
                failed = true;
                result = FotaResult.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                CommandPacket.active = false;
                return;
            }

        }
        catch (Exception e) {
            // A stream error also fails the stage, without setting a result.
            logger.e(e);
            failed = true;
            CommandPacket.active = false;
            return;
        }
        // The reply index is checked only after both size checks pass.
        if (actualIndex == 0) {
            cmdPacket.status = PacketStatus.Success;
            succeeded = true;

        } else {
            failed = true;
            CommandPacket.active = false;
        }
    }
}
