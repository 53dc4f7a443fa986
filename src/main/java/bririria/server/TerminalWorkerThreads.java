/*
 * Runs each terminal of a TerminalsArray on its own thread named after the terminal and keyed by
 * terminal id, and can revive dead threads or stop all of them. The constructor starts the threads
 * at once; checkThreads restarts any that died, and stopThreads asks the terminals to shut down,
 * then joins each thread.
 */
package bririria.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Log;

import bririria.DataObjects.TerminalsArray;
import bririria.Models.Terminal;

public class TerminalWorkerThreads {
       
    private final TerminalsArray Terminals;
    private final Map<Integer, Thread> terminalThreads;
    private Boolean initialized = false;
    
    public TerminalWorkerThreads(TerminalsArray Terminals) {
        this.Terminals = Terminals; 
        this.terminalThreads = new ConcurrentHashMap<>();
        this.initTerminals();
    } 
    
    /**
     * Runs only while not initialized, so a second call on a live set starts no duplicate threads.
     */
    private synchronized void initTerminals() {
        if (!this.initialized) {
            if (this.terminalThreads != null && !this.terminalThreads.isEmpty()) {
                this.terminalThreads.clear();
            }
            for (Terminal t : this.Terminals.getAllTerminalObjects()) {
                Thread tThread = new Thread(t);
                tThread.setName(t.getTerminalName());
                tThread.start();
                this.terminalThreads.put(t.getTerminalId(), tThread);
            }
            this.initialized = true;
        }
    }
    
    /**
     * Each listed terminal must have an entry from initTerminals; a dead thread is replaced by a
     * new Thread on the same Terminal object. Does nothing after stopThreads.
     */
    public synchronized void checkThreads() {
        if (this.initialized) {
            for (Terminal term : this.Terminals.getAllTerminalObjects()) {
                Thread th = this.terminalThreads.get(term.getTerminalId());
                if (!th.isAlive()) { 
                    Thread nthread = new Thread(term);
                    nthread.setName(term.getTerminalName());
                    nthread.start();
                    this.terminalThreads.put(term.getTerminalId(), nthread);
                }
            }  
        }
    }
    
    public int getTerminalCount() {
        return this.Terminals.getTerminalCount();
    }
    
    /**
     * Waits up to 3 seconds per terminal, so ten terminals can take up to 30 seconds; a thread is
     * interrupted only when this waiting thread is itself interrupted, not when the wait times
     * out.
     */
    public void stopThreads() {
        this.Terminals.shutDownTerminalThreads();
        if (this.initialized) {
            for (Terminal term : this.Terminals.getAllTerminalObjects()) {
                Thread th = this.terminalThreads.get(term.getTerminalId());
                try {
                    th.join(3000);
                } catch (InterruptedException ex) {
                    Log.logToConsole("Terminal thread not stopped in 3 seconds! Will force interrupt! Exception: " + ex.getMessage());
                    th.interrupt();
                }
            }
            this.initialized = false;
        }
        this.terminalThreads.clear();
    }

    public Boolean isInitialized() {
        return initialized;
    }
}
