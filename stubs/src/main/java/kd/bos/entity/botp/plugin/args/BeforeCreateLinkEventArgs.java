// Stand-in of the host platform: arguments of beforeCreateLink: the target bills; a plug-in can skip the links.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class BeforeCreateLinkEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private boolean cancel;

    public BeforeCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
