// Stand-in of the host platform: workflow display settings.
package kd.bos.workflow.engine;

public final class WfConfigurationUtil {
    /** Settings of this stand-in host (a script/test may change them). */
    public static String transferName = "转交";
    public static boolean displaySetting = false;

    private WfConfigurationUtil() {
    }

    public static String getTransferName() {
        return transferName;
    }

    public static boolean isDisplaySetting() {
        return displaySetting;
    }
}
