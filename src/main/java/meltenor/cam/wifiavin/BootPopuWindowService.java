/*
 * Starts the PopuWindow service once the boot-completed broadcast arrives; any other broadcast is
 * only logged.
 */
package meltenor.cam.wifiavin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootPopuWindowService extends BroadcastReceiver {

	private static final String TAG = "BootPopuWindow";  
	@Override
	public void onReceive(Context context, Intent intent) 
	{  
		Log.d(TAG,"BootPopuWindowstart service begin1111");
		// Calling equals on the constant means a null action simply fails the check.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) 
		{  
			//监听到开机广播消息，打开开机启动的Service   
			Logd(TAG,"BootPopuWindowstart service begin");  
			Intent intent_popuwindow=new Intent(context, PopuWindow.class);  
			context.startService(intent_popuwindow);  
            Logd(TAG,"BootPopuWindowstart service end");
		} 
	}

	/**
	 * Prints to standard output rather than through Log.d.
	 */
	private void Logd(String Tag,String text)
	{
		System.out.println(Tag + " " + text);
	}	
	

}
