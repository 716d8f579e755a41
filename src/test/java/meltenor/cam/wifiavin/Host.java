package meltenor.cam.wifiavin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Android plays on a device and Robolectric leaves out: external storage gets its
 * DCIM folder, the services and activities the app starts are created, the main looper runs in real time.
 * It also runs the camera stand-in, for the tests and the start.
 */
class Host {
	final List<ServiceController<? extends Service>> services = new ArrayList<>();
	final List<Activity> activities = new ArrayList<>();
	Process camera;
	final StringBuffer cameraOutput = new StringBuffer();

	static File dcim() {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Robolectric's external storage starts without DCIM, and the app saves snapshots and
		// recordings there.
		dcim.mkdirs();
		return dcim;
	}

	@SuppressWarnings("unchecked")
	Activity launch(Intent intent) throws Exception {
		// The intent must name its component; with none, getComponent() is null and this throws.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(c, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	// creates each service that was started, and each activity of the app that is not running yet
	void serve() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			System.out.println("host: creating service " + c.getSimpleName());
			// Each started intent gets a new service instance, even for a class already created.
			// The startId counts from 1.
			services.add(Robolectric.buildService(c, intent).create().startCommand(0, services.size() + 1));
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName name = intent.getComponent();
			boolean running = false;
			for (Activity a : activities) {
				// Matches by class name, so a second start of a running activity is dropped.
				// Intents without a component are skipped.
				running |= name != null && a.getClass().getName().equals(name.getClassName());
			}
			if (name != null && !running) {
				System.out.println("host: starting activity " + name.getShortClassName());
				launch(intent);
			}
		}
	}

	// runs the main looper in real time until the condition holds or the time is up
	boolean until(BooleanSupplier condition, long millis) throws Exception {
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (true) {
			long now = System.currentTimeMillis();
			// Moves Robolectric's clock by the real time that passed, so posted delays and timers
			// fire as on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// Brings up services and activities started by callbacks before the condition is
			// tested.
			serve();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is tested at least once, even for 0 ms. With a condition that never
			// holds, this is a plain real-time wait.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	void startCamera(String picture, String... sound) throws Exception {
		// Runs the stub as a single-file source program on the JVM running the tests. The path is
		// relative to the working directory.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/camera/Camera.java", picture));
		command.addAll(List.of(sound));
		// Errors are merged into the output that the reader drains, so a full pipe never stalls
		// the camera.
		camera = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(camera.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;) {
					System.out.println("camera: " + line);
					cameraOutput.append(line).append('\n');
				}
			} catch (Exception e) {
				// the camera is gone
			}
		});
		// Daemon, so the reader does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	void stopCamera() throws Exception {
		if (camera != null) {
			camera.destroy();
			// Waits for the exit, so the next test's camera does not start beside this one.
			camera.waitFor();
			camera = null;
		}
	}
}
