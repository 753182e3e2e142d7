// Stand-in for the AIR runtime's com.adobe.fre.FREExtension: the class that the runtime loads from the extension.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
