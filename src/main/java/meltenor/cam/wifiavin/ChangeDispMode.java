/*
 * Click handler that switches the activity's display mode on any click.
 */
package meltenor.cam.wifiavin;

import android.view.View;

class ChangeDispMode  implements android.view.View.OnClickListener{
	public void onClick(View v)
	{
		OV780wifi.getActivityContext().changeDispMode();	
	}
}
