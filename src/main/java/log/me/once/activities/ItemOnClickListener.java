/*
 * Callback contract that reports a clicked view together with its item position.
 */
package log.me.once.activities;

import android.view.View;

public interface ItemOnClickListener {
    public void onItemClick(View v, int position);
}
