/*
 * Flashes firmware images to one or more devices over OTA commands, then verifies each image by
 * checksum and triggers the update. flashDevices first checks each device that has a firmware
 * file: part number, chip-specific version prefix and the image version the device reports. It
 * then loads images by index. For each device it enters OTA mode, erases the load region, sends
 * the length, streams blocks through sendFrame and compares CRCs, then sends the update command.
 * Progress flows through currentBytes, completedBytes and maxProgress into reportProgress, and
 * readRegister and readChipId supply device register values.
 */
package sytevo;

import app.cache.BinaryFormat;

import bytes.ByteUtil;

import com.dorrotia.controlapp.UpdateFirmware2Activity;

import firmware.image.ImageInfo;

import lorvevel.listeners.AncLogHelper;

import app.listeners2.FirmwareProgressRunnable;
import app.listeners2.FirmwareProgressTracker;

import protocol.CommandId;
import ota.ImageConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;


public abstract class FirmwareUpdater extends OtaTransport {
   public interface ProgressListener {
   }

   /**
    * Highest currentBytes + completedBytes value reported so far; reportProgress forwards only
    * values above it.
    */
   public int maxProgress;
   public ProgressListener progressListener;
   /**
    * Bytes sent of the image being loaded; completedBytes holds the total length of images already
    * verified.
    */
   public int currentBytes = 0;
   public int completedBytes = 0;
   public final String logTag;
   public int blockSize;
   public boolean useMoreFrame;
   public int windowSize;
   public int chipId;
   /**
    * Acknowledged load-more frames and their summed wait in milliseconds, used only for the
    * per-image average timing log.
    */
   public int loadMoreCount;
   public int loadMoreTimeMs;

   /**
    * Defaults are 236-byte blocks, windowed mode off and a window of three; chipId 0 means not yet
    * read, and flashDevices fills it in on first use.
    */
   public FirmwareUpdater() {
      logTag = "";
      blockSize = 236;
      useMoreFrame = false;
      windowSize = 3;
      chipId = 0;
      loadMoreCount = 0;
      loadMoreTimeMs = 0;
   }

   /**
    * updaters and firmwareFiles are parallel arrays, and a null file means that device is skipped
    * in both phases.
    */
   public static void flashDevices(FirmwareUpdater[] updaters, FirmwareFile[] firmwareFiles) throws Exception {
      ArrayList imageLists = new ArrayList();
      int imageIndex = 0;
      for (int deviceIndex = 0; deviceIndex < updaters.length; deviceIndex++) {
         FirmwareUpdater updater = updaters[deviceIndex];
         FirmwareFile firmwareFile = firmwareFiles[deviceIndex];
         if (firmwareFile != null) {
            // Part number is bits 5 to 12 of the register value (shift by 5, mask 0xff); it is
            // compared only when paType is positive and partNo is above 1.
            int partNo = ByteUtil.readInt32(0, BinaryFormat.toByteArray(updater.readRegister(5000L, 1073860320))) >> 5 & 0xff;
            int deviceChipId = updater.readChipId();
            ArrayList images = firmwareFile.getImagesByType();
            short paType = firmwareFile.paType;
            if (paType > 0 && partNo > 1 && paType != partNo) {
               throw new Exception("Part No not match");
            }
            // The chip ID selects the version prefix the file's images are checked against, and
            // IDs outside these cases skip this check.
            if (deviceChipId == 40309009) {
               FirmwareFile.checkVersions("1.2", images);
            } else if (deviceChipId == 40309282) {
               FirmwareFile.checkVersions("1.3", images);
            } else if (deviceChipId >= 41484288 && deviceChipId <= 41523609) {
               FirmwareFile.checkVersions("2.", images);
            }
         }
         ArrayList deviceImages;
         if (firmwareFile == null) {
            deviceImages = null;
         } else {
            deviceImages = firmwareFile.getImagesByType();
         }
         imageLists.add(deviceImages);
         updater.currentBytes = 0;
         updater.completedBytes = 0;
         // maxProgress is zeroed after the report so that this run's first positive progress is
         // forwarded even if an earlier run left it high.
         updater.reportProgress();
         updater.maxProgress = 0;
         if (deviceImages != null) {
            new ArrayList();
            byte[] versionPrefix = ImageConstants.VERSION_PREFIX;
            CommandId commandId = CommandId.Image_version;
            System.out.println(updater.logTag + " send_OTA_CMD_GET_IMAGE_VERSION=" + new String(versionPrefix));
            byte firstByte = versionPrefix[0];
            byte secondByte = versionPrefix[1];
            // The command packet ends with the first two bytes of the version prefix.
            byte[] packet = {80, 65, 6, 0, 4, 0, 52, (byte) commandId.getValue(), firstByte, secondByte};
            PendingCommand versionCommand = updater.createCommand();
            updater.sendCommand("[OTA_CMD_GET_IMAGE_VERSION]", packet);
            versionCommand.awaitResponse();
            if (!versionCommand.result) {
               throw new Exception("read_image_version_fail");
            }
            // Version digits follow the 13-byte response header
            StringBuilder builder = new StringBuilder();
            // Each byte after the header becomes one dotted component, e.g. bytes 1, 2, 5 give
            // "1.2.5".
            for (int k = 13; k < versionCommand.response.length; k++) {
               if (builder.length() > 0) {
                  builder.append(".");
               }
               builder.append(versionCommand.response[k]);
            }
            FirmwareFile.checkVersions(builder.toString(), deviceImages);
         }
      }
      // The image count comes from the first device's list, or the second's if the first is null,
      // so every non-null list must hold at least that many images.
      int size = ((List) (imageLists.get(0) != null ? imageLists.get(0) : imageLists.get(1))).size();
      int deviceIndex = 0;
      while (imageIndex < size) {
         int frameIndex = 0;
         while (deviceIndex < updaters.length) {
            if (imageLists.get(deviceIndex) != null) {
               FirmwareUpdater updater = updaters[deviceIndex];
               ImageInfo image = (ImageInfo) ((List) imageLists.get(deviceIndex)).get(imageIndex);
               byte[] data = image.data;
               updater.currentBytes = 0;
               updater.reportProgress();
               // Each image needs this order: OTA mode, erase, then the load length, all before
               // any data frame.
               updater.enterOtaMode();
               PendingCommand eraseCommand = updater.createCommand();
               updater.sendCommand("[ERASE_LOAD_REGION]", new byte[]{80, 65, 6, 0, 1, 0, (byte) CommandId.Erase_load_region.getValue()});
               eraseCommand.awaitResponse();
               if (!eraseCommand.awaitResponse()) {
                  throw new Exception("Erase load region fail");
               }
               int length = data.length;
               PendingCommand loadInfoCommand = updater.createCommand();
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               // The set-load-info packet is the header, a zero byte, then the image length from
               // intToBytes.
               stream.write(new byte[]{80, 65, 6, 0, 6, 0, (byte) CommandId.Set_load_info.getValue()});
               stream.write(0);
               stream.write(ByteUtil.intToBytes(length));
               byte[] loadInfo = stream.toByteArray();
               updater.sendCommand("[CMD_SET_LOAD_INFO][len=" + length + "]", loadInfo);
               if (!loadInfoCommand.awaitResponse()) {
                  throw new Exception("CMD_SET_LOAD_INFO fail");
               }
               // Counters are reset per image so that the timing average logged afterwards covers
               // only this image.
               updater.loadMoreCount = 0;
               updater.loadMoreTimeMs = 0;
               updater.currentBytes = 0;
               updater.reportProgress();
               PrintStream printStream = System.out;
               String logTag = updater.logTag;
               printStream.println(logTag + "block_size=" + updater.blockSize);
               // Left early once every more-frame acknowledgement has arrived
               sending: {
                  try {
                     ArrayList blocks = BinaryFormat.splitIntoBlocks(updater.blockSize, data);
                     // Windowed mode skips the wait for the first windowSize frames, then waits on
                     // a frame's ack once sent frames minus moreFrameCount reach windowSize. With
                     // a window of 3 and no acks counted, frames 1 to 3 go out unwaited and frame
                     // 4 is sent with waitAck true.
                     if (updater.useMoreFrame) {
                        updater.inMoreFrameMode = true;
                        updater.moreFrameCount = 0;
                        boolean canWait = true;
                        boolean waitAck = false;
                        while (frameIndex < blocks.size()) {
                           int windowSize = updater.windowSize;
                           if (frameIndex < windowSize) {
                              canWait = false;
                           }
                           if (frameIndex - updater.moreFrameCount >= windowSize) {
                              waitAck = canWait;
                           }
                           byte[] block = (byte[]) blocks.get(frameIndex);
                           PrintStream countStream = System.out;
                           frameIndex++;
                           countStream.println("TX_count=" + frameIndex + "" + waitAck);
                           updater.sendFrame(waitAck, block);
                           int blockLength = block.length;
                           int dataLength = data.length;
                           // The running byte count is clamped so progress never exceeds the image
                           // length.
                           if ((updater.currentBytes += blockLength) > dataLength) {
                              updater.currentBytes = dataLength;
                           }
                           updater.reportProgress();
                           waitAck = false;
                           canWait = true;
                        }
                        updater.currentBytes = data.length;
                        updater.reportProgress();
                        // Polls up to 200 times at 20 ms (about 4 s) for moreFrameCount to reach
                        // the block count, and throws if it does not.
                        for (int attempt = 0; attempt < 200; attempt++) {
                           if (updater.moreFrameCount >= blocks.size()) {
                              System.out.println("OK._moreFrameCount=" + updater.moreFrameCount + " ,listBatch=" + blocks.size()
                                    + "" + attempt);
                              break sending;
                           }
                           Thread.sleep(20L);
                        }
                        throw new Exception("more_frame_ack_not_enough, _moreFrameCount=" + updater.moreFrameCount
                              + " ,listBatch.Count=" + blocks.size());
                     }
                     // In plain mode every block waits for its own acknowledgement before the next
                     // is sent.
                     for (byte[] block : (ArrayList<byte[]>) blocks) {
                        updater.sendFrame(true, block);
                        int blockLength = block.length;
                        int dataLength = data.length;
                        if ((updater.currentBytes += blockLength) > dataLength) {
                           updater.currentBytes = dataLength;
                        }
                        updater.reportProgress();
                     }
                     updater.currentBytes = data.length;
                     updater.reportProgress();
                  } finally {
                     // Runs on success, early exit and exception alike, so later commands never
                     // see the windowed flag left on.
                     updater.inMoreFrameMode = false;
                  }
               }
               int frameCount = updater.loadMoreCount;
               if (frameCount > 0) {
                  // Integer milliseconds per acknowledged frame, e.g. 1000 ms over 50 frames gives
                  // 20.
                  int timePerFrame = updater.loadMoreTimeMs / frameCount;
                  System.out.println(logTag + " timePerMoreFrame=" + timePerFrame + ",_totalFrameCount=" + updater.loadMoreCount);
               }
               // The chip ID is read once and cached on the updater for later images.
               if (updater.chipId == 0) {
                  updater.chipId = updater.readChipId();
               }
               int chipId = updater.chipId;
               if (chipId >= 41484288 && chipId <= 41523609) {
                  // Table-driven CRC32 of the image, compared with the device's
                  int crc = -1;
                  for (int k = 0; k < data.length; k++) {
                     // MSB-first update starting from all ones with no final inversion: the top
                     // byte of crc XOR the data byte indexes the table, and crc shifts left one
                     // byte.
                     crc = ByteUtil.CRC32_TABLE[(crc >> 24 ^ data[k]) & 0xff] ^ crc << 8;
                  }
                  PendingCommand crcCommand = updater.createCommand();
                  ByteArrayOutputStream crcStream = new ByteArrayOutputStream();
                  crcStream.write(new byte[]{80, 65, 6, 0, 5, 0, (byte) CommandId.Calc_load_region_crc32.getValue()});
                  crcStream.write(ByteUtil.intToBytes(length));
                  updater.sendCommand("[CMD_CALC_LOAD_REGION_CRC32]", crcStream.toByteArray());
                  byte[] response;
                  // A valid reply has the 13-byte header plus a 4-byte CRC, hence at least 17
                  // bytes.
                  if (!crcCommand.awaitResponse() || (response = crcCommand.response).length < 17) {
                     throw new Exception("No CRC response");
                  }
                  int deviceCrc = ByteUtil.readInt32(13, response);
                  System.out.println("" + ByteUtil.toHexString("", ByteUtil.intToBytes(crc)));
                  System.out.println("" + ByteUtil.toHexString("", ByteUtil.intToBytes(deviceCrc)));
                  if (deviceCrc != crc) {
                     throw new Exception("CRC32 Error");
                  }
               } else {
                  // Other chip IDs use a 16-bit CRC, and the reply must hold the 13-byte header
                  // plus 2 bytes.
                  short crc = ByteUtil.crc16(data);
                  PendingCommand crcCommand = updater.createCommand();
                  ByteArrayOutputStream crcStream = new ByteArrayOutputStream();
                  crcStream.write(new byte[]{80, 65, 6, 0, 5, 0, (byte) CommandId.Calc_load_region_crc.getValue()});
                  crcStream.write(ByteUtil.intToBytes(length));
                  updater.sendCommand("[CMD_CALC_LOAD_REGION_CRC]", crcStream.toByteArray());
                  byte[] response;
                  if (!crcCommand.awaitResponse() || (response = crcCommand.response).length < 15) {
                     throw new Exception("No CRC response");
                  }
                  short deviceCrc = ByteUtil.readInt16(13, response);
                  System.out.println(new StringBuilder(logTag).append(ByteUtil.toHexString("", ByteUtil.shortToBytes(crc))).toString());
                  System.out.println(new StringBuilder(logTag).append(ByteUtil.toHexString("", ByteUtil.shortToBytes(deviceCrc))).toString());
                  if (crc != deviceCrc) {
                     throw new Exception("CRC Error");
                  }
               }
               // Once the image is verified its length moves into completedBytes and currentBytes
               // restarts, so the combined progress keeps rising across images.
               int imageLength = image.data.length;
               updater.currentBytes = 0;
               updater.completedBytes += imageLength;
               updater.reportProgress();
            }
            deviceIndex++;
            // frameIndex restarts for the next device, since the windowed loop uses it as its
            // block position.
            frameIndex = 0;
         }
         // After every device has loaded and verified this image index, each one is sent the
         // update command.
         for (int k = 0; k < updaters.length; k++) {
            if (imageLists.get(k) != null) {
               OtaTransport transport = updaters[k];
               PendingCommand updateCommand = new PendingCommand();
               // Built by hand with expected ids that also include 11, a set createCommand does
               // not use.
               updateCommand.expectedIds = new int[]{0, 1, 2, 10, 11};
               updateCommand.payload = new byte[]{};
               transport.pendingCommands.add(updateCommand);
               transport.sendCommand("[OTA_CMD_UPDATE]", new byte[]{80, 65, 6, 0, 1, 0, (byte) CommandId.Update.getValue()});
               if (!updateCommand.result) {
                  synchronized (updateCommand) {
                     // Waits at most 10 s on the command's monitor, and only if no result is set
                     // yet.
                     updateCommand.wait(10000L);
                  }
               }
               updateCommand.result.booleanValue();
            }
         }
         imageIndex++;
         deviceIndex = 0;
      }
   }

   /**
    * Wraps one block in a load-more packet and sends it. When waitAck is true it blocks on the
    * reply, adds the elapsed milliseconds to loadMoreTimeMs and counts the frame in loadMoreCount,
    * throwing if the reply fails. Without waitAck it returns right after sending and records no
    * timing.
    */
   public final void sendFrame(boolean waitAck, byte[] frame) throws Exception {
      PendingCommand c;
      int count;
      long time;

      c = createCommand();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] bArr = new byte[] {80, 65, 6, 0, 0, 0, (byte) CommandId.Load_more.getValue()};
      out.write(bArr);
      out.write(frame);

      byte[] packet = out.toByteArray();
      count = frame.length + 1;
      packet[4] = (byte) ((count) % 255);
      packet[5] = (byte) ((count) / 255);
      sendCommand("[CMD_LOAD_MORE]", packet);

      if (!waitAck) {
         return;
      }

      time = System.currentTimeMillis();
      boolean ack = c.awaitResponse();

      long elapsed = System.currentTimeMillis() - time;
      loadMoreCount++;
      loadMoreTimeMs += (int) elapsed;

      if (!ack) {
         throw new Exception("OTA_CMD_LOAD_MORE fail");
      }
   }

   /**
    * Reads the chip ID register with a 3 s timeout and decodes the first four collected bytes as
    * an int32 at offset 0, throwing if fewer than four arrived.
    */
   public final int readChipId() throws Exception {
      ArrayList responseList = readRegister(3000L, 1073866376);
      if (responseList.size() < 4) {
         throw new Exception("Read ChipID fail");
      }

      return ByteUtil.readInt32(0, BinaryFormat.toByteArray(responseList));
   }

   /**
    * Sends the OTA-mode command and blocks until the response wait ends.
    */
   public final void enterOtaMode() throws Exception {
      PendingCommand c;
      byte[] bArr = new byte[] {80, 65, 6, 0, 1, 0, (byte) CommandId.Ota_mode.getValue()};
      c = createCommand();
      sendCommand("[OTA_MODE]true", bArr);
      c.awaitResponse();
   }

   /**
    * Sends a storage read for 4 bytes at a 4-byte-aligned address, then repeats more-frame reads
    * until at least 4 values are collected or the timeout passes.
    */
   public final ArrayList readRegister(final long timeout, final int address) throws Exception {

      int len = 4;
      byte streamFlag = '#';

      PendingCommand pendingCommand;
      byte response[];
      ArrayList value;
      long cmdTime;

      System.out.println("send_OTA_CMD_STORAGE,addr=" + address + ",len=" + len);
      System.out.println("send_OTA_CMD_STORAGE,addr=" + BinaryFormat.toHexString(address) + ",len=" + BinaryFormat.toHexString(len));
      if (address % 4 != 0) {
         throw new Exception("address must be multiple of 4");
      }

      // OTA_CMD_STORAGE_READ
      pendingCommand = createCommand();
      byte[] payload = new byte[] {80, 65, 6, 0, 9, 0, (byte) CommandId.Storage_read.getValue()};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(payload);
      out.write(ByteUtil.intToBytes(address));
      out.write(ByteUtil.intToBytes(len));
      sendCommand("OTA_CMD_STORAGE_READ,len=" + len, out.toByteArray());
      if (!pendingCommand.awaitResponse()) {
         throw new Exception("OTA_CMD_STORAGE_READ fail");
      }

      value = new ArrayList();

      cmdTime = System.currentTimeMillis();
      do {
         // CMD_MORE_FRAME_READ
         pendingCommand = createCommand();
         byte[] moreFrameArray = new byte[] {80, 65, 6, 0, 1, 0, (byte) CommandId.More_frame_read.getValue()};
         sendCommand("[CMD_MORE_FRAME][READ]", moreFrameArray);
         if (!pendingCommand.awaitResponse()) {
            throw new Exception("CMD_MORE_FRAME_READ fail");
         }

         response = pendingCommand.response;
         // Each reply's payload starts after the 13-byte header.
         int length = response.length - 13;
         byte[] data = new byte[length];
         for (int i = 13; i < response.length; i++) {
            data[i - 13] = response[i];
         }

         // The index for the next step is whatever addByteAndSum returns.
         for (int i = 0; i < length; i = AncLogHelper.addByteAndSum(data[i], value, i, 1));

         // Returns as soon as enough values are collected, which may be more than 4 if one reply
         // carries extra bytes.
         if (value.size() >= len) {
            return value;
         }
      } while (System.currentTimeMillis() - cmdTime <= timeout);

      throw new Exception("read register timeout");
   }

   /**
    * Forwards progress only when it exceeds maxProgress, which keeps the reported values from
    * going backwards. The listener must be a FirmwareProgressTracker.
    */
   public final void reportProgress() {
      int progressSum;
      double pct;
      FirmwareProgressTracker tracker;
      UpdateFirmware2Activity activity;
      int flag;

      int progress = currentBytes + completedBytes;
      if (progress > maxProgress) {
         maxProgress = progress;
         ProgressListener listener = this.progressListener;
         if (listener != null) {
            tracker = (FirmwareProgressTracker) listener;

            flag = UpdateFirmware2Activity.defaultFlag;
            activity = tracker.activity;
            progressSum = 0;

            // This updater's total goes into its tracker slot, and the fraction is the sum of all
            // slots over totalWeight, e.g. slots 500 and 200 with weight 1000 give 0.7, posted to
            // the UI thread.
            tracker.progresses[tracker.currentIndex] = progress;
            for (int p : tracker.progresses) {
               progressSum += p;
            }

            pct = (double) progressSum / tracker.totalWeight;
            activity.runOnUiThread(new FirmwareProgressRunnable(activity, pct));
         }
      }
   }
}
