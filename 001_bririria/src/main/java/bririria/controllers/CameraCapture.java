package bririria.controllers;

import java.util.ArrayList;
import java.util.List;

import bririria.Models.Event;
import bririria.Models.ImageRecordSetting;

public class CameraCapture {

    public void reinitCameras(ArrayList<Integer> terminalIds) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void addEventToCue(Event event, List<ImageRecordSetting> settings) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
