// Stand-in of the host platform: the view of a list form: a form view whose list control "billlistap" lists the
// stored objects of the bill (billFormId) through the filters of the list parameter and the plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import standin.Out;
import standin.Store;

public class ListView extends FormView implements IListView {
    public static final String LIST_KEY = "billlistap";
    private final String billFormId;
    private final BillList billList = new BillList();

    public ListView(ListShowParameter parameter) {
        super(parameter.getBillFormId());
        this.billFormId = parameter.getBillFormId();
        setFormShowParameter(parameter);
        billList.setKey(LIST_KEY);
        billList.setView(this);
        billList.setEntityId(billFormId);
        controls.put(LIST_KEY, billList);
        // The list plug-ins get the list's set-filter and hyperlink events first.
        billList.addSetFilterListener(e -> firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }));
        billList.addCreateListColumnsListener(e -> firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(e);
            }
        }));
    }

    private final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();

    /** The common filter columns the list's filter panel has (the script's "filterColumns"). */
    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public BillList getBillList() {
        return billList;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    protected Control createControl(String key) {
        return LIST_KEY.equals(key) ? billList : super.createControl(key);
    }

    @Override
    public IListModel getListModel() {
        return billList.getListModel();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList.getCurrentSelectedRowInfo();
    }

    @Override
    public Object getFocusRowPkId() {
        return billList.getFocusRowPkId();
    }

    @Override
    public void refresh() {
        billList.refresh();
    }

    @Override
    public void clearSelection() {
        billList.clearSelection();
    }

    // ------------------------------------------------------------------ operations on the selected rows

    @Override
    protected FormOperate createOperate(String operateKey) {
        FormOperate op = super.createOperate(operateKey);
        op.setListSelectedData(billList.getSelectedRows());
        op.setListFocusRow(billList.getCurrentSelectedRowInfo());
        return op;
    }

    /** The objects an operation of the list works on: copies of the stored objects selected. */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> out = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (ListSelectedRow r : billList.getSelectedRows()) {
            Object key = Store.key(r.getPrimaryKeyValue());
            DynamicObject o = Store.get(billFormId, key);
            if (o != null && !seen.contains(key)) {
                seen.add(key);
                out.add(copy(o));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /**
     * new / modify / view open the bill (beforeShowBill first), copy a new bill copied from the focused one (a new bill
     * with the pk of its source); other operations run as on a form.
     */
    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("copy".equals(operateKey)) {
            OperationResult r = new OperationResult();
            r.setSuccess(showBill(OperationStatus.ADDNEW, billList.getFocusRowPkId()));
            Out.print("do", operateKey);
            return r;
        }
        if ("new".equals(operateKey) || "modify".equals(operateKey) || "view".equals(operateKey)) {
            OperationResult r = new OperationResult();
            r.setSuccess(showBill("new".equals(operateKey) ? OperationStatus.ADDNEW
                    : "modify".equals(operateKey) ? OperationStatus.EDIT : OperationStatus.VIEW));
            return r;
        }
        return super.runOperation(operateKey, option);
    }

    /** The list lists again (after a successful operation, or "refresh"). */
    @Override
    protected void reload() {
        billList.refresh();
    }

    /** Opens the focused bill (a new one for ADDNEW) after beforeShowBill; false when a plug-in cancels. */
    public boolean showBill(OperationStatus status) {
        return showBill(status, status != OperationStatus.ADDNEW ? billList.getFocusRowPkId() : null);
    }

    private boolean showBill(OperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setStatus(status);
        p.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        firePlugins(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        });
        if (e.isCancel()) {
            Out.print("list", "show bill cancelled");
            return false;
        }
        showForm(p);
        return true;
    }

    // ------------------------------------------------------------------ user actions on the list

    /** A click on row {@code index} of the rows listed. */
    public void rowClick(int index) {
        Object pk = billList.focusRow(index);
        ListRowClickEvent e = new ListRowClickEvent(billList, index, billList.getCurrentSelectedRowInfo());
        Out.print("list", "row " + index + " pk " + pk);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ListRowClickListener) {
                ((ListRowClickListener) p).listRowClick(e);
            }
        }
    }

    /** A click on the hyperlink of field {@code field} in row {@code index}: billListHyperLinkClick, then the bill opens. */
    public void hyperLinkClick(String field, int index) {
        billList.focusRow(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(billList, new kd.bos.form.events.HyperLinkClickEvent(billList, field, index));
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(billList.getHyperClickListeners())) {
            l.hyperLinkClick(args.getHyperLinkClickEvent());
        }
        if (!args.isCancel()) {
            showBill(OperationStatus.VIEW);
        }
    }

    /** A bill opened from the list closed: closedCallBack, and billClosedCallBack on the list plug-ins. */
    @Override
    public void fireClosed(String actionId, Object data) {
        super.fireClosed(actionId, data);
        BillClosedCallBackEvent e = new BillClosedCallBackEvent(this, actionId, data);
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billClosedCallBack(e);
            }
        });
    }

    /**
     * The events of opening the list, in the host's order (initialize, registerListener, preOpenForm,
     * filterContainerInit, beforeBindData, {@code beforeList} (a tree list's tree), the list's setFilter and rows,
     * afterBindData); the rows listed are printed. False when preOpenForm cancels.
     */
    public boolean open(Runnable beforeList) {
        EventObject e = new EventObject(this);
        firePlugins(p -> p.initialize());
        firePlugins(p -> p.registerListener(e));
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(getFormShowParameter());
        firePlugins(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Out.print("open", "list " + billFormId + " cancelled" + (pre.getCancelMessage() != null ? ": " + pre.getCancelMessage() : ""));
            return false;
        }
        Out.print("open", "list " + billFormId);
        kd.bos.form.events.FilterContainerInitArgs fi = new kd.bos.form.events.FilterContainerInitArgs(this);
        fi.getCommonFilterColumns().addAll(filterColumns);
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(fi);
            }
        });
        for (kd.bos.filter.FilterColumn c : fi.getCommonFilterColumns()) {
            Out.print("filter", "column " + c.getFieldName() + (c.getDefaultValue() != null ? " default " + c.getDefaultValue() : "")
                    + (c instanceof kd.bos.filter.CommonDateFilterColumn && ((kd.bos.filter.CommonDateFilterColumn) c).getFilterField() != null
                            && ((kd.bos.filter.CommonDateFilterColumn) c).getFilterField().getFieldProp() instanceof kd.bos.entity.property.DateTimeProp
                            ? " format " + ((kd.bos.entity.property.DateTimeProp) ((kd.bos.filter.CommonDateFilterColumn) c).getFilterField().getFieldProp()).getDisplayFormatString()
                            : ""));
        }
        firePlugins(p -> p.beforeBindData(e));
        if (beforeList != null) {
            beforeList.run();
        }
        billList.refresh();
        firePlugins(p -> p.afterBindData(e));
        return true;
    }

    @Override
    public String toString() {
        return "ListView(" + billFormId + ")";
    }
}
