/*
 * Computes the bitwise AND of at most the first 1056 bytes of an array.
 */
package bririria.helpers;

public class StaticFunctions {
    public static byte generateByteArrayHash_method_AND(byte[] b)
{
	// All bits start set, so an empty array gives 0xFF (-1).
	byte retVal = (byte)0xff;
	int length = b.length < 1056 ? b.length : 1056;
	
	for (int i=0; i<length; i++)
	{
		retVal = (byte)(b[i] & retVal);
	}
	
	return retVal;
}
}
