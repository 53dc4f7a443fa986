/*
 * Checked exception carrying an optional message for callers to catch.
 */
package bririria.Helpers;

public class SVTException extends Exception
{
  public SVTException()
  {
  }
  public SVTException(String message) 
  {
    super(message);
  }
}
