/*
 * Checks NotificationService as startService starts it with account 1001|1.0.2, and what one
 * sendNotification run posts. The three cases are: a live notify server, no server with tasks on
 * file, and no account or the app in front. In the last case nothing may be posted.
 */
package com.daltalin;

import static com.daltalin.AirHostExample.call;
import static com.daltalin.AirHostExample.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.daltalin.service.NotificationService;
import com.daltalin.utils.FileService;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import notifyserver.NotifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NotificationService as the manifest and startService start it, and its daily task. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private NotificationService startService() throws Exception
	{
		FREContext context = AirHostExample.start();
		call(context, "startService\t1001|1.0.2");
		return (NotificationService) AirHostExample.startedService();
	}

	@Test
	public void theServerAnswerIsPostedAndOpensTheLaunchActivity() throws Exception
	{
		List<String> queries = new ArrayList<String>();
		// The service is expected to query port 37810; the answer's three |-separated parts become
		// ticker, title and text.
		HttpServer server = NotifyServer.start(37810, "Ticket|Title|Message", queries::add);
		try
		{
			startService().sendNotification();
		}
		finally
		{
			// Stopped in finally so that a failure does not keep the port bound for later tests.
			server.stop(0);
		}
		// The account is expected split at | into userId and version.
		assertEquals(List.of("userId=1001&version=1.0.2&cmd=1&qh=1"), queries);
		// The content intent is expected to open android.app.Activity, the test manifest's launch
		// activity.
		assertEquals("Ticket | Title | Message | android.app.Activity", describe(shadowOf(nm).getNotification(0)));
	}

	@Test
	public void withTheServerDownAFinishedTaskIsPostedAndTheUnfinishedOnesStay() throws Exception
	{
		NotificationService service = startService();
		// With nothing listening on the port, the service falls back to this file. The Barracks
		// entry, timed 1000, is due, so it is notified and removed, while the Farm entry with a
		// later time stays.
		new FileService(app).writeDataFile("task_1001.txt", "|2;4102444800000;Farm;3;false|1;1000;Barracks;7;false".getBytes(), 0);
		service.sendNotification();
		assertEquals("首领大人,您的部落有新的消息. | 部落联盟 | 首领大人，Barracks已经完成了，快来看看吧。 | android.app.Activity", describe(shadowOf(nm).getNotification(0)));
		assertEquals("|2;4102444800000;Farm;3;false", new FileService(app).readDataFile("task_1001.txt"));
	}

	@Test
	public void nothingIsPostedWithoutAnAccountOrWhileTheAppIsInFront() throws Exception
	{
		// Built directly, before any startService, so no account file exists yet.
		Robolectric.buildService(NotificationService.class).create().get().sendNotification();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "android.app.Activity");
		// Puts an activity of this package on top of the running tasks, so checkAppIsRuning
		// reports the app as in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		startService().sendNotification();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
