/*
 * Immutable value holder for a terminal group's id, name, path and main-entry flag, all fixed by
 * the constructor.
 */
package bririria.Models;

public class TerminalGroup {

    private final int terminalGroupId;
    private final String terminalGroupName;
    private final String path;
    private final Boolean mainEntry;

    public TerminalGroup(int terminalGroupId, String terminalGroupName, String path, Boolean mainEntry) {
	this.terminalGroupId = terminalGroupId;
	this.terminalGroupName = terminalGroupName;
	this.path = path;
	this.mainEntry = mainEntry;

    }

    public int getTerminalGroupId() {
	return terminalGroupId;
    }

    public String getTerminalGroupName() {
	return terminalGroupName;
    }

    public String getPath() {
	return path;
    }

    /**
     * The flag is a boxed Boolean passed through unchanged, so it may be null, and unboxing it in
     * a condition would then throw.
     */
    public Boolean isMainEntry() {
	return mainEntry;
    }

}
