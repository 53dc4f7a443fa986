/*
 * Runs TerminalSync's main entry point, passing null arguments, on whichever thread executes this
 * Runnable.
 */
package bririria.controllers;

import terminalsync.TerminalSync;

public class SyncronizerThread implements Runnable {

    @Override
    public void run() {
        TerminalSync.main(null);
    }
}
