package bririria.controllers;

public class FP_SyncronizerThread implements Runnable {

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
