package bririria.controllers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.CameraDAO;
import bririria.Models.Camera;
import bririria.Models.Event;
import bririria.Models.ImageRecordSetting;
import bririria.server.ServerDataObjects;

/**
 * Runs one Camera thread per enabled camera stream of the loaded terminals (camera licence
 * module) and hands the events to the cameras that record them.
 */
public class CameraCapture {

    /** Keyed "stream_ip:stream_port", as ImageRecordSetting.getCameraIdentificationString(). */
    private Map<String, Camera> cameras = new ConcurrentHashMap<>();

    /**
     * Stops the running cameras, waits until their threads have ended, then starts the cameras
     * of the given terminals.
     */
    public void reinitCameras(List<Integer> terminalIds) {
        Map<String, Camera> old = cameras;
        cameras = new ConcurrentHashMap<>();
        old.values().forEach(Camera::stopThread);
        for (Camera cam : old.values()) {
            while (cam.isThreadRunnning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        if (!ServerDataObjects.license.hasLicence_for_camera()) {
            Log.logToConsole("No licence for the camera module, cameras not started.");
            return;
        }
        Map<String, Camera> loaded = new CameraDAO().getCamerasFromDB(terminalIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        loaded.values().forEach((cam) -> {
            Thread t = new Thread(cam);
            t.setName("Camera-" + cam.getCameraName());
            t.start();
        });
        cameras = loaded;
    }

    /**
     * Queues the event at the camera of each setting that saves images for its direction.
     */
    public void addEventToCue(Event event, List<ImageRecordSetting> settings) {
        for (ImageRecordSetting setting : settings) {
            Camera cam = cameras.get(setting.getCameraIdentificationString());
            if (cam != null && setting.shouldSaveImage() && setting.shouldRecordForEvent(event)) {
                cam.addEventToCue(event);
            }
        }
    }
}
