/*
 * Exposes the extension's four functions to the AIR runtime by name and keeps process-wide state
 * in statics. initProperty, reached through initApp, reads config.properties from the app's assets
 * as UTF-8 into properties. getProperty reads that field directly, so a successful initProperty
 * has to come first. checkAppIsRuning tells whether a package owns the top activity of the most
 * recent running task.
 */
package com.daltalin.context;

import android.app.ActivityManager;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.daltalin.funs.InitApp;
import com.daltalin.funs.SaveTaskInfo;
import com.daltalin.funs.ShowUpGradeTips;
import com.daltalin.funs.StartService;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigContext extends FREContext
{
	public enum EVENTS
	{
		upGradeSelected
	}

	public static Properties properties;

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("initApp", new InitApp());
		functions.put("startService", new StartService());
		functions.put("saveTaskInfo", new SaveTaskInfo());
		functions.put("showUpGradeTips", new ShowUpGradeTips());
		return functions;
	}

	@Override
	public void dispose()
	{
	}

	public static String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public static void initProperty(Context context)
	{
		try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("config.properties"), "UTF-8"))
		{
			Properties loaded = new Properties();
			loaded.load(reader);
			// Assigned only after load succeeds, so a missing or malformed file keeps the earlier
			// value, which is null on the first run.
			properties = loaded;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean checkAppIsRuning(Context context, String packageName)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equals(packageName);
	}
}
