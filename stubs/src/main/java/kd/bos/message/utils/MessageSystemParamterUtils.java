// Stand-in of the host platform: message system parameters.
package kd.bos.message.utils;

public final class MessageSystemParamterUtils {
    /** Whether business flows may be started from the task center (a setting of this stand-in host). */
    public static boolean startBizFlow = true;

    private MessageSystemParamterUtils() {
    }

    public static boolean startBizFlow() {
        return startBizFlow;
    }
}
