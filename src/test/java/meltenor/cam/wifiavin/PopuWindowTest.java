/*
 * Starts from BOOT_COMPLETED and follows the service PopuWindow: it must enable the configured
 * WIFI_AVIN network, leave the other one disabled, and start OV780wifi when a camera announces
 * itself. Destroying the service must then end every thread running its nested classes.
 */
package meltenor.cam.wifiavin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopuWindowTest {
	/**
	 * WifiConfiguration takes the SSID in quotes; the returned network id is what the assertions
	 * check.
	 */
	static int configure(WifiManager wifi, String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(config);
	}

	@Test
	public void bootConnectsToWifiAvinAndOpensTheViewerOnACameraAnnouncement() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
		int other = configure(wifi, "HOME");
		int avin = configure(wifi, "WIFI_AVIN");
		ScanResult home = new ScanResult();
		home.SSID = "HOME";
		ScanResult camera = new ScanResult();
		camera.SSID = "WIFI_AVIN";
		// Both networks show in the scan, so the service has to pick WIFI_AVIN.
		shadowOf(wifi).setScanResults(List.of(home, camera));

		// Android 5 and later list only the caller's own tasks: none while only the service runs
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(List.of());
		Host host = new Host();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// until creates each started service, so the broadcast's service shows up in
		// host.services.
		assertTrue(host.until(() -> !host.services.isEmpty(), 2000));
		assertTrue(host.services.get(0).get() instanceof PopuWindow);
		assertTrue(host.until(() -> shadowOf(wifi).isNetworkEnabled(avin), 5000));
		assertFalse(shadowOf(wifi).isNetworkEnabled(other));

		File picture = File.createTempFile("picture", ".png");
		// A small picture is enough, since only the activity launch is checked.
		ImageIO.write(new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB), "png", picture);
		host.startCamera(picture.getPath());
		assertTrue(host.until(() -> !host.activities.isEmpty(), 15000));
		assertTrue(host.activities.get(0) instanceof OV780wifi);
		host.stopCamera();

		// once the service is destroyed, its threads end
		host.services.get(0).destroy();
		// Waits until no live thread has a frame from a nested or anonymous class of PopuWindow,
		// whose names contain '$'.
		assertTrue(host.until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(PopuWindow.class.getName() + "$")), 5000));
	}
}
