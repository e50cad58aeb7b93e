package org.brinomex.cocoslib.core.utils;

/**
 * Conversions between the coordinate systems used by map services: WGS-84 (GPS), GCJ-02 (the
 * offset system required for maps of China) and BD-09 (a further offset of GCJ-02). The offsets
 * only apply inside China: every conversion gives points outside China back unchanged.
 */
public class GpsConverterUtils {
    /** Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid used by GCJ-02. */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    /** Mean Earth radius in metres, for distances. */
    private static final double EARTH_RADIUS = 6371008.8;

    /** A longitude/latitude pair in degrees; toString gives "lon,lat". */
    public static class Point {
        public final double lon;
        public final double lat;

        public Point(double lon, double lat) {
            this.lon = lon;
            this.lat = lat;
        }

        @Override
        public String toString() {
            return lon + "," + lat;
        }
    }

    /** The rough bounding box of China. */
    public static boolean outOfChina(double lon, double lat) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    public static Point wgs84ToGcj02(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new Point(lon, lat);
        }
        double x = lon - 105.0;
        double y = lat - 35.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double dLat = transformLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        double dLon = transformLon(x, y) * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new Point(lon + dLon, lat + dLat);
    }

    /**
     * The inverse of wgs84ToGcj02, found by iteration until the forward conversion of the result
     * lands within 1e-9 degrees of the given point.
     */
    public static Point gcj02ToWgs84Exactly(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new Point(lon, lat);
        }
        double wgsLon = lon;
        double wgsLat = lat;
        for (int i = 0; i < 30; i++) {
            Point gcj = wgs84ToGcj02(wgsLon, wgsLat);
            double dLon = lon - gcj.lon;
            double dLat = lat - gcj.lat;
            wgsLon += dLon;
            wgsLat += dLat;
            if (Math.abs(dLon) < 1e-9 && Math.abs(dLat) < 1e-9) {
                break;
            }
        }
        return new Point(wgsLon, wgsLat);
    }

    public static Point gcj02ToBd09(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new Point(lon, lat);
        }
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new Point(z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006);
    }

    public static Point bd09ToGcj02(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new Point(lon, lat);
        }
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new Point(z * Math.cos(theta), z * Math.sin(theta));
    }

    public static Point bd09ToWgs84(double lon, double lat) {
        Point gcj = bd09ToGcj02(lon, lat);
        return gcj02ToWgs84Exactly(gcj.lon, gcj.lat);
    }

    public static Point wgs84ToBd09(double lon, double lat) {
        Point gcj = wgs84ToGcj02(lon, lat);
        return gcj02ToBd09(gcj.lon, gcj.lat);
    }

    /** Great-circle (haversine) distance between two points, in metres. */
    public static float calculateLineDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double sinLat = Math.sin((radLat2 - radLat1) / 2);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double h = sinLat * sinLat + Math.cos(radLat1) * Math.cos(radLat2) * sinLon * sinLon;
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
