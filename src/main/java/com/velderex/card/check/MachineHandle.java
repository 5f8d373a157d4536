/*
 * Holds the serial number and network settings of one machine; only serialNo is set, by the
 * constructor.
 */
package com.velderex.card.check;

public class MachineHandle {

    private int serialNo;
    private int maxIdx;
    private String machineIP;
    private int machinePort;
    private String serverIP;
    private int serverPort;
    private String mask;
    private String gateway;

    public MachineHandle(int serialNo){
        this.serialNo = serialNo;
    }
}
