/*
 * Click handler that forwards each click to the activity's recoding method.
 */
package meltenor.cam.wifiavin;

import android.view.View;

class RecListener  implements android.view.View.OnClickListener{
	public void onClick(View v)
	{
		OV780wifi.getActivityContext().recoding();	
	}
}
