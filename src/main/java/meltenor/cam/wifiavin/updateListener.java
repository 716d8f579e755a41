/*
 * Click handler that, on each click, refreshes the activity's status with the render manager's
 * current index.
 */
package meltenor.cam.wifiavin;

import android.view.View;

class updateListener  implements android.view.View.OnClickListener{
	public void onClick(View v)
	{
		OV780wifi activity = OV780wifi.getActivityContext();
		activity.updateStatus(activity.mRenderManager.curIdx);	
	}
}
