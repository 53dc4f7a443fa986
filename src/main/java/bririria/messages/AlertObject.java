/*
 * Extends the live message with the terminal and terminal group an alert came from; the second
 * constructor takes the type code from the first element of the message data and looks up its text
 * in AlertTexts.
 */
package bririria.messages;

import bririria.helpers.AlertTexts;
import bririria.helpers.SVTMessage;

public class AlertObject extends LiveMessageObject {

    private final int terminal_id, terminalgroup_id;

    public AlertObject(int type, String msg, int terminal_id, int terminalgroup_id) {
        super(type, msg);
        this.terminal_id = terminal_id;
        this.terminalgroup_id = terminalgroup_id;
    }

    public AlertObject(SVTMessage msg, int terminal_id, int terminalgroup_id) {
        super(msg.getData()[0], AlertTexts.getAlertMessage(msg.getData()[0]));
        this.terminal_id = terminal_id;
        this.terminalgroup_id = terminalgroup_id;
    }

    public int getTerminal_id() {
        return terminal_id;
    }

    public int getTerminalgroup_id() {
        return terminalgroup_id;
    }

}
