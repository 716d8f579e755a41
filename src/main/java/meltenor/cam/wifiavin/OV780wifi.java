/*
 * Runs a full-screen landscape viewer that finds network cameras through broadcasts, streams one
 * of them through a native library and draws its frames on OpenGL views. infoReceiver fills the
 * devinfo table. A one-second timer posts to a main-thread handler, which ages entries, drops
 * silent ones, detects lost links, advances recording clocks and starts decoding once the first
 * entry is online. setVoutSize, GL10displayCallback and the audio methods take frames and audio by
 * slot index and feed the Vout renderers and the shared Aout. RenderManager holds the per-slot
 * state they all share, so startDecoding and endDecoding must stay paired to keep its counters and
 * audio slot right. Touches on a view become pan, pinch zoom, volume or brightness changes.
 */
package meltenor.cam.wifiavin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

import meltenor.cam.wifiavin.ui.MainFragmentActivity;


/**
 * The activity is its own touch listener, so every GL view shares onTouch, which tells the views
 * apart by comparing them with mGLView.
 */
public class OV780wifi extends Activity implements View.OnTouchListener {
	/**
	 * Sizes every per-slot array; mGLView and mVout hold one more entry than this for the full
	 * view.
	 */
	public final int MAX_CAM_NUM = 4;
	private final boolean LOCALSAVE_EN = false;
	private static final String TAG = "MainWifi";
	/**
	 * Set in onCreate and returned by getActivityContext, so it holds the most recently created
	 * activity and is null before the first onCreate.
	 */
	private static OV780wifi sInstance;	
	private Context context;
	
	private Button recButton;
	private Button ssButton;
	private Button buttonRecToDisk;
	private Button buttonPlayBack;
	private Button buttonOption;
	private Button buttoncancell;
	private Button buttonsave;
	private EditText newSSIDText;
	private EditText newPasswordText;
	private String newSSID;
	private String newPassword;

	private TextView currentSSIDView;
	private TextView currentPasswordView;
	private String currentSSID;
	private String currentPassword;
	private Button[] reclogoButton = new Button[MAX_CAM_NUM];
	private TextView[] rectime = new TextView[MAX_CAM_NUM];
	/**
	 * Elapsed recording time per slot, reset when recording starts and advanced once per timer
	 * tick by updateRectime.
	 */
	private int[] mRecHour = new int[MAX_CAM_NUM];
	private int[] mRecMinute = new int[MAX_CAM_NUM];
	private int[] mRecSecond = new int[MAX_CAM_NUM];
	private View control_v1;
	private Aout mAout;

	/**
	 * Compared with the integer returned by the reflective getWifiApState; of these, only the
	 * DISABLED value is tested in onCreate.
	 */
	private final int WIFI_AP_STATE_UNKNOWN = -1;
	private final int WIFI_AP_STATE_DISABLING = 0;
	private final int WIFI_AP_STATE_DISABLED = 1;
	private final int WIFI_AP_STATE_ENABLING = 2;
	private final int WIFI_AP_STATE_ENABLED = 3;
	private final int WIFI_AP_STATE_FAILED = 4;

	/**
	 * Both are captured in onCreate; WifiRestore turns the hotspot off only when both are false,
	 * which is the case when onCreate itself started it.
	 */
	private boolean IsWifiEnabled;
	private boolean IsWifiApEnabled;

	private RecListener recordLis;
	private RecToDiskListener recToDiskLis;
	/**
	 * sendRecToDisk toggles this: while it is 1 the next command ends in 0, and while it is 0 the
	 * next command ends in 1.
	 */
	public int nLastRecToDisk = 1;
	private surfaceListener surfLis;
	private updateListener updateLis;
	private ChangeDispMode dispmodeLis;

	private infoReceiver receiver;
	private IntentFilter filter;

	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;
	
	/**
	 * Indices 0 to 3 are the grid views for the four slots, and index 4 is the single full view
	 * shown when LayoutMode is 1; mVout holds the matching renderers.
	 */
	public GLSurfaceView[] mGLView = new GLSurfaceView[5];
	private Vout[] mVout = new Vout[5];

	public RenderManager mRenderManager;

	/**
	 * Width and height pairs picked by res_index and sent to native code by ResUpdate:
	 * devBeginDecoding uses index 0 in grid layout and index 1 in single layout.
	 */
	public int[][] res_array = { { 320, 240 }, { 640, 240 }, { 1280, 720 }, { 1280, 480 } };

	public int res_index;
	private Timer upstatus_timer;
	private TimerTask upstatus_timertask;
	/**
	 * Counted down by each timer tick and also by the resize wait loops in doSwitch.
	 */
	private int timeout;

	private ScrollView m_Scroll;
	private int Scroll_position;
	/**
	 * Scroll offset recorded when each touch on the scroll view begins.
	 */
	public int Scroll_start_position;

	/**
	 * Shared rendering state. curIdx is the selected slot; LayoutMode 0 shows the four grid views
	 * and 1 shows only view 4; audioIdx is the slot whose audio is played, -1 for none;
	 * totalRenderNum counts slots started by startDecoding and not yet ended.
	 */
	class RenderManager {
		int curIdx = 0;
		int LayoutMode = 0;
		boolean[] native_working = new boolean[MAX_CAM_NUM];
		boolean[] IsRecording = new boolean[MAX_CAM_NUM];
		public int audioIdx = -1;
		public int totalRenderNum = 0;
		public boolean audioInited = false;
	}

	/**
	 * One discovered camera. online is a countdown in timer ticks that each broadcast resets to
	 * 10; RenderIdx is the slot it streams to, or -1, and IsOnRender tells whether it streams.
	 */
	class DevInfo {
		Button button;
		String ipaddr;
		String name;
		int avol;
		int online;
		boolean IsOnRender = false;
		int RenderIdx = -1;
	}

	/**
	 * Up to eight devices, kept packed toward the front by checkonline; the button for each entry
	 * is fixed in onCreate and is not moved when entries shift.
	 */
	private DevInfo[] devinfo;

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		this.context = context;
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Highest devinfo index in use, -1 while empty; raised by infoReceiver and lowered by
	 * checkonline when it drops an entry.
	 */
	public int presentTotalCameraNum = -1;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Gesture state for onTouch: DRAG after the first finger lands, ZOOM once a second finger
	 * lands more than 10 pixels away, NONE after a second finger lifts.
	 */
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom factor is the current spacing divided by this,
	 * so 100 growing to 150 gives 1.5.
	 */
	float oldDist = 1f;
	float scale = 1.0f;
	float lastscale = 1.0f;
	private boolean IsDraged = false;
	private boolean IsZoomed = false;

	protected GL10 gl;

	/**
	 * Distance between the first two pointers, for example (0,0) and (30,40) give 50; it is only
	 * called while at least two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the halfway point between the first two pointers into point, reusing the caller's
	 * object instead of allocating a new one.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Attaches the click handlers. It must run after onCreate has looked up the buttons and filled
	 * mGLView, because it reads those fields directly.
	 */
	private void main_button_set() {
		buttonPlayBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(OV780wifi.this, MainFragmentActivity.class);
				startActivity(intent);
			}
		});

		buttonOption.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog dlg;
				// The slot is read when the option button is pressed, and the dialog opens only
				// while that slot is decoding.
				final int idx = mRenderManager.curIdx;
				if (mRenderManager.native_working[idx]) {
					dlg = new AlertDialog.Builder(OV780wifi.this).create();
					dlg.setTitle("WIFI");
					View setwifiView = LayoutInflater.from(OV780wifi.this).inflate(R.layout.setwifi, null);
					dlg.setView(setwifiView);

					newSSIDText = (EditText) setwifiView.findViewById(R.id.SSIDName);
					newPasswordText = (EditText) setwifiView.findViewById(R.id.passwordText);

					buttonsave = (Button) setwifiView.findViewById(R.id.button_v1_01);
					buttoncancell = (Button) setwifiView.findViewById(R.id.button2);

					buttonsave.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Both values are trimmed before the checks, so spaces at either end
							// do not count toward the length limits.
							currentSSID = newSSIDText.getText().toString().trim();
							currentPassword = newPasswordText.getText().toString().trim();
							int SSIDlength = currentSSID.length();
							int passwordLength = currentPassword.length();
							// The SSID must be 1 to 16 characters and the password 8 to 16; on
							// failure focus moves to the bad field and the dialog stays open.
							if (newSSIDText.getText().toString().trim().equals("") || (SSIDlength > 16)) {
								newSSIDText.requestFocus();
							} else if (passwordLength < 8 || passwordLength > 16) {
								newPasswordText.requestFocus();
							} else {
								String SSIDlengthHex = Integer.toHexString(SSIDlength);
								String passwordLengthHex = Integer.toHexString(passwordLength);
								// Each field is prefixed by its length as a zero-padded 8-digit hex number
								String strcmd = "";
								// A length of 16 needs two hex digits, so one fewer zero is
								// written. For example, SSID "cam" and password "12345678" give
								// 04000003SSIDcam08000008PASSWORD12345678, while a 16-character
								// SSID starts 04000010SSID.
								if (SSIDlength < 16 && passwordLength < 16) {
									strcmd = "0400000" + SSIDlengthHex + "SSID" + currentSSID + "0800000" + passwordLengthHex
											+ "PASSWORD" + currentPassword;
								} else if (SSIDlength == 16 && passwordLength < 16) {
									strcmd = "040000" + SSIDlengthHex + "SSID" + currentSSID + "0800000" + passwordLengthHex
											+ "PASSWORD" + currentPassword;
								} else if (SSIDlength < 16 && passwordLength == 16) {
									strcmd = "0400000" + SSIDlengthHex + "SSID" + currentSSID + "080000" + passwordLengthHex
											+ "PASSWORD" + currentPassword;
								} else if (SSIDlength == 16 && passwordLength == 16) {
									strcmd = "040000" + SSIDlengthHex + "SSID" + currentSSID + "080000" + passwordLengthHex
											+ "PASSWORD" + currentPassword;
								}

								// getBytes uses the platform default charset. The dialog closes
								// even if sendUDC drops the command because the selected slot
								// stopped decoding.
								byte[] bytecmd = strcmd.getBytes();
								sendUDC(bytecmd, bytecmd.length);
								dlg.dismiss();
							}
						}
					});
					buttoncancell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.cancel();
						}
					});

					dlg.show();
				}
			}
		});

		// All five views share surfLis. Taps reach it because onTouch returns false on touch down
		// and when a touch ends without a drag.
		for (int i = 0; i < 5; i++) {
			mGLView[i].setOnClickListener(surfLis);
		}

		ssButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int idx = mRenderManager.curIdx;
				if (mRenderManager.native_working[idx]) {
					// The flag makes the next GL10displayCallback save a PNG of slot 0's last
					// frame. Calling it at once with a zeroed buffer for view 4 runs that save now
					// and also gives the zeroed buffer to view 4's renderer.
					mVout[0].hasSnapshot = true;
					byte[] barr = new byte[153600];
					GL10displayCallback(barr, 4);
				}
			}
		});

		recButton.setOnClickListener(recordLis);
		buttonRecToDisk.setOnClickListener(recToDiskLis);
	};

	
	/**
	 * Runs the command with stderr merged into stdout and returns the output read as text. Any
	 * exception is printed, and whatever was read so far is returned, empty if the process never
	 * started.
	 */
	public String cmdExecute(String[] cmd, String workdirectory) {
		String result = "";
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);

			if (workdirectory != null)
				builder.directory(new File(workdirectory));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				result = result + (new String(re));
			}

			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads /proc/cpuinfo by running cat through cmdExecute.
	 */
	String getCPUInfo()
	{
		String s = null;
		try {
			s = cmdExecute( new String[]{"/system/bin/cat", "/proc/cpuinfo"},"/system/bin/" );
		} catch (Exception e) {
			
		}
		return s;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Decoder onCreate");
		super.onCreate(savedInstanceState);
		sInstance = this;

		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);

		// If station Wi-Fi is off, an open hotspot named ComNet is requested. IsWifiApEnabled
		// records whether a hotspot was already on, so it ends false when this code starts one.
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		IsWifiEnabled = wifiMgr.isWifiEnabled();
		if (!IsWifiEnabled) {
			Log.d(TAG, "WIFI disabled, set to AP mode");
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "ComNet";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			WifiApManager wapm = new WifiApManager(this);
			// A failed reflective lookup returns 4 rather than 1, so that case counts as a hotspot
			// already on and nothing is started.
			if (wapm.getWifiApState() == WIFI_AP_STATE_DISABLED) {
				wapm.setWifiApEnabled(config, true);
				IsWifiApEnabled = false;
			} else {
				IsWifiApEnabled = true;
			}

		} else {
			System.out.println("wifi is opened");
		}

		mRenderManager = new RenderManager();
		for (int i = 0; i < MAX_CAM_NUM; i++) {
			mRenderManager.native_working[i] = false;
			mRenderManager.IsRecording[i] = false;
		}

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		startVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		ContentResolver resolver = getContentResolver();
		startAutoBright = isAutoBrightness(resolver);
		startBrightness = getScreenBrightness(OV780wifi.this);
		// The system setting runs from 0 to 255 while the window attribute takes 0 to 1, so 128
		// becomes about 0.502.
		startBrightness = startBrightness * (1.0f / 255.0f);
		tempBrightness = startBrightness;

		m_Scroll = (ScrollView) findViewById(R.id.ScrollView1);

		Intent myintent = new Intent(this, OVBroadcast.class);
		myintent.putExtra("alertmode", "0");
		startService(myintent);

		// one more slot than cameras: it stays empty, for checkonline's shift to copy into the last one
		devinfo = new DevInfo[9];
		for (int i = 0; i < 9; i++) {
			devinfo[i] = new DevInfo();
			devinfo[i].online = 0;
		}
		// Slot 0's button is the one ShowCtrl2 leaves visible; it hides the other seven.
		devinfo[0].button = (Button) this.findViewById(R.id.button_v2_01);
		devinfo[1].button = (Button) this.findViewById(R.id.DEV1start);
		devinfo[2].button = (Button) this.findViewById(R.id.DEV2start);
		devinfo[3].button = (Button) this.findViewById(R.id.DEV3start);
		devinfo[4].button = (Button) this.findViewById(R.id.DEV4start);
		devinfo[5].button = (Button) this.findViewById(R.id.DEV5start);
		devinfo[6].button = (Button) this.findViewById(R.id.DEV6start);
		devinfo[7].button = (Button) this.findViewById(R.id.DEV7start);

		ShowCtrl2();

		receiver = new infoReceiver();
		filter = new IntentFilter();
		filter.addAction("com.example.OV780wifi.devbd1");
		// Only broadcasts from senders holding the DEVBD permission reach infoReceiver.
		registerReceiver(receiver, filter, "meltenor.cam.wifiavin.permission.DEVBD", null);

		mGLView[0] = (GLSurfaceView) this.findViewById(R.id.surface_view);
		mGLView[1] = (GLSurfaceView) this.findViewById(R.id.surface_view1);
		mGLView[2] = (GLSurfaceView) this.findViewById(R.id.surface_view2);
		mGLView[3] = (GLSurfaceView) this.findViewById(R.id.surface_view3);
		mGLView[4] = (GLSurfaceView) this.findViewById(R.id.single_view);
		// Each view gets its own Vout and redraws only when requestRender is called, which
		// GL10displayCallback does for each frame.
		for (int i = 0; i < 5; i++) {
			mGLView[i].setOnTouchListener(this);
			mVout[i] = new Vout(this);
			mGLView[i].setRenderer(mVout[i]);
			mGLView[i].setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		mGLView[4].setVisibility(View.INVISIBLE);

		mAout = new Aout();
		control_v1 = this.findViewById(R.id.control_v1);

		buttonPlayBack = (Button) this.findViewById(R.id.button_v2_02);
		buttonOption = (Button) this.findViewById(R.id.button_v2_03);
		ssButton = (Button) this.findViewById(R.id.button_v1_03);
		recButton = (Button) this.findViewById(R.id.button_v1_01);
		buttonRecToDisk = (Button) this.findViewById(R.id.Button_v1_02);
		reclogoButton[0] = (Button) this.findViewById(R.id.buttonrecLogo);
		reclogoButton[1] = (Button) this.findViewById(R.id.buttonrecLogo1);
		reclogoButton[2] = (Button) this.findViewById(R.id.buttonrecLogo2);
		reclogoButton[3] = (Button) this.findViewById(R.id.buttonrecLogo3);
		rectime[0] = (TextView) this.findViewById(R.id.rectime);
		rectime[1] = (TextView) this.findViewById(R.id.rectime1);
		rectime[2] = (TextView) this.findViewById(R.id.rectime2);
		rectime[3] = (TextView) this.findViewById(R.id.rectime3);

		updateLis = new updateListener();
		surfLis = new surfaceListener();
		dispmodeLis = new ChangeDispMode();
		recordLis = new RecListener();
		recToDiskLis=new RecToDiskListener();
		main_button_set();
		// Clears every slot's recording logo and time label, since nothing is recording yet.
		for (int i = 0; i < MAX_CAM_NUM; i++) {
			ShowRecLogo(i);
		}

		// Records the scroll offset on touch down, then hands each event to the scroll view itself
		// and consumes it.
		m_Scroll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Scroll_start_position = m_Scroll.getScrollY();
				}
				m_Scroll.onTouchEvent(event);
				return true;
			}
		});
		// These controls stay disabled until a timer tick sees devinfo[0] online.
		recButton.setEnabled(false);
		ssButton.setEnabled(false);
		buttonOption.setEnabled(false);
		buttonRecToDisk.setEnabled(false);
		// The handler is built on the main thread, so every tick runs there, in turn with UI
		// events and the broadcast receiver; message 1 is the only one handled.
		Handler upstatus_handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The auto-start check and the button toggling depend only on devinfo[0] but
					// run inside the slot loop, once per slot. devBeginDecoding is only reached
					// while working is false.
					for (int i = 0; i < MAX_CAM_NUM; i++) {
						updateStatus(i);
						updateRectime(i);
						CheckLinkLost(i);
						if (working == false && devinfo[0].online > 0) {
							devBeginDecoding();
						}
						if (devinfo[0].online > 0) {
							recButton.setEnabled(true);
							ssButton.setEnabled(true);
							buttonOption.setEnabled(true);
							buttonRecToDisk.setEnabled(true);
						} else {
							recButton.setEnabled(false);
							ssButton.setEnabled(false);
							buttonOption.setEnabled(false);
							buttonRecToDisk.setEnabled(false);
						}
					}
					// Runs once per tick after the slot loop. An entry that is not streaming is
					// dropped on the eleventh tick after its last broadcast: ten ticks count it
					// down to 0 and one more removes it.
					checkonline();
					if (timeout > 0) {
						timeout--;
					}
					
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The first tick comes after one second, then one every second; the timer thread only
		// posts messages, so the work itself runs on the main thread.
		upstatus_timer = new Timer();
		upstatus_timertask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				upstatus_handler.sendMessage(message);
			}
		};
		upstatus_timer.schedule(upstatus_timertask, 1000, 1000);

		// LayoutMode is still 0, so this switches to single layout. No slot is decoding yet, so
		// the resize wait is skipped and the full view is shown at once.
		doSwitch();
	}

	/**
	 * Set when devBeginDecoding starts a stream and cleared whenever checkonline drops an entry;
	 * while it is true the tick does not try to start a stream.
	 */
	public boolean working = false;

	/**
	 * Starts each listed device that is not yet streaming on the selected slot. Any device already
	 * shown there is unlinked, the slot is stopped and reinitialised, and its resolution is set
	 * for the layout. If several qualify in one call, each replaces the previous one, so the last
	 * one found keeps the slot.
	 */
	public void devBeginDecoding() {
		int idx = mRenderManager.curIdx;
		for (int i = 0; i < 8; i++) {
			if (devinfo[i].ipaddr != null) {
				if (devinfo[i].IsOnRender == false) {
					for (int j = 0; j < 8; j++) {
						if (devinfo[j].IsOnRender && devinfo[j].RenderIdx == idx) {
							devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
							// The unlinked entry loses its address but keeps online at 10, so
							// checkonline does not drop it at once and infoReceiver can refill it.
							devinfo[j].ipaddr = null;
							devinfo[j].online = 10;
							devinfo[j].IsOnRender = false;
							devinfo[j].RenderIdx = -1;
						}
					}
					endDecoding(idx);
					nativeInit3(idx);
					// Grid layout asks for 320 by 240 and single layout for 640 by 240, the first
					// two res_array entries.
					if (mRenderManager.LayoutMode == 0) {
						res_index = 0;
					} else {
						res_index = 1;
					}
					ResUpdate(idx);
					devinfo[i].button.setBackgroundResource(R.drawable.button_webcam_connect);
					// Marked before startDecoding, so later iterations of this loop and later
					// ticks treat it as streaming.
					devinfo[i].IsOnRender = true;
					devinfo[i].RenderIdx = idx;
					working = true;
					startDecoding(devinfo[i].ipaddr, idx);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Decoder onDestroy");
		super.onDestroy();

		// Ends the whole process after the normal teardown, which also stops the timer thread and
		// any native decoding still running.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "Decoder onPause");
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Turns off the hotspot only when onCreate found both station Wi-Fi and the hotspot off, that
	 * is, when onCreate started it.
	 */
	public void WifiRestore() {
		if (!IsWifiEnabled && !IsWifiApEnabled) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "ComNet";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			WifiApManager wapm = new WifiApManager(this);
			wapm.setWifiApEnabled(config, false);
		}
	}

	/**
	 * Returns the activity stored by onCreate, or null before any has been created.
	 */
	public static OV780wifi getActivityContext() {
		return sInstance;
	}

	/**
	 * Sends the res_array entry at res_index to slot idx; with res_index 1 that is 640 by 240.
	 */
	public void ResUpdate(int idx) {
		nativeSetRes2(res_array[res_index][0], res_array[res_index][1], idx);
	}

	/**
	 * Steps one entry down and resends to the selected slot, doing nothing at index 0; doSwitch
	 * calls it in a loop until it reaches 0.
	 */
	public void ResDec() {
		if (res_index > 0) {
			res_index--;
			ResUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * Steps one entry up and resends to the selected slot, stopping at the last entry.
	 */
	public void ResInc() {
		if (res_index < res_array.length - 1) {
			res_index++;
			ResUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * One Aout serves all slots: the first call sets it up with that stream's rate, channels and
	 * sample count, and later calls leave it unchanged whatever format they pass.
	 */
	public void initAout(int sampleRateInHz, int channels, int samples, int idx) {
		Log.d(TAG, "Opening the java audio output");
		if (!mRenderManager.audioInited) {
			Log.d(TAG, "audio init");
			mAout.init(sampleRateInHz, channels, samples);
			mRenderManager.audioInited = true;
		} else {
			Log.d(TAG, "audio inited, do nothing");
		}
	}

	/**
	 * Only buffers from audioIdx are played; audio from every other slot is dropped.
	 */
	public void playAudio(byte[] audioData, int bufferSize, int nbSamples, int idx) {
		if (idx == mRenderManager.audioIdx) {
			mAout.playBuffer(audioData, bufferSize, nbSamples);
		}
	}

	/**
	 * Releases the shared output only when totalRenderNum is exactly 1; with more streams, or with
	 * none counted, it is left as it is.
	 */
	public void closeAout(int idx) {
		Log.d(TAG, "Closing the java audio output");
		if (mRenderManager.totalRenderNum == 1) {
			Log.d(TAG, "audio deinit");
			mAout.release();
			mRenderManager.audioInited = false;
		} else {
			Log.d(TAG, "more than one are rendering, do nothing");
		}
	}

	/**
	 * Ages each entry up to presentTotalCameraNum by one tick. An entry whose counter was already
	 * 0 is removed: later entries shift down one place, the last button is shown as unconnected,
	 * the slot it streamed to is stopped, working is cleared so a tick can start a new stream, and
	 * the count drops by one.
	 */
	public void checkonline() {
		for (int i = 0; i <= presentTotalCameraNum; i++) {
			if (devinfo[i].online > 0) {
				devinfo[i].online--;
				Log.d(TAG, "devinfo[0].online");

				if (devinfo[i].IsOnRender) {
					// Streaming entries are reset here every tick and so never time out; only
					// CheckLinkLost or devBeginDecoding unlinks them.
					devinfo[i].online = 10;
					continue;
				}
			} else {
				int renderIdx = devinfo[i].RenderIdx;
				// With entries 0 to 2 and entry 1 timed out, entries 2 and 3 are copied into 1 and
				// 2 and the count becomes 1. The entry moved into place i is next checked on the
				// following tick.
				for (int j = i; j <= presentTotalCameraNum; j++) {
					devinfo[j].avol = devinfo[j + 1].avol;
					devinfo[j].name = devinfo[j + 1].name;
					devinfo[j].ipaddr = devinfo[j + 1].ipaddr;
					devinfo[j].online = devinfo[j + 1].online;
					devinfo[j].IsOnRender = devinfo[j + 1].IsOnRender;
					devinfo[j].RenderIdx = devinfo[j + 1].RenderIdx;
					if (devinfo[j].IsOnRender) {
						devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
					} else {
						devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
					}
				}
				devinfo[presentTotalCameraNum].button.setBackgroundResource(R.drawable.button_webcam_unconnect);
				if (renderIdx >= 0)
					endDecoding(renderIdx);
				working = false;
				Log.d(TAG, "setBackgroundResource .webcam1");
				presentTotalCameraNum--;
			}
		}
	}

	/**
	 * When native code reports a lost link on a decoding slot, the first entry bound to that slot
	 * is unlinked and the slot is stopped. The entry keeps online at 10 with no address, as in
	 * devBeginDecoding, and working stays set.
	 */
	public void CheckLinkLost(int idx) {
		
		if (mRenderManager.native_working[idx] && (nativelinklost2(idx) != 0)) {
			for (int i = 0; i < 8; i++) {
				if (devinfo[i].RenderIdx == idx) {
					devinfo[i].button.setBackgroundResource(R.drawable.button_webcam_connect);
					endDecoding(idx);
					devinfo[i].ipaddr = null;
					devinfo[i].online = 10;
					devinfo[i].IsOnRender = false;
					devinfo[i].RenderIdx = -1;
					break;
				}
			}
		}
	}

	
	/**
	 * Stores the new frame size and forces the slot's renderer to reinitialise. In single layout
	 * the size is also copied to view 4 for any slot index.
	 */
	public void setVoutSize(int frameWidth, int frameHeight, int idx) {
		mVout[idx].frameWidth = frameWidth;
		mVout[idx].frameHeight = frameHeight;
		mVout[idx].mustInit = true;
		if (mRenderManager.LayoutMode == 1) {
			mVout[4].frameWidth = frameWidth;
			mVout[4].frameHeight = frameHeight;
			mVout[4].mustInit = true;
		}
	}

	/**
	 * Stores the frame for its slot and requests a redraw. If a snapshot is pending, it first
	 * writes slot 0's current frame to a PNG. In single layout, frames from the selected slot are
	 * also sent to view 4.
	 */
	public void GL10displayCallback(byte[] image, int idx) {

		mVout[idx].image = image;
		mVout[idx].hasReceivedFrame = true;
		if (mVout[0].hasSnapshot) {
			System.out.println("-----------hassnapshotshot------");
			int[] rgb = new int[mVout[0].image.length];
			int j = 0;

			// Convert the little-endian RGB565 frame to ARGB_8888
			for (int i = 0; i < mVout[0].image.length - 1; i += 2) {
				int rgb565 = (mVout[0].image[i] & 255) | ((mVout[0].image[i + 1] & 255) << 8);


				int b5 = rgb565 & 31;
				int g6 = (rgb565 >> 5) & 63;
				int r5 = (rgb565 >> 11) & 31;
				// Each channel's top bits are copied into its low bits so the full range maps onto
				// 0 to 255: red 31 becomes 255 and 0 stays 0, so 0xF800 becomes 0xFFFF0000.
				int b = (b5 << 3) | (b5 >> 2);
				int g = (g6 << 2) | (g6 >> 4);
				int r = (r5 << 3) | (r5 >> 2);
				int rgb888 = (255 << 24) | (r << 16) | (g << 8) | b;

				// rgb has one entry per input byte, so only its first half is filled, one pixel
				// for every two bytes.
				rgb[j] = rgb888;
				j++;
			}

			Bitmap bmp = Bitmap.createBitmap(rgb, mVout[0].frameWidth, mVout[0].frameHeight, Bitmap.Config.ARGB_8888);
			try {
				// Builds /DCIM/yyyy-MM-dd_HH-mm-ss.png under external storage, padding each field
				// below 10 with a zero, so month 3 becomes 03; Calendar months start at 0, which
				// is why one is added.
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH) + 1;
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
				mSecond = c.get(Calendar.SECOND);
				StringBuilder sb = new StringBuilder();
				sb.append("/DCIM/").append(mYear).append("-");
				if (mMonth < 10)
					sb.append(0);
				sb.append(mMonth).append("-");
				if (mDay < 10)
					sb.append(0);
				sb.append(mDay).append("_");
				if (mHour < 10)
					sb.append(0);
				sb.append(mHour).append("-");
				if (mMinute < 10)
					sb.append(0);
				sb.append(mMinute).append("-");
				if (mSecond < 10)
					sb.append(0);
				sb.append(mSecond).append(".png");
				File f = new File(Environment.getExternalStorageDirectory() + sb.toString());
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Cleared after the attempt, whether or not the save worked, so one press gives at
			// most one file.
			mVout[0].hasSnapshot = false;
		}
		mGLView[idx].requestRender();
		if (mRenderManager.LayoutMode == 1 && mRenderManager.curIdx == idx) {

			mVout[4].image = image;
			mVout[4].hasReceivedFrame = true;
			mGLView[4].requestRender();
		}
	}

	/**
	 * Logs the bytes decoded with the default charset, and only when length is positive.
	 */
	public void parseCmd(byte[] usrdata, int length) {
		if (length > 0) {
			String strCmd = new String(usrdata);
			Log.d("ov780wifiparseCmd", strCmd);
		}
	}

	/**
	 * Logs the acknowledgement bytes decoded with the default charset.
	 */
	public void usr_ack_handler_cb(byte[] usrdata, int length) {
		String strAck = new String(usrdata);
		Log.d(TAG, "user ack handler called");
		Log.d(TAG, strAck);
	}
	/**
	 * With no address it only logs. Otherwise it counts the stream, moves audio to this slot and
	 * marks the slot working before the native start, the state that endDecoding later undoes.
	 */
	public void startDecoding(String ipaddr, int idx) {
		Log.d(TAG, "Decoder startDecoding");
		if (ipaddr == null) {
			Log.e(TAG, "Decoding ipaddr empty");
		} else {
			mRenderManager.totalRenderNum++;


			mRenderManager.audioIdx = idx;
			mRenderManager.native_working[idx] = true;
			nativeStart3(ipaddr, idx);
		}
	}

	/**
	 * Stops slot idx and does nothing if the slot is not working. Recording is stopped first, the
	 * native stream is ended, and the counters are reduced.
	 */
	public void endDecoding(int idx) {
		Log.d(TAG, "endDecoding");
		if (!mRenderManager.native_working[idx]) {
			Log.d(TAG, "native not working, do nothing in endDecoding");
		} else {

			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
			}

			nativeExit2(idx);
			mRenderManager.totalRenderNum--;
			mRenderManager.native_working[idx] = false;
			// If audio was on the slot just stopped, it moves to the lowest slot still working:
			// with slots 0 and 2 running and audio on 2, stopping 2 moves audio to 0, and stopping
			// the last one leaves -1.
			if (mRenderManager.audioIdx == idx) {
				int i;
				for (i = 0; i < MAX_CAM_NUM; i++) {
					if (mRenderManager.native_working[i]) {
						mRenderManager.audioIdx = i;
						break;
					}
				}
				if (i == MAX_CAM_NUM) {
					mRenderManager.audioIdx = -1;
				}
			}
			updateStatus(idx);
		}
	}

	public void updateStatus(int idx) {
		if (mRenderManager.LayoutMode == 1 && idx != mRenderManager.curIdx) {
			return;
		}
	}

	public void showMessage() {
	}

	/**
	 * Cycles the selected view's display mode 0, 1, 2, 0; mode 3, set by zoomdisplay, returns to
	 * 0. In single layout view 4 is the one changed.
	 */
	public void changeDispMode() {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			if (mRenderManager.LayoutMode == 1) {
				idx = 4;
			}
			if (mVout[idx].dispmode == 3) {
				mVout[idx].dispmode = 0;
			} else {
				mVout[idx].dispmode++;
			}
			if (mVout[idx].dispmode == 3) {
				mVout[idx].dispmode = 0;
			}
			mVout[idx].chgdispmode = true;
		}
	}

	/**
	 * Shows or removes the control_v1 panel; GONE also frees its layout space.
	 */
	public void ShowCtrl(boolean lIsShow) {
		if (lIsShow) {
			control_v1.setVisibility(View.VISIBLE);
		} else {
			control_v1.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the scroll view and all device buttons but slot 0's, so one device button stays on
	 * screen.
	 */
	public void ShowCtrl2() {
		m_Scroll.setVisibility(View.GONE);
		devinfo[1].button.setVisibility(View.GONE);
		devinfo[2].button.setVisibility(View.GONE);
		devinfo[3].button.setVisibility(View.GONE);
		devinfo[4].button.setVisibility(View.GONE);
		devinfo[5].button.setVisibility(View.GONE);
		devinfo[6].button.setVisibility(View.GONE);
		devinfo[7].button.setVisibility(View.GONE);
	}

	/**
	 * Handles touches on every GL view: one finger drags, two fingers pinch. Handlers for the full
	 * view get idx 4, and in single layout they check curIdx, since native_working has only four
	 * entries.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int idx = 0;
		// The loop stops at MAX_CAM_NUM, so a touch on the full view leaves idx at 4, which
		// indexes mVout[4].
		while (idx < MAX_CAM_NUM && v != mGLView[idx]) {
			idx++;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			mode = DRAG;
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			currentBrightness = tempBrightness;
			// Returning false lets the view handle this event as well, so a tap without a drag
			// still becomes a click.
			return false;

		case MotionEvent.ACTION_POINTER_DOWN:
			scale = 1.0f;
			oldDist = spacing(event);
			// Pinches that start with fingers 10 pixels apart or less stay in drag mode, which
			// keeps oldDist from being nearly zero when it later divides.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
				beginzoom(idx);
			}
			// Returns true only when a drag was in progress, ending that drag before the pinch
			// begins.
			return OnDragEnd(idx);

		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			endzoom(idx);
			return true;
		case MotionEvent.ACTION_UP:

			if ( mode == NONE) {
				return true;
			} else if (mode == DRAG) {
				return OnDragEnd(idx);
			} else if (mode == ZOOM) {
				endzoom(idx);
				return true;
			}
			mode = NONE;
			endzoom(idx);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float x = event.getX() - start.x;
				float y = event.getY() - start.y;
				// Moves of 10 pixels or less from the start point are ignored so a tap does not
				// also pan or adjust anything.
				if (FloatMath.sqrt(x * x + y * y) > 10f) {
					OnDrag(x, y, idx);
					return true;
				}
				return false;
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					scale = newDist / oldDist;
					zoomdisplay(scale, idx);
					return true;
				}
			}

			return false;
		default:
			break;
		}
		return false;
	}

	/**
	 * Ends a drag by the edge zone of its start point, but only if OnDrag marked one. It returns
	 * true whenever it ended a drag, even when the slot was not decoding.
	 */
	private boolean OnDragEnd(int idx) {
		boolean ret = false;
		if (IsDraged) {
			IsDraged = false;
			if (mRenderManager.LayoutMode == 1) {
				if (!mRenderManager.native_working[mRenderManager.curIdx]) {
					return true;
				}
			} else if (!mRenderManager.native_working[idx]) {
				return true;
			}

			switch (IsInRect(idx)) {
			case 0:
				OnPanEnd(idx);
				break;
			case 1:
				OnVolEnd();
				break;
			case 2:
				OnBrightnessEnd();
				break;
			default:
			}
			ret = true;
		}
		return ret;

	}

	private void OnBrightnessEnd() {
	}

	private void OnVolEnd() {
	}

	/**
	 * Adds the finished drag's offset into the stored offset, so the next pan starts from where
	 * this one ended.
	 */
	private void OnPanEnd(int idx) {
		mVout[idx].lastxoff += mVout[idx].mxoffset;
		mVout[idx].lastyoff += mVout[idx].myoffset;
		mVout[idx].mxoffset = 0;
		mVout[idx].myoffset = 0;
	}

	/**
	 * Marks a drag and sends the offset from the start point to pan, volume or brightness, chosen
	 * by where the finger first landed.
	 */
	private void OnDrag(float x, float y, int idx) {
		IsDraged = true;
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else if (!mRenderManager.native_working[idx]) {
			return;
		}

		switch (IsInRect(idx)) {
		case 0:
			OnPan(x, y, idx);
			break;
		case 1:
			OnVol(x, y);
			break;
		case 2:
			OnBrightness(x, y);
			break;
		default:
		}
	}

	/**
	 * Moving up by 250 pixels raises the brightness captured at touch down by 0.5; the result
	 * stays between 0.004 and 1 and applies only to this window.
	 */
	private void OnBrightness(float x, float y) {
		tempBrightness = currentBrightness - y / 500;
		if (tempBrightness > 1.0f) {
			tempBrightness = 1.0f;
		}
		if(tempBrightness < 0.004f)
		{
			tempBrightness = 0.004f;
		}
		setBrightness(OV780wifi.this, tempBrightness);
	}

		/**
		 * Moving up by 200 pixels with a maximum of 15 gives (int)(-0.5 * 15) = -7, so the volume
		 * captured at touch down rises by 7, kept between 0 and the maximum.
		 */
		private void OnVol(float x, float y) {
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		tempVolume = currentVolume - (int) ((y / 400) * maxVolume);
		if (tempVolume > maxVolume)
			tempVolume = maxVolume;
		if (tempVolume < 0)
			tempVolume = 0;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);
	}

		/**
		 * Horizontal movement is negated and vertical movement kept as is before the renderer gets
		 * them; the offset is relative to the drag start until OnPanEnd stores it.
		 */
		private void OnPan(float x, float y, int idx) {
		mVout[idx].mxoffset = -x;
		mVout[idx].myoffset = y;
		mVout[idx].IsPan = true;
	}

	// Left edge adjusts brightness, right edge volume, the rest pans
	private int IsInRect(int idx) {
		// Zones are fractions of the renderer's surface width; touches are measured from where the
		// finger first landed, not where it is now.
		if (start.x < 0.1 * mVout[idx].surfaceWidth) {
			return 2;
		} else if (start.x > 0.9 * mVout[idx].surfaceWidth) {
			return 1;
		} else {
			return 0;
		}
	}
	/**
	 * Sets the in-progress zoom so the total, this factor times the stored zoomedscale, stays
	 * between 0.5 and twice bestRatio. With zoomedscale 1 and bestRatio 1, a pinch factor of 3 is
	 * cut to 2. Display mode 3 is used while zooming.
	 */
	private void zoomdisplay(float zoomscale, int idx) {

		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else if (!mRenderManager.native_working[idx]) {
			return;
		}

		
		lastscale = zoomscale;
		mVout[idx].zoomscale = zoomscale;
		if ((lastscale * mVout[idx].zoomedscale) < 0.5f) {
			mVout[idx].zoomscale = 0.5f / mVout[idx].zoomedscale;
		}
		if (lastscale * mVout[idx].zoomedscale > mVout[idx].bestRatio * 2.0f) {
			mVout[idx].zoomscale = mVout[idx].bestRatio * 2.0f / mVout[idx].zoomedscale;
		}
		mVout[idx].dispmode = 3;
		mVout[idx].chgdispmode = true;
	}

	/**
	 * Resets lastscale at the start of a pinch when the relevant slot is decoding.
	 */
	private void beginzoom(int idx) {
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else if (!mRenderManager.native_working[idx]) {
			return;
		}

		lastscale = 1.0f;
	}

	/**
	 * Folds the in-progress factor into zoomedscale and resets it to 1, so a pinch to 2 from
	 * zoomedscale 1.5 leaves zoomedscale 3.
	 */
	private void endzoom(int idx) {
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else if (!mRenderManager.native_working[idx]) {
			return;
		}

		mVout[idx].zoomedscale *= mVout[idx].zoomscale;
		mVout[idx].zoomscale = 1.0f;

	}

	/**
	 * Volume and brightness at touch down; drags change values relative to these, not to the last
	 * value set.
	 */
	public int currentVolume;
	private AudioManager mAudioManager;
	public int maxVolume;
	public int startVolume;
	public int tempVolume;
	public Boolean startAutoBright;
	public float startBrightness;
	public float currentBrightness;
	public float tempBrightness;
	/**
	 * Returns false when the setting cannot be read.
	 */
	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automaticBrightness = false;
		try {
			automaticBrightness = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automaticBrightness;
	}

	/**
	 * Returns the system brightness from 0 to 255, or 0 when it cannot be read.
	 */
	public static int getScreenBrightness(Activity activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	/**
	 * Changes only this window's brightness, not the system setting.
	 */
	public static void setBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);

	}

	/**
	 * Writes the system brightness mode, which needs permission to write system settings.
	 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void startAutoBrightness(OnClickListener ButtonLis, Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	


	/**
	 * Calls the hotspot methods of WifiManager through reflection, since they are not part of its
	 * public API.
	 */
	public static class WifiApManager {
		public static final int WIFI_AP_STATE_FAILED = 4;
		private final WifiManager mWifiManager;

		public WifiApManager(Context context) {
			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		/**
		 * When enabling, station Wi-Fi is switched off before the hotspot is requested. Any
		 * reflective failure or exception gives false.
		 */
		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			try {
				if (enabled) {
					mWifiManager.setWifiEnabled(false);
				}
				Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
						boolean.class);
				return (Boolean) method.invoke(mWifiManager, config, enabled);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Any failure gives WIFI_AP_STATE_FAILED, so callers see a state that is neither enabled
		 * nor disabled.
		 */
		public int getWifiApState() {
			try {
				Method method = mWifiManager.getClass().getMethod("getWifiApState");
				return (Integer) method.invoke(mWifiManager);
			} catch (Exception e) {
				return WIFI_AP_STATE_FAILED;
			}
		}

		public void SetWifiEnabled(boolean enable) {
			mWifiManager.setWifiEnabled(enable);
		}
	}

	/**
	 * Handles a device broadcast: a known address only refreshes its countdown, a new one goes
	 * into the first free entry, and nothing happens when all eight are taken.
	 */
	private class infoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "receiver recv new bd");
		
			
			Bundle bundle = intent.getExtras();
			String str_ip = bundle.getString("ipaddr");
			String str_name = bundle.getString("name");
			int avol = bundle.getInt("avol");
			int i;

			// Address matching is by exact string; entries unlinked by devBeginDecoding or
			// CheckLinkLost have no address, so their device is added again as new.
			for (i = 0; i < 8; i++) {
				if (devinfo[i].ipaddr != null) {
					if (devinfo[i].ipaddr.equals(str_ip)) {
						devinfo[i].online = 10;
						return;
					}
				}
			}

			for (i = 0; i < 8; i++) {
				if (devinfo[i].ipaddr == null) {
					break;
				}
			}
			if (i >= 8) {
				Log.d(TAG, "devinfo list full");
				return;
			}

			devinfo[i].ipaddr = str_ip;
			devinfo[i].name = str_name;
			devinfo[i].avol = avol;
			devinfo[i].online = 10;
			// The highest index only grows here; checkonline lowers it when entries drop out.
			presentTotalCameraNum = Math.max(presentTotalCameraNum, i);

			devinfo[i].button.setBackgroundResource(R.drawable.button_webcam_connect);
		}
	}

	/**
	 * Sends to the selected slot only, and drops the data silently while that slot is not
	 * decoding.
	 */
	public void sendUDC(byte[] barr, int length) {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			nativeUDC2(barr, length, idx);
		}
	}

	/**
	 * Alternates between the two commands on each press while the selected slot is decoding; the
	 * first press sends the one ending in 0.
	 */
	public void sendRecToDisk() {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			String strcmd;
			if (1 == nLastRecToDisk) {
				strcmd = "09000001RECTODISK0";
				nLastRecToDisk = 0;
			} else {
				strcmd = "09000001RECTODISK1";
				nLastRecToDisk = 1;
			}

			byte[] bytecmd = strcmd.getBytes();
			sendUDC(bytecmd, bytecmd.length);
		}
	}

	/**
	 * Toggles local recording on the selected slot. Starting names an .avi file after the current
	 * time, in the same pattern as snapshots, and resets the slot's clock; stopping hides the logo
	 * again.
	 */
	public void recoding() {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
			} else {
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH) + 1;
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
				mSecond = c.get(Calendar.SECOND);
				StringBuilder sb = new StringBuilder();
				sb.append("/DCIM/").append(mYear).append("-");
				if (mMonth < 10)
					sb.append(0);
				sb.append(mMonth).append("-");
				if (mDay < 10)
					sb.append(0);
				sb.append(mDay).append("_");
				if (mHour < 10)
					sb.append(0);
				sb.append(mHour).append("-");
				if (mMinute < 10)
					sb.append(0);
				sb.append(mMinute).append("-");
				if (mSecond < 10)
					sb.append(0);
				sb.append(mSecond).append(".avi");
				localsavestart2(Environment.getExternalStorageDirectory() + sb.toString(), idx);
				mRecHour[idx] = mRecMinute[idx] = mRecSecond[idx] = 0;
				mRenderManager.IsRecording[idx] = true;
				ShowRecLogo(idx);
			}
		}
	}

	/**
	 * In grid layout the slot's own logo and label are used; in single layout slot 0's are used
	 * for every slot.
	 */
	private void ShowRecLogo(int idx) {
		if (mRenderManager.IsRecording[idx]) {
			if (mRenderManager.LayoutMode == 0) {
				reclogoButton[idx].setVisibility(View.VISIBLE);
				rectime[idx].setText("00:00:00");
			} else {
				reclogoButton[0].setVisibility(View.VISIBLE);
				rectime[0].setText("00:00:00");
			}
		} else {
			if (mRenderManager.LayoutMode == 0) {
				reclogoButton[idx].setVisibility(View.GONE);
				rectime[idx].setText("");
			} else {
				reclogoButton[0].setVisibility(View.GONE);
				rectime[0].setText("");
			}
		}
	}

	/**
	 * Adds one second per tick and carries into minutes and hours, so 00:00:59 becomes 00:01:00.
	 * Each field is padded to two digits, and hours past 99 simply show more digits.
	 */
	protected void updateRectime(int idx) {
		if (mRenderManager.IsRecording[idx]) {
			mRecSecond[idx]++;
			if (mRecSecond[idx] == 60) {
				mRecSecond[idx] = 0;
				mRecMinute[idx]++;
				if (mRecMinute[idx] == 60) {
					mRecMinute[idx] = 0;
					mRecHour[idx]++;
				}
			}
			StringBuilder sb = new StringBuilder();

			if (mRecHour[idx] < 10)
				sb.append(0);
			sb.append(mRecHour[idx]).append(":");
			if (mRecMinute[idx] < 10)
				sb.append(0);
			sb.append(mRecMinute[idx]).append(":");
			if (mRecSecond[idx] < 10)
				sb.append(0);
			sb.append(mRecSecond[idx]);
			if (mRenderManager.LayoutMode == 0) {
				rectime[idx].setText(sb.toString());
			} else {
				rectime[0].setText(sb.toString());
			}
		}
	}

	/**
	 * Toggles between grid and single layout for the selected slot and stops its recording either
	 * way. While the slot is decoding, it changes the resolution and blocks the main thread until
	 * the new frame size arrives; if that never happens, it returns without changing layout.
	 */
	public void doSwitch() {
		int i;
		int j;
		int idx = mRenderManager.curIdx;
		if (mRenderManager.LayoutMode == 0) {
			for (i = 0; i < MAX_CAM_NUM; i++) {
				if (i != idx) {
					// Stops every other slot and unlinks devices streaming anywhere but the
					// selected slot, since single layout shows only one stream.
					endDecoding(i);
					
					for (j = 0; j < 8; j++)
					{
						if (devinfo[j].IsOnRender && devinfo[j].RenderIdx != idx) {
							devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
							devinfo[j].ipaddr = null;
							devinfo[j].online = 10;
							devinfo[j].IsOnRender = false;
							devinfo[j].RenderIdx = -1;
						}
					}
				}
				
				mGLView[i].setVisibility(View.INVISIBLE);
				
			}
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
			}
			if (mRenderManager.native_working[idx])
			{
				// Steps up until res_index is at least 1, the 640 by 240 entry.
				while (res_index < 1) {
					ResInc();
				}
				timeout = 50;
				// Wait for the stream to switch to the new resolution; give up after 5 s
				boolean resized = false;
				do {
					if (mVout[idx].frameWidth == 640 && mVout[idx].frameHeight == 240) {
						resized = true;
						break;
					}
					SystemClock.sleep(100);
				} while (--timeout != 0);
				if (!resized) {
					return;
				}
			}
			// Copies the selected slot's last frame and size into view 4 so it shows the stream
			// right away.
			mGLView[4].setVisibility(View.VISIBLE);
			if (mRenderManager.native_working[idx]) {
				mVout[4].frameWidth = mVout[idx].frameWidth;
				mVout[4].frameHeight = mVout[idx].frameHeight;
				mVout[4].image = mVout[idx].image;
				mVout[4].mustInit = true;
			}
			mRenderManager.LayoutMode = 1;
		} else {
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
			} 
			
			if (mRenderManager.native_working[mRenderManager.curIdx])
			{
				// Steps down to index 0, the 320 by 240 entry used in grid layout.
				while (res_index > 0) {
					ResDec();
				}
			timeout = 50;		
			
				boolean resized = false;
				do {
					// Only the width is checked here, against view 4's frame, which setVoutSize
					// keeps updating while the layout is still single.
					if (mVout[4].frameWidth == 320) {
						resized = true;
						break;
					}
					SystemClock.sleep(100);
				} while (0 != --timeout);
				if (!resized) {
					return;
				}
			}
			
			mGLView[4].setVisibility(View.INVISIBLE);
			for (i = 0; i < MAX_CAM_NUM; i++) {
				mGLView[i].setVisibility(View.VISIBLE);
			}
			// In grid layout all four views are shown again, but only the selected slot is still
			// decoding.
			mRenderManager.LayoutMode = 0;
		}
	}
	
	private native String nativeGetString();

	private native void nativeInit();

	private native void nativeExit();

	private native void nativeSetZoom(int value);

	private native int nativeStringChanged();

	private native void nativeSetBitrate(int value);

	private native void nativeSetRes(int width, int height);

	private native void nativeSetFrmrate(int value);

	private native void nativeStart(String ipaddr);

	private native int nativeUpdate();

	private native int teststring(int col, int row);

	private native int nativelinklost();

	private native void localsavestart(String absoFilePath);

	private native void localsavestop();


	private native String nativeGetString2(int idx);

	/**
	 * The indexed variants take a slot number. devBeginDecoding calls nativeInit3 and then
	 * nativeStart3 through startDecoding, and endDecoding ends the slot with nativeExit2.
	 */
	private native void nativeInit3(int idx);

	private native void nativeSetZoom2(int value, int idx);

	private native int nativeStringChanged2(int idx);

	private native void nativeSetBitrate2(int value, int idx);

	private native void nativeSetRes2(int width, int height, int idx);

	private native void nativeSetFrmrate2(int value, int idx);

	private native void nativeStart3(String ipaddr, int idx);

	private native int nativelinklost2(int idx);

	private native void localsavestart2(String absoFilePath, int idx);

	private native void localsavestop2(int idx);

	private native void nativeExit2(int idx);

	private native void nativeSetSaturation2(int value, int idx);

	private native void nativeSetBrightness2(int value, int idx);

	private native void nativeSetContrast2(int value, int idx);

	private native void nativeSetFlipmirror2(int value, int idx);

	private native void nativeSetInfrared2(int value, int idx);

	private native void nativeUDC2(byte[] data, int length, int idx);

	private native void nativeSetSaturation(int value);

	private native void nativeSetBrightness(int value);

	private native void nativeSetContrast(int value);

	private native void nativeSetFlipmirror(int value);

	static {
		// A failed load is only logged, so the first call to any native method then throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("wifi");
		} catch (UnsatisfiedLinkError ulink) {
			Log.i("HVnative====", "Can not load library");
			ulink.printStackTrace();
		}
	}

}
