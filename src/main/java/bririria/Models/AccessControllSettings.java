package bririria.Models;

/**
 * Access-control options. The Boolean flags are boxed, so a null passed to the full constructor is
 * returned unchanged by the getters, and a caller unboxing it gets a NullPointerException.
 */
public class AccessControllSettings {

    private Boolean timetableActive;
    private Boolean holidayAccess;
    private Boolean isAntiPassbackActive;
    private Boolean isAntiPassbackBlocking;
    private Boolean isAccessControllBlocking;
    private int accessControllLevels;
    private int inOffset = 0;
    private int outOffset = 0;

    /**
     * Defaults: timetable and holiday access off; anti-passback active and blocking; access
     * control blocking; one level. Both offsets stay 0.
     */
    public AccessControllSettings() {
        timetableActive = false;
        holidayAccess = false;
        isAntiPassbackActive = true;
        isAntiPassbackBlocking = true;
        isAccessControllBlocking = true;
        accessControllLevels = 1;
    }

    /**
     * Every value is stored exactly as given. No range check is made on the levels or the offsets.
     */
    public AccessControllSettings(Boolean timetableActive, Boolean holidayAccess, Boolean isAntiPassbackActive, Boolean isAntiPassbackBlocking, Boolean isAccessControllBlocking, int accessControllLevels,int inOffset, int outOffset) {
        this.timetableActive = timetableActive;
        this.holidayAccess = holidayAccess;
        this.isAntiPassbackActive = isAntiPassbackActive;
        this.isAntiPassbackBlocking = isAntiPassbackBlocking;
        this.isAccessControllBlocking = isAccessControllBlocking;
        this.accessControllLevels = accessControllLevels;
        this.inOffset = inOffset;
        this.outOffset = outOffset;
    }
    
    
    
    //Check if daily timetable is active.
    public Boolean isTimetableActive(){
        return this.timetableActive;
    }
    
    //This methos will give us the info if we give holiday acces to the worker or not.
    public Boolean isHolidayAccessGranted(){
        return this.holidayAccess;
    }
    
    //Will show as if anti-passBack is active or not
    public Boolean isAntiPassbackActive(){
        return this.isAntiPassbackActive;
    }
    
    //Check the flag informing us if we should block(not allow) the access when there is a denial.
    public Boolean isAntiPassbackBlocking(){
        return this.isAntiPassbackBlocking;
    }
    
    //Check the flag informing us if we should block(not allow) the access when there is a denial.
    public Boolean isAccessControllBlocking(){
        return this.isAccessControllBlocking;
    }
        //Returns Acces Controll level
    public int getAccessControllLevels(){
        return accessControllLevels;
    }
    //Gets the offset for IN event
    public int getInOffset(){
        return inOffset;
    }
    //Gets the offset for OUT event
    public int getOutOffset(){
        return outOffset;
    }
}
