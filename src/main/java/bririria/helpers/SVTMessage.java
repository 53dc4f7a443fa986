/*
 * Models one frame of a byte protocol: the marker bytes '[' and ']', then index, sequence,
 * total-sequence, type and a length byte, followed by that many payload bytes, so a serialized
 * frame is length + 7 bytes long. Frames are built either from fields, through the six-argument
 * constructor or the static factories, or from received bytes through parse_ByteArray.
 * to_ByteArray turns them back into bytes. Every factory uses index 0, sequence 0 and total
 * sequence 1. The length field drives both payload copying and fullMessageLength, so length must
 * be set before data is copied in.
 */
package bririria.helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SVTMessage {

    /**
     * Marker bytes expected at offsets 0 and 1; parse_ByteArray and is_SVTMessage reject arrays
     * that do not start with them.
     */
    public final static byte head1 = '[';
    public final static byte head2 = ']';
    private byte index = 0;
    private byte sequence = 0;
    private byte totalSequence = 0;
    private byte type = 0;
    private byte length = 0;
    private byte[] data;
    /**
     * Total frame size, kept equal to length + 7 by the field constructor, parse_ByteArray and
     * setLength; it stays 0 for frames made with the no-argument or byte-array constructor.
     */
    private int fullMessageLength = 0;
    
    
    /**
     * Leaves every header field at 0 and data null; the receive path in SVTProtocoll fills it
     * through parse_ByteArray.
     */
    public SVTMessage(){
        
    } 
    
    /**
     * Only the first length bytes of data are copied, so data must hold at least that many or
     * arraycopy throws. A negative length throws when the array is allocated.
     */
    public SVTMessage(byte index,byte sequence,byte totalSequence,byte type,byte length, byte[] data)
    {
        this.index = index;
        this.sequence =sequence;
        this.totalSequence =totalSequence;
        this.type=  type;
        this.length = length;
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
        
        // Example: a length of 4 gives a fullMessageLength of 11, that is two markers plus five
        // header bytes plus four payload bytes.
        fullMessageLength = length + 7;
    }
    
    /**
     * Stores the given array itself as data without parsing it; the header fields, including
     * length, stay 0, so to_ByteArray yields only a bare 7-byte header.
     */
    public SVTMessage(byte[] svtByteArray)
    {
        data = svtByteArray;
    }
    
    /**
     * Returns true only when the array starts with both markers, its length byte is non-negative
     * and the array holds at least 7 + length bytes; on false no field is changed, and bytes
     * beyond the frame are ignored.
     */
    public Boolean parse_ByteArray(byte[] svtByteArray)
    {
        Boolean retVal = false;
        
        //Process data asociated with BririRia message
        if(svtByteArray.length >= 7 && svtByteArray[0]== head1)
        {
            if(svtByteArray[1] == head2)
            {
                //check for max length
                if(svtByteArray[6] >= 0 && svtByteArray[6] < 152 && svtByteArray.length >= 7 + svtByteArray[6])
                {
                    // Header fields sit at fixed offsets 2 to 6, right after the markers.
                    index = svtByteArray[2];
                    sequence = svtByteArray[3];
                    totalSequence = svtByteArray[4];
                    type = svtByteArray[5];               
                    length = svtByteArray[6];
                    data = new byte[length];
                    // Copies the payload into a new array, so the message does not share the input
                    // array; example: a length byte of 3 copies bytes 7, 8 and 9.
                    for (int i=7; i<7+length; i++)
                    {
                        data[i-7] = svtByteArray[i];
                    }
                    fullMessageLength = length +7;
                    retVal = true;
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Reads the length byte without checking markers or size, so the array must hold at least 7
     * bytes; example: a length byte of 4 gives 11.
     */
    public static final int get_SVTMessage_fullLength(byte[] byteArray)
    {
        return byteArray[6]+7;
    }
    
    /**
     * Checks the markers and a non-negative length byte, but unlike parse_ByteArray it does not
     * check that the array holds the payload.
     */
    public static final Boolean is_SVTMessage(byte[] byteArray)
    {
        if(byteArray.length == 0) return false;
        
        if(byteArray[0]== SVTMessage.head1)
        {
            if(byteArray[1] == SVTMessage.head2)
            {
                if(byteArray.length >= 7)
                {
                    if(byteArray[6] >= 0 && byteArray[6] < 152)
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Writes the seven header bytes, then copies length bytes from data, so data must hold at
     * least that many; length 2 with payload {5, 6} becomes {'[', ']', index, sequence,
     * totalSequence, type, 2, 5, 6}.
     */
    public byte[] to_ByteArray()
    {
        byte[] svtByteArray = new byte[length + 7];
        svtByteArray[0] = head1;
        svtByteArray[1] = head2;
        svtByteArray[2] = index;
        svtByteArray[3] = sequence;
        svtByteArray[4] = totalSequence;
        svtByteArray[5] = type;
        svtByteArray[6] = length;
        for (int i=7; i<7+length; i++)
        {
            svtByteArray[i] = data[i-7];
        }
        return svtByteArray;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getSequence() {
        return sequence;
    }

    public void setSequence(byte sequence) {
        this.sequence = sequence;
    }

    public byte getTotalSequence() {
        return totalSequence;
    }

    public void setTotalSequence(byte totalSequence) {
        this.totalSequence = totalSequence;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getLength() {
        return length;
    }

    /**
     * Also keeps fullMessageLength in step; call it before setData, which copies exactly the
     * current length.
     */
    public void setLength(byte length) {
        this.length = length;
        fullMessageLength = this.length + 7;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this message.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Copies only the first length bytes into a new array, so the input must be at least that long
     * and extra bytes are dropped; with length 0 the result is empty.
     */
    public void setData(byte[] data) {
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    public int getFullMessageLength() {
        return fullMessageLength;
    }

    /**
     * Decodes the whole payload with the platform default charset, as getDataAsString and
     * getFingerIndex also do.
     */
    public String getCardnumber(){
        return new String(data);
    }

    public String getDataAsString(){
        return new String(data);
    }
    
    /**
     * Header-only frame with type byte -1 and no payload; the factories below differ only in their
     * type and payload.
     */
    public static SVTMessage createCommandFailedMessage()
    {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = (byte) -1;
        byte tempLength = 0;
        byte[] data = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage createCommandSuccesMessage()
    {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = (byte) -2;
        byte tempLength = 0;
        byte[] data = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage createEventClearMessage()
    {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = (byte) 'Q';
        byte tempLength = 0;
        byte[] data = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage create_LearnModeONMessage()
    {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x21;
        byte tempLength = 0;
        byte[] data = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage create_LearnModeOFFMessage()
    {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x22;
        byte tempLength = 0;
        byte[] data = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    /**
     * Echoes the caller's type byte as a one-byte payload under type 0x1A; the next three
     * factories follow the same pattern with other type bytes.
     */
    public static SVTMessage createAuthFailedMessage(byte oldType){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x1A;
        byte tempLength = 1;
        byte[] data = new byte[1];
        data [0] = oldType;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage createAuthOkMessage(byte oldType){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x18;
        byte tempLength = 1;
        byte[] data = new byte[1];
        data [0] = oldType;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage createAuth_Blocked_Open_Message(byte oldType){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x1C;
        byte tempLength = 1;
        byte[] data = new byte[1];
        data [0] = oldType;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    public static SVTMessage createAuth_Blocked_NOTOpen_Message(byte oldType){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x1D;
        byte tempLength = 1;
        byte[] data = new byte[1];
        data [0] = oldType;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    /**
     * Type 0 with the given status as its only payload byte; TerminalTimer sends this with the
     * terminal status each time it finds the line quiet.
     */
    public static SVTMessage create_ackMessage(byte status){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0;
        byte tempLength = 1;
        byte[] data = new byte[1];
        data [0] = status;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, data );
        return msg;
    }
    
    /**
     * Builds the frame empty, then sets length and payload to the current Unix time in seconds as
     * 4 little-endian bytes; setLength must come before setData so that all four bytes are copied.
     */
    public static SVTMessage create_timeSetterMessage(){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 'P';
        byte tempLength = 0;
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, new byte[0] );
        
        //set current time
        int time = (int)(System.currentTimeMillis()/1000);
    	
        ByteBuffer data = ByteBuffer.allocate(4);
        // Example: a time of 0x01020304 seconds is stored as the bytes 04 03 02 01.
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(time);
        msg.setLength((byte)4);
        msg.setData(data.array());
        
        
        return msg;
    }

    /**
     * One-byte payload chosen by the flag: 0x05 when isTurnikat is true, otherwise 0x04.
     */
    public static SVTMessage create_terminalmodeChangerMessage(Boolean isTurnikat){
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x25;
        byte tempLength = 1;
        byte[] info = new byte[1];
        info[0] = 0x04;//Application mode
        if(isTurnikat) info[0] = 0x05;//Turnikat mode
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, info );
        
        return msg;
    }
    
    public String getFingerIndex() {
        return new String(data);
    }

    /**
     * Type 0x01 with no payload, giving a 7-byte frame.
     */
    public static SVTMessage create_ackRespondMessage() {
        byte tempIndex = 0;
        byte tempSequence = 0;
        byte tempTotalSequence = 1;
        byte tempType = 0x01;
        byte tempLength = 0;
        byte[] info = new byte[0];
        SVTMessage msg = new SVTMessage(tempIndex, tempSequence, tempTotalSequence, tempType, tempLength, info );
        
        return msg;
    }
}
