/*
 * Runs one access-control terminal on its own thread, keeping a non-blocking TCP channel to it
 * through a Selector. Each pass of run reopens the selector if needed, starts or finishes the
 * connection, and decodes incoming messages into card, fingerprint, ready and alarm handling. Card
 * and fingerprint handling send replies, store events and queue camera recording. The shared
 * lastMessage timestamp is refreshed on traffic and drives the 300 s ack check, the 15 s check in
 * checkAck and the 60 s connect alert. Learn mode forwards scanned cards to a web or TCP socket
 * until 30 s pass without activity.
 */
package bririria.Models;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.CameraDAO;
import bririria.DataAccessLayer.TerminalDAO;
import bririria.controllers.AccessControllHandler;
import bririria.helpers.LostEventDownloaderTask;
import bririria.helpers.SVTMessage;
import bririria.helpers.SVTProtocoll;
import bririria.helpers.TerminalTimer;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

public class Terminal implements Runnable {

	/**
	 * Settings fixed at construction; briririaPort carries the message protocol, while httpPort is
	 * used only by rebootTerminal and getHttpPort.
	 */
	private final int terminalId;
	private final String terminalName;
	private final String userName;
	private final String userPassword;
	private final String ipAddress;
	private final int briririaPort;
	private final int httpPort;
	private final int terminalGroupId;
	private final int terminalType;
	private final int unitsModifier;
	private final Boolean direction;
	private final Boolean isTurnikat;
	/**
	 * Cleared by the first successful connect or the first failed connect finalization and never
	 * set again, so the HTTP reboot in checkForNewConnections happens at most once per instance.
	 */
	private Boolean firstConnect=true;
	/**
	 * closeSockets and the constructor set 9001; a ready message sets 9003, and unsaved events are
	 * fetched only when the status was still 9001.
	 */
	private int status;
	/**
	 * Counts connectToTerminal calls since the last successful connect, which resets it to 0;
	 * alerts need at least 3.
	 */
	private int connectTries = 0;
	private List<ImageRecordSetting> cameraSettings = null;
	/**
	 * These two flags become bits 0 and 1 of getTerminalStatus.
	 */
	private Boolean flagOpenDoor = false;
	private Boolean flagLearnMode = false;
	/**
	 * 0 means no learn-mode timeout is running; otherwise it holds the millis of the last
	 * learn-mode activity, checked against 30 s.
	 */
	private long lastLearningCardTime = 0;
	/**
	 * Gets the scanned card when learn mode was started with flagWebsocket false; webSocket is
	 * used when it is true.
	 */
	private SocketChannel tcpSocket = null;
	private Boolean isTCPConnected = false;
        /**
         * Recreated on each successful connect; sendMessageForTerminal needs it, so sends must not
         * happen before the first connection.
         */
        public SVTProtocoll terminalConnection;
        /**
         * Millis of the last received batch or non-zero-type sent message; baseline for every
         * timeout check in this class.
         */
        private long lastMessage;
        /**
         * Opened in connectToTerminal, then reassigned from the selection key once the connect
         * completes.
         */
        SocketChannel terminalSocketConnection = null;
	/**
	 * Recreated by checkSocketSelector on any pass where it is null or closed; stopSelector sets
	 * it to null.
	 */
	Selector selector = null;
	private long lastSynchronTime = 0;
        private SocketChannel webSocket = null;
        /**
         * Chosen before set_terminalLearnMode; it decides both where the socket is stored and how
         * a learn-mode card is forwarded.
         */
        private boolean flagWebsocket = false;
	private boolean ackDisabled = false;
	/**
	 * Together with lastEventDownloadStartTime it lets a ready message abort a download that has
	 * run more than 3 hours.
	 */
	private Thread downloadThread;
	private long lastEventDownloadStartTime;
	/**
	 * Limits the connect-failure alert to once per outage; connectedToTerminal resets it.
	 */
	private boolean alertGenerated = false;

        public boolean setFlagWebsocket(boolean flagWebsocket){
            this.flagWebsocket = flagWebsocket;
            return true;
        }

	public void setWebSocket(SocketChannel webSocket){
		this.webSocket = webSocket;
	}

	public void setLastSynchronTime(long lastSynchronTime) {
		this.lastSynchronTime = lastSynchronTime;
	}
	
	public long getLastSynchronTime(){
		return lastSynchronTime;
	}

	/**
	 * Replaced on every startTimer; checkTerminalConnection reads it only when isTCPConnected is
	 * true, which connectedToTerminal sets just before startTimer.
	 */
	private TerminalTimer terminalTimer;
	/**
	 * Checked at the top of each run pass; once true, the loop ends after the current pass.
	 */
	private Boolean shuttingDown = false;
	Timer terminalScheduler;

	/**
	 * terminal_web_port comes before ipPort in the parameters but maps to httpPort, and ipPort
	 * maps to briririaPort. Camera settings are loaded from the database right away.
	 */
	public Terminal(int terminalId, String terminalName, String userName, String userPassword, String ipAddress, int terminal_web_port, int ipPort, int terminalGroupId, int terminalType, int unitsModifier, Boolean direction, Boolean isTurnikat) {

		this.terminalId = terminalId;
		this.terminalName = terminalName;
		this.userName = userName;
		this.userPassword = userPassword;
		this.ipAddress = ipAddress;
		this.briririaPort = ipPort;
		this.httpPort = terminal_web_port;
		this.terminalGroupId = terminalGroupId;
		this.terminalType = terminalType;
		this.unitsModifier = unitsModifier;
		this.direction = direction;
		this.isTurnikat = isTurnikat;
		status = 9001; // socket off
		// Starting the clock here means the 60 s connect alert cannot fire in the first minute
		// after construction.
		lastMessage = System.currentTimeMillis();
		initCameraConnections();
	}

	private void initCameraConnections() {
		CameraDAO cameraDAO = new CameraDAO();
		cameraSettings = cameraDAO.getRecordingSettingsFromDB(terminalId);
	}

	/**
	 * The full settings list goes to the camera worker's queue, but NUUO metadata is added only
	 * for settings whose shouldRecordForEvent accepts the event.
	 */
	private void recordImageForEvent(Event ev) {
		ServerDataObjects.getInstance().cameraWorker.addEventToCue(ev, cameraSettings);

		cameraSettings.forEach((cameraSetting) -> {
			if (cameraSetting.shouldRecordForEvent(ev)){
				cameraSetting.addEventToNuuoMetadata(ev);
			}
		});
	}

	
	/**
	 * Each pass ensures a selector, checks camera threads, sleeps 200 ms, then connects or selects
	 * for up to 200 ms. An idle pass therefore takes about 400 ms, or about 2.4 s while a connect
	 * is being started.
	 */
	@Override
	public void run() {
		
		while (!shuttingDown) {

			checkSocketSelector();
			checkNUUOThreads();
			
			try {
				Thread.sleep(200); // Waiting for selector to prepare...				
			} catch (InterruptedException ex) {
			}

			if (selector != null && selector.isOpen()) {
				// A false result means a non-blocking connect was just started; the 2 s pause
				// gives it time before select reports OP_CONNECT.
				if(!checkTerminalConnection()){
					try{
						Thread.sleep(2000);
					}catch (InterruptedException ex) {						
					}
				}
				// Connections
				try {	
					int count = selector.select(200); // Connections
					if (count > 0) {						
						// Invalid keys are cancelled first so that stale registrations drop out on
						// the next select.
						keyValidation();
						Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
						while (keys.hasNext()) {
							SelectionKey key = keys.next();
							if (key.isConnectable()) { // connection request							
								// A completed connect switches the channel's interest from
								// OP_CONNECT to OP_READ; registering an already registered channel
								// updates its existing key.
								if (checkForNewConnections(key)) {
									key.channel().register(selector, SelectionKey.OP_READ);
								}
							} else if (key.isReadable()) { // message received								
								// processIncommingMessages returns true only when the channel is
								// still connected and reading did not throw.
								if (processIncommingMessages()) {
									key.channel().register(selector, SelectionKey.OP_READ);
								}
							}
							// The selector never empties selectedKeys by itself; without this
							// removal the same key would be handled again after the next select.
							keys.remove();
						}
					}
				} catch (IOException | ClosedSelectorException ex) { // Executed on selector close
					if(isTCPConnected){
						Log.logToFile_notification("Lost connection with: " + terminalName + "; Error: " + ex.getMessage());
						if(connectTries>=3){
							AlertObject alert = new AlertObject(16, "Lost connection with " + terminalName, terminalId, terminalGroupId);
							ServerDataObjects.alerts.add_new_alert(alert);
						}
					}
					closeSockets();
				}
			}

		}
		// Cleanup runs on this thread after the loop: camera threads, then the ack timer, the
		// selector and the channels.
		Log.logToFile_notification("Connection shutdown: " + terminalName);
		stopNUUOThreads();
		stopTimer();
		stopSelector();
		closeSockets();

	}

	private void keyValidation() {
		selector.keys().forEach((key) -> {
			if (!key.isValid()) {
				key.cancel();
			}
		});
	}

	/**
	 * After one finishConnect call, it keeps calling finishConnect without pausing until it
	 * returns true or 10000 ms pass. Any failure, including that timeout, returns false so the
	 * channel never moves to OP_READ, and the very first failure also sends an HTTP reboot.
	 */
	private boolean checkForNewConnections(SelectionKey key) {
		try {
			terminalSocketConnection = (SocketChannel) key.channel();
			terminalSocketConnection.finishConnect();
			long start = System.currentTimeMillis();
			while (terminalSocketConnection.finishConnect() == false) {
				if (System.currentTimeMillis() - start >= 10000) {
					throw new SocketTimeoutException("Timeout on connect finalization!");
				}
			}
			connectedToTerminal();
			return true;
		} catch (Exception ex) {
			if (firstConnect) {
				rebootTerminal();				
				firstConnect = false;
			}
			Log.logToFile_notification("Terminal connect error: " + ex.getMessage());
			return false;
		}
	}

	// Process incomming messages from terminal
	private boolean processIncommingMessages() {
		// Any non-empty batch refreshes lastMessage. Parse errors thrown inside the handlers are
		// caught here too, logged, and give false without closing the sockets.
		try {
			List<SVTMessage> msgs = terminalConnection.read_messagesFromSocket();
			if(terminalSocketConnection.isConnected()){
				if (msgs.size() > 0) {
					clearLastMessage();					
				}
				processSvtMessages(msgs);
				return true;
			}else{
				closeSockets();
			}
		} catch (Exception ex) {
			Log.logToFile_notification("Terminal msg process error: " + ex.getMessage());
		}
		return false;
	}

	// Reopen the selector if it was closed
	private void checkSocketSelector() {
		// A selector found closed is dropped together with the sockets, because keys registered
		// with it are unusable. If Selector.open fails, selector stays null and run skips the
		// select part until a later pass succeeds.
		if(selector!=null && !selector.isOpen()){
			stopSelector();
			closeSockets();
		}
		if (selector == null || !selector.isOpen()) {
			try {
				System.out.println("New selector");
				selector = Selector.open();
			} catch (IOException ex) {
			}
		}
	}
	
	// connect to terminal if not connected, restart the ack timer if it stopped or no message came for too long
	private boolean checkTerminalConnection(){
		// When not connected it starts a connect and returns false. If that throws IOException,
		// execution falls through and true is returned, so run skips its 2 s pause.
		if(!isTCPConnected()){
			try {
				connectToTerminal();
				return false;
			} catch (IOException ex) {
			}			
		}
		// While connected, the ack timer is restarted whenever it is not running or no message has
		// passed for 300 s.
		if(isTCPConnected && (!terminalTimer.isRunning()||!isAckOk())){
			startTimer();
		}
		return true;
	}
	
	/**
	 * True while less than 300000 ms have passed since lastMessage; for example, 299 s gives true
	 * and 300 s gives false.
	 */
	private boolean isAckOk(){
		long diff = System.currentTimeMillis() - lastMessage;
		if(diff<300000){
			return true;
		}
		return false;
	}

	// Close the selector
	private void stopSelector() {
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException ex) {
			}
			selector = null;
		}		
	}

	/**
	 * Besides closing all three channels, this clears isTCPConnected and sets status 9001. That
	 * makes the next pass reconnect and the next ready message fetch unsaved events.
	 * terminalConnection is left as it was.
	 */
	private void closeSockets(){
		if (terminalSocketConnection != null) {
			try {
				terminalSocketConnection.close();
			} catch (IOException ex) {
			}
		}
		if (tcpSocket != null) {
			try {
				tcpSocket.close();
			} catch (IOException ex) {
			}
		}
		if(webSocket!=null){
			try {
				webSocket.close();
			}catch (IOException ex){								
			}
		}
		terminalSocketConnection = null;
		tcpSocket = null;
		webSocket = null;
		isTCPConnected = false;
		status = 9001; // socket off
	}	
	
	// Start timer to check for ack
	private void startTimer() {
		// Stopping first keeps only one ack timer per terminal; the new task first runs after 1 s
		// and then every 1 s.
		stopTimer();
		terminalScheduler = new Timer("Timer-ack-" + terminalName);
		terminalTimer = new TerminalTimer(this);
		terminalScheduler.scheduleAtFixedRate(terminalTimer, 1000, 1000);
		Log.logToFile_notification(getTerminalName()+"- Timer started");
	}
	
	// Stop timer to check for ack	
	private void stopTimer(){
		if (terminalScheduler != null) {
			// The field is not nulled, so later calls cancel the same Timer again, which Timer
			// ignores.
			terminalScheduler.purge();
			terminalScheduler.cancel();
		}		
	}

        /**
         * lastSynchronTime is updated whether or not the send succeeded.
         */
        public void synchronize_TerminalTime(){
            SVTMessage msg = SVTMessage.create_timeSetterMessage();
            sendMessageForTerminal(msg);
            clearLastMessage();
			lastSynchronTime = System.currentTimeMillis();
        }
		
	/**
	 * Called on connect only when terminalType is 1; the message carries isTurnikat.
	 */
	public void change_TerminalMode(){
		SVTMessage msg = SVTMessage.create_terminalmodeChangerMessage(isTurnikat);
		sendMessageForTerminal(msg);
		clearLastMessage();
		lastSynchronTime = System.currentTimeMillis();
	}

	// executes when tcp connection established to terminal
	private void connectedToTerminal() throws IOException {
		// Order matters: terminalConnection must exist before the time and mode messages are sent
		// through it, and the ack timer starts last. A failed send there closes the sockets, yet
		// the timer is still started.
		alertGenerated = false;
		isTCPConnected = true;
		firstConnect = false;
		connectTries = 0;
		System.out.println("Connected to '" + terminalName + "' terminal on " + ipAddress + ":" + briririaPort);
		terminalConnection = new SVTProtocoll(terminalSocketConnection);
		synchronize_TerminalTime();
		if(terminalType==1) change_TerminalMode();
		startTimer();
	}

	// tries to connect to terminal
	private void connectToTerminal() throws IOException {
		// The counter increases on every call, even while a connect is still pending. A new
		// channel is opened only if none is open, and connect is started only when the channel is
		// neither connected nor pending.
		connectTries++;
		try {
			if(terminalSocketConnection==null || !terminalSocketConnection.isOpen()){
				terminalSocketConnection = SocketChannel.open();
			}
			if (terminalSocketConnection.isOpen() && !terminalSocketConnection.isConnected() && !terminalSocketConnection.isConnectionPending()) {
				terminalSocketConnection.configureBlocking(false);
				terminalSocketConnection.connect(new InetSocketAddress(ipAddress, briririaPort));
				if (!terminalSocketConnection.isRegistered()) {
					terminalSocketConnection.register(selector, SelectionKey.OP_CONNECT);
				}
			}
		} catch (ConnectionPendingException ex) {
		}
		
		// Example: on the third attempt, 70 s after the last message and with no alert yet, one
		// alert is raised and the terminal is marked disconnected.
		if(connectTries>=3 && lastMessageDifferenceInSeconds()>60 && !isAlertGenerated()){
			Log.logToFile_notification("Can't connect to terminal '" + terminalName + "' terminal on " + ipAddress + ":" + briririaPort,true);
			AlertObject alert = new AlertObject(16, "Can't connect to terminal '" + terminalName + "' on address " + ipAddress + ":" + briririaPort, terminalId, terminalGroupId);
			ServerDataObjects.alerts.add_new_alert(alert);
			alertGenerated = true;
			isTCPConnected = false;
			status = 9001; // socket off
		}
		
	}

	/**
	 * Whole seconds since lastMessage, truncated; 61999 ms gives 61.
	 */
	private int lastMessageDifferenceInSeconds(){
		return (int) Math.floor((System.currentTimeMillis()-lastMessage)/1000);
	}

	// send card number to tcpSocket (with learning mode)
	private void cardInLearningMode(SVTMessage msg, AccessCard card) {
		// The caller's message type is changed to 0x11 as well.
		msg.setType((byte) 0x11);
		// Learn mode ends after this one card whether or not the send to tcpSocket succeeds.
		SVTProtocoll web = new SVTProtocoll(tcpSocket);
		try {
			web.send_messageToSocket(msg);
			Log.logToFile_notification("Card number(" + msg.getCardnumber() + ") sent for web!");
		} catch (IOException ex) {
			Log.logToFile_error("Can't send card number(" + msg.getCardnumber() + ") for web! Msg: " + ex.getMessage());
		}
		flagLearnMode = false;
		lastLearningCardTime = 0;
	}
        
		/**
		 * A successful write restarts the 30 s learn-mode window, so further cards can be read. A
		 * failed write closes the socket and ends learn mode. If the socket is not connected, it
		 * is closed but the fields keep their values.
		 */
		private void sendCardNumber_ToWebSocket(String cardNr){
			if(webSocket.isConnected()){
				ByteBuffer mtoSend = WebSocket.setMessageData(cardNr);
				try{				
					webSocket.write(mtoSend);
					lastLearningCardTime = System.currentTimeMillis();
				}catch (IOException ex){
					try{
						webSocket.close();
					}catch(IOException exx){						
					}
					flagLearnMode = false;
					webSocket = null;
					flagWebsocket = false;					
					Log.logToFile_error(""+ex.getMessage());
				}
			}else{
				try{
					webSocket.close();
				}catch(IOException ex){					
				}
			}
			clearLastMessage();
		}

        // validate fingerprint index and send the reply to the terminal
        private void authenticateFingerIndex(SVTMessage msg) {

        	// Integer.parseInt may throw on a bad index; processIncommingMessages catches and logs
        	// that. A known finger gets the handler's reply and an event that depends on the reply
        	// type. An unknown finger gets only an auth-failed reply and a log line, with no event
        	// stored.
        	ServerDataObjects sdo = ServerDataObjects.getInstance();
            
            Integer index = Integer.parseInt(msg.getFingerIndex());
            FingerprintIndex finger = sdo.Fingers.getFingerObject(index);
            if (finger != null){
                    Worker w = sdo.Workers.getWorkerObject(finger.getWorkerId());
                    AccessControllHandler auth = new AccessControllHandler(w,this,direction);
                    SVTMessage resp = auth.getAuthResponseMessage();
                    // The reply carries the original message type as its single data byte.
                    resp.setData(new byte[]{msg.getType()});
                    sendMessageForTerminal(resp);
					
                    // The anti-passback field is 1 only for reply type 28.
                    int apb = (resp.getType() == 28) ? 1 : 0;
                    switch(resp.getType()){
			case 24: // access granted
                        case 28: // access granted, anti-passback
                            Log.logToFile_notification("Access granted for finger:" + index + " as worker " + w.getWorkerName() + "(" + w.getIdentificationData() + ") on zone: "+sdo.TerminalGroups.getTerminalGroupObject(getTerminalGroupId()).getTerminalGroupName()+" using finger: " + finger.getIndex());
                            // Fingerprint events use the terminal's fixed direction, the finger
                            // index as credential id, and 2 as the last argument, where the card
                            // path uses 1.
                            Event event = new Event(((direction) ? 1 : 0),terminalId, terminalGroupId, finger.getWorkerId(),w.getWorkerGroupId() , finger.getIndex(), apb, 2);
                            event.insertIntoDB(true);
							recordImageForEvent(event);
                            break;
                        case 26: // access denied
                            // Denied events carry no worker, group or credential, only terminal,
                            // zone and direction.
                            Event failedEvent = new Event(((direction) ? 1 : 0),terminalId, terminalGroupId, 0,0 ,0 , 0, 2);
							failedEvent.insertFailedEvent();							
							recordImageForEvent(failedEvent);
                            break;
                        case 29: // access blocked
                            Event bevent = new Event(((direction) ? 1 : 0),terminalId, terminalGroupId, finger.getWorkerId(),w.getWorkerGroupId() ,finger.getIndex() ,1, 2);
                            bevent.insertIntoBlockedEventsDB(auth.getLastLogMessage());
							recordImageForEvent(bevent);
                            ServerDataObjects.liveEvents.addAccessControll_blocked_message(bevent, auth.getLastLogMessage(), auth.getLastErrorCode());
                            break;
                    }
			// Returning here keeps a recognized finger from also getting the auth-failed reply
			// below.
			clearLastMessage();
                    return;
            }

            SVTMessage resp = SVTMessage.createAuthFailedMessage(msg.getType());
            sendMessageForTerminal(resp);
            Log.logToFile_error("Authentication error, fingerprint not recognized: " + index);
            clearLastMessage();
        }
        
        // validate card number and send the reply to the terminal; in learn mode pass the card on
        private void authenticateCardnumber(SVTMessage msg,Boolean terminalDirection) {
            
            // The card is looked up before the learn-mode check so that learn mode can report
            // cards already in the database.
            ServerDataObjects sdo = ServerDataObjects.getInstance();
            String cardNr = msg.getCardnumber();
            Gson gs = new Gson();
            AccessCard card = sdo.AccessCards.getAccessCardObject(cardNr);
            if(flagLearnMode){
                // In learn mode the terminal gets OK only for a card not yet stored and a failed
                // reply for a known one. The card then goes to webSocket as JSON (known) or as the
                // plain number (unknown), or else through cardInLearningMode. No access event is
                // stored in learn mode.
                SVTMessage resp = SVTMessage.createAuthFailedMessage(msg.getType());                                
                if(card==null) {
					Log.logToFile_notification("Card read in learn mode: " + msg.getCardnumber());
					resp = SVTMessage.createAuthOkMessage(msg.getType());
				}else{
					Log.logToFile_error("Card read in learn mode already in database: " + card.getCardNumber());
				}
                sendMessageForTerminal(resp);
				
				if(flagWebsocket){					
					String jsonCard;
					if(card!=null){
						jsonCard = gs.toJson(card);
					}else{
						jsonCard = cardNr;
					}
					sendCardNumber_ToWebSocket(jsonCard);
		}else{
		cardInLearningMode(msg, card);
		}
            }else if (card != null){
                Worker w = sdo.Workers.getWorkerObject(card.getWorkerId());
                // terminalDirection comes from processSvtMessages, which inverts it for type 18
                // messages.
                AccessControllHandler auth = new AccessControllHandler(w,this,terminalDirection);
                SVTMessage resp = auth.getAuthResponseMessage();
		resp.setData(new byte[]{msg.getType()});
                sendMessageForTerminal(resp);
                int apb = (resp.getType() == 28) ? 1 : 0;
                switch(resp.getType()){
                    case 24: // access granted
                    case 28: // access granted, anti-passback
                        Log.logToFile_notification("Access granted for card: " + cardNr + " as worker " + w.getWorkerName() + "(" + w.getIdentificationData() + ") on zone: "+sdo.TerminalGroups.getTerminalGroupObject(getTerminalGroupId()).getTerminalGroupName()+"; using card:"+card.getCardNumber());
						// Card events use the card id as credential id and 1 as the last argument.
						Event event = new Event(((terminalDirection) ? 1 : 0),terminalId, terminalGroupId, card.getWorkerId(),w.getWorkerGroupId() , card.getCardId(), apb, 1);
						event.insertIntoDB(true);
						recordImageForEvent(event);
                        break;
                    case 26: // access denied
						Event failedEvent = new Event(((terminalDirection) ? 1 : 0),terminalId, terminalGroupId, 0, 0 ,0 , 0, 1);
						failedEvent.insertFailedEvent();
						recordImageForEvent(failedEvent);
                        break;
                    case 29: // access blocked
                        Event bevent = new Event(((terminalDirection) ? 1 : 0),terminalId, terminalGroupId, card.getWorkerId(),w.getWorkerGroupId() ,card.getCardId() ,1, 1);
                        bevent.insertIntoBlockedEventsDB(auth.getLastLogMessage());
						recordImageForEvent(bevent);
						ServerDataObjects.liveEvents.addAccessControll_blocked_message(bevent, auth.getLastLogMessage(), auth.getLastErrorCode());
						break;
                }
            }else{                 
                // An unknown card outside learn mode stores a failed event and also posts an
                // unauthorized live message carrying the failed event's image id.
                SVTMessage resp = SVTMessage.createAuthFailedMessage(msg.getType());
                sendMessageForTerminal(resp);
                Log.logToFile_error("Authentication error, card not recognized: " + cardNr);                
				Event failedEvent = new Event(((terminalDirection) ? 1 : 0),terminalId, terminalGroupId, 0, 0 ,0 , 0, 1);
				failedEvent.insertFailedEvent();							
				recordImageForEvent(failedEvent);
				ServerDataObjects.liveEvents.addUnauthorized_message(cardNr, getTerminalId(), failedEvent.get_imageIdString());
            }
            // Every card message, in any branch, refreshes lastMessage.
            clearLastMessage();
		}

	/**
	 * The download runs on its own thread; the start time is kept so that a ready message can
	 * abort it after 3 hours.
	 */
	private void getUnsavedEvents(SVTMessage msg){
		downloadThread = new Thread(new LostEventDownloaderTask(this,msg));
		lastEventDownloadStartTime = System.currentTimeMillis();
		downloadThread.start();
	}
	
        /**
         * Messages are handled in order, with a 10 ms pause after each one; unlisted types are
         * ignored. dir is reset to the terminal's direction for each message.
         */
        private void processSvtMessages(List<SVTMessage> msgArray) {
            if(msgArray != null){            
		for (SVTMessage msg : msgArray ) {
                    Boolean dir = direction;
                    switch (msg.getType()) {
                        case 1: // Terminal ready
							// 3*60*60*1000 = 10,800,000 ms; a download started 3 h 1 min ago is
							// interrupted and dropped.
							if(downloadThread!=null && downloadThread.isAlive()){
								if(System.currentTimeMillis()-lastEventDownloadStartTime>(3*60*60*1000)){
									try{
										downloadThread.interrupt();
										downloadThread=null;
										this.setStatus(9003);
									}catch(Exception ex){
										System.err.println("Exception at download thread reset.");
									}
								}
							}
							// 9001 means no ready message since the sockets were last closed, so
							// lost events are fetched once per connection; the 9003 set next
							// blocks repeats.
							if(this.getStatus()==9001){
								getUnsavedEvents(msg);
							}
							this.setStatus(9003);
                            break;
                        case 18: // Card number, reversed direction
                            // There is no break here, so type 18 inverts the direction and falls
                            // through to the type 17 handling.
                            dir = !dir;
                        case 17: // Card number in
                            authenticateCardnumber(msg, dir);
                            break;    
                        case 16: // Finger index number
                            authenticateFingerIndex(msg);
                            break;
                        case 19: // Terminal alarm
                            // The alarm is stored as an alert, added to every camera setting's
                            // metadata, and acknowledged with the current status byte.
                            AlertObject new_alert = new AlertObject(msg, terminalId, terminalGroupId);
                            ServerDataObjects.alerts.add_new_alert(new_alert);
							cameraSettings.forEach((item) -> {
								item.addAlertToNuuoMetadata(new_alert);
							});
                            sendMessageForTerminal(SVTMessage.create_ackMessage(getTerminalStatus()));
                            break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
                    }
			}
                
            }
	}
        
        /**
         * A successful send refreshes lastMessage unless the message type is 0. An IOException
         * closes every socket and returns false, which set_terminalLearnMode relies on.
         */
        public Boolean sendMessageForTerminal(SVTMessage msg){
            try {
				terminalConnection.send_messageToSocket(msg);
				if(msg.getType()!=0){
					clearLastMessage();
				}
				return true;
            } catch (IOException ex) {
                Log.logToFile_notification("Can't send message for terminal '" + terminalName + "', closing connection! Error: " + ex.getMessage(),true);
                closeSockets();
            }
            return false;
        }

	public int getTerminalId() {
		return terminalId;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}
	
	public String getIpAddress(){
		return ipAddress;
	}
	
	public int getHttpPort(){
		return httpPort;
	}
	
	public int getSVTPort(){
		return briririaPort;
	}
        
	public int getTerminalGroupId(){
		return terminalGroupId;
	}
	
	public int getTerminalType(){
		return terminalType;
	}

	public int getUnitsModifier() {
		return unitsModifier;
	}
        
        public Boolean isTCPConnected(){
            return isTCPConnected;
        }
        
        public SVTProtocoll getTerminalConnection(){
            return terminalConnection;
        }        

	public long getLastMessage() {
		return lastMessage;
	}

	public void clearLastMessage() {
		lastMessage = System.currentTimeMillis();
	}
        
	/**
	 * Bit 0 is the open door and bit 1 is learn mode; both set give 0x03, learn mode alone gives
	 * 0x02.
	 */
	public byte getTerminalStatus(){
		byte newStatusByte = 0; 
		byte learnModeStatus = (byte) ((flagLearnMode)?0x02:0x00);
		byte openDoorStatus  = (byte) ((flagOpenDoor)?0x01:0x00);
		newStatusByte |= openDoorStatus;
		newStatusByte |= learnModeStatus;
		return newStatusByte;
	}

	/**
	 * If the DAO throws, the previous door state is kept.
	 */
	public void refreshDoorOpenState(){
		TerminalDAO tdao = new TerminalDAO();
		try{
			flagOpenDoor = tdao.getDoorOpenState(terminalId);
		}catch(Exception ex){
			Log.logToFile_notification("Terminal " + terminalName + " get door open state error: " + ex.getMessage());
		}
	}

	public void refreshTerminalLearnModeState(){
		// Learn mode ends at once when neither learn socket is connected. Otherwise a running
		// window ends after 30 whole seconds: 29.9 s truncates to 29 and keeps it, while 30.0 s
		// ends it and closes both sockets.
		if(((webSocket!=null && webSocket.isConnected()) || (tcpSocket!=null && tcpSocket.isConnected())) == false){
			flagLearnMode = false;
			lastLearningCardTime = 0;
		}else if(lastLearningCardTime!=0){
			long diff = System.currentTimeMillis() - lastLearningCardTime;
			int idiff = (int)(diff/1000);
			if(idiff>=30){
				flagLearnMode = false;
				lastLearningCardTime = 0;
				if(webSocket!=null){
					try {
						flagWebsocket = false;
						webSocket.close();						
					} catch (IOException ex) {
						Log.logToFile_error("Terminal:refreshTerminalLearnModeState() Websocket close error! Msg: " + ex.getMessage());
					}
					webSocket = null;
				}
				if(tcpSocket!=null){
					try {
						tcpSocket.close();
					} catch (IOException ex) {
						Log.logToFile_error("Terminal:refreshTerminalLearnModeState() TCPsocket close error! Msg: " + ex.getMessage());
					}					
					tcpSocket = null;
				}
				Log.logToFile_notification("Terminal learn mode timed out: " + getTerminalIdentificationData());
			}
		}
	}
	
	/**
	 * State changes only after the learn-mode-on message is sent. On failure,
	 * sendMessageForTerminal has already closed all sockets and false is returned.
	 */
	public Boolean set_terminalLearnMode(SocketChannel web){
		SVTMessage comm = SVTMessage.create_LearnModeONMessage();
		if(sendMessageForTerminal(comm)){
			lastLearningCardTime = System.currentTimeMillis();
			flagLearnMode = true;
			if(flagWebsocket){
				webSocket = web;
			}else{
				tcpSocket = web;
			}
			Log.logToFile_notification("Terminal now in learn mode: " + getTerminalIdentificationData());
			return true;
		}
		return false;
	}

	public  Boolean getDirection() {
		return direction;
	}
	/**
	 * 1 for a true direction, 0 otherwise.
	 */
	public  int getTerminalDirection() {
		return direction ? 1 : 0;
	}

	public Boolean isTurnikat() {
		return isTurnikat;
	}

	/**
	 * run finishes its current pass, then does the cleanup on its own thread.
	 */
	public void setShuttingDown() {
		Log.logToConsole("Terminal:" + this.terminalName + " Shutdown flag set!");
		shuttingDown = true;
	}
	
	/**
	 * Requires that a terminal group object exists for terminalGroupId.
	 */
	public String getTerminalIdentificationData(){
		ServerDataObjects sdo = ServerDataObjects.getInstance();
		return sdo.TerminalGroups.getTerminalGroupObject(terminalGroupId).getTerminalGroupName() + "/" + getTerminalName()+"("+getTerminalId()+")";
	}
	
	public boolean isAckDisabled(){
		return ackDisabled;
	}	
	
	public void enable_Ack(){
		ackDisabled = false;		
	}
	
	public void disable_Ack(){
		ackDisabled = true;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isAlertGenerated() {
		return alertGenerated;
	}

	/**
	 * Called on every run pass, even while disconnected.
	 */
	private void checkNUUOThreads() {
        cameraSettings.forEach((cameraSetting) -> {
            cameraSetting.checkNUUOThread();
        });
    }

	private void stopNUUOThreads() {
        cameraSettings.forEach((cameraSetting) -> {
            cameraSetting.stopNUUOThread();
        });
    }

	/**
	 * Closes the sockets only when connected, status is at least 9003, the ack timer is running
	 * and more than 15 whole seconds have passed. For example, 15.9 s truncates to 15 and passes,
	 * while 16 s closes the sockets.
	 */
	private boolean checkAck() {
		long diff_in_Sec = (System.currentTimeMillis() - getLastMessage()) / 1000;
		if (isTCPConnected && status >= 9003 && terminalTimer.isRunning() && diff_in_Sec > 15) {
			System.out.println("No message from terminal in 15sec: " + toString());
			closeSockets();
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return terminalName + "(" + ipAddress + ":" + briririaPort + ")";
	}

	private void rebootTerminal(){
		// The GET to reboot.cgi uses Basic credentials built with BasicScheme and 5 s connect and
		// read timeouts.
		String getUrl="http://"+ipAddress+":"+httpPort+"/protect/reboot.cgi";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(getUrl).openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "User-Agent");			
			con.addRequestProperty("Authorization",BasicScheme.authenticate(new UsernamePasswordCredentials(userName, userPassword),
			"UTF-8", false).getValue());
			con.setConnectTimeout(5000);			
			con.setReadTimeout(5000);
			// Reading the response code is what actually sends the request.
			con.getResponseCode();
			con.disconnect();
		}catch (SocketTimeoutException ex){
			// A timeout is logged as a completed reboot; other I/O errors only print a stack
			// trace.
			System.out.println("Reboot ok");
			Log.logToFile_notification(this + " reboot, couldn't connect to terminal! (bug: terminal is blocking new connections); Socket error: "+ex.getMessage());
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

}
