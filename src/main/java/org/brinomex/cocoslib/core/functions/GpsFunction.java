/*
 * Static pass-throughs to GpsConverterUtils that take longitude before latitude as floats. Each
 * coordinate conversion returns the string form of the converter's result, while outOfChina and
 * calculateLineDistance pass back the converter's value unchanged. No state is kept between calls.
 */
package org.brinomex.cocoslib.core.functions;

import org.brinomex.cocoslib.core.utils.GpsConverterUtils;

public class GpsFunction {
    public static String wgs84ToGcj02(float lon, float lat) {
        return GpsConverterUtils.wgs84ToGcj02(lon, lat).toString();
    }

    /**
     * This calls the exact conversion, so it gives the same result as gcj02ToWgs84Exactly.
     */
    public static String gcj02ToWgs84(float lon, float lat) {
        return GpsConverterUtils.gcj02ToWgs84Exactly(lon, lat).toString();
    }

    public static String gcj02ToWgs84Exactly(float lon, float lat) {
        return GpsConverterUtils.gcj02ToWgs84Exactly(lon, lat).toString();
    }
    public static String gcj02ToBd09(float lon, float lat) {
        return GpsConverterUtils.gcj02ToBd09(lon, lat).toString();
    }
    public static String bd09ToGcj02(float lon, float lat) {
        return GpsConverterUtils.bd09ToGcj02(lon, lat).toString();
    }
    public static String bd09ToWgs84(float lon, float lat) {
        return GpsConverterUtils.bd09ToWgs84(lon, lat).toString();
    }
    public static String wgs84ToBd09(float lon, float lat) {
        return GpsConverterUtils.wgs84ToBd09(lon, lat).toString();
    }
    public static boolean outOfChina(float lon, float lat) {
        return GpsConverterUtils.outOfChina(lon, lat);
    }
    /**
     * Each point is given as longitude then latitude, the same order the conversions use.
     */
    public static float calculateLineDistance(float lon1, float lat1,
                                          float lon2, float lat2) {
        return GpsConverterUtils.calculateLineDistance(lon1, lat1, lon2, lat2);
    }
}
