// Stand-in of the host platform: a control made on demand for a key the stand-in has no metadata for; it is of every control type, so it answers the cast the caller makes.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.transfer.TransferNode;
import kd.bos.form.transfer.TransferTreeNode;
import kd.bos.mvc.form.FormView;

public class AnyControl extends Button implements Tab, EntryGrid, Label, Toolbar, TreeView, AttachmentPanel, IFrame, WebOffice,
        TransferContainer, TextEdit, DateEdit, DecimalEdit, MulComboEdit, MulBasedataEdit, UserEdit {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentDownloadListener> downloadListeners = new ArrayList<>();
    private final List<AttachmentOperaClickListener> operaClickListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<Object> selectedData = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private int[] selectRows = new int[0];
    private String text;
    private String currentTab;

    public AnyControl() {
    }

    public AnyControl(String key) {
        this.key = key;
    }

    /** Records a state change of this control on its view (printed by the runner). */
    protected void state(String name, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).recordState(key, name, value);
        }
    }

    // ---- lists of listeners, read by the host's steps
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    @Override
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    @Override
    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public List<Consumer<BeforeF7ViewDetailEvent>> getViewDetailListeners() {
        return viewDetailListeners;
    }

    // ---- Container / Tab
    @Override
    public List<Control> getItems() {
        return items;
    }

    @Override
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("activeTab", tabKey);
    }

    @Override
    public String getCurrentTab() {
        return currentTab;
    }

    // ---- grids
    @Override
    public String getEntryKey() {
        return key;
    }

    @Override
    public void setCellStyle(List<CellStyle> styles) {
        // Here the styles are only recorded as state on the view, whereas the platform grid sends
        // them to the client to colour the cells.
        state("cellStyle", styles);
    }

    @Override
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    @Override
    public void selectRows(int... rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
    }

    @Override
    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (getModel() != null) {
            for (DynamicObject row : getModel().getEntryEntity(key)) {
                sum = sum.add(DynamicObject.toBigDecimal(row.get(field)));
            }
        }
        return sum;
    }

    @Override
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        if (getModel() != null) {
            DynamicObjectCollection rows = getModel().getEntryEntity(key);
            // The columns come from the property names of the entry's rows rather than from grid
            // metadata as on the platform, so every property except id and seq gets an edit, each
            // one fetched through view.getControl.
            List<String> names = new ArrayList<>(rows.getDynamicObjectType().propertyNames());
            for (DynamicObject row : rows) {
                for (String n : row.getDynamicObjectType().propertyNames()) {
                    if (!names.contains(n)) {
                        names.add(n);
                    }
                }
            }
            for (String n : names) {
                if (!"id".equals(n) && !"seq".equals(n)) {
                    FieldEdit edit = view.getControl(n);
                    edits.add(edit);
                }
            }
        }
        return edits;
    }

    @Override
    public void setFloatButtomData(Map<String, ?> data) {
        state("floatButtomData", data);
    }

    @Override
    public void setRowBackcolor(String color, int[] rows) {
        state("rowBackcolor", color + " " + Arrays.toString(rows));
    }

    @Override
    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    @Override
    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    @Override
    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    // ---- Label
    @Override
    public void setText(String text) {
        this.text = text;
        state("text", text);
    }

    @Override
    public String getText() {
        return text;
    }

    // ---- Toolbar
    @Override
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    // ---- TreeView
    @Override
    public void deleteNode(String nodeId) {
        state("deleteNode", nodeId);
    }

    @Override
    public TreeState getTreeState() {
        return treeState;
    }

    // ---- AttachmentPanel
    @Override
    public List<Map<String, Object>> getAttachmentData() {
        if (attachmentData.isEmpty() && view != null && view.getModel() != null) {
            // an attachment panel shows the stored attachments of the form's bill under its key, with their download addresses
            List<Map<String, Object>> shown = kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(view.getEntityId(),
                    view.getModel().getDataEntity().getPkValue(), key);
            for (Map<String, Object> a : shown) {
                Object url = a.get("url");
                if (url != null && !url.toString().contains("download.do")) {
                    a.put("url", kd.bos.url.UrlService.getAttachmentFullUrl(url.toString()));
                }
            }
            return shown;
        }
        return attachmentData;
    }

    @Override
    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    @Override
    public void addDownloadListener(AttachmentDownloadListener listener) {
        downloadListeners.add(listener);
    }

    @Override
    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        operaClickListeners.add(listener);
    }

    public List<AttachmentOperaClickListener> getOperaClickListeners() {
        return operaClickListeners;
    }

    public List<AttachmentDownloadListener> getDownloadListeners() {
        return downloadListeners;
    }

    @Override
    public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
        state("attachOperaBtn", buttons);
    }

    // ---- IFrame
    @Override
    public void postMessage(IFrameMessage message) {
        state("postMessage", message);
        // on "reExtractData" the light-analysis board in the frame asks the form's data providers again (same page cache)
        for (Object p : "reExtractData".equals(message.getType()) && view instanceof FormView ? ((FormView) view).getPlugins() : new ArrayList<>()) {
            if (p instanceof kd.bos.entity.qing.IQingDataProvider) {
                standin.FormSteps.qing((FormView) view, (kd.bos.entity.qing.IQingDataProvider) p);
            }
        }
    }

    // ---- WebOffice
    @Override
    public void openAll(String url, String name) {
        state("open", url + " " + name);
    }

    @Override
    public void setTrackingMode(String userName, WebOfficeTrackingType type) {
        state("trackingMode", userName + " " + type);
    }

    @Override
    public void showAllTraces(boolean show) {
        state("showAllTraces", show);
    }

    @Override
    public void showTracesBy(String userName, boolean show) {
        state("showTracesBy", userName + " " + show);
    }

    @Override
    public void save(String name) {
        state("save", name);
        // the office page saves the document it holds and uploads it back: a temporary file, then afterUpload
        byte[] doc = ("document " + name).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, doc, 7200);
        Map<String, Object> file = new java.util.HashMap<>();
        file.put("url", url);
        file.put("name", name);
        file.put("size", (long) doc.length);
        UploadEvent e = new UploadEvent(this, new Object[] {file}, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    @Override
    public void close() {
        state("close", true);
    }

    @Override
    public void setToolbars(boolean show) {
        state("toolbars", show);
    }

    @Override
    public void setTitlebar(boolean show) {
        state("titlebar", show);
    }

    @Override
    public void setMenubar(boolean show) {
        state("menubar", show);
    }

    // ---- TransferContainer
    @Override
    public void setTransferListData(List<TransferNode> nodes, List<?> selected) {
        setSelected(selected);
        state("transferListData", nodes);
    }

    @Override
    public void setTransferTreeNoteData(TransferTreeNode root, List<?> selected) {
        setSelected(selected);
        state("transferTreeData", root);
    }

    /** The items chosen in a transfer container, as the client reports them: one map with the node "id" each. */
    public void setSelected(List<?> selected) {
        selectedData.clear();
        for (Object id : selected == null ? new ArrayList<>() : selected) {
            Map<String, Object> node = new java.util.HashMap<>();
            node.put("id", id instanceof Map ? ((Map<?, ?>) id).get("id") : String.valueOf(id));
            selectedData.add(node);
        }
    }

    @Override
    public List<Object> getSelectedData() {
        return selectedData;
    }

    // ---- field edits
    @Override
    public String getFieldKey() {
        return key;
    }

    @Override
    public void setMustInput(boolean mustInput) {
        // Only records the flag on the view; the platform field also marks the input as required
        // on the client.
        state("mustInput", mustInput);
    }

    @Override
    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    @Override
    public void setComboItems(List<ComboItem> comboItems) {
        state("comboItems", comboItems);
    }

    @Override
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    @Override
    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }
}
