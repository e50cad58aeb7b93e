/*
 * Drives continuous device location through the AMap location SDK and reports each result to the
 * script side as JSON via AmapBridge.callLuaNotify. The order is initLocation (API key, client,
 * default option, listener), then startLocation, which asks for location permissions and starts
 * the client; stopLocation pauses and destroyLocation releases the client. Every message carries
 * atype "location" and etype "ok" or "fail"; failures carry errCode 1001 for permissions, -99 for
 * a null result, or the SDK's own error code. The activity from onCreate must be an
 * AppCompatActivity, since it is cast to one.
 */
package org.brinomex.cocoslib.amap;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.AMapLocationQualityReport;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class AmapPlugin extends LifecycleObserverAdapter implements IPlugin {

    private static final String TAG = AmapPlugin.class.getSimpleName();
    /**
     * Set in onCreate; startLocation hands it to XXPermissions, and initLocation takes its
     * application context.
     */
    private AppCompatActivity mActivity;
    /**
     * Null until initLocation runs and again after destroyLocation; start and stop quietly do
     * nothing while it is null.
     */
    private AMapLocationClient locationClient = null;
    // 位置option，主要对连续定位的参数进行处理
    private AMapLocationClientOption locationOption = null;
    /**
     * Stored by setId and returned by getId; nothing else here reads it.
     */
    private String pluginId;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Throws ClassCastException if the host activity is not an AppCompatActivity, at this
        // point rather than when location starts.
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void initialize() {
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    private void _startLocation()
    {
        resetOption();
        if(locationClient != null)
        {
            // The stored option is applied again on every start; when the client is null, as
            // before initLocation or after destroyLocation, nothing starts and no message is sent.
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    public void startLocation() {
        Log.d(TAG, "startLocation");
        // Asks for coarse and fine location together; the client only starts from inside the
        // granted callback, so the caller learns of a refusal only through a notify message.
        XXPermissions.with(mActivity)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        Log.d(TAG,"startLocationxxx" + String.valueOf(allGranted));
                        if (allGranted) {
                            _startLocation();
                        }
                        else {
                            Log.i(TAG, "location permission succ");
                            // With only part of the request granted, for example coarse but not
                            // fine, the list is non-empty and location still starts; an empty list
                            // reports errCode 1001 like a denial.
                            if(permissions.size() > 0)
                            {
                                _startLocation();
                            }
                            else{
                                Log.i(TAG, "location permission fail");
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("atype", "location");
                                    json.put("etype", "fail");
                                    json.put("errCode", 1001);
                                    AmapBridge.callLuaNotify(json.toString(), true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("atype", "location");
                            json.put("etype", "fail");
                            json.put("errCode", 1001);
                            // never is 1 when the library flags the denial as permanent, so the
                            // caller can tell it apart from a one-off refusal.
                            json.put("never", never?1:0);
                            AmapBridge.callLuaNotify(json.toString(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void stopLocation()
    {
        // Stops updates but keeps the client and its option, so a later startLocation resumes
        // without another initLocation.
        if(locationClient != null)
            locationClient.stopLocation();
    }


    public void destroyLocation()
    {
        if (null != locationClient) {
            locationClient.stopLocation();
            // onDestroy releases the client; both fields are nulled, so initLocation must run
            // again before any start works.
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    private void resetOption() {
    }



      /**
       * Called by the client for each fix, about every 1000 ms with the default option since it is
       * continuous; each call turns into one JSON notify.
       */
      public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                //解析定位结果
                StringBuffer sb = new StringBuffer();
                // Error code 0 means success, as AmapUtils also treats it; any other code takes
                // the failure branch.
                if(loc.getErrorCode() == 0){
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

                    sb.append("定位时间: " + AmapUtils.formatUTC(loc.getTime(), "yyyy-MM-dd HH:mm:ss") + "\n");

                    // Any exception while building the message, including from the quality report,
                    // is caught and that fix sends nothing.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("atype", "location");
                        json.put("etype", "ok");
                        // Numeric values go in as JSON numbers and time as the raw getTime value;
                        // gpsStatus uses the labels from getGPSStatusString and wifiStatus is 1 or
                        // 0.
                        json.put("locatetype", loc.getLocationType());
                        json.put("longitude", loc.getLongitude());
                        json.put("latitude", loc.getLatitude());
                        json.put("country", loc.getCountry());
                        json.put("province", loc.getProvince());
                        json.put("city", loc.getCity());
                        json.put("accuracy", loc.getAccuracy());
                        json.put("district", loc.getDistrict());
                        json.put("citycode", loc.getCityCode());
                        json.put("street", loc.getStreet());
                        json.put("adcode", loc.getAdCode());
                        json.put("aoiname", loc.getAoiName());

                        json.put("poiname", loc.getPoiName());
                        json.put("streetnum", loc.getStreetNum());
                        json.put("formattedAddress", loc.getAddress());
                        json.put("time", loc.getTime());
                        json.put("gpsStatus", getGPSStatusString(loc.getLocationQualityReport().getGPSStatus()));
                        json.put("wifiStatus", loc.getLocationQualityReport().isWifiAble() ? 1 : 0);
                        AmapBridge.callLuaNotify(json.toString(), true);
                    }
                    catch (Exception e) {
                    }
                }else {
                    //定位失败
                    sb.append("错误码:" + loc.getErrorCode() + "\n");
                    sb.append("错误信息:" + loc.getErrorInfo() + "\n");
                    sb.append("错误描述:" + loc.getLocationDetail() + "\n");
                // Same keys as a permission failure plus errStr and errDetail, with errCode being
                // the SDK's nonzero code.
                try {
                    JSONObject json = new JSONObject();
                    json.put("atype", "location");
                    json.put("etype", "fail");
                    json.put("errCode", loc.getErrorCode());
                    json.put("errStr", loc.getErrorInfo());
                    json.put("errDetail", loc.getLocationDetail());
                    // The quality report is read on failures too, so the caller gets GPS and Wi-Fi
                    // state alongside the error.
                    json.put("gpsStatus", getGPSStatusString(loc.getLocationQualityReport().getGPSStatus()));
                    json.put("wifiStatus", loc.getLocationQualityReport().isWifiAble() ? 1 : 0);
                    AmapBridge.callLuaNotify(json.toString(), true);
                }
                    catch (Exception e)
                    {
                    }
                }
                sb.append("* WIFI开关：" + (loc.getLocationQualityReport().isWifiAble() ? "开启":"关闭") + "\n");
                sb.append("* GPS状态：" + getGPSStatusString(loc.getLocationQualityReport().getGPSStatus()) + "\n");
                sb.append("* GPS星数：" + loc.getLocationQualityReport().getGPSSatellites() + "\n");
                //定位之后的回调时间
                sb.append("回调时间: " + AmapUtils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "\n");

            } else {
                Log.d(TAG,"定位失败，loc is null");
                try {
                    JSONObject json = new JSONObject();
                    json.put("atype", "location");
                    json.put("etype", "fail");
                    // -99 marks a callback with no location object at all.
                    json.put("errCode", -99);
                    AmapBridge.callLuaNotify(json.toString(), true);
                } catch (Exception e) {
                }
            }
        }
    };

    // 初始化客户端
    public void initLocation(String key) {
        // The key is set on the SDK before the client is built; the client gets the application
        // context rather than the activity.
        AMapLocationClient.setApiKey(key);
        locationClient = new AMapLocationClient(mActivity.getApplicationContext());
        //初始化定位参数
        locationOption = getDefaultOption();
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }


    private AMapLocationClientOption getDefaultOption() {
        // A fresh option object per call; _startLocation later reapplies this same instance on
        // every start.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 设置定位模式为高精度模式
        mOption.setGpsFirst(true);// 设置gps优先
        mOption.setHttpTimeOut(30000);// 设置网络请求超时时间
        mOption.setInterval(1000);// 设置定位间隔
        mOption.setNeedAddress(true);// 设置返回逆地理地址信息
        mOption.setOnceLocation(false);// 设置为连续定位
        mOption.setOnceLocationLatest(false);// 设置不等待wifi刷新
        // This setter is static, so the protocol applies SDK-wide rather than only to this option
        // object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);// 设置定位协议类型
        mOption.setSensorEnable(false);// 设置不使用传感器
        mOption.setWifiScan(true); // 设置开启wifi扫描
        mOption.setLocationCacheEnable(false);// 设置不使用缓存定位
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);// 设置逆地理信息的语言
        mOption.setMockEnable(false);// 设置不允许模拟位置
        return mOption;
    }



    /**
     * Maps the five GPS status codes to short labels. Any other code returns an empty string, not
     * null.
     */
    private String getGPSStatusString(int statusCode){
        String str = "";
        switch (statusCode){
            case AMapLocationQualityReport.GPS_STATUS_OK:
                str = "ok";
                break;
            case AMapLocationQualityReport.GPS_STATUS_NOGPSPROVIDER:
                str = "no gps provider";
                break;
            case AMapLocationQualityReport.GPS_STATUS_OFF:
                str = "closed";
                break;
            case AMapLocationQualityReport.GPS_STATUS_MODE_SAVING:
                str = "not gps selected";
                break;
            case AMapLocationQualityReport.GPS_STATUS_NOGPSPERMISSION:
                str = "no permission";
                break;
        }
        return str;
    }


    public void getLocation()
    {

    }


    public void getCurrentCity()
    {
    }

    @Override
    public void setId(String id) {
        this.pluginId = id;
    }

    public String getId() {
        return this.pluginId;
    }
}
