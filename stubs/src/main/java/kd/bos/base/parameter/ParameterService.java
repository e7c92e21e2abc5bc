// Stand-in of the host platform: system parameters; the new portal is on when system property standin.newPortal is true.
package kd.bos.base.parameter;

public final class ParameterService {
    private ParameterService() {
    }

    public static boolean isSupportNewPortal() {
        return Boolean.getBoolean("standin.newPortal");
    }
}
