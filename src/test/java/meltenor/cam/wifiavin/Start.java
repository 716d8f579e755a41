package meltenor.cam.wifiavin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host, Robolectric, for -Dseconds=N seconds, with the app's log on stdout.
 * It launches the manifest's MAIN/LAUNCHER activity, or with -Dboot=true delivers BOOT_COMPLETED to a host
 * whose WiFi has WIFI_AVIN scanned and configured. Not part of the test run: mvn test -Pstart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Robolectric's Log output goes to stdout next to the host's lines.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		// Prepares DCIM as the tests do, since the app saves there.
		Host.dcim();
		if (Boolean.getBoolean("boot")) {
			WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
			WifiConfiguration config = new WifiConfiguration();
			// Android keeps a configured SSID in double quotes.
			config.SSID = "\"WIFI_AVIN\"";
			wifi.addNetwork(config);
			ScanResult scan = new ScanResult();
			scan.SSID = "WIFI_AVIN";
			shadowOf(wifi).setScanResults(List.of(scan));
			// Android 5 and later list only the caller's own tasks
			shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(List.of());
			System.out.println("host: boot completed");
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else {
			// The manifest's MAIN/LAUNCHER intent for the app's own package.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("host: launching " + launch.getComponent().getShortClassName());
			host.launch(launch);
		}
		// The condition never holds, so the app runs in real time for the whole period, 30 s by
		// default.
		host.until(() -> false, Long.getLong("seconds", 30) * 1000);
		System.out.println("host: " + Long.getLong("seconds", 30) + " s are up");
	}
}
