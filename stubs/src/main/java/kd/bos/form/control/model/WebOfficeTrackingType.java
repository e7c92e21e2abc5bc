// Stand-in of the host platform: the revision tracking modes of an office control.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    TRACKING_EDIT, NO_TRACE, TRACKING_VIEW
}
