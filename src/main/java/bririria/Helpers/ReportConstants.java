/*
 * Holds report error code 1 together with its Romanian message text.
 */
package bririria.Helpers;

public class ReportConstants 
{
    public static final int errorCode_1 = 1;
    public static final String errorMsg_1 = "S-a lucrat în timp de concediu.";

}
