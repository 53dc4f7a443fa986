/*
 * TimerTask that works only while the terminal's TCP link is up and acks are enabled. When no
 * message has been recorded for 3 seconds, it sends an ack frame with the terminal's status and
 * then refreshes the door-open and learn-mode state. It also starts a terminal time sync when none
 * is recorded yet or 24 hours have passed. Any exception is logged, not thrown. isRunning lets a
 * caller check whether the thread that last ran the task has terminated.
 */
package bririria.helpers;

import java.util.TimerTask;

import svt.PassPro.helpers.Log;

import bririria.Models.Terminal;

public class TerminalTimer extends TimerTask{

    private final Terminal parent;
    
    public TerminalTimer (Terminal p){
        parent = p;
    }
    
    private Thread ownThread;
    
    @Override
    public void run() {
        // Remembers the executing thread so that isRunning can check its state.
        ownThread = Thread.currentThread();
        
        try{
            if (parent.isTCPConnected() && !parent.isAckDisabled()){
                long now = System.currentTimeMillis();
                long twenty4hours = 24 * 60 * 60 * 1000;
                long renewTimeDiffInMilliseconds = 3 * 1000;
                
                // Example: a last message at 10,000 ms and now at 13,000 ms give 10,000 + 3,000 <=
                // 13,000, so the ack is sent.
                if (parent.getLastMessage() + renewTimeDiffInMilliseconds <= now)
                {
                    Log.logToConsole("Tick");
                    //Send ack message!
                    byte status = parent.getTerminalStatus();
                    SVTMessage msg = SVTMessage.create_ackMessage(status);
                    if (parent.getLastMessage() + renewTimeDiffInMilliseconds <= now){
                        parent.sendMessageForTerminal(msg);
                    }

                    parent.refreshDoorOpenState();
                    parent.refreshTerminalLearnModeState();
                }

                //Time syncer
                //24 hours elapse
                if (parent.getLastSynchronTime() == 0 || now - parent.getLastSynchronTime()  >= twenty4hours)  {
                    // Runs when the last sync time is 0, meaning none is recorded, or is at least
                    // 24 hours before now.
                    parent.synchronize_TerminalTime();
                }

            }
        }
        catch(Exception ex){
            //For any case!
            Log.logToFile_notification("Terminal "+parent.getTerminalName()+" timer error: "+ex.getMessage());
        }
               
    }
    
    public boolean isRunning()
    {
        // Reports true while not connected, while acks are disabled, or before the task has run
        // once.
        if(parent.isTCPConnected() && !parent.isAckDisabled() && ownThread != null)
        {
            return ownThread.getState() != Thread.State.TERMINATED;
        }
        else return true;//If not connected then we must wait for new connection!!!
    }
}
