// Stand-in of the host platform: the ways a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, NonModal, InContainer, Floating, InCurrentForm, NewTabPage
}
