/*
 * Serves one accepted client connection over a single SocketChannel that carries either binary SVT
 * protocol messages or WebSocket frames. The constructor reads the first payload at once. It
 * either parses that payload into inMsg or answers a WebSocket upgrade handshake, so the
 * constructor must run before run(). run() sends a parsed SVT message to process_SVTMessage;
 * otherwise it polls for one framed JSON command, decodes it with Gson and passes it to
 * process_WebSocketMessage. Most branches write one reply and close the channel, but those that
 * pass the channel to another object leave it open.
 */
package bririria.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import svt.PassPro.Models.SVTWebCommand;
import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.FingerprintsDAO;
import bririria.Models.JSONObject;
import bririria.Models.LiveStreamReader;
import bririria.Models.ServerStatus;
import bririria.Models.Terminal;
import bririria.Models.WebSocket;
import bririria.helpers.SVTMessage;
import bririria.helpers.SVTProtocoll;
import bririria.helpers.StaticFunctions;
import bririria.server.ServerDataObjects;

/**
 * Holds the state of one connection only: the channel, its protocol helper and the message read by
 * the constructor.
 */
public class WebCommandHandler implements Runnable {

    /**
     * Used for both protocols despite its name; every reply and every close in this class goes
     * through this channel.
     */
    private SocketChannel webSocket = null;
    private SVTProtocoll msghandler;
    /**
     * Non-null only when the first payload parsed as an SVT message; run() uses null to choose the
     * WebSocket command path.
     */
    private SVTMessage inMsg;

    /**
     * Set to true only after a valid upgrade header has been answered with a handshake response.
     */
    private Boolean isWebsocket;
    /**
     * Keeps the controller created for web command 71, which receives this connection's channel.
     */
    private AutomataLearningControl autoLearn;

    /**
     * The first payload is consumed here, before run(), so run() never sees the handshake request
     * or the SVT message again.
     */
    public WebCommandHandler(SocketChannel s) {
        webSocket = s;
        msghandler = new SVTProtocoll(s);
        isWebsocket = false;
        try {
            // isSvtMessage catches its own read errors and closes the channel, so this handler
            // only logs what still escapes.
            isSvtMessage();
        } catch (IOException ex) {
            Log.logToConsole(ex.getMessage(), true);
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private void process_WebSocketMessage(byte cmd, int terminalId) throws IOException {

        // Each case handles one web command code. Cases that answer at once build a single frame
        // with WebSocket.setMessageData, write it and close the channel. Cases 71, 69 and 67 (when
        // licensed) pass the channel on and do not close it here.
        switch (cmd) {
            case 0:
                // Acknowledges the monitor with a new SVTWebCommand built from 1 and serialized to
                // JSON, then ends the connection.
                SVTWebCommand command = new SVTWebCommand(1);
                ByteBuffer mtoSend = WebSocket.setMessageData(command.toJSONString());
                webSocket.write(mtoSend);

                Log.logToConsole("WS:" + webSocket.socket().getPort() + " " + "monitor ACk command finished, socket closed!");
                webSocket.close();
                break;

            case 71:
                //start controller
                try {
                    // The controller receives the channel; if its constructor throws, the error is
                    // only logged and the channel stays open.
                    autoLearn = new AutomataLearningControl(webSocket, terminalId);
                } catch (Exception ex) {
                    Log.logToFile_notification("WS: automatic learning mode Controller error: " + ex.getMessage());
                }

                break;

            case 74:
                // The instance returned here is discarded; the static sync call that follows does
                // the work, as in the other static ServerDataObjects accesses in this handler.
                ServerDataObjects.getInstance();
                ServerDataObjects.start_terminal_sync();

                Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " " + " start sync command finished, socket closed!");
                webSocket.close();
                break;

            case 69:
                // The broadcast controller takes over the channel, so this case neither replies
                // nor closes.
                UDP_Controller controller = new UDP_Controller(webSocket);
                controller.startBrodcast();
                break;

            case 67:

                ServerDataObjects.getInstance();
                // Live view is refused only when both licence checks are false; a licence for
                // random control alone is enough to join the live stream.
                if (ServerDataObjects.license.hasLicence_for_liveview() == false) {
                    if (ServerDataObjects.license.hasLicence_for_randomcontroll() == false) {

                        Log.logToFile_error("Doesn't have license for live view, hacking attempt!");
                        webSocket.close();
                        break;
                    }

                }
                //add reader to live events
                ServerDataObjects.liveEvents.addReader(new LiveStreamReader(webSocket));
                // The LiveStreamReader wraps this channel and is registered with liveEvents, so
                // the socket is left open.
                Log.logToConsole("Added to live stream reading...");
                break;

            case 72:
                try {
                    // The finally block closes the channel whether the reply was written or the
                    // write failed.
                    getOnlineTerminals(webSocket);
                } catch (IOException ex) {
                    Log.logToFile_notification("WS: get online terminals error: " + ex.getMessage());
                } finally {
                    webSocket.close();
                }

                break;

            case 75:
                try {
                    getLicensObject(webSocket);
                } catch (IOException ex) {
                    Log.logToFile_notification("WS: get licens object error: " + ex.getMessage());
                } finally {
                    webSocket.close();
                }

                break;

            case 76:
                //forces to send all fingerprints on terminal

                ServerDataObjects sdo = ServerDataObjects.getInstance();
                // A full reload is requested only for terminal id 0; for example, terminal id 5
                // passes false.
                sdo.reload_DataArrays(terminalId == 0);

                sdo.start_fp_terminal_sync();
                Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " " + "start fp sync command finished, socket closed!");

                webSocket.close();
                break;

            case 77:

                // A new ServerStatus is serialized and sent as one frame; no outcome is checked
                // before closing.
                ServerStatus ss = new ServerStatus();

                webSocket.write(WebSocket.setMessageData(ss.toJSON()));
                Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " " + " server status command finished, socket closed!");

                webSocket.close();
                break;
                
            case 78:
                try {
                    ServerDataObjects.getInstance();
                    // The licence is reloaded before it is read, so the reply reflects its current
                    // state.
                    ServerDataObjects.license.reload_licens();
                    JSONObject resp = new JSONObject();
                    
                    resp.add("is_active", new Boolean(ServerDataObjects.license.is_license_active()), true);
                    resp.add("active_until", ServerDataObjects.license.active_until(), true);
                    
                    File dir = new File(Constants.ApplicationDirectoryPath);
                    // Free bytes are divided by 1024 three times to give gigabytes; 1610612736
                    // bytes become 1.5, so the alert flag is false and the pattern formats the
                    // value as "1.5Gb".
                    float freeStorage = ((float) dir.getFreeSpace()/1024/1024/1024);
                                    
                    resp.add("free_storage_alert", new Boolean(freeStorage <= 1), true);
                    resp.add("free_storage", new DecimalFormat("#.##Gb").format(freeStorage), true);
                    System.out.println("resp = " + resp);
                    // The frame is written only while connected; the finally block closes the
                    // channel in every case.
                    if (webSocket.isConnected()){
                        webSocket.write(WebSocket.setMessageData(resp.toJSON()));
                    }
                    
                    Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "command finished, socket closed!", true);
                    
                } catch (IOException ex) {
                    Log.logToFile_notification("WS: is licens active object error: " + ex.getMessage());
                } finally {
                    webSocket.close();
                }
                
                break;
            default:
                // Unknown codes end the connection after being logged with the code.
                Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " " + "Unrecognized message command (" + cmd + ")! Socket closed!");
                webSocket.close();
                break;

        }
    }

    /**
     * Serializes the licence object to JSON and sends it as one frame if still connected; the
     * caller closes the channel.
     */
    private void getLicensObject(SocketChannel webSocket) throws IOException {

        ServerDataObjects.getInstance();
        String licenseObj = ServerDataObjects.license.toJSON();
        System.out.println(licenseObj);
        if (webSocket.isConnected()) {
            ByteBuffer mtoSend = WebSocket.setMessageData(licenseObj);
            webSocket.write(mtoSend);
        }
        Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "command finished, socket closed!", true);
    }

    private void getOnlineTerminals(SocketChannel webSocket) throws IOException {

        // The terminals helper returns a comma-joined list that can end with a comma. For example,
        // "{a},{b}," becomes {"terminals": [{a},{b}]}, and an empty list gives {"terminals": []}.
        String msg = ServerDataObjects.getInstance().Terminals.getOnlineTerminals();
        if (msg.endsWith(",")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        String smsg = "{\"terminals\": [" + msg + "]}";
        if (webSocket.isConnected()) {
            ByteBuffer mtoSend = WebSocket.setMessageData(smsg);
            webSocket.write(mtoSend);
            Log.logToConsole("Online terminals: " + msg);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private void process_SVTMessage(byte cmd)
            throws IOException {
        // Replies reuse the same header bytes and differ in the fourth constructor argument. Case
        // 64 reads that value back with getType(), which shows it is the message type. Type -2 is
        // sent when a step is accepted, -1 when it is not, and 83, 84 and 85 carry results. Any
        // exception is logged below, and the finally block closes the channel for every code
        // except 64.
        try {
            switch (cmd) {
                case 64:
                    // The terminal id comes from the data of the message parsed in the
                    // constructor.
                    int terminalId = msghandler.getDataAsInt(inMsg,false);
                    //Terminal Id
                    ServerDataObjects sdo = ServerDataObjects.getInstance();
                    Terminal t = sdo.Terminals.getTerminalObject(terminalId);
                    // Starts as the -1 reply and becomes -2 only when the terminal exists, is TCP
                    // connected, has its WebSocket flag cleared and accepts this channel for learn
                    // mode.
                    SVTMessage resp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -1, (byte) 0, new byte[]{});
                        
                    if (t != null) {
                        if (t.isTCPConnected()) {
                            if (t.setFlagWebsocket(false)) {
                                if (t.set_terminalLearnMode(webSocket)) {
                                    resp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -2, (byte) 0, new byte[]{});
                                }
                            }
                        }
                    }

                    msghandler.send_messageToSocket(resp);
                    // On refusal the channel is closed here, because the finally block skips code
                    // 64; on success the terminal holds it open.
                    if (resp.getType() == -1) {
                        Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "command finished, socket closed!", true);
                        webSocket.close();
                    }
                    break;

                case 66:
                    Log.logToConsole("Reinitialize arrays!");
                    ServerDataObjects.getInstance().reload_DataArrays(true);

                    msghandler.send_messageToSocket(new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -2, (byte) 0, new byte[]{}));
                    break;

                case 80:
                    int imageTerminalId = msghandler.getDataAsInt(inMsg,false);
                    //Terminal Id
                    Terminal imageTerminal = ServerDataObjects.getInstance().Terminals.getTerminalObject(imageTerminalId);
                    // The -2 acknowledgement goes out before learning starts; the learning result
                    // follows as a second message on the same channel.
                    SVTMessage imageResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -2, (byte) 0, new byte[]{});
                    msghandler.send_messageToSocket(imageResp);
                    FP_Learning learning = new FP_Learning(imageTerminal);
                    String fname = learning.start_learning();

                    if (fname != null && !fname.isEmpty()) {
                        // Success returns type 83 with the file name as UTF-8 bytes and
                        // fname.length() cast to a byte as the length field.
                        imageResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 83, (byte) fname.length(), fname.getBytes(Charset.forName("utf8")));
                        msghandler.send_messageToSocket(imageResp);
                    }
                    else {
                        // A null name gives -1 and an empty name gives 84. In both cases learn
                        // mode is cleared afterwards.
                        if(fname == null)imageResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -1, (byte) 0, new byte[]{});
                        else imageResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 84, (byte) 0, new byte[]{});
                        msghandler.send_messageToSocket(imageResp);
                        learning.clear_learn_mode();
                    }

                    break;

                case 81:
                    int templateTerminalId = msghandler.getDataAsInt(inMsg,false);
                    //Terminal Id
                    int tempId = 0;
                    Terminal templateTerminal = ServerDataObjects.getInstance().Terminals.getTerminalObject(templateTerminalId);
                    SVTMessage templateResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -2, (byte) 0, new byte[]{});
                    msghandler.send_messageToSocket(templateResp);
                    //insert tem into database

                    FingerprintsDAO fDAO = new FingerprintsDAO();
                    // Only free positions up to 900 produce a template. A higher value logs that
                    // the maximum was reached and leaves tempId at 0.
                    Integer pos = fDAO.get_free_position_on_terminal(templateTerminal.getTerminalId());
                    if (pos <= 900) {
                        FP_Learning templateLearning = new FP_Learning(templateTerminal);
                        String templateFileName = templateLearning.generate_template(pos);

                        try {
                            if (!templateFileName.isEmpty()) {
                                File tpl = new File(templateFileName);
                                if (tpl.exists()) {
                                    InputStream template = new FileInputStream(tpl);
                                    byte[] temp_bytes = Files.readAllBytes(tpl.toPath());
                                    // The record is stored only when the hash helper does not
                                    // return -1 for the file bytes; otherwise the result is marked
                                    // -1.
                                    if (StaticFunctions.generateByteArrayHash_method_AND(temp_bytes) != -1) {
                                        // The database record is read from the open stream
                                        // together with the file length.
                                        tempId = fDAO.createFingerprintRecord(template, tpl.length());
                                    }
                                    else {
                                        tempId = -1;
                                    }
                                    template.close();
                                }
                            } else {
                                // An empty template file name is marked -1; a name whose file does
                                // not exist leaves tempId at 0.
                                tempId = -1;
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(FP_Learning.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        Log.logToFile_error("MAX fingerprint count reached!");
                    }

                    // A positive id is sent as type 83 with its decimal text, so id 57 is sent as
                    // "57" with length 2. A negative result gives type 85, and 0 gives the generic
                    // command-failed message.
                    if (tempId > 0) {
                        String templateId = tempId + "";
                        templateResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 83, (byte) templateId.length(), templateId.getBytes(Charset.forName("utf8")));
                        msghandler.send_messageToSocket(templateResp);
                    } else {
                        if (tempId < 0) {
                            templateResp = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 85, (byte) 0, new byte[]{});
                        } else {
                            templateResp = SVTMessage.createCommandFailedMessage();
                        }
                        msghandler.send_messageToSocket(templateResp);
                    }

                    break;
                
                case 0:
                    // Code 0 is a liveness check answered with an acknowledgement, after which the
                    // channel is closed.
                    msghandler.send_messageToSocket(SVTMessage.create_ackRespondMessage());
                    break;
                    
                case 82:
                    int learnOffTerminalId = msghandler.getDataAsInt(inMsg,false);
                    //Terminal Id
                    Terminal learnOffTerminal = ServerDataObjects.getInstance().Terminals.getTerminalObject(learnOffTerminalId);
                    // The acknowledgement is sent before learn mode is cleared on the terminal.
                    msghandler.send_messageToSocket(new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) -2, (byte) 0, new byte[]{}));

                    new FP_Learning(learnOffTerminal).clear_learn_mode();
                    break;
                    
            }
        } catch (Exception ex) {
           // The full stack trace is written into the log line together with the command code; the
           // finally block still runs afterwards.
           StringWriter errors = new StringWriter();
           ex.printStackTrace(new PrintWriter(errors));
            Log.logToFile_error("SVT Message handler error: "+ex.getMessage() +", cmd:"+cmd+" \n stack trace: "+errors);

        } finally {
            // Learn mode (64) hands the channel to the terminal; every other command ends here.
            if (cmd != 64) {
                webSocket.close();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    public ByteBuffer readMessageFromSocket() throws IOException {
        // Drains whatever the channel currently has, in 2048-byte reads, until a read returns 0 or
        // -1 or the channel is closed. The result wraps every byte collected, so nothing available
        // gives an empty buffer. On end of stream the channel is closed, but the bytes read before
        // it are still returned.
        ByteBuffer rcvbuf = ByteBuffer.allocate(2048);
        ByteArrayOutputStream rcv = new ByteArrayOutputStream();
        // Starts above -1 so that, when the loop never reads because the channel is already
        // closed, the end-of-stream branch below is not taken.
        int numBytesRead = Integer.MAX_VALUE;
        int totLength = 0;

        rcv.reset();
        while ((webSocket.isOpen()) && ((numBytesRead = webSocket.read(rcvbuf)) > 0)) {
            totLength += numBytesRead;
            rcvbuf.flip();
            // only the bytes read in this round
            rcv.write(rcvbuf.array(), 0, rcvbuf.limit());
            // Resets the buffer so the next read fills it from the start.
            rcvbuf.clear();
        }
        if (numBytesRead == -1) {
            Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "Socket close signal received, closing socket!", true);
            webSocket.close();
        }
        ByteBuffer buf = ByteBuffer.wrap(rcv.toByteArray());
        // totLength equals the number of bytes written to rcv, so the limit matches the wrapped
        // array's length.
        buf.limit(totLength);

        return buf;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    public Boolean isSvtMessage() throws IOException {

        // Returns false only after a valid upgrade header has been answered. It returns true in
        // every other case: a parsed SVT message, a closed channel, an invalid header or a read
        // error.
        try {

            ByteBuffer incomming = readMessageFromSocket();

            if (!webSocket.isConnected()) {
                Log.logToConsole("Webclient socket is already closed on this port:" + webSocket.socket().getPort(), true);
            } else if (SVTMessage.is_SVTMessage(incomming.array())) {
                inMsg = new SVTMessage();
                inMsg.parse_ByteArray(incomming.array());

            } else {
                //websocket connection establishid
                String recHeader = new String(incomming.array(), Charset.forName("UTF-8"));
                // An invalid header writes nothing and leaves inMsg null, so run() still goes on
                // to poll for a framed command.
                WebSocket ws = new WebSocket(recHeader);
                if (ws.isValidHeader()) {
                    String resp = ws.createHandshakeRespone();

                    webSocket.write(ByteBuffer.wrap(resp.getBytes()));
                    isWebsocket = true;
                    return false;
                }

            }
        } catch (IOException ex) {
            Log.logToFile_error("Incomming message error: " + ex.getMessage());
            Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "read error, closing socket!", true);
            webSocket.close();

            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public void run() {

        try {

            // A null inMsg means the connection is a WebSocket client, or an invalid header was
            // received, and a JSON command is expected.
            if (inMsg == null) {
                int tried = 0;
                // Polls up to 20 times, sleeping one second after each empty read, which gives
                // about a 20-second timeout. The first non-empty payload is handled and ends the
                // loop.
                do {
                    if (!webSocket.isConnected()) {
                        break;
                    }
                    ByteBuffer cmd = readMessageFromSocket();
                    // Moves the position back to the start so getMessageData reads the frame from
                    // its first byte.
                    cmd.rewind();
                    if (cmd.remaining() > 0) {
                        String cmdString = WebSocket.getMessageData(cmd);
                        Gson gson = new Gson();
                        SVTWebCommand wcmd = null;
                        try {
                            //try to sanitize message; one without a closing brace is malformed too
                            cmdString = sanitize(cmdString);
                            wcmd = gson.fromJson(cmdString, SVTWebCommand.class);
                        } catch (JsonSyntaxException | StringIndexOutOfBoundsException ex) {
                            Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "malformed json, closing socket!", true);
                            webSocket.close();
                            Log.logToFile_notification("WebCommandHandler:run() Command reading, " + ex.getMessage() +" Msg: " + cmdString);
                            break;
                        }
                        Log.logToConsole(webSocket.socket().getPort() + ": recvCMD:" + wcmd.toString(), true);
                        try {
                            // The command number is narrowed to a byte for the switch; the
                            // terminal id is passed through as read.
                            process_WebSocketMessage((byte) wcmd.getCommand(), wcmd.getTerminalId());
                        } catch (ClosedChannelException ex) {
                            Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "can't process websocket message. Socket already closed!", true);
                            webSocket.close();
                        }
                        // Only one command is handled per connection, whatever the outcome.
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        } finally {
                            tried += 1;
                        }

                    }

                } while (tried < 20);
                // tried can reach 20 only through empty reads, because every other exit from the
                // loop breaks early.
                if (tried >= 20) {

                    Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "20 seconds read timeout! Socket Closed!", true);
                    webSocket.close();

                }
            } else {
                try {
                    // The type byte of the parsed SVT message selects the command.
                    process_SVTMessage(inMsg.getType());
                } catch (ClosedChannelException ex) {
                    Log.logToConsole("Webclient:" + webSocket.socket().getPort() + " " + "svt message error. Socket closed!", true);
                }
            }
        } catch (IOException ex) {
            Log.logToFile_notification("WebCommandHandler:run()  Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Cuts everything after the last "}" and then drops trailing closing braces while there are
     * more "}" than "{". For example, {"command":72}}x counts one "{" and two "}". The first cut
     * gives {"command":72}}, and one loop pass gives {"command":72}, which Gson then parses.
     */
    private String sanitize(String cmdString) {

        int start = StringUtils.countMatches(cmdString, "{");
        int end = StringUtils.countMatches(cmdString, "}");

        // The cut removes the last "}" and everything after it, and appending "}" restores the
        // brace.
        cmdString = cmdString.substring(0, cmdString.lastIndexOf("}")) + "}";
        while (end > start) {
            cmdString = cmdString.substring(0, cmdString.lastIndexOf("}"));
            start = StringUtils.countMatches(cmdString, "{");
            end = StringUtils.countMatches(cmdString, "}");
            cmdString = cmdString.substring(0, cmdString.lastIndexOf("}")) + "}";
        }
        return cmdString;
    }
}
