/*
 * Runs one step of the PEQ exchange, picked by the stage type given at construction. The type sets
 * the tag and command id, shapes the outgoing packet and decides how the reply is parsed. Most
 * stages read or write keys held in the shared PEQ data, so later stages rely on what earlier ones
 * stored; for example, type 3 reads from the subset key that type 2 stores. Parsing sets completed
 * on success, and the status-only stages set failed on a non-zero status instead.
 */
package app.peq;

import app.fota.data.FirmwareVersion;
import app.peq.data.PeqData;
import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet.ModePacket;
import packet2.CommandPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PeqStageTask extends PeqCommand {
    // 0: get AVA dst, 1: host audio save status, 2: read audio path,
    // 3: read PEQ subset, 4: save coefficients, 5 and 6: save NV key data (6: UI ext data)
    final public int stageType;

    public PeqStageTask(PeqManager peqManager, int type) {
        super(peqManager);
        stageType = type;
        // Types 2 and 3 share command 0x0A00, and types 4, 5 and 6 share 0x0A01; only their
        // payloads differ. Types 4 and 5 keep whatever tag the base class set, and any unknown
        // type takes the type 0 settings.
        switch (type) {
            case 2:
                tag = "PeqStageReadAudiPath";
                this.commandId = 0x0A00;
                break;
            case 1:
                tag = "PeqStageHostAudioSaveStatus";
                commandId = 0x09FD;
                break;
            case 6:
                tag = "PeqStageSaveUiExtData";
                commandId = 0x0A01;
                break;
            case 3:
                tag = "PeqStageReadPeqSubset";
                commandId = 0x0A00;
                break;
            case 5:
                commandId = 0x0A01;
                break;
            case 4:
                commandId = 0x0A01;
                break;
            case 0:
            default:
                tag = "PeqStageGetAvaDst";
                commandId = 0x0D00;
                break;
        }
    }

    /**
     * Builds the request for stageType. Types 3 to 6, and any other type, delegate to the base
     * class read or write helpers using keys and data from the shared PEQ data.
     */
    @Override
    public CommandPacket createPacket() {
        CommandPacket pkt;
        byte[] p;
        switch (stageType) {
            case 0:
                return new ModePacket(1);
            case 1: {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The payload is one zero byte followed by every byte of the coefficient key.
                outputStream.write(0x00);
                try {
                    outputStream.write(peqData.coefKey);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                p = outputStream.toByteArray();
                return new CommandPacket((byte) 0x5A, commandId, p);
            }
            case 2: {
                pkt = new CommandPacket((byte) 0x5A, commandId, null);
                // The payload is the two bytes of PeqManager.coefAddrBase followed by the two
                // bytes of the size 0x3E8, each split by shortToBytes.
                byte[] addr = ByteUtil.shortToBytes((short) PeqManager.coefAddrBase);
                byte[] size = ByteUtil.shortToBytes((short) 0x3E8);
                p = new byte[]{addr[0], addr[1], size[0], size[1]};
                pkt.setPayload(p);
                return pkt;
            }
            case 3:
                return createReadPacket(peqData.peqSubsetKey);
            case 5:
                return createWritePacket(peqData.uiHeader, peqData.uiPayload);
            case 4:
                // This first packet only feeds the log of the raw coefficient frame; the packet
                // returned is a new one built from the same key and data.
                pkt = createWritePacket(peqData.coefKey, peqData.coefData);
                byte[] coef = pkt.getRaw((byte) 0x00);
                String coefStr = "";
                coefStr = "coef: " + ByteUtil.toHexString(coefStr, coef);
                logger.d(tag, coefStr);
                return createWritePacket(peqData.coefKey, peqData.coefData);
            default:
                // Type 6 and any type not listed write the UI extension header and payload.
                return createWritePacket(peqData.uiExtHeader, peqData.uiExtPayload);
        }
    }

    /**
     * Dispatches on stageType in the same way as createPacket, so a stage always parses the reply
     * to its own request.
     */
    @Override
    public void parsePayload(int groupOpcode, byte[] payload, byte status, int len) {
        switch (stageType) {
            case 0: {
                logger.d(tag, "rx packet: " + ByteUtil.toHexString("", payload));
                ArrayList<FirmwareVersion> dstList = new ArrayList<>();
                // Entries start at byte 6 as (major, minor) byte pairs, and the bound length - 1
                // drops a trailing odd byte. For example, a 10-byte payload gives pairs at 6-7 and
                // 8-9, and an 11-byte payload gives the same two pairs.
                for (int i = 6; i < payload.length - 1; i += 2) {
                    FirmwareVersion dst = new FirmwareVersion();
                    dst.majorVersion = payload[i];
                    dst.minorVersion = payload[i + 1];
                    dstList.add(dst);
                }
                // destination type 5 is the partner
                FirmwareVersion partner = null;
                // The first entry whose major byte is 5 is taken as the partner.
                for (FirmwareVersion dst : dstList) {
                    if (dst.majorVersion == 5) {
                        partner = dst;
                        break;
                    }
                }
                if (partner == null) {
                    PeqData.getInstance().setPartnerDst(null);
                    logger.d(tag, "partner not existing");
                }
                // The partner is stored either way (null when absent), and the stage completes
                // even without one.
                PeqData.getInstance().setPartnerDst(partner);
                completed = true;
                break;
            }
            case 1: {
                // Status 0 completes this stage and any other status marks it failed; the save
                // stages 4, 5 and 6 below follow the same rule.
                if (status == 0) {
                    completed = true;
                } else {
                    failed = true;
                }
                break;
            }
            case 2: {
                logger.d(tag, "rx packet: " + ByteUtil.toHexString("", payload));
                try {
                    // Bytes 6 and 7 give the dataset length, and the dataset starts at byte 8. A
                    // length that runs past the payload makes arraycopy throw; the catch below
                    // logs it and completed stays false.
                    int size = ByteUtil.bytesToU16(payload[7], payload[6]);
                    byte[] dataset = new byte[size];
                    System.arraycopy(payload, 8, dataset, 0, size);
                    // A zero-length dataset or one holding only zero bytes counts as empty.
                    boolean empty = true;
                    for (int i = 0; i < size; i++) {
                        if (dataset[i] != 0) {
                            empty = false;
                            break;
                        }
                    }
                    boolean found = false;

                    if (!empty) {
                        // The dataset opens with a 16-bit entry count in bytes 0-1, followed by
                        // 4-byte entries from byte 2. The first two bytes of an entry must be
                        // zero, and its last two become the subset key. For example, entry 1
                        // occupies dataset[6..9], is tested on 6-7 and takes its key from 8-9. The
                        // first match wins.
                        int cnt = ByteUtil.bytesToU16(dataset[1], dataset[0]);
                        for (int i = 0; i < cnt; i++) {
                            int itemInf = ByteUtil.bytesToU16(dataset[i * 4 + 3], dataset[i * 4 + 2]);
                            if (itemInf == 0) {
                                byte[] base = {dataset[i * 4 + 4], dataset[i * 4 + 5]};
                                peqData.peqSubsetKey = base;
                                peqData.audioPathData = dataset;
                                found = true;
                                break;
                            }
                        }
                    }

                    // With no matching entry, the two bytes of PeqManager.uiAddrBase become both
                    // the subset key and the whole audio path data, because the empty writes add
                    // nothing.
                    if (empty || !found) {
                        logger.d(tag, "no A2DP audio path, use NVKEY_AUDIO_GROUP_BASE");
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] uiAddrBase = ByteUtil.shortToBytes((short) PeqManager.uiAddrBase);
                        try {
                            byte[] prev = new byte[]{};
                            outputStream.write(prev);
                            prev = new byte[]{};
                            outputStream.write(prev);
                            outputStream.write(uiAddrBase);
                        } catch (IOException e) {
                            logger.e(e);
                        }
                        peqData.peqSubsetKey = uiAddrBase;
                        peqData.audioPathData = outputStream.toByteArray();
                    }

                    // The stage completes both when an entry was found and when the fallback key
                    // was used.
                    completed = true;
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            }
            case 3: {
                logger.d(tag, "rx packet: " + ByteUtil.toHexString("", payload));
                try {
                    // Same length-and-offset layout as type 2, with the same exception path if the
                    // length is too large.
                    int size = ByteUtil.bytesToU16(payload[7], payload[6]);
                    byte[] dataset = new byte[size];
                    System.arraycopy(payload, 8, dataset, 0, size);
                    boolean empty = true;
                    for (int i = 0; i < size; i++) {
                        if (dataset[i] != 0) {
                            empty = false;
                            break;
                        }
                    }
                    // An empty subset is replaced by the coefficient key bytes alone, because the
                    // empty writes contribute nothing.
                    if (empty) {
                        logger.d(tag, "no default peq subset");
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        try {
                            byte[] prev = new byte[]{};
                            outputStream.write(prev);
                            prev = new byte[]{};
                            outputStream.write(prev);
                            outputStream.write(peqData.coefKey);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        peqData.setPeqSubset(outputStream.toByteArray());
                    } else {
                        peqData.setPeqSubset(dataset);
                    }
                    // The first two bytes of the stored subset are read as a mode count that is
                    // only logged before the stage completes.
                    int modeCnt = ByteUtil.bytesToU16(peqData.peqSubset[1], peqData.peqSubset[0]);
                    peqManager.logger.d("", "" + modeCnt);
                    completed = true;
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            }
            case 6: {
                if (status == 0) {
                    completed = true;
                } else {
                    failed = true;
                }
                break;
            }
            case 4: {
                if (status == 0) {
                    completed = true;
                } else {
                    failed = true;
                }
                break;
            }
            case 5:
            default: {
                if (status == 0) {
                    completed = true;
                } else {
                    failed = true;
                }
                break;
            }

        }
    }
}
