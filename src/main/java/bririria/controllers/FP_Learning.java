package bririria.controllers;

import svt.PassPro.helpers.Constants;

import bririria.Models.Terminal;
import bririria.helpers.HTTP_helper;
import bririria.helpers.SVTMessage;

/**
 * Fingerprint enrolment on a terminal over its web port: the finger image the terminal takes, and
 * the template it makes of that finger.
 */
public class FP_Learning {

    private final Terminal terminal;

    public FP_Learning(Terminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Saves the finger image into the image directory. Returns its file name, "" when no image came,
     * null when the terminal is unknown or offline.
     */
    public String start_learning() {
        if (terminal == null || !terminal.isTCPConnected()) {
            return null;
        }
        String fileName = "fp_" + terminal.getTerminalId() + "_" + System.currentTimeMillis() + ".png";
        return HTTP_helper.get_http_file(terminal.getUserName(), terminal.getUserPassword(), terminal.getIpAddress(), terminal.getHttpPort(),
                "protect/fingerimage.cgi", fileName, true, 0);
    }

    /**
     * Gets the template of the learnt finger, stored by the terminal at position, into a .tmp file
     * of the application folder; returns its path.
     */
    public String generate_template(Integer position) {
        String fileName = Constants.ApplicationDirectoryPath + "tpl_" + terminal.getTerminalId() + "_" + position + "_" + System.currentTimeMillis() + ".tmp";
        return HTTP_helper.get_http_file(terminal.getUserName(), terminal.getUserPassword(), terminal.getIpAddress(), terminal.getHttpPort(),
                "protect/template.cgi?position=" + position, fileName, false, 0);
    }

    public void clear_learn_mode() {
        if (terminal != null && terminal.isTCPConnected()) {
            terminal.sendMessageForTerminal(SVTMessage.create_LearnModeOFFMessage());
        }
    }
}
