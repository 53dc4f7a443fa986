/*
 * Loads all terminals once from TerminalDAO into a map keyed by terminal id and answers questions
 * over that snapshot. It offers lookup by id, a comma-separated list of terminals whose status is
 * 9003, a check for any terminal whose type is not 3, and a pass that calls setShuttingDown on
 * each terminal.
 */
package bririria.DataObjects;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import bririria.DataAccessLayer.TerminalDAO;
import bririria.Models.Terminal;

public class TerminalsArray {
    private Map<Integer, Terminal> Terminals;
    
    public TerminalsArray() {
        TerminalDAO terminalDAO = new TerminalDAO();
        Terminals = terminalDAO.getTerminalsFromDB();
    }
    
    public int getTerminalCount() {
       return Terminals.size(); 
    }
    
    public Terminal getTerminalObject(int terminalId) {
        return Terminals.get(terminalId);
    }
    
    /**
     * Each matching id is followed by a comma, so terminals 4 and 7 give 4,7, with a trailing
     * comma; no match, or an empty map, yields an empty string.
     */
    public String getOnlineTerminals() {
        String terminals = "";
        if ( !Terminals.isEmpty() ) {
            for ( Terminal t : getAllTerminalObjects() ) {
                if ( t.getStatus() == 9003 ) {
                    terminals += t.getTerminalId()+",";
                }
            }
        }
        return terminals;
    }
    
    /**
     * Returns the map's values view, not a copy, so a later clear() also empties a collection
     * obtained earlier.
     */
    public Collection<Terminal> getAllTerminalObjects() {
        return Terminals.values();
    }
    
    public void shutDownTerminalThreads() {
        // iteram prin toate terminalele
        for ( Terminal term : getAllTerminalObjects() ) {
            term.setShuttingDown();
        };
    }
    
     public void clear() {
        Terminals.clear();
    }

    /**
     * True when at least one terminal has a type other than 3; false for an empty map or when
     * every terminal is type 3.
     */
    public boolean shouldCardUploadStart() {
        // find any terminal that is not of type 3
        List<Terminal> cardUploadTerminals =  getAllTerminalObjects().parallelStream()
                                .filter( t -> t.getTerminalType() != 3 )
                                .collect(Collectors.toList());
        return cardUploadTerminals.size() > 0;
    }
}
