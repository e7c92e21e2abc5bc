// Stand-in of the host platform: an iframe control.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

public interface IFrame {

    String getKey();

    void postMessage(IFrameMessage message);
}
