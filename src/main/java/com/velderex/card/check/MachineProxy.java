/*
 * Runs a UDP endpoint for card check records. init opens a socket on an ephemeral port and starts
 * a thread that wraps each incoming datagram in ReceiveData and passes it to receive, which
 * switches on its data type. createData builds the outgoing packet for a card record, and send
 * sends bytes through the same socket. close cancels the timer and closes the socket, which also
 * ends the receive thread; getPort returns 0 until init has run.
 */
package com.velderex.card.check;

import android.util.Log;

import com.velderex.card.obj.CardRecord;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;
import com.selderix.tool.nfc.MyApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class MachineProxy implements Constants{

    private static final String TAG = "MachineProxy";
    private int localPort = 0;
    private DatagramSocket socket = null;
    private MyApplication app = null;
    private Map<Integer, MachineHandle> machines = new HashMap<Integer, MachineHandle>();
    private Timer timer = new Timer();

    public MachineProxy(MyApplication app) throws Exception{
        this.app = app;
    }

    public void init() throws Exception{
        initSocket();
        startService();
    }

    /**
     * Layout in order: normal header, serial number, record index, record type byte, send type 0,
     * card type 1, id type 1. Then come the card number or user id by record type, the check time
     * and a result byte of 0. Any other record type returns null. Bytes left up to PACKET_SIZE
     * stay zero.
     */
    private byte[] createData(int serialNo, CardRecord record) {
        int recordType = record.getRecordType();
        ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
        buf.put(RecordUtils.TYPE_NORMAL_HEADER);  //1 head

        buf.put(VelderexUtils.convertIntToByte(serialNo)); //2 id

        buf.put(VelderexUtils.convertIntToByte(record.getIdx())); //3 index

        buf.put((byte)recordType); //4 recordType
        buf.put((byte)0x00);//5 sendType

        buf.put((byte)0x01); //6 cardType: user
        buf.put((byte)0x01); //7 idType

        if (recordType == CardRecord.RECORD_TYPE_CARD){
            buf.put(VelderexUtils.convertIntToByte(record.getCardNo())); //8 cardNo
        }else if (recordType == CardRecord.RECORD_TYPE_USER) {
            buf.put(VelderexUtils.convertIntToByte(record.getUserId())); //8 userId
        }else{
            Log.i(TAG, "recordType " + recordType + " is not support");
            return null;
        }

        buf.put(VelderexUtils.convertDateToByte(record.getCheckTime())); //9 datetime

        buf.put((byte)0x00);//10 record result

        return buf.array();
    }

    private void initSocket() throws Exception{
        // The no-argument constructor binds to an ephemeral port on any local address; localPort
        // records it for getPort.
        socket = new DatagramSocket();
        localPort = socket.getLocalPort();
    }

    private void startService() {
        new UDPReceiveThread("ReaderThread").start();
    }

    private class UDPReceiveThread extends Thread {

        private boolean threadrun = true;

        public UDPReceiveThread(String name) {
            super(name);
        }
        @Override
        public void run() {
            while(threadrun) {
                Log.i("UDPSocket", "-------run---------------");
                try{
                    // A fresh buffer is needed for each datagram because ReceiveData keeps the
                    // array it is given. Datagrams longer than 1024 bytes are cut off.
                    byte data[] = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(data, data.length);
                    // Blocks until a datagram arrives or the socket is closed.
                    socket.receive(dp);

                    String ip = dp.getAddress().getHostAddress();
                    int port = dp.getPort();
                    // getData returns the buffer passed in; getLength gives the bytes actually
                    // received.
                    receive(new ReceiveData(ip, port, dp.getData(), dp.getLength()));
                }catch(Exception ex) {
                    // Any failure, including one thrown by receive, is logged and the loop goes
                    // on; only a closed socket stops it.
                    ex.printStackTrace();
                    // stop once the socket has been closed
                    if (socket.isClosed()) threadrun = false;
                }
            }
        }
    }

    private void send(String host, int port, byte[] bytes) throws IOException {
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length,
                InetAddress.getByName(host), port);
        socket.send(dp);
    }

    private void receive(ReceiveData data) throws Exception{

        int dataType = data.getDataType();
        switch(dataType){

        }
    }

    public int getPort(){
        return localPort;
    }

    public final void close() {
        // Cancelling the Timer stops its background thread; closing the socket then unblocks the
        // pending receive so the reader thread exits.
        timer.cancel();
        try {
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
