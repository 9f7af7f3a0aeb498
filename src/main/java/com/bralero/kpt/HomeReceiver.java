/*
 * Turns a Home key press into an app-wide broadcast. On ACTION_CLOSE_SYSTEM_DIALOGS whose "reason"
 * extra is "homekey", it sends an empty Intent with a fixed custom action. Other reasons, such as
 * recent apps or global actions, are ignored.
 */
package com.bralero.kpt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HomeReceiver extends BroadcastReceiver {
	final String SYSTEM_DIALOG_REASON_KEY = "reason"; 
	final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions"; 
	final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"; 
	final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"; 
	
	@Override  
    public void onReceive(Context context, Intent intent) {  
  
            String action = intent.getAction();  
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){  
                         String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);  
                         // The null check comes first, so a missing extra is skipped instead of
                         // throwing. Only the home-key reason leads to a broadcast.
                         if(reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){  
                        	 
                        	 Intent tmpIntent = new Intent();
                        	 tmpIntent.setAction("com.htc.pay.receiver");
                        	 context.sendBroadcast(tmpIntent);
                         }    
            }  
    }  
  
}
