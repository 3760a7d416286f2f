package com.quatatec.remotepollclient.mac;

public class MacApplication{

    /**
     * This method hides the Dock icon of the java process
     */
	public static void hideDockIcon()
    {
    	MacClient client = MacClient.getInstance();
            // Sends a class message to NSApplication; sharedApplication returns the process-wide
            // application object, cast here to a MacProxy.
            MacProxy nsapp = client.sendProxy("NSApplication", "sharedApplication");
            
            //Changes the java's activation policy to hide the dock icon
            nsapp.sendProxy("setActivationPolicy:", 1L);
    }
   
}
