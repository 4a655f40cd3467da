/*
 * Callback an adapter calls with the clicked view and its position.
 */
package log.me.once.activities;

import android.view.View;

public interface DashboardAdapterCallBack {

	public void callback(View clickedView, int position);

}
