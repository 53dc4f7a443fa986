package dordalor;

import bririria.server.BririRiaPROServer;

public class Launcher {
    // Starts BririRia PRO Server as an application.
    public final  static void launchModule()
    {

        // Each call creates and starts a separate server instance.
        BririRiaPROServer application = new BririRiaPROServer();
        
        application.runApplication();
    }
   
}
