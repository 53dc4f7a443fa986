package bririria.DataObjects;

import java.util.Map;

import bririria.DataAccessLayer.TerminalGroupDAO;
import bririria.Models.TerminalGroup;

public class TerminalGroupsArray {
    private Map<Integer, TerminalGroup> TerminalGroupsArray;
    
    public TerminalGroupsArray() {
        TerminalGroupDAO tgDAO = new TerminalGroupDAO();
        TerminalGroupsArray = tgDAO.getTerminalGroupsFromDB();
    }
    
    public int getTerminalGroupsCount() {
       return TerminalGroupsArray.size(); 
    }
    
    /**
     * Returns null for an unknown id. Groups are read once in the constructor, so database changes
     * need a new instance.
     */
    public TerminalGroup getTerminalGroupObject(int terminalGroupId) {
        return TerminalGroupsArray.get(terminalGroupId);
    }
    
    public void clear() {
        TerminalGroupsArray.clear();
    }
}
