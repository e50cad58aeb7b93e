/*
 * Static helpers for the location code: text rendering of an AMap fix, timestamp formatting
 * through one shared formatter, straight-line distance between two points, and checks for enabled
 * providers and granted location permissions.
 */
package org.brinomex.cocoslib.amap;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.brinomex.cocoslib.core.functions.RuntimePermissionFunction;

public class AmapUtils {
    /**
     * Created lazily by the first formatUTC call and then reused with its pattern reset each time;
     * stays null if construction throws, which makes formatUTC return "NULL".
     */
    private static SimpleDateFormat sdf = null;
    public final static int MSG_LOCATION_START = 0;
    public final static int MSG_LOCATION_FINISH = 1;
    public final static int MSG_LOCATION_STOP= 2;

    public static final  String KEY_URL = "URL";
    public static final  String URL_H5LOCATION = "file:///android_asset/location.html";


    /**
     * Synchronized on the class; returns null for a null fix, otherwise multi-line text with
     * either the position fields or the error code, info and detail, ending with the current time
     * as the callback time.
     */
    public static synchronized String getLocationStr(AMapLocation loc)
    {
        if(null == loc){
            return null;
        }
        StringBuffer sb = new StringBuffer();
        //errCode等于0代表定位成功，其他的为定位失败
        if(loc.getErrorCode() == 0){
            sb.append("定位成功" + "\n");
            sb.append("定位类型: " + loc.getLocationType() + "\n");
            sb.append("经    度    : " + loc.getLongitude()+"\n");
            sb.append("纬    度    : " + loc.getLatitude()+"\n");
            sb.append("精    度    : " + loc.getAccuracy() + "米" + "\n");
            sb.append("提供者    : " + loc.getProvider() + "\n");

            sb.append("速    度    : " + loc.getSpeed() + "米/秒" + "\n");
            sb.append("角    度    : " + loc.getBearing() + "\n");
            // 获取当前提供定位服务的卫星个数
            sb.append("星    数    : " + loc.getSatellites() + "\n");
            sb.append("国    家    : " + loc.getCountry() + "\n");
            sb.append("省            : " + loc.getProvince() + "\n");
            sb.append("市            : " + loc.getCity() + "\n");
            sb.append("城市编码 : " + loc.getCityCode() + "\n");
            sb.append("区            : " + loc.getDistrict() + "\n");
            sb.append("区域 码   : " + loc.getAdCode() + "\n");
            sb.append("地    址    : " + loc.getAddress() + "\n");
            sb.append("兴趣点    : " + loc.getPoiName() + "\n");
            //定位完成的时间
            sb.append("定位时间: " + formatUTC(loc.getTime(), "yyyy-MM-dd HH:mm:ss") + "\n");
        } else {
            //定位失败
            sb.append("定位失败" + "\n");
            sb.append("错误码:" + loc.getErrorCode() + "\n");
            sb.append("错误信息:" + loc.getErrorInfo() + "\n");
            sb.append("错误描述:" + loc.getLocationDetail() + "\n");
        }
        //定位之后的回调时间
        sb.append("回调时间: " + formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "\n");


        //解析定位结果，
        String result = sb.toString();

        return result;
    }

    /**
     * 按指定格式格式化时间
     *
     * @param timeInMillis 毫秒时间戳
     * @param pattern 格式，为空时使用 yyyy-MM-dd HH:mm:ss
     * @return 格式化后的时间，无法创建格式时为 "NULL"
     */
    public static String formatUTC(long timeInMillis, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        // The pattern of the first call goes to the constructor; on later calls applyPattern swaps
        // it in, so each call formats with its own pattern.
        if (sdf == null) {
            try {
                // Locale.CHINA is set but no time zone, so times are rendered in the device's
                // default zone.
                sdf = new SimpleDateFormat(pattern, Locale.CHINA);
            } catch (Throwable e) {

            }
        } else {
            sdf.applyPattern(pattern);
        }
        // Example: 0 with an empty pattern gives "1970-01-01 00:00:00" when the default zone is
        // UTC, and "1970-01-01 08:00:00" in UTC+8.
        return sdf == null ? "NULL" : sdf.format(timeInMillis);
    }



    /**
     * 计算两个坐标点之间的距离,单位为米
     *
     * @param sourceLatLng 起始坐标点 DPoint类型
     * @param destLatLng 目标坐标点 DPoint类型
     * @return
     */
    public static float calculateLineDistance(DPoint sourceLatLng, DPoint destLatLng) {
        // The converter is built with a null context and used only for its distance method.
        CoordinateConverter converter= new CoordinateConverter(null);
        return converter.calculateLineDistance(sourceLatLng, destLatLng);
    }

    // 验证手机系统GPS是否开启
    public static final  boolean isOpenGps(Context context) {
        // Reports the provider setting only; whether permission was granted is checked separately
        // by isHasGpsPermission.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    public static final boolean isOpenNetGps(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return network;
    }

    /***
     * 判断是否授予定位权限
     */
    public static final boolean isHasGpsPermission(Context context) {
        // Either coarse or fine alone is enough for true.
        boolean b_perm1, b_perm2;
        b_perm1 = RuntimePermissionFunction.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        b_perm2 = RuntimePermissionFunction.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return b_perm1 || b_perm2;
    }


}
