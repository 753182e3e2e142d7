/*
 * Entry class for the AIR runtime: createContext ignores the requested type and always returns a
 * new ConfigContext.
 */
package com.daltalin;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.daltalin.context.ConfigContext;

public class DaltalinExtension implements FREExtension
{
	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext(String contextType)
	{
		return new ConfigContext();
	}

	@Override
	public void dispose()
	{
	}
}
