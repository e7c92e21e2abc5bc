// Stand-in of the host platform: an operation button added to the attachments of a panel.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachBtnOption {
    private final String key;
    private final LocaleString caption;

    public AttachBtnOption(String key, LocaleString caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        return key + "=" + caption;
    }
}
