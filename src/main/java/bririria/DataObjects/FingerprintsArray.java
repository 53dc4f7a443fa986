/*
 * Keeps fingerprint index objects in a map keyed by integer index, loaded once from
 * FingerprintsDAO on construction. Lookups check that the stored object's index equals the key,
 * and clear() empties the map.
 */
package bririria.DataObjects;

import java.util.Map;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.FingerprintsDAO;
import bririria.Models.FingerprintIndex;

public class FingerprintsArray {
    
    Map<Integer, FingerprintIndex> Fingerprints;
    
    public FingerprintsArray() {
        FingerprintsDAO fpDAO = new FingerprintsDAO();
        Fingerprints = fpDAO.getFingerprintIndexesFromDB();
    }
    
    public int getFingerpintCount() {
       return Fingerprints.size(); 
    }
    
    /**
     * Returns null when the index is absent, or when the found object's index differs from the
     * key; the mismatch is logged as error 999.
     */
    public FingerprintIndex getFingerObject(Integer index) {
        FingerprintIndex finger = Fingerprints.get(index);
        
        if ( finger != null && !index.equals(finger.getIndex()) ) {
            // something bad happen
            Log.logToFile_error("\nERROR 999:\nFINGER AUTHENTICATION ERROR!!! finger received: "+index+";finger found: "+finger.getIndex()+";\n\n");
            return null;
        }
        return finger;
    }
    
    public void clear() {
        Fingerprints.clear();
    }
}
