/*
 * Configures the platform batch import that AssignmentEditFormplugin opens for jrx_assignment. It
 * fixes the default import type and makes imported rows match existing bills by their id. It also
 * locks the radiofield control in the import dialog.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class AssignmentEntryImportEdit extends BatchImportPlugin {

    public AssignmentEntryImportEdit() {
    }
    public String getDefaultImportType() {
        return "overridenew";

    }
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        return super.getOverrideFieldsConfig();
    }

    /**
     * Rows are matched to existing bills by primary key, so an import file must carry the id of
     * the bill it updates.
     */
    public String getDefaultKeyFields() {
        return "id";
    }

    public String getBillFormId() {
        return "jrx_assignment";
    }

    public List<String> getDefaultLockUIs() {
        List<String> list = new ArrayList();
        list.add("radiofield");
        return list;
    }

}
