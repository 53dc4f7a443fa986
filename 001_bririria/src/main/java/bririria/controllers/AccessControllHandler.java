package bririria.controllers;

import bririria.Models.Terminal;
import bririria.Models.Worker;
import bririria.helpers.SVTMessage;

public class AccessControllHandler {

    public AccessControllHandler(Worker worker, Terminal terminal, Boolean direction) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public SVTMessage getAuthResponseMessage() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getLastLogMessage() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public int getLastErrorCode() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
