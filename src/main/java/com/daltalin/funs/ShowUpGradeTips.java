/*
 * Shows a modal upgrade prompt whose HTML body comes from args[0] and reports the choice through
 * an asynchronous status event. Title and button labels come from ConfigContext properties, or
 * from built-in text when the properties are not loaded. The dialog uses this object as its click
 * and key listener, so the context saved by call is used later, when a button is pressed.
 */
package com.daltalin.funs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.daltalin.context.ConfigContext;

public class ShowUpGradeTips implements FREFunction, DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
	
	/**
	 * Set on each call and read in onClick. If two prompts are open, both report through the most
	 * recent context.
	 */
	private FREContext _context;


	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		_context = context;
		AlertDialog.Builder builder;

		
		try
		{
			Log.d(ShowUpGradeTips.class.toString(), "-------------------------------- ShowUpGradeTips.");
			// show alert
			builder = new AlertDialog.Builder(context.getActivity());
			
			if(ConfigContext.properties == null)
			{
				builder.setTitle("更新提示");
				builder.setPositiveButton("确定", this);
				builder.setNegativeButton("取消", this);
			}
			else
			{
				builder.setTitle(ConfigContext.getProperty("upgradeTips"));
				builder.setPositiveButton(ConfigContext.getProperty("ok"), this);
				builder.setNegativeButton(ConfigContext.getProperty("cancel"), this);
			}
			
			TextView tv = new TextView(context.getActivity());
			tv.setGravity(Gravity.LEFT);
			tv.setPadding(12, 12, 12, 12);
			tv.setText(Html.fromHtml(args[0].getAsString()));
			builder.setView(tv);
			builder.setOnKeyListener(this);
			builder.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		
		switch(which)
		{
		
		case DialogInterface.BUTTON_POSITIVE:
		{
			// "0" reports that the user accepted; the negative button sends "-1" instead.
			_context.dispatchStatusEventAsync(ConfigContext.EVENTS.upGradeSelected.toString(), "0");
		}
		break;
		
		case DialogInterface.BUTTON_NEGATIVE:
		{
			_context.dispatchStatusEventAsync(ConfigContext.EVENTS.upGradeSelected.toString(), "-1");
		}
			break;
		}
		
				
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Consuming the back and search keys stops them from cancelling the dialog, so the user
		// must answer with a button.
		if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return false;
	}

}
