/*
 * Click handler that forwards each click to the activity's doSwitch method.
 */
package meltenor.cam.wifiavin;

import android.view.View;

class surfaceListener  implements android.view.View.OnClickListener{
	public void onClick(View v)
	{
		OV780wifi.getActivityContext().doSwitch();	
	}
}
