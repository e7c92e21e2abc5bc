// Stand-in of the host platform: base of a batch import plug-in: the import's settings (bill, import type, key
// fields, locked options) and the import events.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    /** The bill imported into. */
    public String getBillFormId() {
        return null;
    }

    /** new, override or overridenew. */
    public String getDefaultImportType() {
        return "new";
    }

    /** The fields (comma separated) that match an imported row to a stored bill. */
    public String getDefaultKeyFields() {
        return "number";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The fields an override import may write: the properties the stored bills hold. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        String bill = getBillFormId();
        if (bill != null) {
            for (DynamicObject o : standin.Store.all(bill)) {
                for (String p : o.values().keySet()) {
                    if (!"id".equals(p) && !seen.contains(p)) {
                        seen.add(p);
                        items.add(new ComboItem(new LocaleString(p), p));
                    }
                }
            }
        }
        return items;
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
