/*
 * Holds one received datagram: sender address and port, the buffer and its used length. The data
 * type and serial number are read from the buffer by RecordUtils on first request.
 */
package com.velderex.card.check;

import com.velderex.card.utils.RecordUtils;

public class ReceiveData {

    private String ip;
    private int port;
    private byte[] data;
    private int length;
    private int dataType = -1;
    private int serialNo;

    public ReceiveData(String ip, int port, byte[] data, int length) {
        this.ip = ip;
        this.port = port;
        this.data = data;
        this.length = length;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataType(){
        // -1 means not yet computed; after the first call the cached value is returned.
        if (dataType == -1){
            dataType = RecordUtils.getDataType(data);
        }
        return dataType;
    }

    public int getSerialNo(){
        // Zero means not yet read, so a serial number that really is 0 is read again on each call.
        if (serialNo == 0) serialNo = RecordUtils.getSerialNo(data);
        return serialNo;
    }

    public int getLength() {
        return length;
    }
}
