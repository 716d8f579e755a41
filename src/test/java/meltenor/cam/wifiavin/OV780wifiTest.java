/*
 * Drives OV780wifi under Robolectric through Host, against a camera process started from the stub,
 * and checks what a user sees and what reaches the camera. Inputs are made once per class: a
 * 640x240 gradient PNG and one second of 8000 Hz 16-bit mono PCM in a WAV. Each test launches the
 * package's launcher activity, creates the services it started, and reads the private mVout array
 * by reflection; vout[4] is the single view and vout[0] the first of the four views. After each
 * test the status timer is cancelled, decoding ends for every camera index, the services are
 * destroyed and the camera process stops.
 */
package meltenor.cam.wifiavin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import meltenor.cam.wifiavin.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class OV780wifiTest {
	/**
	 * Red grows with x, green with y, and blue stays 128, so every position has its own colour,
	 * e.g. (639, 239) is 0xFFFF80.
	 */
	static BufferedImage picture = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
	static File pictureFile;
	static File wavFile;
	/**
	 * 8000 samples of 16 bits, one second at 8000 Hz mono.
	 */
	static byte[] pcm = new byte[16000];

	Host host = new Host();
	OV780wifi activity;
	Vout[] vout;

	@BeforeClass
	public static void makeCameraInput() throws Exception {
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 640; x++) {
				picture.setRGB(x, y, (x * 255 / 639) << 16 | (y * 255 / 239) << 8 | 128);
			}
		}
		pictureFile = File.createTempFile("picture", ".png");
		ImageIO.write(picture, "png", pictureFile);
		for (int i = 0; i < pcm.length; i += 2) {
			// Sample k is stored as the value 2k, low byte first, so any gap, reordering or byte
			// swap shows in the played bytes.
			pcm[i] = (byte) i;
			pcm[i + 1] = (byte) (i >> 8);
		}
		wavFile = File.createTempFile("sound", ".wav");
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// The frame count is pcm.length / 2 = 8000, one frame per 16-bit mono sample.
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
				AudioFileFormat.Type.WAVE, wavFile);
	}

	@Before
	public void launch() throws Exception {
		Host.dcim();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("meltenor.cam.wifiavin");
		activity = (OV780wifi) host.launch(intent);
		// Creates the services started during launch, so host.services.get(0) is the one the
		// activity started first.
		host.serve();
		Field f = OV780wifi.class.getDeclaredField("mVout");
		f.setAccessible(true);
		vout = (Vout[]) f.get(activity);
	}

	@After
	public void stop() throws Exception {
		// Cancelled so its task no longer runs once the test ends.
		Field timer = OV780wifi.class.getDeclaredField("upstatus_timer");
		timer.setAccessible(true);
		((Timer) timer.get(activity)).cancel();
		for (int i = 0; i < activity.MAX_CAM_NUM; i++) {
			activity.endDecoding(i);
		}
		host.services.forEach(s -> s.destroy());
		host.stopCamera();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	int backgroundOf(int id) {
		// The drawable resource the background was created from, to compare with R.drawable ids.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	// the camera streams the picture, at 640x240, to the single view
	void streaming(String... sound) throws Exception {
		host.startCamera(pictureFile.getPath(), sound);
		// 640 * 240 * 2 = 307200 bytes, one full frame at the single view's size; 15 s leave room
		// for the camera process to start and be discovered.
		assertTrue("frames reach the single view", host.until(() -> vout[4].image != null && vout[4].image.length == 640 * 240 * 2, 15000));
	}

	// a camera's announcement from 127.0.0.n, as OVBroadcast takes it when it is 32 bytes long
	static void announce(int n, int length) throws Exception {
		// Arrays.copyOf pads with zeros or cuts to length, so the same announcement can be sent at
		// 32 bytes or at another length.
		byte[] packet = Arrays.copyOf(("luzh\177\0\0" + (char) n + "OV780").getBytes("ISO-8859-1"), length);
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 3000));
		}
	}

	/**
	 * Compares the three 8-bit channels separately within 8, because RGB565 keeps only 5 or 6 bits
	 * of each: red 255 becomes 31, which reads back as 248.
	 */
	static void assertPixel(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			int e = expected >> shift & 255;
			int a = actual >> shift & 255;
			assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(e - a) <= 8);
		}
	}

	static int rgb565(byte[] image, int i) {
		// Low byte first, as the stream sends it.
		int p = (image[2 * i] & 255) | (image[2 * i + 1] & 255) << 8;
		// Widens the 5-6-5 fields to 8 bits each with the dropped low bits as zero, e.g. 0xFFFF
		// gives 0xF8FCF8.
		return (p >> 11 & 31) << 19 | (p >> 5 & 63) << 10 | (p & 31) << 3;
	}

	/**
	 * One pointer per x, y pair, with ids 0, 1 and so on; the main looper is idled after dispatch
	 * so the work the handlers post has run before the caller asserts.
	 */
	void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(activity.getMainLooper()).idle();
	}

	void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	@Test
	public void viewerOpensFullScreenInSingleViewWithTheCameraButtonsDisabled() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (int id : new int[] { R.id.button_v1_01, R.id.button_v1_03, R.id.button_v2_03, R.id.Button_v1_02 }) {
			assertFalse(view(id).isEnabled());
		}
		assertEquals(View.VISIBLE, view(R.id.single_view).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.surface_view).getVisibility());
		// The first service started by the launch is OVBroadcast.
		assertTrue(host.services.get(0).get() instanceof OVBroadcast);
	}

	@Test
	public void discoveryListsTheAnnouncedCameraAndIgnoresPacketsOfAnotherLength() throws Exception {
		// Gives the service time to bind its port before a packet is sent.
		host.until(() -> false, 500); // OVBroadcast binds its port
		// A 31-byte packet must not register a camera: after 2.5 s the buttons are still off and
		// the icon still unconnected.
		announce(1, 31);
		host.until(() -> false, 2500);
		assertFalse(view(R.id.button_v1_01).isEnabled());
		assertEquals(R.drawable.button_webcam_unconnect, backgroundOf(R.id.button_v2_01));

		host.startCamera(pictureFile.getPath());
		assertTrue(host.until(() -> view(R.id.button_v1_01).isEnabled(), 15000));
		assertEquals(R.drawable.button_webcam_connect, backgroundOf(R.id.button_v2_01));
		assertTrue(view(R.id.button_v1_03).isEnabled() && view(R.id.button_v2_03).isEnabled() && view(R.id.Button_v1_02).isEnabled());
	}

	@Test
	public void liveVideoBringsThePictureAt640x240ToTheSingleView() throws Exception {
		streaming();
		Vout single = vout[4];
		assertEquals(640, single.frameWidth);
		assertEquals(240, single.frameHeight);
		// First pixel, end of the first row, the centre (row 120, column 320) and the last pixel;
		// i % 640 and i / 640 give x and y.
		for (int i : new int[] { 0, 639, 120 * 640 + 320, 240 * 640 - 1 }) {
			assertPixel(picture.getRGB(i % 640, i / 640), rgb565(single.image, i));
		}
	}

	@Test
	public void soundReachesTheAudioTrack() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		streaming(wavFile.getPath());
		// 1600 bytes are 800 samples, 0.1 s at 8000 Hz, one chunk of the stub's stream (8000 / 10
		// * 1 * 2).
		assertTrue(host.until(() -> played.size() >= 1600, 5000));
		// Played from the start of the file and in order, byte for byte.
		assertArrayEquals(Arrays.copyOf(pcm, 1600), Arrays.copyOf(played.toByteArray(), 1600));
	}

	@Test
	public void linkLostEndsDecodingAndTheSilentCameraIsDropped() throws Exception {
		streaming();
		// Ends the link: the process and its sockets go away.
		host.stopCamera();
		assertTrue(host.until(() -> !activity.mRenderManager.native_working[0], 5000));
		assertTrue(host.until(() -> backgroundOf(R.id.button_v2_01) == R.drawable.button_webcam_unconnect, 15000));
		assertFalse(view(R.id.button_v1_01).isEnabled());

		// eight cameras, the most the list holds, announce themselves twice, lose their links and fall silent too
		for (int round = 0; round < 2; round++) {
			for (int n = 1; n <= 8; n++) {
				announce(n, 32);
			}
			// The expected values read 7 for eight announced cameras and -1 for none.
			assertTrue(host.until(() -> activity.presentTotalCameraNum == 7, 5000));
			host.until(() -> false, 2500);
			// A second round of the same eight announcements leaves the value unchanged, so
			// repeats are not added again.
			assertEquals(7, activity.presentTotalCameraNum);
		}
		// With every camera silent, all of them are dropped within 20 s.
		assertTrue(host.until(() -> activity.presentTotalCameraNum == -1, 20000));
	}

	@Test
	public void snapshotSavesThePictureAsPng() throws Exception {
		streaming();
		view(R.id.button_v1_03).performClick();
		// The click writes its file synchronously: exactly one PNG exists right after it.
		File[] png = Host.dcim().listFiles((d, name) -> name.endsWith(".png"));
		assertEquals(1, png.length);
		BufferedImage saved = ImageIO.read(png[0]);
		assertEquals(640, saved.getWidth());
		assertEquals(240, saved.getHeight());
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 640; x++) {
				assertPixel(picture.getRGB(x, y), saved.getRGB(x, y));
			}
		}

		// in four views the frame is 320x240
		assertTrue(png[0].delete());
		// The four views ask the camera for 320x240, which the saved picture then has.
		tap(view(R.id.single_view));
		assertTrue(host.until(() -> vout[0].image.length == 320 * 240 * 2, 5000));
		view(R.id.button_v1_03).performClick();
		saved = ImageIO.read(Host.dcim().listFiles((d, name) -> name.endsWith(".png"))[0]);
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());
		// The last pixel is compared with the frame the view holds, since the camera scaled the
		// picture down for it.
		assertPixel(rgb565(vout[0].image, 240 * 320 - 1), saved.getRGB(319, 239));
	}

	@Test
	public void recordingWritesTheStreamAndCountsTheTime() throws Exception {
		streaming();
		view(R.id.button_v1_01).performClick();
		assertEquals(View.VISIBLE, view(R.id.buttonrecLogo).getVisibility());
		// The file exists as soon as recording starts.
		File avi = Host.dcim().listFiles((d, name) -> name.endsWith(".avi"))[0];
		assertTrue(host.until(() -> "00:00:02".equals(((TextView) view(R.id.rectime)).getText().toString()), 5000));
		long size = avi.length();
		// The file keeps growing while recording.
		assertTrue(size > 0 && host.until(() -> avi.length() > size, 2000));

		view(R.id.button_v1_01).performClick();
		assertEquals(View.GONE, view(R.id.buttonrecLogo).getVisibility());
		long stopped = avi.length();
		host.until(() -> false, 600);
		// After the second click nothing more is written.
		assertEquals(stopped, avi.length());
	}

	@Test
	public void recToDiskSendsItsTwoCommandsToTheCamera() throws Exception {
		streaming();
		view(R.id.Button_v1_02).performClick();
		view(R.id.Button_v1_02).performClick();
		// Output starts with the camera's own banner, so a command is never at index 0.
		assertTrue(host.until(() -> host.cameraOutput.indexOf("command 09000001RECTODISK1") > 0, 5000));
		// Two clicks send both commands, RECTODISK0 printed before RECTODISK1.
		assertTrue(host.cameraOutput.indexOf("command 09000001RECTODISK0") < host.cameraOutput.indexOf("command 09000001RECTODISK1"));
	}

	@Test
	public void wifiSettingsSendOnlyAValidSsidAndPassword() throws Exception {
		streaming();
		view(R.id.button_v2_03).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText ssid = dialog.findViewById(R.id.SSIDName);
		((EditText) dialog.findViewById(R.id.passwordText)).setText("12345678");
		dialog.findViewById(R.id.passwordText).requestFocus();
		// With an empty SSID, OK moves focus to the SSID field and leaves the dialog open.
		dialog.findViewById(R.id.button_v1_01).performClick();
		assertTrue(ssid.isFocused());
		assertTrue(dialog.isShowing());

		ssid.setText("MYCAM");
		dialog.findViewById(R.id.button_v1_01).performClick();
		assertTrue(host.until(() -> host.cameraOutput.indexOf("command 04000005SSIDMYCAM08000008PASSWORD12345678") >= 0, 5000));
		// Exactly one SSID in all output: the refused attempt sent nothing.
		assertEquals(1, host.cameraOutput.toString().split("SSID").length - 1);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gesturesPanSetVolumeAndBrightnessAndZoom() throws Exception {
		streaming();
		View surface = view(R.id.single_view);
		Vout renderer = vout[4];
		// the GL thread's part: Robolectric makes no surface
		renderer.onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null), 1000, 400);

		// A drag of +60, +30 pixels leaves lastxoff -60 and lastyoff 30.
		touch(surface, MotionEvent.ACTION_DOWN, 500, 200);
		touch(surface, MotionEvent.ACTION_MOVE, 560, 230);
		touch(surface, MotionEvent.ACTION_UP, 560, 230);
		assertTrue(renderer.IsPan);
		assertEquals(-60f, renderer.lastxoff, 0.01);
		assertEquals(30f, renderer.lastyoff, 0.01);

		AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// An upward drag of 200 pixels near the right edge of the 400-high surface raises the
		// music volume by half its maximum.
		touch(surface, MotionEvent.ACTION_DOWN, 950, 300);
		touch(surface, MotionEvent.ACTION_MOVE, 950, 100);
		assertEquals(volume + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// An upward drag of 100 pixels near the left edge raises the window brightness by 0.2 over
		// currentBrightness.
		touch(surface, MotionEvent.ACTION_DOWN, 50, 300);
		touch(surface, MotionEvent.ACTION_MOVE, 50, 200);
		assertEquals(activity.currentBrightness + 0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001);

		touch(surface, MotionEvent.ACTION_DOWN, 400, 200);
		// The second finger goes down; its pointer index 1 is encoded in the action bits.
		touch(surface, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 200, 600, 200);
		// The fingers spread from 200 to 300 pixels apart: zoom mode, zoomscale 300 / 200 = 1.5.
		touch(surface, MotionEvent.ACTION_MOVE, 350, 200, 650, 200);
		assertEquals(3, renderer.dispmode);
		assertEquals(1.5f, renderer.zoomscale, 0.001);
		// Lifting a finger folds the live factor into zoomedscale, 1.0 * 1.5 = 1.5.
		touch(surface, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 350, 200, 650, 200);
		assertEquals(1.5f, renderer.zoomedscale, 0.001);
	}

	@Test
	public void tapsSwitchBetweenTheSingleViewAndFourViews() throws Exception {
		streaming();
		tap(view(R.id.single_view));
		assertEquals(View.INVISIBLE, view(R.id.single_view).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.surface_view3).getVisibility());
		assertTrue(host.until(() -> vout[0].image.length == 320 * 240 * 2, 5000));
		assertEquals(320, vout[0].frameWidth);

		tap(view(R.id.surface_view));
		assertEquals(View.VISIBLE, view(R.id.single_view).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.surface_view).getVisibility());
		assertEquals(640, vout[4].frameWidth);
		// The camera's last size request is 640x240 again, made after its 320x240 one.
		assertTrue(host.until(() -> host.cameraOutput.lastIndexOf("size 640x240") > host.cameraOutput.indexOf("size 320x240"), 5000));
	}

	@Test
	public void displayModeCyclesThroughItsThreeModes() throws Exception {
		streaming();
		ChangeDispMode change = new ChangeDispMode();
		for (int mode : new int[] { 1, 2, 0 }) {
			// Cleared before each click so the assertion sees the click set it again.
			vout[4].chgdispmode = false;
			change.onClick(null);
			assertEquals(mode, vout[4].dispmode);
			assertTrue(vout[4].chgdispmode);
		}
	}

	@Test
	public void playBackListsSavedFilesNewestFirstAndOpensTheChosenOne() throws Exception {
		// Only PNG and AVI files are listed, so the text file must not appear; the later-named AVI
		// comes first.
		File png = new File(Host.dcim(), "2026-01-01_10-00-00.png");
		File avi = new File(Host.dcim(), "2026-01-02_10-00-00.avi");
		assertTrue(png.createNewFile() && avi.createNewFile() && new File(Host.dcim(), "notes.txt").createNewFile());
		view(R.id.button_v2_02).performClick();
		// The started activity is not created by itself under Robolectric, so the test launches
		// it.
		MainFragmentActivity playBack = (MainFragmentActivity) host.launch(shadowOf(activity).getNextStartedActivity());
		ListView list = playBack.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(avi.getName(), list.getAdapter().getItem(0));

		// Position 1 is the PNG; opening it sends a view intent with the file's URI and PNG type.
		list.performItemClick(null, 1, 1);
		Intent view = shadowOf(playBack).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(png), view.getData());
		assertEquals("image/png", view.getType());
	}
}
