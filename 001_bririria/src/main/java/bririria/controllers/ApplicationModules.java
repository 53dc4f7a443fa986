package bririria.controllers;

public class ApplicationModules {

    public void startModules() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
