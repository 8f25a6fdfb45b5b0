package app.device.control;

import com.lorvevel.libNativeAnc158x.NativeAnc158x;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelAdaptiveEqInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelFullAdaptiveAncPerformanceInfo;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelPBPInfo;
import com.lorvevel.sdk.api.message.LorvevelWindInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncManager;
import anc.LogText;
import bytes.ByteUtil;
import earbud.EarbudRole;
import env.EnvironmentInfo;
import gesture.GestureEntry;
import listener.MmiListener;
import logging.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation for LorvevelDeviceControl Interface.
 */
public final class LorvevelDeviceControlImpl2 extends SdkBaseControl implements LorvevelDeviceControl, MmiListener, mmi.MmiListener, mmi.manager.MmiListener, AncCallback {

    public final String logTag;
    public final LorvevelLogger logger5;
    public volatile boolean agentIsRight;
    public volatile int state;
    public byte[] agentInfo;
    public final byte[] agentPerfBuffer;
    public byte[] calibBuffer;
    public final byte[] dataBuffer;
    public byte adaptiveEqStatus;
    public final LorvevelAncSettings ancSettings;
    public final DeviceFlowManager flow;
    public final AncManager adaptiveEqCmdSender;

    @Override
    public final void onDeviceData(EarbudRole role, byte dataType, byte[] data) {
        this.logger5.d(this.logTag, "notifyFullAdaptiveAncPerformanceData");
        int index = (int) this.flow.runningFlow.dataMap.get("KEY_FULL_ADAPTIVE_ANC_INDEX");
        boolean partnerExist = (boolean) this.flow.runningFlow.dataMap.get("PARTNER_EXIST");

        int selectedAnc = index;
        if (index == UI_ANC_FILTER.ANC1.ordinal()) selectedAnc = 0;
        else if (index == UI_ANC_FILTER.ANC2.ordinal()) selectedAnc = 1;
        else if (index == UI_ANC_FILTER.ANC3.ordinal()) selectedAnc = 2;
        else if (index == UI_ANC_FILTER.ANC4.ordinal()) selectedAnc = 3;

        // Filter records are 103 bytes each, starting after the first 7 bytes
        int offset = 3 + 4 + selectedAnc * 103;

        boolean done = false;

        if (role == EarbudRole.AGENT) {
            if (dataType == 0) {
                this.agentInfo = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataType == 1) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.agentPerfBuffer, 0, 640);
            } else if (dataType == 2) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.agentPerfBuffer, 640, 560);
                if (!partnerExist) done = true;
            }
        } else if (role == EarbudRole.PARTNER) {
            if (dataType == 0) {
                this.calibBuffer = Arrays.copyOfRange(data, offset, offset + 100);
            } else if (dataType == 1) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.dataBuffer, 0, 640);
            } else if (dataType == 2) {
                byte[] sub = Arrays.copyOfRange(data, 4, 644);
                System.arraycopy(sub, 0, this.dataBuffer, 640, 560);
                done = true;
            }
        }

        if (!done) return;

        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.FULL_ADAPTIVE_ANC_PERFORMANCE);

        LorvevelFullAdaptiveAncPerformanceInfo resultInfo;

        // Decode little-endian 32-bit values
        int length = 300;
        double[] decodedResultBuffer = new double[length];
        for (int i = 0; i < length; i++) {
            byte b0 = this.agentPerfBuffer[i * 4 + 3];
            byte b1 = this.agentPerfBuffer[i * 4 + 2];
            byte b2 = this.agentPerfBuffer[i * 4 + 1];
            byte b3 = this.agentPerfBuffer[i * 4 + 0];
            int value = ((b0 & 0xFF) << 24) |
                    ((b1 & 0xFF) << 16) |
                    ((b2 & 0xFF) << 8) |
                    (b3 & 0xFF);
            decodedResultBuffer[i] = value;
        }

        Object[] agentResp = NativeAnc158x.getParallelFFResponse(this.agentInfo, decodedResultBuffer, 1.566751070108149);

        if (partnerExist) {
            for (int i = 0; i < 300; i++) {
                byte b0 = this.dataBuffer[i * 4 + 3];
                byte b1 = this.dataBuffer[i * 4 + 2];
                byte b2 = this.dataBuffer[i * 4 + 1];
                byte b3 = this.dataBuffer[i * 4 + 0];
                int value = ((b0 & 0xFF) << 24) |
                        ((b1 & 0xFF) << 16) |
                        ((b2 & 0xFF) << 8) |
                        (b3 & 0xFF);
                decodedResultBuffer[i] = value;
            }

            byte[] partnerInfo = this.calibBuffer;

            byte[] partnerCalibInfo = partnerInfo;

            Object[] newData = NativeAnc158x.getParallelFFResponse(partnerCalibInfo, decodedResultBuffer, 1.566751070108149);
            double[] partnerMeasureResp = (double[]) newData[0];
            double[] partnerLeakageResp = (double[]) newData[1];
            double[] partnerDecodeResp = (double[]) newData[2];

            if (this.agentIsRight) {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        true, partnerDecodeResp, partnerLeakageResp, partnerMeasureResp,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0]
                );
            } else {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        true, (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0],
                        partnerDecodeResp, partnerLeakageResp, partnerMeasureResp
                );
            }

        } else {

            if (this.agentIsRight) {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        false, null, null, null,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0]
                );
            } else {
                resultInfo = new LorvevelFullAdaptiveAncPerformanceInfo(
                        false,
                        (double[]) agentResp[2], (double[]) agentResp[1], (double[]) agentResp[0],
                        null, null, null
                );
            }
        }

        baseMsg.setMsgContent(resultInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    public final LorvevelCodecConfig parseCodecConfig(byte[] data) {
        LorvevelCodecConfig info = new LorvevelCodecConfig();

        int dataLength = data.length;
        int idx = 0;
        byte cmdLength = data[idx++];
        byte cmdType = data[idx++];
        while (idx < dataLength) {
            byte[] typeValue;
            switch (cmdType) {
                case 1:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 1);
                    idx++;
                    info.samplingRate = typeValue[0];
                    break;
                case 2:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 1);
                    idx++;
                    info.frameDuration = typeValue[0];
                    break;
                case 3:
                default:
                    // Unsupported type: stop parsing
                    idx += dataLength;
                    typeValue = null;
                    break;
                case 4:
                    typeValue = Arrays.copyOfRange(data, idx, idx + 2);
                    idx += 2;
                    info.frameSize = ByteUtil.toUnsignedInt16(typeValue[1], typeValue[0]);
                    break;
            }

            if (typeValue != null && idx < dataLength) {
                cmdLength = data[idx++];
                cmdType = data[idx++];
            }
        }

        return info;
    }

    @Override
    public final void notifySetAncPassThruPureGainOnly(short gain) {
        LorvevelLogger logger = this.logger5;
        String tag = this.logTag;
        logger.d(tag, "function = notifySetAncPassThruPureGainOnly");
        if (this.flow.runningFlow == null) {
            logger.d(tag, "state = mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
        baseMsg.setMessageId(LorvevelMessageID.PURE_ANC_GAIN);
        baseMsg.setMsgContent(gain);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    }

    public final String errorMessageFor(byte statusCode) {
        switch (statusCode) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
            default:
                return "unknown error";
        }
    }

    @Override
    public final void notifyAdaptiveEqStatus(byte result, byte status) {
        LorvevelLogger logger = this.logger5;
        String tag = this.logTag;
        logger.d(tag, "notifyAdaptiveEqStatus");
        if (this.flow.runningFlow == null) {
            logger.d(tag, "state = mRunningFlow is null");
            return;
        }
        if (result == 0) {
            this.adaptiveEqStatus = status;
            if (status != 1) {
                logger.e(tag, "warning = adaptive EQ status is not on (0x01).");
            }
        }
    }

    public final String formatGestureActions(List<GestureEntry> list) {
        if (list == null || list.size() == 0) {
            return "null";
        }
        String str = "<GestureID,ActionID> ";
        for (GestureEntry entry : list) {
            StringBuilder formatString = LogHelper.formatString(str, "<");
            formatString.append(entry.gestureId);
            formatString.append(",");
            str = LogText.appendToString(formatString, entry.actionId, "> ");
        }
        return str;
    }

    @Override
    public final void onActionChanged(byte eventType, byte actionId) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
        if (eventType == 0) {
            lorvevelBaseMsg.setMsgContent((int) actionId);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(errorMessageFor(eventType));
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        }
    }

    public final LorvevelPBPInfo parsePbpInfo(byte[] data) {
        final LorvevelPBPInfo info = new LorvevelPBPInfo();

        int dataLength = data.length;
        if (dataLength < 2) {
            return info;
        }

        // Entries are [length][type][value...]; the length covers the type byte and the value
        byte cmdLength = data[0];
        byte cmdType = data[1];
        int idx = 1;
        while (idx < dataLength) {
            if (cmdLength < 1) {
                break;
            }
            int valueStart = idx + 1;
            idx += cmdLength;
            byte[] cmdParam = Arrays.copyOfRange(data, valueStart, idx);

            String str = LogHelper.concat("L= ", cmdLength);
            this.logger5.d(this.logTag, LogHelper.logAndStart(this.logger5, this.logTag, str, "T= ").append(ByteUtil.byteToHex(cmdType)).toString());
            LogHelper.appendHexAndLog(cmdParam, new StringBuilder("V= "), this.logger5, this.logTag);

            switch (cmdType) {
                case (byte) 0x30: // Name
                    String name = new String(cmdParam, StandardCharsets.UTF_8);
                    info.name = name;
                    break;
                case (byte) 0x16: // ServiceData
                    {
                        if (cmdParam.length < 2) {
                            break;
                        }
                        byte serviceDataUUID0 = cmdParam[0];
                        if (serviceDataUUID0 == (byte) 0x52 && cmdParam[1] == (byte) 0x18 && cmdLength == (byte) 0x06) {
                            byte[] reversedBytes = new byte[] {cmdParam[4], cmdParam[3], cmdParam[2]};
                            info.id = reversedBytes;
                            LogHelper.appendHexAndLog(info.id, new StringBuilder("pbpInfo.id= "), this.logger5, this.logTag);
                        } else if (serviceDataUUID0 == (byte) 0x56 && cmdParam[1] == (byte) 0x18 && cmdParam.length >= 3) {
                            boolean encrypted = (cmdParam[2] & 0x01) != 0;
                            info.encrypted = encrypted;
                            LogText.appendAndLog(new StringBuilder("pbpInfo.encrypted= "), info.encrypted, this.logger5, this.logTag);
                        }

                    }
                    break;
            }

            if (idx + 1 < dataLength) {
                cmdLength = data[idx++];
                cmdType = data[idx];
            } else {
                break;
            }
        }

        return info;
    }

    @Override
    public final void onFullFilterChanged(int cmd, Object data) {
        byte[] payload;

        if (cmd == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            payload = (byte[]) data;

            this.ancSettings.setAncPassthruFilter(payload[0]);
            int ancType = getPassthruFilterIndex();

            final LinkedList<LorvevelAncSettings> settingList = new LinkedList<>();
            final LorvevelAncSettings settings = new LorvevelAncSettings();
            settings.setFilter(ancType);
            settings.setAncMode(payload[3]);

            if (ancType == UI_ANC_FILTER.ANC1.ordinal()
                    || ancType == UI_ANC_FILTER.ANC2.ordinal()
                    || ancType == UI_ANC_FILTER.ANC3.ordinal()
                    || ancType == UI_ANC_FILTER.ANC4.ordinal()) {

                settings.setGain(this.ancSettings.getAncGain());

            } else if (ancType == UI_ANC_FILTER.PassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.PassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.PassThrough3.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.HybridPassThrough3.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough1.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough2.ordinal()
                    || ancType == UI_ANC_FILTER.VividPassThrough3.ordinal()) {

                settings.setGain(this.ancSettings.getPassthruGain());

            } else {
                settings.setGain(0.0);
            }

            settingList.add(settings);
            final LorvevelAncStatusMsg ancStatusMsg = new LorvevelAncStatusMsg(settingList);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, ancStatusMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            final EnvironmentInfo info = (EnvironmentInfo) data;
            final LorvevelEnvironmentDetectionInfo messageInfo = this.agentIsRight ?
                    new LorvevelEnvironmentDetectionInfo(
                            info.first, info.second, info.third, info.partnerValue, info.agentValue
                    ) :
                    new LorvevelEnvironmentDetectionInfo(
                            info.first, info.second, info.third, info.agentValue, info.partnerValue
                    );

            baseMsg.setMsgContent(messageInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_ADAPTIVE_EQ_INDEX.getValue()) {
            payload = (byte[]) data;
            if (payload.length < 2) {
                return;
            }

            final int leftIndex = !this.agentIsRight ? payload[0] : payload[1];
            final int rightIndex = this.agentIsRight ? payload[0] : payload[1];
            final LorvevelAdaptiveEqInfo info = new LorvevelAdaptiveEqInfo(leftIndex, rightIndex);

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.ADAPTIVE_EQ_INDEX);
            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_WIND_INFO.getValue()) {
            payload = (byte[]) data;
            if (payload.length < 3) {
                return;
            }

            final double intensity = ((double) ByteUtil.toInt16(payload[1], payload[0])) / 100.0;
            final byte direction = payload[2];
            final LorvevelWindInfo info = new LorvevelWindInfo(intensity, direction);

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.WIND_INFO);
            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8704) {
            payload = (byte[]) data;

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE);

            final String tag = this.logTag;
            final LorvevelLogger logger = this.logger5;
            LorvevelLeAudioBroadcastSource info = new LorvevelLeAudioBroadcastSource();
            try {
                byte scanStatus = payload[6];
                byte addrType = payload[7];
                byte[] reversedBytes = Arrays.copyOfRange(payload, 8, 14);
                int j = reversedBytes.length;
                for (int i = 0; i < j--; i++) {
                    byte tmp = reversedBytes[i];
                    reversedBytes[i] = reversedBytes[j];
                    reversedBytes[j] = tmp;
                }
                info.scanStatus = scanStatus;
                logger.d(tag, "scanStatus= " + info.scanStatus);

                info.addrType = addrType;
                logger.d(tag, "addrType= " + info.addrType);

                info.addr = reversedBytes;
                info.addrStr = ByteUtil.toHexWithSeparator(":", reversedBytes);
                logger.d(tag, "addrStr= " + info.addrStr);

                info.advertisingSid = payload[14];
                logger.d(tag, "advertisingSid= " + info.advertisingSid);

                info.rssi = payload[15];
                logger.d(tag, "rssi= " + info.rssi);

                byte pbpDataLength = payload[16];
                logger.d(tag, "data length= " + ((int) pbpDataLength));

                if (pbpDataLength > 0) {
                    byte[] pbpData = Arrays.copyOfRange(payload, 17, payload.length);
                    logger.d(tag, "data= " + ByteUtil.toHex(pbpData));
                    info.pbpInfo = parsePbpInfo(pbpData);

                } else {
                    info.pbpInfo = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

        } else if (cmd == 8705) {
            payload = (byte[]) data;

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_SUBGROUP);

            final LorvevelLeAudioGroup info = new LorvevelLeAudioGroup();
            int idx = 6;
            try {
                final byte syncStatus = payload[idx++];
                info.syncStatus = syncStatus;
                final byte totalSubGroupNumber = payload[idx++];

                info.subGroups = new LorvevelLeAudioSubGroup[totalSubGroupNumber];
                for (int i = 0; i < totalSubGroupNumber; i++) {
                    LorvevelLeAudioSubGroup oneSubGroup = new LorvevelLeAudioSubGroup();

                    oneSubGroup.index = payload[idx++];
                    oneSubGroup.codecId = Arrays.copyOfRange(payload, idx, idx + 5);
                    idx += 5;

                    int codecSpecificLength = payload[idx++];
                    if (codecSpecificLength > 0) {
                        byte[] codecSpecific = Arrays.copyOfRange(payload, idx, idx + codecSpecificLength);
                        idx += codecSpecificLength;
                        oneSubGroup.codecConfig = parseCodecConfig(codecSpecific);

                    }

                    byte hasBisInfo = payload[idx++];
                    if (hasBisInfo > 0) {
                        byte totalBisNumber = payload[idx++];
                        oneSubGroup.bisInfos = new LorvevelLeAudioSubGroupBisInfo[totalBisNumber];

                        for (int j = 0; j < totalBisNumber; j++) {
                            LorvevelLeAudioSubGroupBisInfo oneBisInfo = new LorvevelLeAudioSubGroupBisInfo();

                            oneBisInfo.index = payload[idx++];
                            byte channelCodecDataLength = payload[idx++];
                            if (channelCodecDataLength > 0) {
                                oneBisInfo.channelCodecData = Arrays.copyOfRange(payload, idx, idx + channelCodecDataLength);
                                idx += channelCodecDataLength;
                            }

                            oneSubGroup.bisInfos[j] = oneBisInfo;
                        }
                    }
                    info.subGroups[i] = oneSubGroup;
                }

            } catch (Exception e) {
                this.logger5.e(e);
            }

            baseMsg.setMsgContent(info);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8706) {
            payload = (byte[]) data;
            if (payload.length < 8) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_SYNC);
            baseMsg.setMsgContent((int) payload[7]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8707) {
            payload = (byte[]) data;
            if (payload.length < 7) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIS_TERMINATED);
            baseMsg.setMsgContent((int) payload[6]);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == 8713) {
            payload = (byte[]) data;
            if (payload.length < 7) {
                return;
            }

            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.LEAUDIO_BIG_INFO);
            baseMsg.setMsgContent(payload[6] != 0);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        } else if (cmd == LorvevelNotifyModuleId.NOTIFY_UNKNOWN.getValue()) {
            final LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE);
            baseMsg.setMsgContent((byte[]) data);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
    }
}
