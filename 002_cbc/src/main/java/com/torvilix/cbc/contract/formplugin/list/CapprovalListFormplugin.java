/*
 * List plugin for jrx_capproval bills whose behaviour depends on custom parameters passed when the
 * list opens. htfl chooses which project columns are hidden, filters bills by jrx_csno number and
 * is forwarded to opened bills with htsp. Unnewadd hides the New button. beforeDoOperation handles
 * three operations: upnumber rewrites contract numbers, refreshdata re-links counterparties to
 * customers or suppliers, and afreshaudit is cancelled unless one approved bill is selected. After
 * a deletepro operation, each selected bill gets a project entry built from its jrx_pnum.
 */
package com.torvilix.cbc.contract.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class CapprovalListFormplugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        List<IListColumn> listColumns = e.getListColumns();
        // When htfl is "02", the jrx_pnum number/name columns are hidden. Any other non-empty htfl
        // hides the jrx_projectnumber columns, and a missing or empty htfl hides nothing.
        Object htfl = this.getView().getFormShowParameter().getCustomParam("htfl");
        // Columns to hide are collected first and removed afterwards, because removing them inside
        // the for-each over the same list would break the iteration.
        List<IListColumn> list = new ArrayList<IListColumn>();
        if (!ObjectUtils.isEmpty(htfl) && "02".equals(htfl)) {
            for (IListColumn iListColumn : listColumns) {
                if ("jrx_pnum.number".equals(iListColumn.getListFieldKey()) || "jrx_pnum.name".equals(iListColumn.getListFieldKey())) {
                    list.add(iListColumn);
                }
            }
        } else if (!ObjectUtils.isEmpty(htfl)) {
            for (IListColumn iListColumn : listColumns) {
                if ("jrx_projectnumber.number".equals(iListColumn.getListFieldKey()) || "jrx_projectnumber.name".equals(iListColumn.getListFieldKey())) {
                    list.add(iListColumn);
                }
            }
        }
        if (list.size() > 0) {
            listColumns.removeAll(list);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A non-empty htfl limits the list to bills whose jrx_csno number equals it. The filter is
        // added to the event's list, so it combines with the other filters.
        String htfl = (String) this.getView().getFormShowParameter().getCustomParam("htfl");
        if (htfl != null&&!htfl.isEmpty()) {
            List<QFilter> filterArrayList = e.getQFilters();
            filterArrayList.add(new QFilter("jrx_csno.number", "=", htfl));
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        e.getSource().toString();
        // Any non-empty Unnewadd hides the tblnew button.
        String Unnewadd = (String) this.getView().getFormShowParameter().getCustomParam("Unnewadd");
        if(Unnewadd!=null&&!Unnewadd.equals("")){
            this.getView().setVisible(false, "tblnew");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // upnumber runs before the operation itself, and refresh then reloads the list so the
        // rewritten numbers show.
        if ("upnumber".equals(operateKey)) {
            BillList control = (BillList) this.getControl("billlistap");
            Object[] pkValues = control.getSelectedRows().getPrimaryKeyValues();
            upnumber(pkValues);
            this.getView().invokeOperation("refresh");
        }
        // Only the first selected bill is processed. For each opposite entry, type A is set to
        // bd_customer and types B and C to bd_supplier. The record whose name equals jrx_dfnewname
        // is then linked in jrx_itemclassfield.
        if (operateKey.equals("refreshdata")) {
            BillList control = (BillList) this.getControl("billlistap");
            Object[] primaryKeyValues = control.getSelectedRows().getPrimaryKeyValues();
            // With nothing selected, a tip is shown and the rest of this handler is skipped.
            if (primaryKeyValues.length < 1) {
                this.getView().showTipNotification("请选择数据");
                return;
            }
            DynamicObject capprovalDAta = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0], "jrx_capproval");
            if (capprovalDAta != null) {
                DynamicObjectCollection dynamicObjectCollection = capprovalDAta.getDynamicObjectCollection("jrx_oppositentry");
                for (DynamicObject eachEntry : dynamicObjectCollection) {
                    Object dftype = eachEntry.get("jrx_dftype");
                    if (dftype != null) {
                        if (dftype.equals("A")) {
                            eachEntry.set("jrx_jczltype", "bd_customer");
                            Object dfnewname = eachEntry.get("jrx_dfnewname");
                            QFilter qFilter = new QFilter("name", "=", dfnewname);
                            // Only the id field is loaded, which is enough to set the reference.
                            // If no name matches, jrx_itemclassfield keeps its old value, while
                            // jrx_jczltype has already changed.
                            DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id", qFilter.toArray());
                            if (customer != null) {
                                eachEntry.set("jrx_itemclassfield", customer);
                            }
                        }
                        if (dftype.equals("B")) {
                            eachEntry.set("jrx_jczltype", "bd_supplier");
                            Object dfnewname = eachEntry.get("jrx_dfnewname");
                            QFilter qFilter2 = new QFilter("name", "=", dfnewname);
                            DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", qFilter2.toArray());
                            if (customer != null) {
                                eachEntry.set("jrx_itemclassfield", customer);
                            }
                        }
                        if (dftype.equals("C")) {
                            eachEntry.set("jrx_jczltype", "bd_supplier");
                            Object dfnewname = eachEntry.get("jrx_dfnewname");
                            QFilter qFilter2 = new QFilter("name", "=", dfnewname);
                            DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", qFilter2.toArray());
                            if (customer != null) {
                                eachEntry.set("jrx_itemclassfield", customer);
                            }
                        }
                    }
                }
            }
            // The bill is saved once, after all its entries have been updated.
            SaveServiceHelper.save(new DynamicObject[]{capprovalDAta});
        }

        // afreshaudit is cancelled with a tip unless exactly one bill is selected and its
        // billstatus is "C". setCancel(true) stops the operation from running.
        if (operateKey.equals("afreshaudit")) {

            BillList control = (BillList) this.getControl("billlistap");
            Object[] primaryKeyValues = control.getSelectedRows().getPrimaryKeyValues();

            if (primaryKeyValues.length < 1) {
                this.getView().showTipNotification("请选择数据");
                args.setCancel(true);
                return;
            }
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification("只能选择一条数据重新审批合同 ！");
                args.setCancel(true);
                return;
            }
            DynamicObject capproval = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0], "jrx_capproval");
            String billstatus = (String) capproval.get("billstatus");
            if (!billstatus.equals("C")) {
                this.getView().showTipNotification("只有审核状态的单据才能重新审批合同 ！");
                args.setCancel(true);
                return;
            }

        }

    }

    /**
     * Only bills whose number starts with CA and that have both a department and a contract number
     * with at least three hyphens are changed. The others get a tip.
     */
    private void upnumber(Object[] pkValues) {
        if (pkValues.length < 1) {
            this.getView().showTipNotification("请选择数据");
            return;
        }
        // Once false, success stays false for the rest of the loop. A success tip is shown after
        // each bill only while no bill has failed. Example: for bills ok, ok, bad, the success tip
        // shows twice and then the error tip shows.
        boolean success = true;
        for (Object pk : pkValues) {
            DynamicObject capprovalDAta = BusinessDataServiceHelper.loadSingle(pk, "jrx_capproval");
            String billno = capprovalDAta.getString("billno");
            // Only the first two characters of billno are compared.
            String substring = billno.substring(0, 2);
            if ("CA".equals(substring)) {
                DynamicObject department = capprovalDAta.getDynamicObject("jrx_department");
                if (department != null) {
                    String cno = capprovalDAta.getString("jrx_cno");
                    if (!StringUtils.isEmpty(cno)) {
                        // The contract number needs at least three hyphens. Example: "A-B-C-D"
                        // gives index 3 and index 5, so front is "A-B-" and behind is "-D". The
                        // result is "A-B-" + department number + "-D", which replaces the third
                        // segment. With fewer hyphens, the bill gets a tip and is left unchanged.
                        int indexof1 = getCommaIndex(cno, "-", 2);
                        int indexof2 = getCommaIndex(cno, "-", 3);
                        if (indexof2 < 0) {
                            this.getView().showTipNotification(billno + ":合同编号格式不正确，不允许更新！");
                            success = false;
                            continue;
                        }
                        String front = cno.substring(0, indexof1 + 1);
                        String behind = cno.substring(indexof2, cno.length());
                        String newcno = front + department.getString("number") + behind;
                        capprovalDAta.set("jrx_cno", newcno);
                        // Each bill is saved on its own inside the loop, so bills updated before a
                        // failing one keep their changes.
                        SaveServiceHelper.save(new DynamicObject[]{capprovalDAta});
                    } else {
                        this.getView().showTipNotification(billno + ":合同编号为空，不允许更新！");
                        success = false;
                    }
                }else{
                    this.getView().showTipNotification(billno + ":签订部门为空，不允许更新！");
                    success = false;
                }
            }else{
                this.getView().showTipNotification("只允许更新CA开头单据！");
                success = false;
            }
            if(success){
                this.getView().showSuccessNotification("更新完成！");
            }

        }


    }


    /**
     * 获取指定字符串出现的位置
     *
     * @param Actinumber 需要获得位置的字符串
     * @param modelStr   定位的字符串
     * @param inCount    定位的第几个
     * @return 字符串的位置，不足 inCount 个时为 -1
     */
    public int getCommaIndex(String Actinumber, String modelStr, int inCount) {
        // modelStr is compiled as a regex. "-" matches literally, but characters with regex
        // meaning would change what is counted.
        Pattern slashMatcher = Pattern.compile(modelStr);
        Matcher m = slashMatcher.matcher(Actinumber);
        int index = 0;
        // The loop stops at the inCount-th match, so m.start() gives that match's position. When
        // matching runs out earlier, index stays below inCount.
        while (m.find()) {
            index++;
            if (index == inCount) {
                break;
            }
        }
        // Returns the start of the inCount-th match. For "A-B-C" with inCount 2, it returns 3.
        // With fewer matches, it returns -1.
        return index < inCount ? -1 : m.start();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // 获取操作标识
        String operateKey = e.getOperateKey();
        FormOperate source = (FormOperate) e.getSource();

        // 获得当前选中行
        ListSelectedRowCollection listSelectedData = source.getListSelectedData();

        // deletepro runs after the operation, once for each selected row.
        if ("deletepro".equals(operateKey)) {

            for (ListSelectedRow listSelectedRow : listSelectedData) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                deletepro(primaryKeyValue);
            }

            return;
        }
    }

    private void deletepro(Object id) {
        DynamicObject capproval = BusinessDataServiceHelper.loadSingle(id, "jrx_capproval");
        // If jrx_pnum is set, a new jrx_conentproject row is added with that project. Each call
        // adds another row, so running it twice on one bill leaves two rows. The bill is saved
        // even when jrx_pnum is empty.
        if (capproval.getDynamicObject("jrx_pnum") != null) {
            DynamicObjectCollection conentproject = capproval.getDynamicObjectCollection("jrx_conentproject");
            DynamicObject addNew = conentproject.addNew();
            addNew.set("jrx_projectnumber", capproval.getDynamicObject("jrx_pnum"));
        }
        SaveServiceHelper.save(new DynamicObject[]{capproval});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 添加 合同编号
        FilterColumn textFilter = new FilterColumn("jrx_cno");
        args.addFilterColumn(textFilter);

        // 添加 合同名称
        FilterColumn cname = new FilterColumn("jrx_cname");
        args.addFilterColumn(cname);

        // 添加 项目编号
        FilterColumn pnumnumber = new FilterColumn("jrx_pnum.number");
        args.addFilterColumn(pnumnumber);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the tbmain toolbar reach itemClick, which here does no more than the base
        // class.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        e.getOperationKey();

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView source = (ListView) e.getSource();
        String billFormId = source.getBillFormId();
        // When a jrx_capproval bill opens, non-empty htfl and htsp are passed on to it, so the
        // bill form gets the same parameters as this list.
        if ("jrx_capproval".equals(billFormId)) {
            String htfl = (String) this.getView().getFormShowParameter().getCustomParam("htfl");
            String htsp = (String) this.getView().getFormShowParameter().getCustomParam("htsp");
            if (htfl != null&&!htfl.isEmpty()) {
                e.getParameter().setCustomParam("htfl", htfl);
            }
            if (htsp != null&&!htsp.isEmpty()) {
                e.getParameter().setCustomParam("htsp", htsp);
            }
        }
    }
}
