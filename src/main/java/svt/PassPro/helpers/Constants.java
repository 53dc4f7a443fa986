package svt.PassPro.helpers;

import java.io.File;

public class Constants {

    public static boolean isDebug = false;
    public static String configFileName = System.getProperty("user.dir") + File.separator + "config.ini";
    /** The application folder, ending with a separator. */
    public static String ApplicationDirectoryPath = System.getProperty("user.dir") + File.separator;

    /**
     * The folder above the working directory, where config.ini lies when a program runs from its
     * modules folder.
     */
    public static String getCurrentDir() {
        File parent = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
        return (parent == null ? System.getProperty("user.dir") : parent.getPath()) + File.separator;
    }

    public static void reloadConfigDir() {
        configFileName = getCurrentDir() + "config.ini";
    }
}
