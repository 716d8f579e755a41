package meltenor.cam.wifiavin;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host, Robolectric, for -Dseconds=N seconds, with the app's log on stdout.
 * It launches the manifest's MAIN/LAUNCHER activity, or with -Dboot=true delivers BOOT_COMPLETED.
 * Not part of the test run: mvn test -Pstart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		Host.dcim();
		if (Boolean.getBoolean("boot")) {
			System.out.println("host: boot completed");
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("host: launching " + launch.getComponent().getShortClassName());
			host.launch(launch);
		}
		host.until(() -> {
			try {
				host.startActivities();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return false;
		}, Long.getLong("seconds", 30) * 1000);
		System.out.println("host: " + Long.getLong("seconds", 30) + " s are up");
	}
}
