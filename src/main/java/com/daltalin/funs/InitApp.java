/*
 * The initApp function loads config.properties through the context's activity and returns null to
 * ActionScript.
 */
package com.daltalin.funs;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.daltalin.context.ConfigContext;

public class InitApp implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		ConfigContext.initProperty(context.getActivity());
		return null;
	}
}
