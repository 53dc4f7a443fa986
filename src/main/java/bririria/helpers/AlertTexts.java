/*
 * Maps numeric alert type codes to the fixed texts used in alert messages, using one static lookup
 * that keeps no state.
 */
package bririria.helpers;

/**
 * Declares names for all application alerts
 * 
 * @see bririria.controllers.ServerStatusChecker
 * @see bririria.messages.AlertObject
 */
public class AlertTexts {
	
	/**
	 * Codes 1 to 9 and 18 have fixed texts. Any other code, for example 10, yields "Alert not
	 * defined: 10", so the result is never null.
	 */
	public static String getAlertMessage(int alertType){
		switch (alertType) {
			case 1: return "Internal card reader has been removed";
			case 2: return "External card reader has been removed";
			case 3: return "Door has been forced open";
			case 4: return "Door was left open";
			case 5: return "Digital 0 I/O event occured";
			case 6: return "Digital 1 I/O event occured";
			case 7: return "Digital 2 I/O event occured";
			case 8: return "Digital 3 I/O event occured";
			case 9: return "Emergency button has been pressed";
			case 18: return "Storage space running low on drives";
			default: return "Alert not defined: " + alertType;
		}
	}
}
