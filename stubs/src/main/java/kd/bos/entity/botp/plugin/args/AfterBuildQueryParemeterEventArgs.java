// Stand-in of the host platform: arguments of afterBuildQueryParemeter: the source fields the conversion reads.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
