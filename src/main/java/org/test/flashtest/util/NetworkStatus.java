/*
 * Classifies the active network into int codes and checks Wi-Fi state through one eagerly created
 * shared instance. isWifiConnected and isWifiEnabled both call getNetworkType first and return
 * false at once when it reports off or error, before consulting WifiManager.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

	public static final int NETWORK_TYPE_OFF = 0, NETWORK_TYPE_WIFI = 1, NETWORK_TYPE_MOBILE_DATA = 2, NETWORK_TYPE_WIFI_CONNECTING = 3,
			NETWORK_TYPE_MOBILE_DATA_CONNECTING = 4, NETWORK_TYPE_ERROR = -1;

	private static NetworkStatus instance = new NetworkStatus();

	private NetworkStatus() {
	}

	public static NetworkStatus getInstance() {
		return instance;
	}

	/**
	 * No active network, or one not connected, gives NETWORK_TYPE_OFF. A connected, available
	 * network gives WIFI, or MOBILE_DATA for any non-Wi-Fi type. Connected but unavailable gives
	 * the matching CONNECTING code. An exception, or a connected network not reporting
	 * connected-or-connecting, falls through to NETWORK_TYPE_ERROR.
	 */
	public int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ninfo = cm.getActiveNetworkInfo();

			if (ninfo != null && ninfo.isConnected()) {
				if (ninfo.isConnectedOrConnecting()) {
					if (ninfo.isAvailable()) {
						if (ninfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
							return NETWORK_TYPE_WIFI;
						} else {
							return NETWORK_TYPE_MOBILE_DATA;
						}
					} else {
						if (ninfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
							return NETWORK_TYPE_WIFI_CONNECTING;
						} else {
							return NETWORK_TYPE_MOBILE_DATA_CONNECTING;
						}
					}
				}
			} else {
				return NETWORK_TYPE_OFF;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return NETWORK_TYPE_ERROR;
	}

	/**
	 * True only when the Wi-Fi radio is enabled and the current association has a nonzero IP, a
	 * non-null SSID and a COMPLETED supplicant state; every other branch leaves false. The active
	 * network need not be Wi-Fi, e.g. a device on mobile data that is also fully associated to
	 * Wi-Fi returns true.
	 */
	public boolean isWifiConnected(Context context) {
		if (context == null) throw new NullPointerException("Global context is null");
		boolean wifiConnected = false;
		try {
			int type = getNetworkType(context);
			if (type == NETWORK_TYPE_OFF || type == NETWORK_TYPE_ERROR) return false;
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager
						.getActiveNetworkInfo();
				connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				WifiInfo wi = wifiManager.getConnectionInfo();
				SupplicantState ss = wi.getSupplicantState();
				if (wi.getIpAddress() != 0 && wi.getSSID() != null && ss.equals(SupplicantState.COMPLETED)) {
					wifiConnected = true;
				} else if (wi.getIpAddress() == 0 && wi.getSSID() == null && (ss.equals(SupplicantState.UNINITIALIZED)
						|| ss.equals(SupplicantState.INACTIVE) || ss.equals(SupplicantState.SCANNING))) {
					wifiConnected = false;
				} else if (mWifi != null && mWifi.getTypeName().equals("mobile")
						&& !ss.equals(SupplicantState.UNINITIALIZED) && !ss.equals(SupplicantState.SCANNING)
						&& ss.equals(SupplicantState.INACTIVE)) {
					wifiConnected = false;
				} else {
					if (!ss.equals(SupplicantState.UNINITIALIZED) && !ss.equals(SupplicantState.UNINITIALIZED)) {
						wifiConnected = false;
					}
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
			wifiConnected = false;
		}
		return wifiConnected;
	}

	/**
	 * Requires some connected network as well as an enabled radio, so Wi-Fi switched on with no
	 * network at all returns false. Unlike isWifiConnected, exceptions from WifiManager propagate.
	 */
	public boolean isWifiEnabled(Context context) {
		if (context == null) throw new NullPointerException("Global context is null");
		int type = getNetworkType(context);
		if (type == NETWORK_TYPE_OFF || type == NETWORK_TYPE_ERROR) return false;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			return true;
		}
		return false;
	}
}
