package bririria.Models;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.helpers.CameraTimer;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

/**
 * Keeps a rolling buffer of images sampled once per second and matches queued events to them by
 * timestamp. run() is the only consumer of the queue.
 */
public class Camera implements Runnable {

    private List<ImageItem> recordedImages;
    private List<Event> eventList;
    private int recordedImagesCount = 0;
    private int maxSizeOfList; // maximum number of images in imageList
    private Timer recorder;
    private Boolean timerRunning = false;
    private int imagecount = 0; // helper for triggering GC after every 2 minutes
    private final String cameraName, streamIp, streamLink, streamUser, streamPassword;
    private final int streamPort;
    private final List<Integer> terminals; //List of network terminals this camera serves!
    private boolean isTaskCreationRunning;
    private boolean isThreadRunnning = false;
    private String streamUrl = "";
    private Boolean isOnline = false;
    private volatile Boolean shouldStopThread = false;
    private Thread saverThread;

    public Camera(String cameraName, String streamIp, int streamPort, String streamLink, String streamUser, String streamPassword, List<Integer> terminals) {
        this.cameraName = cameraName;
        this.streamIp = streamIp;
        this.streamPort = streamPort;
        this.streamLink = streamLink;
        this.streamUser = streamUser;
        this.streamPassword = streamPassword;
        this.terminals = terminals;
        streamUrl = "http://";
        streamUrl += this.streamIp;
        streamUrl += ":" + String.valueOf(this.streamPort);
        streamUrl += this.streamLink;
        // Evaluates to 61 images, which is about one minute of history at one image per second.
        maxSizeOfList = 60 + 1;
        recordedImages = new ArrayList<>();
        eventList = Collections.synchronizedList(new ArrayList<>());
    }
    /**
     * Starts the timer that records an image from the camera every second.
     */
    public void startTimer() {
        recorder = new Timer("Timer-recordImage-" + cameraName);
        // First tick after 1000 ms, then every 1000 ms. At a fixed rate, ticks delayed by a slow
        // task run back to back to catch up.
        recorder.scheduleAtFixedRate(new CameraTimer(this), 1000, 1000);
        timerRunning = true;
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why startTimer always creates a new one.
     */
    public void stopTimer() {
        if (recorder != null) {
            recorder.purge();
            recorder.cancel();
        }
        timerRunning = false;
    }

    /**
     * @return true/false based on the connection with the given IP can be made or not
     */
    private Boolean recheckOnlineState() {
        // The alert is raised only on a change from online to offline, so repeated failures are
        // logged without new alerts.
        try {
            URLConnection myURLConnection = new URL(streamUrl).openConnection();
            myURLConnection.connect();
            ((HttpURLConnection) myURLConnection).disconnect();
            isOnline = true;
        } catch (IOException e) {
            Log.logToFile_error(this + "Camera connection error: " + e.getMessage());
            if (isOnline) {
                alertCameraLoss();
            }
            isOnline = false;
        }
        return isOnline;
    }

        public boolean isThreadRunnning() {
            return isThreadRunnning;
        }

    public Boolean isOnline() {
        recheckOnlineState();
        return isOnline;
    }

    private void alertCameraLoss() { // todo - need to set correct worker group id + check if this is needed
        // Throws NumberFormatException if the base group id is not numeric.
        int tg_id = Integer.parseInt(svt.PassPro.helpers.SettingsFile.getBasegroupId());
        AlertObject alert = new AlertObject(17, "Lost connection with camera '" + cameraName + "(" + streamIp + ")'!", 0, tg_id);
        ServerDataObjects.alerts.add_new_alert(alert);
    }

    /**
     * This method will start the record procedure which will run in it's own thread to take the
     * Image from the camera stream.
     */
    public void recordImage() {
        // The download runs on its own thread, so the item enters the buffer before its image has
        // arrived.
        ImageItem im = new ImageItem(streamUrl, streamUser, streamPassword, cameraName);
        Thread t = new Thread(im);
        t.setName(cameraName + ": Image downloader");
        t.start();
        synchronized(recordedImages) {
            // Once full, each new image evicts the oldest, so the size stays at 61. GC runs on the
            // 123rd eviction, roughly every two minutes.
            if (recordedImagesCount >= maxSizeOfList) {
                // from 'recordedImages' delete the 0 position(the oldest one) and add the new image
                recordedImages.remove(0);
                // safe GC SHIT every 2 minutes
                if (imagecount++ >= 2 * maxSizeOfList) {
                    System.gc();
                    imagecount = 0;
                }
            } else {
                recordedImagesCount++;
            }
            // now add the new image at the end of the list
            recordedImages.add(im);
        }
    }

    /**
     * Helper method to add an event to be photographed
     *
     * @param ev Event to add to cue
     */
    public void addEventToCue(Event ev) {
        // Locked so that additions from other threads do not interleave with the removals in
        // run().
        synchronized(eventList) {
            eventList.add(ev);
        }
    }

    public void stopThread() {
        Log.logToConsole(this + "Shutdown flag set!");
        // Only sets the flag. run() sees it at the start of its next pass, about 100 ms later at
        // most, plus any work in progress.
        shouldStopThread = true;
    }

    /**
     * This method is used to take the list with events and try matching and saving their images. This
     * method will be run in thread to speed up the proccess and to use the time of other cameras
     * when they are not active.
     */
    @Override
    public void run() {
            isThreadRunnning = true;
            Log.logToConsole(this + "Capture thread running!");
            // Each pass handles at most the oldest queued event, then sleeps 100 ms. Only
            // shouldStopThread ends the loop.
            while (true) {
                    try {
                        if(shouldStopThread) break;
                        if (this.isOnline()) {
                            if(!this.istimerRunning()) {
                                startTimer();
                            }
                            // At least two images are needed, because a match requires the event
                            // to be earlier than the second-newest image.
                            if (eventList.size() > 0 && recordedImages.size() > 1) {
                                // sort them by captureDateTime
                                Collections.sort(eventList, Comparator.comparing(Event::getImageCaptureTimeStamp));
                                // now pick one and take the correct image
                                long eventTime = eventList.get(0).getImageCaptureTimeStamp();
                                // Sorted oldest first. A match must fall strictly after the oldest
                                // image and before the second-newest, so an image after the event
                                // exists for the "_a" copy. Newer events wait for more images.
                                if(eventTime>recordedImages.get(0).getTimestamp()  // if the event comes after the first timestamp of recorded images
                                && eventTime<recordedImages.get(recordedImages.size()-2).getTimestamp()) { // and the time is smaller than one before the latest = match
                                    Event ev = eventList.get(0);
                                    if(ev != null) {
                                        boolean imageSavedSuccesfully = false;
                                        if(ev.getInsertedId()>0) { // we have event id, save image with it
                                            imageSavedSuccesfully = saveImageForEvent(ev);
                                        } else { // unsuccesful event
                                            imageSavedSuccesfully = saveImageForFailedEvent(ev.getImageCaptureTimeStamp(), ev.getDirection());
                                        }
                                        // On a failed save the event stays at the head and is
                                        // retried on the next pass.
                                        if(imageSavedSuccesfully) { // If image saved, remove event from queue
                                            synchronized(eventList) {
                                                eventList.remove(0);
                                            }
                                        }
                                    }
                                } else if (eventTime<recordedImages.get(0).getTimestamp()) { // event time out of scope => nothing we can do!
                                    // An event older than the whole buffer can never match, so it
                                    // is dropped.
                                    Log.logToFile_error(this + "Event time out of record buffer! No proper image found!");
                                    synchronized(eventList) {
                                        eventList.remove(0);
                                    }
                                }
                            }
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } catch(Exception ex) {
                        // Any exception is logged and the loop continues with the next pass.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        Log.logToFile_error(this + "Camera thread exception: " + ex.getMessage() + "Stacktrace:\n " + sw);
                    }
            }
            // After stopping, the timer is cancelled and both lists are emptied, so a restart
            // starts with no stale images.
            isThreadRunnning = false;
            stopTimer();
            clearRecordedArray();
            eventList.clear();
            Log.logToFile_error(this + "Camera thread stopped!");
    }

    /**
     * Method saves an image for a failed event by checking the recorded images, finding one closest to access timestamp
     * @param eventTime Timestamp of access 
     * @param dir Direction of the failed event
     * @return true if event was photographed succesfully, false otherwise
     */
    private boolean saveImageForFailedEvent(long eventTime, int dir) {
        // Picks the image closest to the event within 2000 ms. On a tie the earlier list entry is
        // kept, because the comparison is strict. For example, images at 1000 and 2000 with the
        // event at 1500 keep 1000.
        ImageItem eventImage = null;
        long minimum = Integer.MAX_VALUE;
        synchronized(recordedImages) {
            for(ImageItem im : recordedImages) {
                long diff = Math.abs(im.getTimestamp()-eventTime);
                if(diff<minimum && diff<= 2000) {
                    eventImage = im;
                    minimum = diff;
                }
            }
        }
        if(eventImage != null) {
            // create unique photo id so it will not be a problem with database indexes etc.
            // access photos with 'f_' will mean this is a failed event!
            String uniqueId = "f_" + SettingsFile.getBasegroupId() + "_" + dir + "_" + (int)(eventTime/1000);
            eventImage.saveImageToFile(uniqueId);
            addImageToLiveview(uniqueId,eventImage);
            return true;
        }
        Log.logToFile_error(this + "No proper image in recorded array...");
        return false;
    }
    /**
     * Method to save image for event
     * @param ev Access event
     * @return true if event image was taken, false otherwise
     */
    private boolean saveImageForEvent(Event ev) {
        //find the object with smallest time difference to the event
        long imageTime = ev.getImageCaptureTimeStamp();
        ImageItem eventImage = null, eventImage_b = null, eventImage_a = null;
        long minimum = Integer.MAX_VALUE;
        synchronized(recordedImages) {
            // get() throws on an empty buffer. run() calls this only with at least two images.
            eventImage = recordedImages.stream().collect(Collectors.minBy(Comparator.comparingLong(image -> image.getTimeDifferenceTo(imageTime)))).get();
            // A closest image at index 0, which run() only matches to a later event, is also the
            // one before the event. A closest image that is last throws on the +1 lookup, which
            // returns false, and the event is retried.
            if(recordedImages.indexOf(eventImage)>=0) { // also try take the ones before and after
                try {
                    eventImage_b = recordedImages.get(Math.max(recordedImages.indexOf(eventImage)-1, 0));
                    eventImage_a = recordedImages.get(recordedImages.indexOf(eventImage)+1);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        if(eventImage != null && eventImage_b !=null && eventImage_a != null) {
            // access photos with idString_b for before the event and idString_a for after the event!
            String uniqueId = ev.get_imageIdString();
            eventImage.saveImageToFile(uniqueId);
            eventImage_b.saveImageToFile(uniqueId + "_b");
            eventImage_a.saveImageToFile(uniqueId + "_a");
            addImageToLiveview(uniqueId,eventImage);
            return true;
        }
        return false;
    }
    /**
     * Create the thumbnail for liveview of an access event
     * @param id id of event
     * @param eventImage image where thumbnail should be created from
     */
    private void addImageToLiveview(String id, ImageItem eventImage) {
        // add photo to live display server object...
        (new Thread(() -> {
            // Polls every 100 ms for at most 10 s, then reads the thumbnail even if the download
            // has not finished.
            long start = System.currentTimeMillis();
            while(eventImage.isImageDownloading()) {
                if((System.currentTimeMillis()-start)<10000) { // wait max 10 sec!
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }
            String img = eventImage.getThumbBase64();
            ServerDataObjects.liveEvents.addImageToLiveview(id, img);
        }, id + " thumbnail creator")).start();
    }

    public Boolean istimerRunning() {
        return timerRunning;
    }

    public String getCameraName() {
        return cameraName;
    }

    @Override
    public String toString() {
        return "Cam(" + cameraName + "): ";
    }

    private void clearRecordedArray() {
        recordedImages.clear();
    }

    /**
     * terminalId is autoboxed and matched with equals.
     */
    public boolean shouldCaptureForTerminal(int terminalId) {
        return terminals.indexOf(terminalId) >= 0;
    }

    public synchronized boolean isTaskCreationRunning() {
        return isTaskCreationRunning;
    }

    public synchronized void setIsTaskCreationRunning(boolean isTaskCreationRunning) {
        this.isTaskCreationRunning = isTaskCreationRunning;
    }

}
