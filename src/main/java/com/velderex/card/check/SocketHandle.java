/*
 * Card and GPS records, and replies to control packets, go out over one UDP socket, while incoming
 * packets are turned into callbacks or local actions. init opens the socket on a free port and
 * starts two threads: one receives datagrams and dispatches them by type in receive, and one
 * drains sendQueue to the configured server. sendCardRecord and sendGPSRecord only queue encoded
 * bytes, and time and server queries are answered straight to the sender's address. checkRepeat
 * keeps the last-seen time per type and card in receiveCards to drop repeats. The expected order
 * is constructor, setReceiveDataListener, init, and finally close.
 */
package com.velderex.card.check;

import android.util.Log;

import com.velderex.card.obj.CardRecord;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;
import com.velderex.card.utils.SystemDateTime;
import com.selderix.tool.nfc.MyApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketHandle implements Constants {
    /**
     * 一卡通重复周期:ms
     */
    public static final int REPEAT_RECEIVED_PERIOD = 30 * 1000;
    private static final String TAG = "SocketHandle";
    /**
     * 本地监听端口
     */
    private int localPort = 0;

    private DatagramSocket socket = null;
    /**
     * Volatile so the flag set in close is seen by both worker loops, which check it before each
     * receive or take.
     */
    private volatile boolean stoped;

    private MyApplication app = null;
    private ReceiveDataListener listener;

    private String serverHost = null;

    private int serverPort = 0;

    /**
     * Unbounded, so offer never refuses data; bytes queued before init wait until RecordSendThread
     * starts.
     */
    private BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();

    private Thread sendThread;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Maps a "type_cardNo" key to the last time it was seen, in milliseconds; only the receive
     * thread reaches it through receiveRecord.
     */
    private Map<String, Long> receiveCards = new HashMap<String, Long>();

    /**
     * Server host and port are read once here, so later changes to the properties do not reach
     * send or the server reply.
     */
    public SocketHandle(MyApplication app) throws Exception {
        this.app = app;
        this.serverHost = app.getProps().getServerHost();
        this.serverPort = app.getProps().getServerPort();
    }


    public void setReceiveDataListener(ReceiveDataListener listener) {
        this.listener = listener;
    }

    /**
     * The socket is created before the threads start because both threads use it at once.
     */
    public void init() throws Exception {
        initSocket();
        startService();
    }

    private void initSocket() throws Exception {
        socket = new DatagramSocket();

        localPort = socket.getLocalPort();
    }

    /**
     * 启动接受服务线程
     */
    private void startService() {
        new UDPReceiveThread("ReaderThread").start();

        sendThread = new RecordSendThread("RecordSendThread");
        sendThread.start();

    }

    /**
     * 发送卡数据
     *
     * @param srcSN  本机id
     * @param record 需要发送的数据
     */
    public void sendCardRecord(int srcSN, CardRecord record) {
        // Empty or null encodings are dropped silently rather than queued.
        byte[] sendData = record.createData(srcSN);
        if (sendData != null && sendData.length > 0) {
            sendQueue.offer(sendData);
        }
    }

    public void sendGPSRecord(int srcSN, GPSRecord record, int busId, int direction) {
        byte[] sendData = record.createData(srcSN, 0, busId, direction);

        if (sendData != null && sendData.length > 0) {
            sendQueue.offer(sendData);
        }

    }

    /**
     * 获取时间返回时间
     *
     * @param srcSn    本机id
     * @param remoteIP 请求方ip
     * @param port     请求方端口
     */
    private void sendGetTimeResult(int srcSn, String remoteIP, int port) throws Exception {
        // The reply echoes the serial number from the request, then the current time, and the rest
        // of the PACKET_SIZE buffer stays zero; the whole array is sent.
        Date time = new Date();
        ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
        buf.put(RecordUtils.TYPE_GET_TIME_HEADER);
        buf.put(VelderexUtils.convertIntToByte(srcSn));
        buf.put(VelderexUtils.convertDateToByte(time));
        send(remoteIP, port, buf.array());
    }

    /**
     * 返回服务器IP和端口
     *
     * @param srcSn    本机id
     * @param remoteIP 请求方ip
     * @param port     请求方端口
     */
    private void sendGetServerResult(int srcSn, String remoteIP, int port) throws Exception {
        // The configured host name is resolved to a numeric address so that address, not the name,
        // is encoded.
        String serverIP = InetAddress.getByName(this.serverHost).getHostAddress();
        ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
        buf.put(RecordUtils.TYPE_GET_SERVER_HEADER);
        buf.put(VelderexUtils.convertIntToByte(srcSn));
        buf.put(VelderexUtils.convertIPToByte(serverIP));
        buf.put(VelderexUtils.convertPortToByte(this.serverPort));
        // A trailing 0x1E byte follows the port; the remaining bytes stay zero.
        buf.put((byte) '\u001E');

        send(remoteIP, port, buf.array());
    }

    private void send(String remoteIP, int port, byte[] sendData) throws IOException {
        // Name resolution failures surface as UnknownHostException, an IOException, to the caller.
        InetAddress hostAddress = InetAddress.getByName(remoteIP);
        DatagramPacket dp = new DatagramPacket(sendData, sendData.length, hostAddress, port);
        socket.send(dp);
    }

    /**
     * 读取重复机制
     *
     * @return 周期内已收到过同类型同卡号的记录，或卡号无效时返回true
     */
    protected boolean checkRepeat(int type, int cardNo, int period) {
        boolean repeated;

        // Card numbers of zero or below count as repeats, so they never reach the listener.
        if (cardNo <= 0) {
            repeated = true;
        } else {
            String key = new StringBuilder().append(type).append("_").append(cardNo).toString();

            long curTime = System.currentTimeMillis();
            long lastTime = 0;


            if (receiveCards.containsKey(key)) {
                lastTime = receiveCards.get(key);
            }


            // The time is stored on every call, even for repeats, so a card seen every 20 s stays
            // blocked for as long as that keeps up.
            receiveCards.put(key, curTime);

            // Example with period 30000: the first read of type 2, card 1001 has lastTime 0 and
            // passes; a read 10000 ms later gives 10000, not above 30000, so it counts as a
            // repeat.
            if (curTime - lastTime > period) {
                repeated = false;
            } else {
                repeated = true;
            }
        }

        return repeated;
    }

    private void receiveRecord(ReceiveData recvData) throws Exception {
        int srcSN = recvData.getSerialNo();
        Log.i(TAG, "srcSN " + srcSN);
        byte[] data = recvData.getData();
        int type = RecordUtils.getRecordType(data);
        int cardNo = RecordUtils.getCardNo(data);
        Date checkTime = RecordUtils.getCheckTime(data);

        // With no listener set, checkRepeat is not called, so nothing is recorded.
        if (listener != null && !this.checkRepeat(type, cardNo, REPEAT_RECEIVED_PERIOD)) {
            listener.onDataReceived(type, cardNo, checkTime);
        }
    }


    /**
     * 查询打卡记录结果
     * 按序号读取打卡记录并发送，不存在时发送一条空记录
     */
    private void sendGetRecordResult(ReceiveData recvData) throws Exception {
        // The record index is the int at byte offset 8 of the request.
        int idx = VelderexUtils.convertByteToInt(recvData.getData(), 8);
        CardRecord record = app.getRecordDao().getRecord(idx);
        if (record == null) {
            // A missing index still gets an answer: a placeholder marked RECORD_TYPE_NOTEXISTS
            // with the current date.
            record = new CardRecord(idx, 0, new Date());
            record.setRecordType(CardRecord.RECORD_TYPE_NOTEXISTS);
        }
        // The result is queued, so it goes to the configured server, not back to the requester.
        this.sendCardRecord(app.getSerialNo(), record);
    }

    private void send(byte[] data) throws IOException {
        send(serverHost, serverPort, data);
    }

    private void receive(ReceiveData recvData) throws Exception {
        int type = recvData.getDataType();
        int srcSN = recvData.getSerialNo();
        switch (type) {
            case RecordUtils.TYPE_NORMAL:
                try {
                    // Packets carrying this device's own serial number are not passed to
                    // receiveRecord.
                    if(srcSN!=app.getSerialNo()) {
                    receiveRecord(recvData);}
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RecordUtils.TYPE_GET_TIME:
                try {
                    sendGetTimeResult(recvData.getSerialNo(), recvData.getIp(), recvData.getPort());
                    app.updateExtInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RecordUtils.TYPE_GET_SERVER:
                try {
                    sendGetServerResult(recvData.getSerialNo(), recvData.getIp(), recvData.getPort());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RecordUtils.TYPE_GET_RECORD:
                try {
                    // The same type serves two roles: with our own serial it is a record query;
                    // from any other serial it is handled as a received card record.
                    if (srcSN == app.getSerialNo()) {
                        sendGetRecordResult(recvData);
                    } else {
                        receiveRecord(recvData);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RecordUtils.TYPE_SET_TIME:
                try {
                    // Only the server may set the clock.
                    if (!InetAddress.getByName(serverHost).getHostAddress().equals(recvData.getIp())) break;
                    String timeStr = RecordUtils.getDate(recvData.getData(), 8);
                    Log.i(TAG, "set time " + timeStr);
                    // The text must match yyyy-MM-dd HH:mm:ss; a ParseException is caught below
                    // and the clock stays as it was.
                    Date curDate = dateFormat.parse(timeStr);
                    SystemDateTime.setSystemTime(curDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RecordUtils.TYPE_SET_CONTROL:
                try {
                    byte[] data = recvData.getData();
                    byte param1 = data[8];
                    byte param2 = data[9];
                    byte param3 = data[10];
                    // Only opt 1 and 2 act; any other value is ignored. The target serial is the
                    // int at offset 12, passed on in decimal text form.
                    int opt = data[11];
                    int dstSN = VelderexUtils.convertByteToInt(data, 12);
                    String targetId = String.valueOf(dstSN);
                    if (opt == 1) {
                        app.listenRecord(targetId);
                    } else if (opt == 2) {
                        app.removeListenRecord(targetId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public int getLocalPort() {
        return this.localPort;
    }

    /**
     * 接收数据线程
     *
     */
    private class UDPReceiveThread extends Thread {


        public UDPReceiveThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (!stoped) {
                Log.i("UDPReceiveThread", "-------run---------------");
                try {
                    // A fresh buffer per packet keeps earlier ReceiveData contents from being
                    // overwritten by the next receive; longer datagrams are cut to 1024 bytes.
                    byte[] buf = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    // Blocks until a packet arrives; close unblocks it by closing the socket,
                    // which throws here and lets the loop see stoped.
                    socket.receive(dp);
                    String ip = dp.getAddress().getHostAddress();

                    int port = dp.getPort();

                    receive(new ReceiveData(ip, port, dp.getData(), dp.getLength()));


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 发送数据线程
     *
     */
    private class RecordSendThread extends Thread {
        public RecordSendThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (!stoped) {

                Log.i("RecordSendThread", "-------run---------------");

                try {
                    // Blocks while the queue is empty; the interrupt from close ends the wait so
                    // the loop can exit, and anything still queued is left unsent.
                    byte[] data = sendQueue.take();

                    send(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 停止线程并关闭socket
     */
    public final void close() {
        // Set before interrupting and closing, so both threads leave their loops after their
        // blocking call fails.
        stoped = true;
        if (sendThread != null) sendThread.interrupt();
        try {

            socket.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public interface ReceiveDataListener {
        /**
         * Called from the receive thread, only for card numbers above zero not seen with the same
         * type in the last REPEAT_RECEIVED_PERIOD.
         */
        void onDataReceived(int type, int cardNo, Date checkTime);
    }

}
