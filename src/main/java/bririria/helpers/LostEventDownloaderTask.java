package bririria.helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import svt.PassPro.helpers.Log;

import bririria.Models.Terminal;
import bririria.controllers.SVTEventDownloader;

/**
 * Task for downloading events stored on a terminal that have not been saved yet
 */
public class LostEventDownloaderTask implements Runnable {

	private Terminal terminal;
	private SVTMessage msg;
	
	/**
	 * Creates a downloader for the terminal
	 * 
	 * @param terminal The Terminal object containing the events that need to be downloaded
	 * @param msg The SVTMessage containing the number of missed events
	 */
	public LostEventDownloaderTask(Terminal terminal, SVTMessage msg) {
		this.terminal = terminal;
		this.msg = msg;
	}

	@Override
	public void run() {
		terminal.setStatus(9002);
		
		byte[] data = msg.getData();
		ByteBuffer num = ByteBuffer.allocate(4);	
		num.put(data);		
		num.put(new byte[]{0, 0});
		num.order(ByteOrder.LITTLE_ENDIAN);
		int unsavedEvents = num.getInt(0);
		if (unsavedEvents > 0 && unsavedEvents < 65535) { // counts of 65535 and above are only cleared, not downloaded
	
			Log.logToFile_notification(unsavedEvents + " unsaved events found");

			//Get stored events from terminals
			SVTEventDownloader eventDownloader = new SVTEventDownloader(terminal);
			if(eventDownloader.getTerminalEventsFile(unsavedEvents) >= 0) {
				SVTMessage clearEvents = SVTMessage.createEventClearMessage(); //Message for clearing events from terminal
				terminal.sendMessageForTerminal(clearEvents);
			}
		}
		else {
			if (unsavedEvents >= 65535) {
				SVTMessage clearEvents = SVTMessage.createEventClearMessage(); //Message for clearing events from terminal
				terminal.sendMessageForTerminal(clearEvents);
			}
		}
	}
}
