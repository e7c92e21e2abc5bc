// Stand-in of the host platform: an office document control.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeTrackingType;

public interface WebOffice {

    String getKey();

    void openAll(String url, String name);

    void setTrackingMode(String userName, WebOfficeTrackingType type);

    void showAllTraces(boolean show);

    void showTracesBy(String userName, boolean show);

    void save(String name);

    void close();

    void setToolbars(boolean show);

    void setTitlebar(boolean show);

    void setMenubar(boolean show);

    void addUploadListener(UploadListener listener);
}
