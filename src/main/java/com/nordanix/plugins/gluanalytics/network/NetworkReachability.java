/*
 * Labels the device's current connection as Ethernet, Wifi, Mobile or Unknown. getNetworkType
 * first requires the ACCESS_NETWORK_STATE permission and a connected active network, answering
 * Unknown otherwise. It then calls getNetworkTypeApi21, which classifies by transport capabilities
 * across all networks.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class NetworkReachability {

    private static final String NetworkType_Unknown = "Unknown";
    private static final String NetworkType_Mobile = "Mobile";
    private static final String NetworkType_Wifi = "Wifi";
    private static final String NetworkType_Ethernet = "Ethernet";
    private static final String NetworkType_4G = "4G";
    private static final String NetworkType_3G = "3G";
    private static final String NetworkType_2G = "2G";

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;

    public NetworkReachability(Context context) {
        mContext = context;
        // getSystemService may return null; getNetworkType checks for that before any other use of
        // the manager.
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Any exception from the permission check counts as not granted.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public String getNetworkType() {
        if (!isPermissionGranted(mContext, Manifest.permission.ACCESS_NETWORK_STATE))
            return NetworkType_Unknown;

        NetworkInfo info = null;
        // A null manager leaves info null, so getNetworkTypeApi21 is reached only with a non-null
        // manager.
        if (mConnectivityManager != null)
            info = mConnectivityManager.getActiveNetworkInfo();

        if (info == null || !info.isConnected())
            return NetworkType_Unknown;

        // The classification scans every network, not only the active one, so an active cellular
        // link can still be reported as Wifi if a Wi-Fi network comes first in the list.
        return getNetworkTypeApi21();
    }

    private String getNetworkTypeApi21() {
        // The first network with a matching transport decides the result, and within one network
        // Ethernet wins over Wi-Fi and Wi-Fi over cellular; for example, a network with both Wi-Fi
        // and cellular transports gives Wifi.
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            // A network can disappear between listing and lookup, which yields null capabilities;
            // such a network is skipped.
            if (capabilities == null)
                continue;

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                return NetworkType_Ethernet;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return NetworkType_Wifi;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return NetworkType_Mobile;
        }
        // Reached when no listed network has any of the three transports, such as when the list is
        // empty.
        return NetworkType_Unknown;
    }

    private String getNetworkType(NetworkInfo info) {
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET)
            return NetworkType_Ethernet;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NetworkType_Wifi;

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NetworkType_2G;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return NetworkType_3G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkType_4G;

                default:
                    return NetworkType_Mobile;
            }
        }

        return NetworkType_Unknown;
    }
}
