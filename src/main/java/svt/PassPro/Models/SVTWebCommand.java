package svt.PassPro.Models;

import com.google.gson.Gson;

/** A command between the server and a web client, as JSON: {"command":N,"terminalId":T}. */
public class SVTWebCommand {

    private int command;
    private int terminalId;

    public SVTWebCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public String toJSONString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
