/*
 * Holds one terminal's camera recording settings. When a NUUO port above zero is given, it also
 * holds the NUUO metadata server that event and alert texts are sent through. The direction
 * decides which events apply: shouldRecordForEvent and addEventToNuuoMetadata accept an event when
 * direction is 2 or equals the event's direction. The server's listener runs on a thread started
 * by checkNUUOThread and stopped through stopNUUOThread, and sendNUUOMetadata returns false when
 * no server was created.
 */
package bririria.Models;

import svt.PassPro.helpers.Log;

import bririria.controllers.NUUOCommunicationServer;
import bririria.messages.AlertObject;

public class ImageRecordSetting {

    private final int terminalId;
    private final String cameraIdentificationString;
    private final String cameraName;
    private final boolean saveImage;
    private final int imageCaptureDelay;
    private final int direction;
    private final int nuuoPort;
    private NUUOCommunicationServer nuuoComServ = null;
    private Thread nuuoThread = null;

    /**
     * This constructor creates no NUUO server, so every metadata send from a setting built this
     * way returns false.
     */
    public ImageRecordSetting(int terminalId, String cameraIdentificationString, String cameraName, int shouldSaveImage, int imageCaptureDelay, int direction) {
        this.terminalId = terminalId;
        this.cameraIdentificationString = cameraIdentificationString;
        this.cameraName = cameraName;
        // Only the value 1 enables saving; 0, 2 or a negative value all give false.
        this.saveImage = shouldSaveImage == 1;
        this.imageCaptureDelay = imageCaptureDelay;
        this.direction = direction;
        this.nuuoPort = 0;
    }
    
        public ImageRecordSetting(int terminalId, String cameraIdentificationString, String cameraName, int shouldSaveImage, int imageCaptureDelay, int direction, int nuuoPort) {
        this.terminalId = terminalId;
        this.cameraIdentificationString = cameraIdentificationString;
        this.cameraName = cameraName;
        this.saveImage = shouldSaveImage == 1;
        this.imageCaptureDelay = imageCaptureDelay;
        this.direction = direction;
        this.nuuoPort = nuuoPort;        
        // A port of 0 or below leaves nuuoComServ null, which both startNUUOThread and
        // sendNUUOMetadata treat as having no server.
        if(nuuoPort>0) {
            nuuoComServ = new NUUOCommunicationServer(nuuoPort); // initialize NUUO server socket to communicate metadata!
        }

    }

    public int getTerminalId() {
        return terminalId;
    }

    public String getCameraIdentificationString() {
        return cameraIdentificationString;
    }

    public boolean shouldSaveImage() {
        return saveImage;
    }

    public int getImageCaptureDelay() {
        return imageCaptureDelay;
    }

    /**
     * @return the direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Direction 1 or 2 records entries, while direction 0 does not.
     */
    public boolean shouldRecordForEnter() {
        return direction > 0;
    }

    /**
     * Any direction except 1 records leaves, so 0 means leave only, 1 means enter only and 2 means
     * both.
     */
    public boolean shouldRecordForLeave() {
        return direction != 1;
    }

    public boolean shouldRecordInBothDirections() {
        return direction == 2;
    }
    
    /**
    * If NUUO port is provided, then send NUUO metadata
    */
    public void addEventToNuuoMetadata(Event ev) {
        // With direction 0, an event of direction 0 is sent and one of direction 1 is skipped;
        // with direction 2, every event is sent.
        if(shouldRecordInBothDirections() || (ev.getDirection() == direction)) {
            String msg = new NUUOMetadataMessage(ev).createMessage();
            sendNUUOMetadata(msg);
        }
    }

    /**
     * If NUUO port is provided, then send NUUO metadata
     * @param alert Alert that should be added to metadata
     */
    public void addAlertToNuuoMetadata(AlertObject alert) {
        String msg = new NUUOMetadataMessage(alert).createMessage();
        sendNUUOMetadata(msg);
    }
    
    public boolean sendNUUOMetadata(String msg) {
        if(nuuoComServ != null) {
            return nuuoComServ.sendMetadata(msg);
        }
        //Should be only in case of error or something unexpected!
        Log.logToConsole(nuuoComServ + "can't send message, no NUUO server started!");
        return false;
    }
    // initialize thread
    private void startNUUOThread() {
        if(nuuoComServ != null && nuuoPort > 0) {
            nuuoThread = new Thread(nuuoComServ);
            nuuoThread.setName("NUUO-" + cameraName);
            nuuoThread.start();
        }
    }
    
    public void checkNUUOThread() {
        // Repeated calls start a thread only when none exists or the previous one has ended, so a
        // running listener is never started twice.
        if(nuuoThread == null || nuuoThread.getState() == Thread.State.TERMINATED) { // start thread if it is not yet OK
            nuuoThread = null;
            startNUUOThread();
        }
    }
    
    public void stopNUUOThread() {
        if(nuuoComServ != null) {
            nuuoComServ.stopListening();
        }
    }
    
    public boolean shouldRecordForEvent(Event ev) {
        return shouldRecordInBothDirections() || direction == ev.getDirection();
    }
    
}
