/*
 * Callback that list adapters invoke with the tapped view and that row's adapter position.
 */
package com.log.me.once.autofill.interfaces;

import android.view.View;

public interface RecyclerItemClickListner {
    void OnItemClick(View view, int position);

}
