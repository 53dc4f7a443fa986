/*
 * Holds a typed, timestamped text message, serializes it to JSON with Gson and decides from the
 * type code which clients should receive it.
 */
package bririria.messages;

import com.google.gson.Gson;

public class LiveMessageObject {

    private final int type;
    private final long time;
    private final String msg;

    public LiveMessageObject(int type, String msg) {
        this.type = type;
        // The timestamp is taken once at construction, in milliseconds since the epoch, and cannot
        // change afterwards.
        this.time = System.currentTimeMillis();
        this.msg = msg;
    }

    @Override
    public String toString() {
        return toJSON();
    }

    public String toJSON() {
        Gson json = new Gson();
        // Gson writes the fields of the runtime class, so an AlertObject also carries its terminal
        // and group ids in the JSON.
        return json.toJson(this);
    }

    /**
     * The three routing sets do not overlap: 1 goes to android, 2 to 6 and 10 to live view, 7 to 9
     * to control staff; a type outside all of them, such as 0 or 11, goes to no client.
     */
    public boolean should_send_for_android() {
        switch (this.type) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    public boolean should_send_for_liveview() {
        switch (this.type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
                return true;
            default:
                return false;
        }
    }

    public boolean should_send_for_controlpersonal() {
        switch (this.type) {
            case 7:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public String getMsg() {
        return msg;
    }

}
