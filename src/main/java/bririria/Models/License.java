package bririria.Models;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * License data. Each module counts as enabled only when its value is exactly 1; 0 or any other
 * value disables it.
 */
public class License {
    private String[] mac = {};
    private String users;
    private int module_cam=0;
    private int module_live=0;
    private int module_raport_automat=0;
    private long validity_end=0;
    private long module_random_controll=0;
    private int[] possibilities = {10,30,50,100,250,500,1000,2000,3000,5000};

    public License() {
    }
    public License(String userCount, int camera, int liveview) {
      users=userCount;         
      module_cam=camera;
      module_live=liveview;
    }
    public License(String userCount, int camera, int liveview, int module_random_controll) {
      users=userCount;         
      module_cam=camera;
      module_live=liveview;
      this.module_random_controll=module_random_controll;
    }

    
    public boolean isModule_cam() {
        return (module_cam==1)?true:false;
    }

    public boolean isModule_live() {
        return (module_live==1)?true:false;
    }

    public boolean isModule_raport_automat() {
        return (module_raport_automat==1)?true:false;
    }
    public boolean isModule_random_controll() {
        return (module_random_controll==1)?true:false;
    }
    /**
     * Method to compare if the mac we are compairing is present in the Mac list of names
     * @param m mac address to compare
     * @return true/false based on match
     */    
    public boolean is_mac_in_list(String m){
        for (String singleMac: mac) {
            // The argument is MD5-hashed before comparing, so the list holds hex digests, compared
            // case-insensitively. The empty default list matches nothing.
            if(singleMac.compareToIgnoreCase(DigestUtils.md5Hex(m)) == 0){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Method to check and return the user count based on the users string from the file
     * If the script is modified this method will return by deafult 10 users
     * @param key1 key used for hashing
     * @param key2 key used for hashing
     */
    public int get_user_count(String key1, String key2){
        final int retVal=10;
        // The first allowed count whose hash equals users wins. With no match the result falls
        // back to 10.
        for(int i=0;i<possibilities.length;i++) {
            String sField = calc_md5_value(key1, key2, possibilities[i]+"");
            if(sField.equals(users)){
                return possibilities[i];
            }
        }
        return retVal;
    }
    
    /**
     * Providesd the timestamp until when the contract is valid
     * @return 0 based on errors, timestamp otherwise;
     */
    public long active_until(){
        return validity_end;
    }
    
    /**
     * Method that will provide if the time, right now is smaller than the last activation time
     * @return 
     */
    public boolean is_still_active(){
        // validity_end is in seconds and is compared in milliseconds. For example, 1000 expires
        // after 1,000,000 ms. The value 0 means no end.
        long activation_time = active_until()*1000;
        if(validity_end == 0) return true; //No validity
        if(System.currentTimeMillis() > activation_time){
            return false;
        }
        return true;
    }
  
    /**
     * Method used to calculate the MD5 value of the expected value
     * @param key1 - md5 key1
     * @param key2 - md5 key2
     * @param value - user count or other value to hash
     **/
    private String calc_md5_value(String key1, String key2, String value) {
        // The hash input is key1+key2+value+key2+key1. For example, "a", "b" and "50" hash
        // "ab50ba".
        return DigestUtils.md5Hex(key1 + key2 + value + key2 + key1);
    }
}
