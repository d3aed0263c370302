/*
 * Static entry points for the token monitor. initOTGToken stores the context and starts
 * MonitorService, and finalizeOTGToken stops it through that stored context, so init must come
 * first.
 */
package com.zenlevex.monitor;

import android.content.Context;
import android.content.Intent;

public class OTGPassToKen {

	private static Context m_context;
	
	public static void initOTGToken(Context context)
	{
		m_context = context;
		context.startService(new Intent(context, MonitorService.class));
	}
	
	public static void finalizeOTGToken()
	{
		m_context.stopService(new Intent(m_context, MonitorService.class));
	}
	
	public static boolean getIsConnect()
	{
		return MonitorService.getIsConnect();
	}
}
