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
	Host host = new Host();
	OV780wifi activity;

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
	}

	View view(int id) {
		return activity.findViewById(id);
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
