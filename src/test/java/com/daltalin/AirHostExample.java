/*
 * Drives the extension from a script the way the AIR runtime and Android would, and prints what
 * comes out. run reads the file named by the calls system property line by line. A click line
 * presses a button on the latest dialog, and a notify line makes the last started
 * NotificationService send. Any other line calls the named function and then starts whatever
 * service it asked for. After each line it prints only the new status events, dialogs and
 * notifications, and at the end it prints every private file; FunctionsTest and
 * NotificationServiceTest reuse the static helpers.
 */
package com.daltalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.daltalin.service.NotificationService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does the AIR runtime's part: mvn -q test -Dtest=AirHostExample -Dcalls=FILE (a call a line, its arguments tab-separated). */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample
{
	@Test
	public void run() throws Exception
	{
		FREContext context = start();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationService service = null;
		AlertDialog dialog = null;
		Notification notification = null;
		// Index of the first event not yet printed; context.events only grows, so each event is
		// printed exactly once.
		int events = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			String[] words = line.split("\t");
			if (words[0].equals("click"))
			{
				// "click ok" presses the positive button and click with any other word presses the
				// negative one; a click before any dialog has appeared fails on the null dialog.
				dialog.getButton(words[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				// The button's click reaches its listener through a main-looper message, so idling
				// runs it before this line's events are printed.
				shadowOf(Looper.getMainLooper()).idle();
			}
			else if (words[0].equals("notify"))
			{
				// Needs an earlier line whose call started the service, otherwise service is still
				// null.
				service.sendNotification();
			}
			else
			{
				call(context, line);
				// Takes at most one started intent per line, and a newer service replaces the one
				// held for notify lines.
				Service started = startedService();
				if (started != null)
				{
					service = (NotificationService) started;
					System.out.println("service " + service.getClass().getName());
				}
			}
			while (events < context.events.size())
			{
				System.out.println("event " + context.events.get(events++));
			}
			// Compared by identity, so a dialog is printed once, when it first becomes the latest.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog)
			{
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog " + describe(dialog));
			}
			// Only the notification posted with id 0 is tracked.
			if (shadowOf(nm).getNotification(0) != notification)
			{
				notification = shadowOf(nm).getNotification(0);
				System.out.println("notification " + describe(notification));
			}
		}
		// Lists every file the run left in private storage, such as task_7.txt or userAccout.txt,
		// with its UTF-8 content.
		for (String name : app.fileList())
		{
			System.out.println("file " + name + " " + new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"));
		}
	}

	/** Starts the manifest's launch activity and the extension's context with it. */
	static FREContext start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		FREContext context = new DaltalinExtension().createContext("");
		// setup creates, starts and resumes the activity, which must exist before any function
		// that reads assets or shows a dialog through getActivity.
		context.activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		return context;
	}

	/** Calls the function named by the line's first word with its tab-separated arguments: digits alone as an int. */
	static void call(FREContext context, String line)
	{
		String[] words = line.split("\t");
		// A line with no tab, such as initApp, gives an empty argument array.
		FREObject[] args = new FREObject[words.length - 1];
		for (int i = 1; i < words.length; i++)
		{
			// Only plain digits become ints: "saveTaskInfo\t7\t|1;..." passes int 7 and then a
			// string, while -1 or 1001|1.0.2 stay strings. A name missing from getFunctions throws
			// NullPointerException.
			args[i - 1] = words[i].matches("\\d+") ? FREObject.newObject(Integer.parseInt(words[i])) : FREObject.newObject(words[i]);
		}
		context.getFunctions().get(words[0]).call(context, args);
	}

	/** Android's part after startService: resolves the started intent, creates that service and starts it. */
	static Service startedService() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Consumes the oldest started intent not yet taken, so the same start is never handled
		// twice.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null)
		{
			return null;
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		// startCommand(0, 1) runs onStartCommand after onCreate, with flags 0 and start id 1.
		return Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1).get();
	}

	static String describe(AlertDialog dialog)
	{
		// Format compared by the tests: title | message | positive label | negative label.
		return shadowOf(dialog).getTitle() + " | " + ((TextView) shadowOf(dialog).getView()).getText() + " | "
				+ dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " | " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText();
	}

	static String describe(Notification notification)
	{
		// Format compared by the tests: ticker | title | text | class of the activity the content
		// intent opens.
		return notification.tickerText + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}
}
