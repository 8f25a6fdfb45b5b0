// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): an LE Audio broadcast source found by a scan.
package com.lorvevel.sdk.api.message;

public class LorvevelLeAudioBroadcastSource {
    public byte scanStatus;
    public byte addrType;
    public byte[] addr;
    public String addrStr;
    public byte advertisingSid;
    public byte rssi;
    public LorvevelPBPInfo pbpInfo;

    public byte[] getAddr() {
        return addr;
    }

    public byte getAddrType() {
        return addrType;
    }

    public byte getAdvertisingSid() {
        return advertisingSid;
    }
}
