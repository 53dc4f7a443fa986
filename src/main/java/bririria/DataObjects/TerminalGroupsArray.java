/*
 * Caches terminal groups from TerminalGroupDAO in a map keyed by group id at construction, serving
 * counts and lookups by id until clear() empties it.
 */
package bririria.DataObjects;

import java.util.Map;

import bririria.DataAccessLayer.TerminalGroupDAO;
import bririria.Models.TerminalGroup;

public class TerminalGroupsArray {
    private Map<Integer, TerminalGroup> terminalGroups;
    
    public TerminalGroupsArray() {
        TerminalGroupDAO tgDAO = new TerminalGroupDAO();
        terminalGroups = tgDAO.getTerminalGroupsFromDB();
    }
    
    public int getTerminalGroupsCount() {
       return terminalGroups.size(); 
    }
    
    public TerminalGroup getTerminalGroupObject(int terminalGroupId) {
        // Returns null for an unknown id or after clear().
        return terminalGroups.get(terminalGroupId);
    }
    
    public void clear() {
        terminalGroups.clear();
    }
}
