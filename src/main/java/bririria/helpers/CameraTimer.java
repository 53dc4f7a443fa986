/*
 * On each tick, makes its camera record an image while the camera is online, and stops the
 * camera's timer once it is offline.
 */
package bririria.helpers;

import java.util.TimerTask;

import bririria.Models.Camera;

public class CameraTimer extends TimerTask {

    private Camera parent;

    public CameraTimer(Camera parent) {
	this.parent = parent;
    }

    @Override
    public void run() {
	// The camera's flag skips this tick while an earlier tick is still working. The flag is reset
	// after both branches.
	if (parent.isTaskCreationRunning()) {
	    return;
	}
	parent.setIsTaskCreationRunning(true);

	if (parent.isOnline()) {
	    parent.recordImage();
	} else {
	    parent.stopTimer();
	}

        parent.setIsTaskCreationRunning(false);
    }

}
