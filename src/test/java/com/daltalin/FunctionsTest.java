/*
 * Checks the four functions end to end: each test builds a context with AirHostExample.start and
 * calls functions by name through call. The assertions look at private files, started services,
 * the latest dialog and recorded status events.
 */
package com.daltalin;

import static com.daltalin.AirHostExample.call;
import static com.daltalin.AirHostExample.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.adobe.fre.FREContext;
import com.daltalin.context.ConfigContext;
import com.daltalin.service.NotificationService;
import com.daltalin.utils.FileService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The four functions, reached through the extension's context as the AIR runtime reaches them. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest
{
	@Test
	public void saveTaskInfoKeepsTheLaterEntryOfEachTypeAndIdAndDropsRemovedAndFinishedOnes() throws Exception
	{
		FREContext context = AirHostExample.start();
		// The Wall entry has time 1000, long past, so it counts as finished and must not survive.
		call(context, "saveTaskInfo\t7\t|1;4102444800000;Farm;3;false|2;4102444800000;Mine;5;false|3;1000;Wall;1;false");
		// The Farm entry comes back with a later time and a new name and replaces the first one,
		// and the Mine entry now ends in true, which removes it.
		call(context, "saveTaskInfo\t7\t|1;4102444900000;Farm 2;3;false|2;4102444800000;Mine;5;true");
		assertEquals("|1;4102444900000;Farm 2;3;false", new FileService(context.getActivity()).readDataFile("task_7.txt"));
	}

	@Test
	public void startServiceSavesTheAccountAndStartsNotificationService() throws Exception
	{
		FREContext context = AirHostExample.start();
		// The whole argument is expected verbatim in userAccout.txt.
		call(context, "startService\t1001|1.0.2");
		assertEquals("1001|1.0.2", new FileService(context.getActivity()).readDataFile("userAccout.txt"));
		assertTrue(AirHostExample.startedService() instanceof NotificationService);
	}

	@Test
	public void showUpGradeTipsTakesTheConfigAfterInitAppAndOkSelects() throws Exception
	{
		FREContext context = AirHostExample.start();
		call(context, "initApp");
		AlertDialog dialog = show(context);
		// With config loaded, the title and button labels come from config.properties; the <b>
		// markup does not appear in the message text.
		assertEquals("版本更新 | New version | 立即更新 | 以后再说", describe(dialog));
		// A full back press, down and then tracked up, must leave the dialog open, so it cannot be
		// cancelled.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		assertTrue(dialog.isShowing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK reports upGradeSelected with level 0.
		assertEquals(List.of("upGradeSelected 0"), context.events);
	}

	@Test
	public void showUpGradeTipsWithoutConfigTakesTheDefaultsAndCancelRefuses() throws Exception
	{
		FREContext context = AirHostExample.start();
		// Clears any properties a previous test in the same process loaded.
		ConfigContext.properties = null;
		AlertDialog dialog = show(context);
		// Without config, the default title and labels are expected.
		assertEquals("更新提示 | New version | 确定 | 取消", describe(dialog));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// The negative button reports level -1.
		assertEquals(List.of("upGradeSelected -1"), context.events);
	}

	private static AlertDialog show(FREContext context)
	{
		call(context, "showUpGradeTips\t<b>New version</b>");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
