/*
 * Timer task that checks a database refresh flag for this server, keyed by its MAC address,
 * reloads the shared server data arrays when the flag is set, then clears the flag.
 */
package bririria.helpers;

import java.util.TimerTask;

import bririria.DataAccessLayer.ServerInfoDAO;
import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;

public class ArrayRefreshTimer extends TimerTask {

    @Override
    public void run() {
		ServerInfoDAO serverInfoDAO = new ServerInfoDAO();
		String mac = BririRiaPROServer.getMacAddress();								
		int flag = serverInfoDAO.getRefreshFlagValue(mac);			
		ServerDataObjects sdo = ServerDataObjects.getInstance();
		
		// A flag of 0 means nothing is done. A flag of 2 reloads with true, and any other positive
		// value reloads with false. Clearing the flag afterwards stops the next tick from
		// reloading again.
		if(flag > 0) {
			sdo.reload_DataArrays(flag == 2);
			serverInfoDAO.clearRefreshFlag(mac);
		}							
    }
}
