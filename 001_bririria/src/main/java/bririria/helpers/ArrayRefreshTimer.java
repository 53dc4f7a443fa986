package bririria.helpers;

import java.util.TimerTask;

import bririria.DataAccessLayer.ServerInfoDAO;
import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;

public class ArrayRefreshTimer extends TimerTask {

    @Override
    public void run() {
		ServerInfoDAO server = new ServerInfoDAO();
		String mac = BririRiaPROServer.getMacAddress();								
		int flag = server.getRefreshFlagValue(mac);			
		ServerDataObjects sdao = ServerDataObjects.getInstance();
		
		if(flag > 0) {
			sdao.reload_DataArrays(flag == 2);
			server.clearRefreshFlag(mac);
		}							
    }
}
