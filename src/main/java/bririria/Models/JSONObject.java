package bririria.Models;

import com.google.gson.Gson;

import java.util.HashMap;

import bririria.helpers.myException;

/**
 * Map wrapper serialised with Gson. HashMap order means the key order in the output is not fixed.
 */
public class JSONObject {
    private final HashMap<String, Object> values = new HashMap<>();

    /**
     * Adds a new key and value to the JSON object. If the key already exists, then throws
     * the myException exception.
     * @param key name of the value to put in JSON object
     * @param value value to store under the key
     * @throws bririria.helpers.myException
     */
    public void add(String key, String value) throws myException {
        // This form throws on a duplicate key. The three-argument form returns false instead.
        if(!add(key, value, false)) {
            throw new myException("Key '" + key + "' already defined!");
        }
    }
    public boolean add(String key, Object value, Boolean overwrite) {
        // With overwrite false the first value stays. A null overwrite throws on unboxing.
        if(overwrite == false && values.containsKey(key)) {
            return false;
        }
        values.put(key, value);
        return true;
    }
    public Object get(String key) {
        return values.get(key);
    }
    public boolean isKeyPresent(String key) {
        return values.containsKey(key);
    }
    public String toJSON() {
        // convert this object to JSON!
        return new Gson().toJson(values);
    }
    
    @Override
     public String toString() {
	return toJSON();
    }
}
