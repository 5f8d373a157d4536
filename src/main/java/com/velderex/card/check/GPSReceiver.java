/*
 * Reads NMEA text from the GPS serial device, splits it into sentences at each '$', and turns
 * $GPGGA fixes into Android Location objects for the listener. A fix is dropped if it comes within
 * GPS_MIN_TIME of the last accepted fix, or if its fix quality is 0. It is also dropped if its
 * HDOP is above GPS_PRECISION, or if it lies under GPS_MIN_DISTANCE metres from the last accepted
 * location. Only accepted fixes update lastReceivedTime and lastLocation, so each filter compares
 * against the last reported fix, not the last sentence seen.
 */
package com.velderex.card.check;

import android.location.Location;

import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexTokenizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GPSReceiver extends SerialPortReceiver implements Constants {

    public static final int GPS_MIN_DISTANCE = 20;
    public static final long GPS_MIN_TIME = 10*1000;
    private static final int GPS_PRECISION = 30;
    private static final String TAG = "GPSReceiver";

    protected ReceiveDataListener listener;
    /**
     * Parses the hhmmss time field; the constructor sets this format to GMT so the parsed time of
     * day is read as UTC.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    /**
     * Holds the start of a sentence that no '$' has closed yet; it carries over between serial
     * reads.
     */
    private StringBuilder buf = new StringBuilder();
    private Location lastLocation;
    private long lastReceivedTime = 0;

    public GPSReceiver(){
        super(GPS_DEVICE, 9600);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Reads split sentences at arbitrary points. Each "$" in a chunk closes the buffered
     * sentence, so each sentence is parsed when the next one arrives.
     */
    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        String data = new String(buffer, 0, size);
        int start = data.indexOf('$');
        // Example: buffer holds "$GPGGA,1" and the chunk is "23$GPRMC,x". start is 2, so
        // "$GPGGA,123" is parsed and data becomes "$GPRMC,x". No '$' follows index 1, so that text
        // is buffered. Searching from 1 skips the '$' the data now starts with.
        while (start >= 0){
            buf.append(data, 0, start);
            String line = buf.toString();
            buf = new StringBuilder();
            received(line);
            data = data.substring(start);
            start = data.indexOf('$', 1);
        }
        buf.append(data);
    }

    private void received(String data) {
        // The first line can be empty when the very first chunk begins with '$'.
        if (data == null || data.length() == 0) return;
        VelderexTokenizer tok = new VelderexTokenizer(data, ',');
        String type = tok.nextToken();
        if (!type.equals("$GPGGA")) return;

        long now = System.currentTimeMillis();
        // The interval runs from the last accepted fix, not from the last GGA sentence.
        if (now - lastReceivedTime < GPS_MIN_TIME) return; //1.获取数据的频率

        String timeStr = tok.nextToken();
        String latitudeStr = tok.nextToken();
        String latitudeDir = tok.nextToken();
        String longitudeStr = tok.nextToken();
        String longitudeDir = tok.nextToken();

        String stateStr = tok.nextToken(); //2.选择最精确的模式
        // Field 6 is the GGA fix quality, where 0 means no fix; an empty field passes.
        if (!stateStr.equals("") && Integer.parseInt(stateStr) == 0) return;

        String numStr = tok.nextToken();
        String precisionStr = tok.nextToken(); //3.HDOP选择高精度的点
        // HDOP field; an empty value passes, and only values up to 30 are kept.
        if (!precisionStr.equals("") && Float.parseFloat(precisionStr) > GPS_PRECISION) return;

        String altitude = tok.nextToken(); //这里取海平面之上的海拔高度
        String altitudeUnit = tok.nextToken();
        try {
            Location location = new Location("gps");
            location.setLongitude(nmeaToDegrees(longitudeStr));
            location.setLatitude(nmeaToDegrees(latitudeStr));
            location.setAltitude(Double.parseDouble(altitude));

            Date gpsTime = timeFormat.parse(timeStr);
            // Today's year, month and day from the default calendar go onto the parsed UTC time of
            // day. Example: "123045" parses to 12:30:45 UTC on the epoch day, then takes the
            // current date.
            Calendar cal = Calendar.getInstance(); //4.时间是GMT 0，需要加上时差
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            cal.setTime(gpsTime);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);
            Date date = cal.getTime();
            location.setTime(date.getTime());

            // Readings closer than 20 metres to the last accepted location are skipped;
            // lastReceivedTime stays unchanged, so the next sentence is checked again.
            if (lastLocation != null && lastLocation.distanceTo(location) < GPS_MIN_DISTANCE){
                return; //5.如果距离太小，不作分析
            }

            // State is updated only after every filter has passed.
            lastReceivedTime = now;
            lastLocation = location;

            if (listener != null) listener.onDataReceived(location);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * NMEA ddmm.mmmm to decimal degrees; the two digits before the dot start the minutes. Example:
     * "3114.5000" gives 31 + 14.5/60 = 31.241667. Input without a dot with at least two digits
     * before it throws NumberFormatException.
     */
    private double nmeaToDegrees(String data) {
        int dotIndex = data.indexOf('.');
        if (dotIndex < 2) throw new NumberFormatException(data);
        int degrees = Integer.parseInt(data.substring(0, dotIndex-2));
        double minutes = Double.parseDouble(data.substring(dotIndex - 2))/60;
        return degrees+minutes;
    }

    /**
     * set ReceiveDataListener to return location
     * @param listener
     */
    public void setReceiveDataListener(ReceiveDataListener listener){
        this.listener = listener;
    }

    /**
     * public interface for gps receiver
     */
    public interface ReceiveDataListener{

        /**
         * return the location parsed from a $GPGGA sentence
         */
        public void onDataReceived(Location location);

    }
}
