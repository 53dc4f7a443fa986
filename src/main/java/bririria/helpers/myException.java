/*
 * Checked exception that carries only a message string.
 */
package bririria.helpers;

public class myException extends Exception 
{
    public myException(String message)
    {
        super(message);
    }
}
