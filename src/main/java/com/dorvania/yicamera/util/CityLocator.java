/*
 * Fetches a city code and caches it in PreferenceHelper under KEY_CITY_CODE, together with the
 * fetch time under LAST_GET_CITY_TIME. requestCityCode uses an IP lookup gated by the age of the
 * last fetch. The location listener reverse-geocodes each location it receives, without that gate.
 * Both success callbacks write the same two keys, and errors are ignored.
 */
package com.dorvania.yicamera.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.api.callback.BaiduCityCallback;
import com.dorvania.yicamera.api.callback.IpApiCallback;

public class CityLocator {

    public static void requestCityCode() {
        // A default of 0 means the very first call always passes the age check.
        long lastGetCityTime = PreferenceHelper.getInstance().getLong("LAST_GET_CITY_TIME", 0L);
        // refresh the city code at most once every 30 days
        if (System.currentTimeMillis() - lastGetCityTime > 3600 * 1000L * 24 * 30) {
            // Failure callbacks leave both keys unchanged, so the next call retries at once
            // instead of waiting another 30 days.
            ApiClient.getDefault().getIpLocation(new IpApiCallback() {
                @Override
                public void onSuccess(String cityCode) {
                    PreferenceHelper.getInstance().putString("KEY_CITY_CODE", cityCode);
                    PreferenceHelper.getInstance().putLong("LAST_GET_CITY_TIME", System.currentTimeMillis());
                }

                @Override
                public void onStatusError(String status) {
                }

                @Override
                public void onException(Exception e) {
                }
            });
        }
    }

    /**
     * Each location update triggers a reverse-geocode request, whatever the age of the stored
     * value, and overwrites the cached code.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            requestCityByLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * On success, it refreshes the timestamp as well, which also postpones the next IP-based
     * lookup in requestCityCode.
     */
    private static void requestCityByLocation(Location location) {
        ApiClient.getDefault().reverseGeocode(location, new BaiduCityCallback() {
            @Override
            public void onSuccess(String cityCode) {
                PreferenceHelper.getInstance().putString("KEY_CITY_CODE", cityCode);
                PreferenceHelper.getInstance().putLong("LAST_GET_CITY_TIME", System.currentTimeMillis());
            }

            @Override
            public void onStatusError(int status, String message) {
            }

            @Override
            public void onException(Exception e) {
            }
        });
    }
}
