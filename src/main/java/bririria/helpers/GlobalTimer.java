package bririria.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimerTask;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.controllers.ServerStatusChecker;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

/**
 * Global timer that re-initializes the server data during the first half hour after midnight
 */
public class GlobalTimer extends TimerTask {
	
	private Boolean is_first_run_after_midnight() {
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		
		if( (hours*3600 + minutes*60 + seconds) < 1800)
			return true;
		else return false;
	}

	@Override
	public void run() {
		System.out.println("Global tick");
		if( is_first_run_after_midnight() ) {
			Log.logToFile_notification("Global re-init after midnight!");
			ServerDataObjects.getInstance().reload_DataArrays(true);
			randomControll();
			check_storage_space();
		}
	}
		
	/**
	 * Re-initializes the random control if the license includes that module
	 */
	private void randomControll() {
		ServerDataObjects SDA = ServerDataObjects.getInstance();
		if( ServerDataObjects.license.hasLicence_for_randomcontroll() ) {
			SDA.reinit_Random_controll();
		}
	}	
	
	/**
	 * Check storage space and send alert if space is low
	 * 
	 * @see bririria.messages.AlertObject
	 */
	private void check_storage_space() {
		ArrayList<String> drives = ServerStatusChecker.getAvailableSpace(); 
		if(!drives.isEmpty()) {
			AlertObject storageAlert = new AlertObject(18,
					AlertTexts.getAlertMessage(18) + ": " + drives.toString(), 0, Integer.parseInt(SettingsFile.getBasegroupId()));
			ServerDataObjects.alerts.add_new_alert(storageAlert);
		}
	}

}
