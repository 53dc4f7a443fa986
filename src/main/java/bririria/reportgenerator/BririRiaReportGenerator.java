/*
 * Generates the reports whose integer ids arrive comma-separated in the first argument. main
 * resolves the config file and application directory, logs a version built from the BUILD key via
 * getRbTok, then runs every report on a parallel stream. Around each ReportGenerator calculation,
 * a ReportSettingsDAO records start and finish progress. Log pools are stopped once all reports
 * return.
 */
package bririria.reportgenerator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.stream.Collectors;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;

import bririria.Controllers.ReportGenerator;
import bririria.DataAccessLayer.ReportSettingsDAO;
import bririria.Helpers.SVTException;

public class BririRiaReportGenerator {

    static final ResourceBundle rb = ResourceBundle.getBundle("version");

    /**
     * Returns an empty string instead of failing when the key is absent, so a missing BUILD entry
     * still logs "Version 1.11.".
     */
    public static final String getRbTok(String propToken) {
        String msg = "";
        try {
            msg = rb.getString(propToken);
        } catch(MissingResourceException e) {
            System.err.println("Token " + propToken + " not in Propertyfile!");
        }
        return msg;
    }

    public static void main(String[] args) {
        // Config
        Constants.isDebug = true;
        
        String path = ReportGenerator.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // When the code source path contains /modules, Constants resolves the config and directory
        // itself. Otherwise config.ini is read from the working directory.
        if(path.contains("/modules")) {
            Constants.reloadConfigDir();
            Constants.ApplicationDirectoryPath = Constants.getCurrentDir();
        } else {
            Constants.configFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "config.ini";
            Constants.ApplicationDirectoryPath = System.getProperty("user.dir");
        }
        
        System.out.println("Using config: " + Constants.configFileName);
        
        TimeZone tz = Calendar.getInstance().getTimeZone();
        System.out.println("Timezone: " + tz.getID());
        System.out.println("Path: " + Constants.configFileName);
        TimeZone.setDefault(TimeZone.getTimeZone(tz.getID()));
        
        Log.logToFile_notification("Version 1.11." + getRbTok("BUILD") + ", reportIds: " + args[0]);
        Log.logToFile_notification("Using ini file: " + Constants.configFileName);
        
        // args[0] is required; "3,7" becomes [3, 7], and any non-integer token, including one
        // padded with spaces, makes parseInt throw before any report starts.
        List<String> elements = Arrays.asList(args[0].split(","));
        List <Integer> reportIds = elements.stream().mapToInt(Integer::parseInt).boxed().collect(Collectors.toList());
        long reportGenStart = System.currentTimeMillis();
        // forEach on a parallel stream returns only after every report finishes, so the total
        // printed below covers all of them.
        reportIds.parallelStream().forEach((rId) -> {
            
            long start=System.currentTimeMillis();
            String errMsg = "";
            ReportSettingsDAO rsDAO = new ReportSettingsDAO(rId);
            rsDAO.refreshComplitionValue(1f, "", "Application Started");
            Log.logToFile_notification("Report-"+rId+": Application started in: " + (System.currentTimeMillis()-start) + "ms");
            try {
                ReportGenerator rg = new ReportGenerator(rId);
                rg.startCalculate();
            } catch (SVTException ex) {
                errMsg = "Report-"+rId+": Calculation error:"+ex.getMessage();
                Log.logToFile_error(errMsg);
            }
            // Reached with or without an SVTException, recording an empty errMsg on success or the
            // calculation error text otherwise.
            rsDAO.refreshComplitionValue(100f, errMsg, "Done");
            long diff = System.currentTimeMillis() - start;
            Log.logToFile_notification("Report-"+rId+": Time elapsed: "+ diff + " ms");
        });
        System.out.println("Reports " + args[0] + " generated in " + ((System.currentTimeMillis()-reportGenStart)/1000) + "s");
        Log.stopPools();
    }
}
