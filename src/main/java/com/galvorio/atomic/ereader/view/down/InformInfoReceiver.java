/*
 * Shows a long toast with the text extra of any broadcast whose action matches, and offers a
 * shared static filter for registering and a shared static intent for sending.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

public class InformInfoReceiver extends BroadcastReceiver
{
	public static  String action = "INFORM";
	public static  String string_extra_name = "INFO";
	
	public static  IntentFilter filter = new IntentFilter(action);
	public static  Intent intent = new  Intent(action);
	
	@Override
	public void onReceive(Context context, Intent it)
	{
		String action = it.getAction();
		String  info = it.getStringExtra(string_extra_name);
		
		// The toast appears only when the action matches and the extra is present and non-empty,
		// so a null extra is skipped.
		if(InformInfoReceiver.action.equals(action) && !"".equals(info) &&  info !=  null)
		{
			Toast.makeText(context,  info, Toast.LENGTH_LONG).show();
		}
	}
	
}
