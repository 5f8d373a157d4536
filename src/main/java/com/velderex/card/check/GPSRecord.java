/*
 * Snapshot of one Location fix that can be turned into a fixed-size GPS packet and into Baidu map
 * coordinates. getPoint fills baiduX and baiduY, so createData writes zeros for them unless
 * getPoint ran first. Altitude is kept but not written to the packet.
 */
package com.velderex.card.check;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;

import java.nio.ByteBuffer;

public class GPSRecord implements Constants {
    private double gpsX, gpsY;
    private long gpsTime;
    private float speed;
    private double altitude;
    private double baiduX, baiduY;

    public GPSRecord(Location location) {
        this.gpsX = location.getLongitude();
        this.gpsY = location.getLatitude();
        this.gpsTime = location.getTime();
        this.speed = location.getSpeed();
        this.altitude = location.getAltitude();
    }

    /**
     * Writes in order: header, serial number, record number, time, longitude and latitude as raw
     * double bits, speed as float bits, Baidu longitude and latitude, bus id, direction. Bytes
     * left up to PACKET_SIZE stay zero.
     */
    public byte[] createData(int serialNo, int recordNo, int busId, int direction) {
        ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
        buf.put(RecordUtils.TYPE_GPS_HEADER);
        buf.put(VelderexUtils.convertIntToByte(serialNo));
        buf.put(VelderexUtils.convertIntToByte(recordNo));
        buf.put(VelderexUtils.convertLongToByte(gpsTime));
        buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(gpsX)));
        buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(gpsY)));
        buf.put(VelderexUtils.convertIntToByte(Float.floatToIntBits(speed)));
        buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(baiduX)));
        buf.put(VelderexUtils.convertLongToByte(Double.doubleToLongBits(baiduY)));

        buf.put(VelderexUtils.convertIntToByte(busId));
        buf.put(VelderexUtils.convertIntToByte(direction));

        return buf.array();
    }

    /**
     * Converts the raw GPS coordinates with the Baidu map SDK converter and caches the result for
     * createData. LatLng takes latitude first, hence gpsY before gpsX.
     */
    public LatLng getPoint() {
        LatLng srcLatLng = new LatLng(gpsY, gpsX);
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(srcLatLng);
        LatLng point = converter.convert();
        baiduX = point.longitude;
        baiduY = point.latitude;
        return point;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public float getSpeed() {
        return speed;
    }
}
