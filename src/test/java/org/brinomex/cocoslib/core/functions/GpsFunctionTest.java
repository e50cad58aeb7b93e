/*
 * Checks the coordinate conversions Lua calls between WGS-84, GCJ-02 and BD-09. They return
 * "lon,lat" strings, which parse turns back into doubles. A Beijing point is shifted and must
 * round-trip within a float's precision, while a London point lies outside China and must come
 * back unchanged. Distances are checked against the length in metres of one degree of latitude.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.brinomex.cocoslib.core.utils.GpsConverterUtils;
import org.brinomex.cocoslib.core.utils.GpsConverterUtils.Point;
import org.junit.Test;

/** The coordinate conversions Lua calls (GpsFunction) and the rules under them. */
public class GpsFunctionTest {
    /**
     * A point in central Beijing, kept as floats because the Lua-facing methods take floats.
     */
    private static final float LON = 116.397f, LAT = 39.908f;

    private static double[] parse(String lonLat) {
        String[] parts = lonLat.split(",");
        // The string has no spaces; one comma separates longitude from latitude.
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    @Test
    public void beijingIsShiftedAFewHundredMetresAndBack() {
        double[] gcj = parse(GpsFunction.wgs84ToGcj02(LON, LAT));
        float shift = GpsConverterUtils.calculateLineDistance(LON, LAT, gcj[0], gcj[1]);
        // The GCJ-02 offset here is a few hundred metres, and a result outside 300 to 800 metres
        // means the conversion has changed.
        assertTrue("shift " + shift, shift > 300 && shift < 800);
        assertTrue(gcj[0] > LON && gcj[1] > LAT);

        // The exact inverse on doubles recovers the input to within 1e-6 degrees.
        Point back = GpsConverterUtils.gcj02ToWgs84Exactly(gcj[0], gcj[1]);
        assertEquals(LON, back.lon, 1e-6);
        assertEquals(LAT, back.lat, 1e-6);
        // As Lua calls it, with floats: back within a float's step.
        double[] luaBack = parse(GpsFunction.gcj02ToWgs84((float) gcj[0], (float) gcj[1]));
        // The 2e-5 degree tolerance allows for rounding the GCJ point to float before converting
        // back.
        assertEquals(LON, luaBack[0], 2e-5);
        assertEquals(LAT, luaBack[1], 2e-5);
        // Called from Lua with floats, gcj02ToWgs84 returns the same string as its Exactly form.
        assertEquals(GpsFunction.gcj02ToWgs84Exactly((float) gcj[0], (float) gcj[1]),
                GpsFunction.gcj02ToWgs84((float) gcj[0], (float) gcj[1]));
    }

    @Test
    public void bd09RoundTrips() {
        double[] gcj = parse(GpsFunction.wgs84ToGcj02(LON, LAT));
        double[] bd = parse(GpsFunction.wgs84ToBd09(LON, LAT));
        // BD-09 lies further east and north than GCJ-02, by roughly 0.0065 and 0.006 degrees.
        assertEquals(0.0065, bd[0] - gcj[0], 0.001);
        assertEquals(0.006, bd[1] - gcj[1], 0.001);
        // Going from BD-09 back to WGS-84 undoes both shifts and still lands within 2e-5 degrees.
        double[] wgs = parse(GpsFunction.bd09ToWgs84((float) bd[0], (float) bd[1]));
        assertEquals(LON, wgs[0], 2e-5);
        assertEquals(LAT, wgs[1], 2e-5);
        double[] viaBd = parse(GpsFunction.gcj02ToBd09((float) gcj[0], (float) gcj[1]));
        double[] gcjBack = parse(GpsFunction.bd09ToGcj02((float) viaBd[0], (float) viaBd[1]));
        assertEquals(gcj[0], gcjBack[0], 2e-5);
        assertEquals(gcj[1], gcjBack[1], 2e-5);
    }

    @Test
    public void londonIsOutOfChinaAndUnchanged() {
        float lon = -0.1276f, lat = 51.5072f;
        assertTrue(GpsFunction.outOfChina(lon, lat));
        assertFalse(GpsFunction.outOfChina(LON, LAT));
        // Each float is widened to double before joining, so the string carries the float's extra
        // digits, and the functions must print the same way.
        String same = (double) lon + "," + (double) lat;
        assertEquals(same, GpsFunction.wgs84ToGcj02(lon, lat));
        assertEquals(same, GpsFunction.gcj02ToWgs84(lon, lat));
        assertEquals(same, GpsFunction.wgs84ToBd09(lon, lat));
        assertEquals(same, GpsFunction.bd09ToGcj02(lon, lat));
    }

    @Test
    public void oneDegreeOfLatitudeIsAbout111Km() {
        // One degree on a sphere of radius 6371 km is about 111195 m, and 200 m of slack allows a
        // slightly different earth model.
        assertEquals(111195, GpsFunction.calculateLineDistance(LON, 39f, LON, 40f), 200);
        // Identical points must give exactly zero, with no rounding error.
        assertEquals(0, GpsFunction.calculateLineDistance(LON, LAT, LON, LAT), 0);
    }
}
