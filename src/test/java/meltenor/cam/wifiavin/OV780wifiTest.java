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
	static BufferedImage picture = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
	static File pictureFile;
	static File wavFile;
	static byte[] pcm = new byte[16000];

	Host host = new Host();
	OV780wifi activity;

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
			pcm[i] = (byte) i;
			pcm[i + 1] = (byte) (i >> 8);
		}
		wavFile = File.createTempFile("sound", ".wav");
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
				AudioFileFormat.Type.WAVE, wavFile);
	}

	@Before
	public void launch() throws Exception {
		Host.dcim();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("meltenor.cam.wifiavin");
		activity = (OV780wifi) host.launch(intent);
		host.serve();
	}

	@After
	public void stop() throws Exception {
		Field timer = OV780wifi.class.getDeclaredField("upstatus_timer");
		timer.setAccessible(true);
		((Timer) timer.get(activity)).cancel();
		for (int i = 0; i < activity.MAX_CAM_NUM; i++) {
			activity.endDecoding(i);
		}
		host.services.forEach(s -> s.destroy());
		host.stopCamera();
	}

	Vout vout(int idx) throws Exception {
		Field f = OV780wifi.class.getDeclaredField("mVout");
		f.setAccessible(true);
		return ((Vout[]) f.get(activity))[idx];
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	int backgroundOf(int id) {
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	// the camera streams the picture, at 640x240, to the single view
	void streaming(String... sound) throws Exception {
		String[] args = Arrays.copyOf(new String[] { pictureFile.getPath() }, 1 + sound.length);
		System.arraycopy(sound, 0, args, 1, sound.length);
		host.startCamera(args);
		assertTrue("frames reach the single view", host.until(() -> {
			try {
				return vout(4).image != null && vout(4).image.length == 640 * 240 * 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 15000));
	}

	static void assertPixel(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			int e = expected >> shift & 255;
			int a = actual >> shift & 255;
			assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(e - a) <= 8);
		}
	}

	static int rgb565(byte[] image, int i) {
		int p = (image[2 * i] & 255) | (image[2 * i + 1] & 255) << 8;
		return (p >> 11 & 31) << 19 | (p >> 5 & 63) << 10 | (p & 31) << 3;
	}

	@Test
	public void viewerOpensFullScreenInSingleViewWithTheCameraButtonsDisabled() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (int id : new int[] { R.id.button_v1_01, R.id.button_v1_03, R.id.button_v2_03, R.id.Button_v1_02 }) {
			assertFalse(view(id).isEnabled());
		}
		assertEquals(View.VISIBLE, view(R.id.single_view).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.surface_view).getVisibility());
		assertTrue(host.services.get(0).get() instanceof OVBroadcast);
	}

	@Test
	public void discoveryListsTheAnnouncedCameraAndIgnoresPacketsOfAnotherLength() throws Exception {
		host.until(() -> false, 500); // OVBroadcast binds its port
		byte[] packet = Arrays.copyOf("luzh\177\0\0\1OV780".getBytes("ISO-8859-1"), 31);
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 3000));
		}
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
		Vout single = vout(4);
		assertEquals(640, single.frameWidth);
		assertEquals(240, single.frameHeight);
		for (int i : new int[] { 0, 639, 120 * 640 + 320, 240 * 640 - 1 }) {
			assertPixel(picture.getRGB(i % 640, i / 640), rgb565(single.image, i));
		}
	}

	@Test
	public void soundReachesTheAudioTrack() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		streaming(wavFile.getPath());
		assertTrue(host.until(() -> played.size() >= 1600, 5000));
		assertArrayEquals(Arrays.copyOf(pcm, 1600), Arrays.copyOf(played.toByteArray(), 1600));
	}

	@Test
	public void linkLostEndsDecodingAndTheSilentCameraIsDropped() throws Exception {
		streaming();
		host.stopCamera();
		assertTrue(host.until(() -> !activity.mRenderManager.native_working[0], 5000));
		assertTrue(host.until(() -> backgroundOf(R.id.button_v2_01) == R.drawable.button_webcam_unconnect, 15000));
		assertFalse(view(R.id.button_v1_01).isEnabled());
	}

	@Test
	public void playBackListsSavedFilesNewestFirstAndOpensTheChosenOne() throws Exception {
		File png = new File(Host.dcim(), "2026-01-01_10-00-00.png");
		File avi = new File(Host.dcim(), "2026-01-02_10-00-00.avi");
		assertTrue(png.createNewFile() && avi.createNewFile() && new File(Host.dcim(), "notes.txt").createNewFile());
		view(R.id.button_v2_02).performClick();
		MainFragmentActivity playBack = (MainFragmentActivity) host.launch(shadowOf(activity).getNextStartedActivity());
		ListView list = playBack.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(avi.getName(), list.getAdapter().getItem(0));

		list.performItemClick(null, 1, 1);
		Intent view = shadowOf(playBack).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(png), view.getData());
		assertEquals("image/png", view.getType());
	}
}
