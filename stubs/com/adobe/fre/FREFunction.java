// Stand-in for the AIR runtime's com.adobe.fre.FREFunction: not the runtime, just what this extension calls.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
