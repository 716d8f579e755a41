/*
 * Wraps WifiManager and caches what it last read: getConnectInfo must run before getSSID, and
 * getConfiguration before connetionConfiguration, since each reader uses the field its partner
 * fills.
 */
package meltenor.cam.wifiavin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The WiFi state that PopuWindow checks: the current connection, the configured networks and the scan results.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;
	private List<WifiConfiguration> mWifiConfiguration;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public void getConnectInfo() {
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	// null while no network is connected
	public String getSSID() {
		// A network id of -1 means no network is connected.
		if (mWifiInfo == null || mWifiInfo.getNetworkId() == -1) {
			return null;
		}
		return mWifiInfo.getSSID();
	}

	public List<WifiConfiguration> getConfiguration() {
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		return mWifiConfiguration;
	}

	public boolean connetionConfiguration(int index) {
		// The index is checked against the list cached by getConfiguration; no list or an
		// out-of-range index gives false.
		if (mWifiConfiguration == null || index < 0 || index >= mWifiConfiguration.size()) {
			return false;
		}
		return mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, true);
	}

	public void startScan() {
		mWifiManager.startScan();
		// startScan only requests a scan, so the list read here holds the results the system
		// already has.
		mWifiList = mWifiManager.getScanResults();
	}

	public List<ScanResult> getWifiList() {
		return mWifiList;
	}
}
