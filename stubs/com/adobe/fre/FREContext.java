// Stand-in for the AIR runtime's com.adobe.fre.FREContext: the host side sets the activity and reads the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
	public Activity activity;
	public final List<String> events = new ArrayList<String>();

	public Activity getActivity()
	{
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		// Just records it; AIR sends ActionScript a StatusEvent asynchronously.
		events.add(code + " " + level);
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();
}
