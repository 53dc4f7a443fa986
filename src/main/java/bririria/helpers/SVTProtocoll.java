/*
 * Reads SVTMessage frames from a SocketChannel and writes them to it. read_messagesFromSocket
 * collects whatever bytes are available into one buffer and finds the first "[]" marker. It then
 * cuts consecutive frames by their length byte and hands each to SVTMessage.parse_ByteArray.
 * send_messageToSocket serializes a frame with to_ByteArray. The channel is shared state, can be
 * swapped with setTerminalSocket, and read may close it once the peer has closed.
 */
package bririria.helpers;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import svt.PassPro.helpers.Log;

public class SVTProtocoll{
    
    private SocketChannel tcpConnection;
    
    public void setTerminalSocket(SocketChannel value)
    {
        tcpConnection = value;
    }
    
    public SVTProtocoll(SocketChannel connection){
        tcpConnection = connection;
    } 
    
    /**
     * Keeps only the low 8 bits of each char, so characters above 0xFF lose data.
     */
    private byte[] charArray_toByteArray(char[] arr)
    {
        byte[] retVal = new byte[arr.length];
        
        for (int i=0; i<arr.length; i++)
        {
            retVal[i] = (byte)arr[i];
        }
        
        return retVal;
    }
    
    /**
     * Casts each signed byte to char, so negative bytes sign-extend; a byte of -1 becomes the char
     * 0xFFFF.
     */
    private char[] byteArray_toCharArray(byte[] arr)
    {
        char[] retVal = new char[arr.length];
        
        for (int i=0; i<arr.length; i++)
        {
            retVal[i] = (char)arr[i];
        }
        
        return retVal;
    }
    
    /**
     * The payload must be at most 4 bytes or put overflows, and exactly 4 for getInt to succeed
     * after flip; byte order affects only getInt, so setting it after put is enough. Example:
     * payload {4, 3, 2, 1} read little-endian gives 0x01020304.
     */
    public int getDataAsInt(SVTMessage msg, Boolean littleEndian)
    {
        byte[] raw = msg.getData();
        ByteBuffer data = ByteBuffer.allocate(4);
        data.put(raw);
        data.order((littleEndian) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        data.flip();
        return data.getInt();
    }

    
    public List<SVTMessage> read_messagesFromSocket() throws SocketTimeoutException, IOException
    {

        List<SVTMessage> msgArray = new ArrayList<>();        
        ByteBuffer buf = ByteBuffer.allocate(1590);
        ByteBuffer  rcvbuf = ByteBuffer.allocate(1590);
        
        int numBytesRead = Integer.MAX_VALUE;
        int totLength = 0;
        // Reads until the channel returns 0 or -1; each chunk moves into buf, and rcvbuf's limit
        // is cut to buf.remaining() so the next read cannot overflow buf.
        while((numBytesRead=tcpConnection.read(rcvbuf)) > 0)
        {
                rcvbuf.flip();
                buf.put(rcvbuf);
                rcvbuf.clear();
                rcvbuf.limit(buf.remaining());
                totLength += numBytesRead;
                // Stops reading once 1431 bytes have been collected; bytes not yet read stay on
                // the channel.
                if(totLength >= 1431)
                {
                    //Buffer is full
                    //Throw out the rest....
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(SVTProtocoll.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
        
        buf.flip();
        // -1 means the peer closed the stream. After bytes were received in this call the close is
        // left to the next read, so the caller still handles the frames parsed below.
        if(numBytesRead == -1 && totLength == 0) tcpConnection.close();
        
        
        int messageStartIndex = 0;
        int messageLength = 0;

        // bail out if "[]" are not found...
        int offset = new String(buf.array(), StandardCharsets.ISO_8859_1).indexOf("[]");
        // The ISO-8859-1 decode above maps every byte to one char, so offset is the byte position
        // of the first "[]"; without one, nothing is parsed.
        if (offset < 0) return msgArray;

        messageStartIndex = offset;
        buf.position(messageStartIndex);
        // From here totLength counts bytes from the first marker, so offset + totLength equals
        // buf.limit().
        totLength -= messageStartIndex;

        // A full 7-byte header must be present before any length byte can be read.
        if(totLength >= 7)
        {
            
            try
            {
                // messageStartIndex is absolute, totLength counts from offset
                while((messageStartIndex+6) < offset + totLength)
                {
                    //get length of message
                    int len = buf.get(messageStartIndex+6);
                    //copy message to new buffer
                    messageLength = len+7;
                    // A negative length byte or a frame running past the received bytes ends
                    // parsing; those bytes are lost, since both buffers are local to this call.
                    if(len < 0 || messageStartIndex + messageLength > buf.limit())
                    {
                        Log.logToFile_notification("SVTProtocoll:read_messagesFromSocket() Invalid message length INFO: BUF_L: " + totLength + "; MSG_SI:" + messageStartIndex+";MSG_L:"+messageLength);
                        break;
                    }
                    byte[] frame = new byte[messageLength];
                    // buf's position equals messageStartIndex here, because each relative get
                    // advances it by exactly messageLength. Example: 20 bytes with "[]" at 2 and a
                    // length byte of 4 take bytes 2 to 12, and the next frame starts at 13.
                    buf.get(frame,0,messageLength);

                    SVTMessage message = new SVTMessage();

                    // A frame that fails parse_ByteArray is logged and skipped, and scanning still
                    // moves on by its length byte.
                    if(message.parse_ByteArray(frame))
                    {
                        //if is SVTMessage - add to stack and continue
                        msgArray.add(message);
                        Log.logToConsole("RCV: "+Arrays.toString(frame));
                    }
                    else
                    {
                        //Unknown message - only logged
                        Log.logToFile_notification("Unrecognized message: "+Arrays.toString(frame));
                    }

                    //shift to next message
                    messageStartIndex += messageLength;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SVTProtocoll.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            catch(IndexOutOfBoundsException ex)
            {
                Log.logToFile_notification("SVTProtocoll:read_messagesFromSocket() Error:IndexOutOfBoundsException INFO: BUF_L: " + totLength + "; MSG_SI:" + messageStartIndex+";MSG_L:"+messageLength);
            }
            
        }
        
        return msgArray;
    }

    /**
     * Makes one write call with the serialized frame, then serializes it again only for the
     * console log.
     */
    public void send_messageToSocket(SVTMessage msg) throws IOException
    {
        byte[] buffer = msg.to_ByteArray();
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        tcpConnection.write(buf);
        
        Log.logToConsole("SND: "+Arrays.toString(msg.to_ByteArray()));
    }
}
