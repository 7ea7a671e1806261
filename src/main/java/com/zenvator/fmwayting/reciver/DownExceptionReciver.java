/*
 * Receives a broadcast and shows a short toast with the no-SD-card warning string when the
 * intent's boolean extra keyed by ONLY_NO_SDCARD_WARN is true. A missing extra reads as false, so
 * such intents produce no toast, and onReceive keeps no state between broadcasts.
 */
package com.zenvator.fmwayting.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenvator.fmwayting.R;

public class DownExceptionReciver extends BroadcastReceiver {
	public final static String ONLY_NO_SDCARD_WARN = "ONLY_NO_SDCARD_WARN";
	
	public final static String OPEN_CLEAN_ACTIVITY = "OPEN_CLEAN_ACTIVITY";
	public final static String CONTENT_MAIN = "MAIN_CONTENT";
	
	public final static String AUTO_CLEAN= "AUTO_CLEAN";

	public final static String AUTO_CLEANED_LENGTH = "AUTO_CLEANED_LENGTH";

	public final static String AUTO_CONTENT = "AUTO_CONTENT";

	public final static String NEED_NO_SPACE_WARN = "ONLY_NO_SPACE_WARN";
	
	public static String lock = "lock";
	public static boolean OPENED = false; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean noSdCard = intent.getBooleanExtra(ONLY_NO_SDCARD_WARN, false);
		if (noSdCard) {
			Toast.makeText(context, R.string.no_sd_card_warn, Toast.LENGTH_SHORT).show();
		}
	}

}
