/*
 * Saves the string from args[0] to userAccout.txt and starts the notification service. That
 * service parses the file as "<userId>|<version>".
 */
package com.daltalin.funs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.daltalin.utils.FileService;

public class StartService implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			FileService fileService = new FileService(context.getActivity());
			String userId = args[0].getAsString();
			// A write failure is only logged. The service still starts and reads whatever the file
			// holds.
			fileService.writeDataFile("userAccout.txt", userId.getBytes(), Context.MODE_WORLD_WRITEABLE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		Intent notification = new Intent();
		notification.setAction("com.daltalin.service.NotificationService");
		// Setting the package limits the action to a service inside this app.
		notification.setPackage(context.getActivity().getPackageName());
		context.getActivity().getApplicationContext().startService(notification);
		
		Log.d(InitApp.class.toString(), "--------------------------------NotificationService");
		return null;
	}
}
