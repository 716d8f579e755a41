/*
 * Runs two worker threads in a background service to detect the "WIFI_AVIN" camera network and
 * bring up the OV780wifi viewer activity. WifiProc_thread polls every two seconds. It checks which
 * task is in front and whether that network is connected or can be joined from a saved
 * configuration, and it records in mNeedPopuWindow whether the viewer should be opened.
 * recv_thread listens on UDP port 3000 for 32-byte announcements and turns each accepted one into
 * a broadcast intent. It also starts the viewer whenever the polling thread has set that flag.
 * onDestroy stops both threads by interrupting them and closing the socket.
 */
package meltenor.cam.wifiavin;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.format.Time;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

/**
 * a background service to find wifi device, open car-back-view
 */
public class PopuWindow extends Service {
	/**
	 * Thread running trecv, the UDP receiver; interrupted in onDestroy.
	 */
	private Thread mThread;
	private recv_thread trecv;
	/**
	 * numRunning of the front task, overwritten on each poll by PopuWindow_getTopActivity.
	 */
	private int mRunningCount = 0;
	private WifiAdmin mWifiAdmin;
	/**
	 * Sent as the bBackview extra of every broadcast; reset to false on bind failure, receive
	 * failure, wrong-length packets and packets whose header does not match.
	 */
	private Boolean bBackViewUDP = false;
	private static final String nullText = null;
	/**
	 * Written by PopuWindow_SaveOldWifi and read by PopuWindow_SetOldWifi, which reconnects only
	 * if a saved configuration has exactly this SSID string.
	 */
	private String old_ssid;
	/**
	 * Written by the polling thread in PopuWindow_main_proc and read by the UDP thread before it
	 * launches the viewer, so the two threads communicate through it.
	 */
	private boolean mNeedPopuWindow = false;
	private Thread mWifiProcThread;
	private WifiProc_thread tWifiProcRecv;
	private boolean connect_flag = false;
	/*Myapp Exit Status Message*/
	private static final int DLG_STATUS_EXITING = 1;
	/**
	 * Status codes returned by PopuWindow_getTopActivity and compared in PopuWindow_main_proc.
	 */
	private static final int DLG_STATUS_EXITED = 2;
	private static final int DLG_STATUS_RUNNING = 3;
	private static final String TAG = "PopuWindow";
	
	/* 车后摄像头和驾驶员摄像机区分UDP */
	private static final int CAR_BACK = 0;
	private static final int CAR_DRIVER = 1;
		
	/*背景服务生命周期函数start */
	/**
	 * Called when a client binds to the service.
	 * @param intent The intent used to bind to this service.
	 * @return null, binding is not supported.
	 */	
	@Override
	public IBinder onBind(Intent intent) {
		Logd(TAG, "Service bind");
		return null;
	}
		
	
	/**
	 * Called when all clients have unbound from the service.
	 * @param intent The intent that was used to bind to this service.
	 * @return false, onRebind is not requested.
	 */	
	@Override
	public boolean onUnbind(Intent intent) {
		Logd(TAG, "Service unbind");
		super.onUnbind(intent);
		return false;
	}
    
	
	/**
	 * Lifecycle: onCreate() method is called when the background service of the first use.
	 */	
	@Override
	public void onCreate() {
		Logd(TAG, "Service create");
		super.onCreate();		
		// Created before either thread starts because the polling thread calls into mWifiAdmin on
		// its first pass.
		mWifiAdmin = new WifiAdmin(PopuWindow.this);
		
		trecv = new recv_thread();		
		mThread = new Thread(trecv);
		mThread.start();
	
		tWifiProcRecv = new WifiProc_thread();		
		mWifiProcThread= new Thread(tWifiProcRecv);
		mWifiProcThread.start();

	}	
	
	/**
	 * Lifecycle: The background service startup.
	 */	
	@Override
	public void onStart(Intent intent, int startId) {
		Logd(TAG, "Service start");
		super.onStart(intent, startId);
	}
	
    @Override
    public void onDestroy() {
        Logd(TAG, "Service destroy");
        // Interrupting alone does not wake a thread blocked in DatagramSocket.receive; closing the
        // socket makes receive throw, which ends the inner loop so the interrupt flag is then
        // seen.
        mThread.interrupt();    
        mWifiProcThread.interrupt();
        trecv.close();
        super.onDestroy();
    }
	/*The background service lifecycle functions end*/
	
    /*
     * print something need to know
     */
    private void Logd(String tag, String msgs){
		String nmsg = tag+" "+msgs;
		System.out.println(nmsg);
    }
    
    /**
     * Get back cam udp message
     * @return
     */
    private Boolean PopuWindow_Cam_GetBack_UDP(){
        return this.bBackViewUDP;
    }
    /**
     * Clear backview status when popuwindow activity is stopped.
     */
    private void PopuWindow_Cam_Clear_CarBack_status(){
        bBackViewUDP = false;
    }
    
    
    /**
     * Accepts the bare and the double-quoted form, because Android stores WifiConfiguration SSIDs
     * in quotes while scan results carry them bare.
     */
    private Boolean PopuWindow_isMyWifi(String strSSID){
    	String WIFI_SSID = "WIFI_AVIN";
    	String WIFI_SSIDA =  "\"WIFI_AVIN\"";
		if((WIFI_SSID.compareTo(strSSID)==0)||(WIFI_SSIDA.compareTo(strSSID)==0)){
			return true;
		}
		else
			return false;    	
    }
    private Boolean PopuWindow_CurrentWifiIsMyWifi(){
		Boolean boolRet = false;
    	
    	// Calls getConnectInfo before reading getSSID; a null SSID is treated as no connection and
    	// yields false.
    	mWifiAdmin.getConnectInfo();
    	if(mWifiAdmin.getSSID()==null){
    		Logd(TAG,"no wifi is connected!");
    	}
    	else{
    		Logd(TAG,mWifiAdmin.getSSID());
    		boolRet = PopuWindow_isMyWifi(mWifiAdmin.getSSID());
    		if(boolRet){
    			Logd(TAG,"My wifi is connected!");
    		}
    	}
    	return boolRet;
    
    }
	/**
	 * Returns false on every path; only the old_ssid side effect matters.
	 */
	private Boolean PopuWindow_SaveOldWifi(){
		Boolean boolRet = false;
	
		old_ssid = mWifiAdmin.getSSID();
	
		Logd(TAG,"save old ssid:"+old_ssid);
		
		return boolRet;
	}
	private void PopuWindow_SetOldWifi(){
		Logd(TAG,"connect old ssid");
		if(old_ssid!=null){
			int nIdx = PopuWindow_ScanOneSSidInConfigure(old_ssid);
			if(nIdx>=0){	
				PopuWindow_ConnectWifi(nIdx);
			}
		}
	}
    
    /**
	 * 寻找是否有我想要的无线网
	 * @return -1 无我想要的，其他为我想要的网络
	 */
    //This function return -1 is it is not my wifi
    private int PopuWindow_MyWifiCanScanInConfigure(){
    	// The returned index refers to the getConfiguration list and is what
    	// PopuWindow_ConnectWifi expects.
    	List<WifiConfiguration> wifiConfig = mWifiAdmin.getConfiguration();
    	int nIx = -1;
    	
    	Logd(TAG,"PopuWindow scan wifi if configure... ");
    	for(int i=0;i<wifiConfig.size();i++){
    		if(PopuWindow_isMyWifi(wifiConfig.get(i).SSID)){
    			Logd(TAG,"My wifi is configure!");
    			nIx =i;
    			break;
				
    		}
    	}  
    	return nIx;
    }
 
     private int PopuWindow_ScanOneSSidInConfigure(String strSSID){
    	List<WifiConfiguration> wifiConfig = mWifiAdmin.getConfiguration();
    	int nIx = -1;
    	
    	Logd(TAG,"PopuWindow scan wifi if configure... ");
    	for(int i=0;i<wifiConfig.size();i++){
    		// Exact comparison, so strSSID must use the same quoting as the stored configuration.
    		if((strSSID.compareTo(wifiConfig.get(i).SSID)==0)){
    			Logd(TAG,"My wifi is configure!");
    			nIx =i;
    			break;
				
    		}
    	}  
    	return nIx;
    }

    private boolean PopuWindow_ConnectWifi(int nIndex){
    return	mWifiAdmin.connetionConfiguration(nIndex);
   }
    /**
	 * 扫描所有网络，寻找是否有我想要的网络
	 * @return -1 未扫到，其他为扫到的网络序号
	 */
    //This function return -1 is it is not my wifi
    private int PopuWindow_MyWifiCanScan(){
        int nIx = -1;
        mWifiAdmin.startScan();
        List<ScanResult> wifiScanList = mWifiAdmin.getWifiList();
        if (wifiScanList != null) {
        	int i =0; 
        	for(i = 0; i < wifiScanList.size(); i++){
            	if(PopuWindow_isMyWifi(wifiScanList.get(i).SSID)){
					Logd(TAG,i+"My wifi is can scan!");
					nIx =i;
					break;
            	} 
            }//end for
		}
    	return nIx;
    }
    
    private void PopuWindow_SetNeedOpenDialog(boolean bOpen){
       mNeedPopuWindow= bOpen;
 }
    
    private boolean PopuWindow_NeedOpenDialog(){
       return mNeedPopuWindow;
    }

    private void  PopuWindow_OpenDialog(){
	    Logd(TAG,"begin open view dlg!  --- ");	
	     Intent intent = new Intent();
	     intent.setClassName("meltenor.cam.wifiavin","meltenor.cam.wifiavin.OV780wifi");
	    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
    private int  PopuWindow_getTopActivity(){
        // getRunningTasks(1) returns at most the single most recent task.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
                .getRunningTasks(1);

        String packageName = "meltenor.cam.wifiavin";
        int nRet = -1;
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
        	mRunningCount = runningTaskInfos.get(0).numRunning;
	            
        	if (packageName.equals(runningTaskInfos.get(0).topActivity
        			.getPackageName())) {
        		// Our package on top with zero running activities counts as exiting, with some as
        		// running; another package on top, or no task info, counts as exited.
        		if(0 == mRunningCount){
			        Logd(TAG,"PopuWindow MyApp is exiting now!");
		            	nRet = DLG_STATUS_EXITING;
		        }
			      else{
			          Logd(TAG,"MyApp is running now");
			          nRet = DLG_STATUS_RUNNING;
			         
		        }
	        }
			else{
			        Logd(TAG,"MyApp has been exited!");
			        nRet = DLG_STATUS_EXITED;
			}
		}
        else{
        	Logd(TAG,"MyApp null!");
        	nRet = DLG_STATUS_EXITED;
        }
	   
	return nRet;
    }
    /**
     * Example: status EXITED and the device is on WIFI_AVIN, so the flag is set. If the device is
     * on another network, WIFI_AVIN shows in the scan and is saved at configuration index 2, the
     * code connects to index 2 and sets the flag only if that call returns true. If the network is
     * neither connected nor visible, the flag keeps its previous value.
     */
    private void PopuWindow_main_proc(){
    	int nExitStatus = PopuWindow_getTopActivity();
    	/*Myapp is running*/
    	if(DLG_STATUS_RUNNING== nExitStatus){
    	      Logd(TAG,"app is running........");
    	     PopuWindow_SetNeedOpenDialog(false);
    	/*Myapp is not running*/
    	}else{
	        
	         if(PopuWindow_CurrentWifiIsMyWifi()){
	        	  	Logd(TAG,"is my wifi");
	        	    
	          	  // In this branch the status is always EXITING or EXITED, because
	          	  // PopuWindow_getTopActivity returns only the three codes, so this test always
	          	  // passes.
	          	  if(DLG_STATUS_EXITED==nExitStatus||DLG_STATUS_EXITING==nExitStatus){

	                        Logd(TAG,"my app exit or exiting");
		                PopuWindow_SetNeedOpenDialog(true);
	        		 }
	          }
	          else{
	        		Logd(TAG,"no my wifi!");

                        if(PopuWindow_MyWifiCanScan()>=0){
                            int nIdx = PopuWindow_MyWifiCanScanInConfigure();
                            if(nIdx>=0){		    
	            	    boolean bRet = PopuWindow_ConnectWifi(nIdx);
	            	    if(bRet==true){
	                    	if(DLG_STATUS_EXITED==nExitStatus||DLG_STATUS_EXITING==nExitStatus){
	                    		PopuWindow_SetNeedOpenDialog(true);
	                    	}   
	
	            	    }
	            	    else{
	            	   	    Logd(TAG,"connect wifi error!");
	            	    return;
	            	    }
	        	    }
	            }
	         }
	          
    	}
	
	}
    private void PopuWindow_sleep_ms(int ms){
		try {
                        Thread.sleep(ms);
			} catch (InterruptedException e1) {
			
                    e1.printStackTrace();
                    // Thread.sleep clears the interrupt flag when it throws, so it is set again
                    // here for the while loop in WifiProc_thread.run to see it and stop.
                    Thread.currentThread().interrupt();
		}
    }
    
    /**
	 * 获取当前系统时间
	 * @param 无
	 * @return 无
	 */
    private void PopuWindow_gettime(){
		// Time.month is zero-based, so January is logged as 0.
		Time t=new Time("GMT+8"); // 加上Time Zone资料。
		t.setToNow(); // 取得系统时间。
		int year = t.year; 
		int month = t.month; 
		int date = t.monthDay;
		int minute = t.minute;
		int hour = t.hour; // 24小时制
		int second =t.second;
		Logd(TAG,"当前时间为：" + year +"年 "+ month +"月 "+ date +"日 "+  hour +"时 "+  minute +"分 "+ second +"秒");
		
    }
    
   /**
 	 * wifi检查线程类，每2秒检查一次无线网和程序状态
 	 * 
 	 */
	
  class WifiProc_thread implements Runnable{

	  public void OnCreate() {

	  }
		public void close(){
			Logd(TAG,"PopuWindow check_thread colse");
		}
		
		
		public Boolean GetCamStatus(){
			Boolean boolRet = false;					
			return boolRet;
		}
		
	@Override
	public void run() {
	
		// Sleeps before each check, so the first check happens about two seconds after the service
		// is created.
		while (!Thread.currentThread().isInterrupted()) {
		   	PopuWindow_sleep_ms(2000);   
		   	PopuWindow_main_proc();
		   }
		   
		   Logd(TAG,  "PopuWindow Service recv interrupted");				
	}
}

	/**
	 * udp socket服务接收线程类
	 */
	class recv_thread implements Runnable {
		private DatagramSocket udpSocket;
		/**
		 * The false path substitutes a fixed header and a fixed address in place of received data.
		 */
		private Boolean useudp = true;
		public void OnCreate() {

		}
		public void close(){
			if(useudp){udpSocket.close();}
		}
		@Override
		public void run() {
			Logd(TAG," thread start");
			while (!Thread.currentThread().isInterrupted()) { 
				udp_get();
			}
			Logd(TAG,  "PopuWindow Thread error!");

		}
		
		public void udp_get(){
			// A multicast lock lets the Wi-Fi driver pass broadcast and multicast packets that it
			// would otherwise filter to save power.
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiManager.MulticastLock multicast;
			multicast=wm.createMulticastLock("test wifi");
			Logd(TAG," thread start");
			bBackViewUDP = false;
			while (!Thread.currentThread().isInterrupted()) {
				try {
					if (useudp) {
						// If binding port 3000 fails, udp_get returns, and run calls it again
						// straight away while the thread is not interrupted.
						udpSocket = new DatagramSocket(3000);
					}
				} catch (Exception e) {
					Logd(TAG,  "udp error:11Service cannot bind p2000");
					bBackViewUDP = false;
					return;
				} 
				byte[] message = new byte[1024];// 接受信息  
				DatagramPacket dataPacket = new DatagramPacket(message, message.length);
				
				
				
				// Acquired once per socket and released in the catch block along with closing that
				// socket.
				multicast.acquire(); 
				Logd(TAG,  "++++++++acquire"); 
				while (true) {
					
					try{
						if (useudp) {
							// Blocks until a packet arrives; the same buffer and packet are
							// reused, and getLength reflects the latest packet.
							udpSocket.receive(dataPacket); // 接收数据包
						} else {
							Thread.sleep(500);
						}
						Logd(TAG,  "....." + dataPacket.getLength() * 23);
					}
					catch (Exception e) {
						Logd(TAG,  "error:22");
						e.printStackTrace();
						Logd(TAG,  "error:33");
						bBackViewUDP = false;
						multicast.release();
						Logd(TAG,  "++++++++release");
						if (useudp) {
							udpSocket.close();
						}
						break;
					}

					
					if (useudp) {
						// Only packets of exactly 32 bytes are parsed; any other length is
						// skipped.
						if (32 != dataPacket.getLength()) {
							bBackViewUDP = false;
							continue;
						} 
					}
					else{
						    message[0]=0x6c;
							message[1]=0x75;
							message[2] = 0x7a;
							message[3]=0x68;
						}			
					// A packet is accepted when byte 0 matches and at least one of bytes 1 to 3
					// matches.
					if( ( (message[0] == 0x6c) &&((message[1]==0x75)||(message[2] == 0x7a)||(message[3]==0x68))) )
					{						
						Intent intent = new Intent();
						intent.setAction("com.example.OV780wifi.devbd1");
						if (useudp) {
							// Bytes 4 to 7 form a dotted IPv4 string; the mask turns a signed byte
							// such as -64 into 192.
							intent.putExtra("ipaddr", String.format("%d.%d.%d.%d",
									message[4] & 0x00ff, message[5] & 0x00ff,
									message[6] & 0x00ff, message[7] & 0x00ff));
						} else {
							/* 
							 * static ip
							 */
							 intent.putExtra("ipaddr",String.format("%d.%d.%d.%d", 192, 168, 72, 173));							
						}
						Logd(TAG,  "can work");						
						int name_len = 0;
						// The name is read from bytes 8 to 23 and ends at the first zero byte. For
						// example, bytes 8, 9, 10 of 'A', 'B', 0 give a length of 2, and 16
						// non-zero bytes give 16.
						for (name_len = 0; name_len < 16; ++name_len) {
							if (message[name_len + 8] == 0)
								break;
						}
						byte[] name = new byte[name_len];
						for (int i = 0; i < name_len; ++i) {
							name[i] = message[i + 8];
						}
						// Decoded with the platform default charset.
						intent.putExtra("name", new String(name));
						// Big-endian unsigned 16-bit value from bytes 24 and 25; for example, 0x01
						// and 0x2C give 300.
						int avol = (message[24] & 0xff) << 8 | message[25] & 0xff;
						intent.putExtra("avol", avol);
						intent.putExtra("bBackview", bBackViewUDP);
						sendBroadcast(intent);
						// While the flag stays set, every accepted packet starts the viewer again;
						// the flag is cleared only when the polling thread next sees the app
						// running on top.
						if(PopuWindow.this.PopuWindow_NeedOpenDialog()){
							PopuWindow.this.PopuWindow_Cam_Clear_CarBack_status();
							PopuWindow.this.PopuWindow_OpenDialog();
					}
	
					} else {
						bBackViewUDP = false;
					}
				}
			


			}							
		}					
}
  public void usr_ack_handler_cb(byte[] buf, int len) {
		  // Decodes the whole array with the default charset and logs it after a fixed prefix.
		  String str = new String(buf);
		  Logd(TAG,  "user ack handler called ");					

	      String strmsg = "aaaaaa";
	      Logd(TAG,  strmsg+str);					
  }

}
