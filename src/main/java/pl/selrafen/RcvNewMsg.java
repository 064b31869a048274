/*
 * Handles new-message broadcasts by storing the unread count and the sender name in shared AppData
 * statics. It then shows the count in the given header view and notifies the optional listener.
 */
package pl.selrafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import net.zalsarix.util.Log;

public class RcvNewMsg extends BroadcastReceiver {

	private static final String LOG_TAG = "RcvNewMsg";

	private TextView tvHeadMsg = null;
	
	public RcvNewMsg(TextView tvHeadMsg) {
		this.tvHeadMsg = tvHeadMsg;
	}

	@Override
	public void onReceive(Context ctx, Intent i) {

		Log.v(LOG_TAG, "onReceive");

		AppData.sCountMsg = i.getStringExtra("pm_new_count");
		// Missing extras become "0" and the empty string, so the header never shows null.
		if (AppData.sCountMsg == null) AppData.sCountMsg = "0";

		AppData.sNewMsgFrom = i.getStringExtra("user_name");
		if (AppData.sNewMsgFrom == null) AppData.sNewMsgFrom = "";
		
		if (tvHeadMsg != null) tvHeadMsg.setText(AppData.sCountMsg);
		
		if (mListener != null) mListener.onIncomingMsgListener();
	}
	
    public interface OnIncomingMsgListener {
        public void onIncomingMsgListener();
    }
    
	/**
	 * Optional callback that onReceive invokes after updating AppData; it can be set or replaced
	 * at any time after construction.
	 */
	private OnIncomingMsgListener mListener = null;
	
	public void setIncomingMsgListener(OnIncomingMsgListener listener) {
		mListener = listener;
	}
}
