// Stand-in of the host platform: makes the show parameters of list (F7) forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        return createShowListForm(billFormId, multiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style) {
        return createShowListForm(billFormId, multiSelect, f7Style, false);
    }

    /** A lookup list of billFormId's objects, opened as a modal list form. */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(multiSelect);
        p.setF7Style(f7Style);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
