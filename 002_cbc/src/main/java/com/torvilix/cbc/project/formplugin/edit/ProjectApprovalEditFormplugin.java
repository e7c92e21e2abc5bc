/*
 * Drives the project approval edit form by reacting to form events so that the budget, member,
 * task plan and header fields stay consistent. Budget rows come from budget templates, either when
 * the bill is created or through the template list callback. lock() then disables cost columns by
 * subject number, and parent subject rows are added, greyed and given roll-up totals by quansuan.
 * Member rows get a per-day cost from payroll, and the A and B member costs are summed into the
 * budget row whose subject number is "11". On save or submit, the gross margin is computed and
 * checked, the day counts are summed, refreshbud re-sorts the budget and a project number is
 * assigned.
 */
package com.torvilix.cbc.project.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Acts both as the form plugin and as the before-F7 listener that registerListener adds to the
 * jrx_membername control; the only instance state is the fundAccountSelected flag that
 * closedCallBack and propertyChanged share.
 */
public class ProjectApprovalEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Set to true only while a budget row's subject is filled from a template in closedCallBack,
     * and reset right after. While true, a change to jrx_subject skips the locking, duplicate
     * check and parent-row insertion below.
     */
    boolean fundAccountSelected = false;

    /**
     *
     * 在表单关闭前事件中清除 分布式缓存
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Distributed, sessionless cache shared under "projectapproval". The entry its list page
        // put for this copy ("billno" plus the parent page id) is removed when the form closes.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("projectapproval");
        cache.remove("billno" + getView().getFormShowParameter().getParentPageId());
    }

    /**
     * 在调用复制单据数据包后触发，用于处理其后事务
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("projectapproval");
        // The source bill is looked up by the number its list page put for this copy. The copied
        // rows take their dates, members and header values from it. A copy with no number is left
        // as the host made it.
        String no = (String) cache.get("billno" + getView().getFormShowParameter().getParentPageId());
        if (no == null) {
            return;
        }
        // Keeps the source bill number on the copy in jrx_numberno before the copied rows are
        // overwritten from the source.
        getModel().setValue("jrx_numberno", no);
        //任务计划
        QFilter qFilter = new QFilter("billno", "=", no);
        // Start and end dates are read as flattened task plan rows of the source bill and matched
        // to the copy by position, so copy row i takes query row i. The query must return at least
        // as many rows as the copy has.
        DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval", "jrx_taskplan.jrx_starting as jrx_starting,jrx_taskplan.jrx_ending as jrx_ending", qFilter.toArray());
        // Member names are queried separately in the same flattened way and are also matched to
        // the copied member rows by position in the loop below.
        DynamicObjectCollection query2 = QueryServiceHelper.query("jrx_projectapproval", "jrx_projectmember.jrx_membername as jrx_membername", qFilter.toArray());
        DynamicObjectCollection taskplan = getModel().getEntryEntity("jrx_taskplan");
        for (int i = 0; i < taskplan.size(); i++) {
            getModel().setValue("jrx_starting", query.get(i).get("jrx_starting"), i);
            getModel().setValue("jrx_ending", query.get(i).get("jrx_ending"), i);
        }
        //项目成员
        DynamicObjectCollection projectmember = getModel().getEntryEntity("jrx_projectmember");
        for (int i = 0; i < projectmember.size(); i++) {
            getModel().setValue("jrx_membername", query2.get(i).get("jrx_membername"), i);
        }
        // Contract date and manager come from one source row, and each is written only when the
        // source value is non-null, so an empty source value leaves the copy's own value in place.
        DynamicObject condate = QueryServiceHelper.queryOne("jrx_projectapproval", "jrx_contractdate,jrx_manager", qFilter.toArray());
        if (condate.getDate("jrx_contractdate") != null) {
            getModel().setValue("jrx_contractdate", condate.getDate("jrx_contractdate"));
        }
        if (condate.get("jrx_manager") != null) {
            getModel().setValue("jrx_manager", condate.get("jrx_manager"));
        }
        // On a copy, the create org and parent number are locked against editing and
        // jrx_checkboxfield is set to true.
        getView().setEnable(false, "jrx_createorg");
        getModel().setValue("jrx_checkboxfield", true);
        getView().setEnable(false, "jrx_parentno");
        //清空审批意见
        getModel().deleteEntryData("jrx_approvalentry");
        //当前用户主组织
        String userID = RequestContext.get().getUserId();
        // Puts the current user's main org into org, the same value afterCreateNewData sets on a
        // new bill.
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        getModel().setValue("org", detpID);
        // Re-applies column locking, because the copied budget rows carry subjects but not the
        // disabled state of their cells.
        lock();
        //项目负责人
        DynamicObject projectdirector = QueryServiceHelper.queryOne("jrx_projectapproval", "jrx_projectdirector", qFilter.toArray());
        if (projectdirector != null) {
            getModel().setValue("jrx_projectdirector", projectdirector.get("jrx_projectdirector"));
        }
    }

    /**
     * 按科目锁定预算行的成本字段
     */
    public void lock() {
        // Walks the budget rows in order, counting every row (including rows with no subject) so
        // that row always equals the grid index. It only disables cells and never re-enables them,
        // so a row that changes to a subject with fewer locks keeps its earlier locks until the
        // form is rebuilt.
        DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_projectbudget");
        int row = 0;
        for (DynamicObject budget : budgets) {
            DynamicObject bud = budget.getDynamicObject("jrx_subject");
            if (bud == null) {
                row++;
                continue;
            }
            // Subject numbers "01" to "09" (including "08.1" to "08.3") lock development and
            // implementation cost, "11" locks all three cost columns, and "12" and "14" to "18"
            // lock sales cost only. Any other number, such as "10" or "13", leaves the row
            // editable. For example, a row 2 with subject "11" gets jrx_developcost,
            // jrx_implementcost and jrx_salescost disabled at row 2.
            if (bud.get("number").equals("01") || bud.get("number").equals("02") || bud.get("number").equals("03") || bud.get("number").equals("04") || bud.get("number").equals("05") || bud.get("number").equals("06") || bud.get("number").equals("07") || bud.get("number").equals("08") || bud.get("number").equals("08.1") || bud.get("number").equals("08.2") || bud.get("number").equals("08.2") || bud.get("number").equals("08.3") || (bud.get("number").equals("09") && bud != null)) {
                this.getView().setEnable(false, row, new String[]{"jrx_developcost", "jrx_implementcost"});
            } else if (bud.get("number").equals("11") && bud != null) {
                this.getView().setEnable(false, row, new String[]{"jrx_developcost", "jrx_implementcost", "jrx_salescost"});
            } else if (bud.get("number").equals("12") || bud.get("number").equals("14") || bud.get("number").equals("15") || bud.get("number").equals("16") || bud.get("number").equals("17") || (bud.get("number").equals("18") && bud != null)) {
                this.getView().setEnable(false, row, new String[]{"jrx_salescost"});
            }
            row++;
        }
    }

    /**
     * 属性改变参数触发事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so a change that touches several rows at
        // once is handled for its first row only.
        int index = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        // The switch handles per-field work. The if blocks after it run for every change that
        // reaches them, including the task plan total recalculated at the end.
        switch (name) {
            //开发成本
            case "jrx_developcost":
                // A cost column change on a child subject row is rolled up: quansuan sums that
                // same column over all siblings and writes the total into the parent subject's
                // row.
                DynamicObject subject2 = (DynamicObject) getModel().getValue("jrx_subject", index);
                quansuan(subject2, name);
                break;
            //项目部
            case "org":
            // Changes to org and jrx_ascription fall through to a break and need no handling here.
            case "jrx_ascription"://隶属行业
                break;

            case "jrx_jobtype":   // 人员设置A和B行
                // The row index is passed, but artificial recomputes the subject "11" row from all
                // member rows rather than from this one.
                artificial(index);
                break;
            //B金额
            case "jrx_implementcost":
                subject2 = (DynamicObject) getModel().getValue("jrx_subject", index);
                quansuan(subject2, name);
                break;

            case "jrx_membercost"://成员成本值改变
                artificial(index);
                break;

            case "jrx_salescost":
                subject2 = (DynamicObject) getModel().getValue("jrx_subject", index);
                quansuan(subject2, name);
                break;

            case "jrx_memberdays":   // 项目成员天数
            case "jrx_membername"://成员姓名值改变
                loadPersonDaysAmount(index);
                break;

            case "jrx_subject"://科目
                if (fundAccountSelected) break;
                // Re-applies column locks for every row, because the changed row's new subject may
                // need a different set of locked cells.
                lock();
                DynamicObject bject = (DynamicObject) getModel().getValue("jrx_subject", index);
                // Only a child subject (one with a parent) goes through the duplicate check and
                // the parent row insertion. A top-level subject goes straight to laborcost.
                if (bject != null && bject.getDynamicObject("parent") != null) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_projectbudget");
                    for (DynamicObject entry : entryEntity) {
                        // Any other row holding the same subject counts as a duplicate unless
                        // getInt(1) on that row equals index + 1. A duplicate removes the changed
                        // row, refreshes the view and returns from propertyChanged, so laborcost,
                        // the greying and the task plan sum below do not run for this change.
                        if (entry.getDynamicObject("jrx_subject") != null && bject.getPkValue().equals(entry.getDynamicObject("jrx_subject").getPkValue())) {
                            if (index + 1 == entry.getInt(1)) {
                                continue;
                            } else {
                                this.getView().showErrorNotification("\u6d93\u5d85\u5391\u7481\u6401\u5678\u6fb6\u5d85\u7d8d\u934f\u30ef\u7d12");
                                this.getModel().deleteEntryRow("jrx_projectbudget", index);
                                this.getView().updateView();
                                return;
                            }
                        }
                    }
                    // Second pass: rows with no subject are deleted while scanning. If any row
                    // already holds the parent subject (matched against the parent's masterid),
                    // propertyChanged returns at once and no parent row is added.
                    int i = 0;
                    for (DynamicObject dynamicObject : entryEntity) {
                        if (dynamicObject.getDynamicObject("jrx_subject") == null) {
                            this.getModel().deleteEntryRow("jrx_projectbudget", i);
                        }
                        i++;
                        if (dynamicObject.getDynamicObject("jrx_subject") != null) {
                            if (dynamicObject.getDynamicObject("jrx_subject").getPkValue().equals(bject.getDynamicObject("parent").get("masterid"))) {
                                return;
                            }
                        }
                    }
                    // Appends a row for the missing parent subject. Its cost cells are disabled
                    // because parent totals are written by quansuan, and the grey background marks
                    // it as a parent row.
                    int row = this.getModel().createNewEntryRow("jrx_projectbudget");
                    this.getView().setEnable(false, row, new String[]{"jrx_salescost", "jrx_developcost", "jrx_developcost", "jrx_implementcost"});
                    this.getModel().setValue("jrx_subject", bject.getDynamicObject("parent").get("masterid"), row);
                    int[] arr = new int[]{row};
                    EntryGrid grid = (EntryGrid) this.getView().getControl("jrx_projectbudget");
                    grid.setRowBackcolor("#dfe4ea", arr);
                }
                // Refreshes the subject "11" row from the members, since the changed row may be
                // the one with that subject.
                this.laborcost();
                break;

            case "jrx_starting"://开始日期
            case "jrx_ending"://结束日期
                // Validates this task plan row's date pair whenever either of its dates changes.
                beginDateAndEndDateCompare(index);
                break;
        }
        //根据任务计划计算回款金额
        if ("jrx_sum".equals(name)) {
            // jrx_amount is set to the grid's column sum of jrx_sum, so it follows every edit of a
            // task plan amount.
            EntryGrid taskplan = this.getView().getControl("jrx_taskplan");
            BigDecimal sum = taskplan.getSum("jrx_sum");
            this.getModel().setValue("jrx_amount", sum);
        }
        //投标单
        if ("jrx_bidding".equals(name)) {
            getBiding();
        }
        if ("jrx_subject".equals(name)) {
            // Greys every row whose subject is not a leaf, which is the same pass afterBindData
            // makes. Colour is only ever added, so a row that stops being a parent keeps its grey
            // background.
            DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_projectbudget");
            int index_ = 0;
            ArrayList<Integer> arrayList = new ArrayList<>();
            for (DynamicObject obj : budgets) {
                DynamicObject dynamicObject = obj.getDynamicObject("jrx_subject");
                if (dynamicObject != null) {
                    boolean obj_isleaf = dynamicObject.getBoolean("isleaf");
                    if (obj_isleaf == false) {
                        arrayList.add(index_);
                    }
                }
                index_ ++;
            }
            if (!arrayList.isEmpty()){
                EntryGrid grid = (EntryGrid) this.getView().getControl("jrx_projectbudget");
                int[] arr = new int[arrayList.size()];
                for (int i=0;i<arrayList.size();i++) {
                    arr[i] = arrayList.get(i);
                }
                grid.setRowBackcolor("#dfe4ea", arr);
            }
        }
        // For every change that reaches this point, jrx_returnedmoney is rebuilt as the sum of
        // jrx_sum over all task plan rows. For example, rows of 100 and 250.5 give 350.5.
        IDataModel model = this.getModel();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection entryEntity = model.getEntryEntity("jrx_taskplan");
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject data : entryEntity) {
            BigDecimal fdsum = (BigDecimal) data.get("jrx_sum");
            sum = sum.add(fdsum);
        }
        model.setValue("jrx_returnedmoney", sum);
    }

    /**
     * 在删除行后触发该事件，用于处理删除行后其他事务
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        DynamicObjectCollection taskplan = this.getModel().getEntryEntity("jrx_taskplan");
        // The sums above are only recomputed on a property change, so they are recomputed here
        // from the remaining rows, and an emptied task plan is zeroed.
        if (taskplan.size() < 1) {
            getModel().setValue("jrx_amount", 0);
            getModel().setValue("jrx_returnedmoney", 0);
        } else {
            // Empty jrx_sum cells are skipped, so rows 100, empty and 50 give 150 for both
            // jrx_amount and jrx_returnedmoney.
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject data : taskplan) {
                if (data.getBigDecimal("jrx_sum") != null) {
                    sum = sum.add(data.getBigDecimal("jrx_sum"));
                }
            }
            getModel().setValue("jrx_amount", sum);
            getModel().setValue("jrx_returnedmoney", sum);
        }
    }

    /**
     * 投标基础数据表获取
     * 字段名称：jrx_bidding
     */
    private void getBiding() {
        // Copies header fields from the chosen bidding and replaces the collaborative rows with
        // its own. Existing rows are also cleared when the bidding is emptied.
        DynamicObject bidding = (DynamicObject) getModel().getValue("jrx_bidding");
        // An empty bidding falls to the else branch, which clears the same header fields and the
        // collaborative rows.
        if (bidding != null) {
            // Reloads the full bidding record by id, because the value held in the field does not
            // carry the jrx_projectbudget1 entry rows.
            DynamicObject jrx_bidding = BusinessDataServiceHelper.loadSingle(bidding.getString("id"), "jrx_bidding");
            // Header fields do not all share names with their source: jrx_bidname comes from
            // jrx_tprojectname, jrx_clientname from jrx_client, jrx_ascription from jrx_product
            // and jrx_internalcollaboratio from jrx_combofield.
            getModel().setValue("jrx_bidname", jrx_bidding.get("jrx_tprojectname"));
            getModel().setValue("jrx_taxprice", jrx_bidding.get("jrx_taxprice"));
            getModel().setValue("jrx_clientname", jrx_bidding.get("jrx_client"));
            getModel().setValue("jrx_societycreditcode", jrx_bidding.get("jrx_societycreditcode"));
            getModel().setValue("jrx_clienttype", jrx_bidding.get("jrx_clienttype"));
            getModel().setValue("jrx_markettype", jrx_bidding.get("jrx_markettype"));
            getModel().setValue("jrx_ascription", jrx_bidding.get("jrx_product"));
            getModel().setValue("jrx_internalcollaboratio", jrx_bidding.get("jrx_combofield"));
            DynamicObjectCollection jrx_projectbudget1 = jrx_bidding.getDynamicObjectCollection("jrx_projectbudget1");
            // Existing collaborative rows are cleared first, so choosing another bidding replaces
            // the rows instead of adding to them.
            getModel().deleteEntryData("jrx_collaborativeorders");
            for (DynamicObject projectbudget1 : jrx_projectbudget1) {
                int row = getModel().createNewEntryRow("jrx_collaborativeorders");
                // For each new row, every target column named by a key is given the value of the
                // source column named by its mapped value.
                Map<String, String> collaborativeorders = collaborativeorders();
                Set<String> keySet = collaborativeorders.keySet();
                for (String key : keySet) {
                    getModel().setValue(key, projectbudget1.get(collaborativeorders.get(key)), row);
                }
            }
        } else {
            getModel().setValue("jrx_bidname", null);
            getModel().setValue("jrx_taxprice", null);
            getModel().setValue("jrx_clientname", null);
            getModel().setValue("jrx_societycreditcode", null);
            getModel().setValue("jrx_clienttype", null);
            getModel().setValue("jrx_markettype", null);
            getModel().setValue("jrx_ascription", null);
            getModel().setValue("jrx_internalcollaboratio", null);
            getModel().deleteEntryData("jrx_collaborativeorders");
        }
    }

    /**
     * 投标基础数据投标协同单分录与投标详情分录映射关系
     */
    private Map<String, String> collaborativeorders() {
        // Keys are columns of the form's jrx_collaborativeorders entry, and values are columns of
        // the bidding's jrx_projectbudget1 entry. All current pairs use the same name on both
        // sides; a differently named column only needs one more put.
        Map<String, String> map = new HashMap<>();
        map.put("jrx_departmentname", "jrx_departmentname");
        map.put("jrx_synergisticroles", "jrx_synergisticroles");
        map.put("jrx_amountincome", "jrx_amountincome");
        map.put("jrx_outsourcing2", "jrx_outsourcing2");
        map.put("jrx_outsourcing1", "jrx_outsourcing1");
        map.put("jrx_humandays", "jrx_humandays");
        map.put("jrx_maincontent", "jrx_maincontent");
        return map;
    }

    /**
     * 项目成员字段A和B设置事件
     */
    public void laborcost() {
        // The target is the first budget row whose subject number is "11". If no row has it, row
        // stays -1 and nothing is written.
        int entryRowCount = getModel().getEntryRowCount("jrx_projectbudget");
        int row = -1;
        for (int i = 0; i < entryRowCount; i++) {
            // 父科目获取
            DynamicObject parentsubject = (DynamicObject) getModel().getValue("jrx_subject", i);
            if (parentsubject != null && parentsubject.get("number").equals("11")) {
                row = i;
                break;
            }
        }
        // Sums jrx_membercost into development cost for job type "A" and into implementation cost
        // for job type "B". Members with any other or empty type are skipped. For example, members
        // A 1000, B 500 and A 300 give development 1300 and implementation 500.
        DynamicObjectCollection projectmember = getModel().getEntryEntity("jrx_projectmember");
        BigDecimal devlop = new BigDecimal(BigInteger.ZERO);
        BigDecimal implement = new BigDecimal(BigInteger.ZERO);
        for (DynamicObject project : projectmember) {
            Object type = project.get("jrx_jobtype");
            BigDecimal data = project.getBigDecimal("jrx_membercost");
            if ("A".equals(type) && row != -1) {
                devlop = devlop.add(data);
                getModel().setValue("jrx_developcost", devlop, row);
            } else if ("B".equals(type) && row != -1) {
                implement = implement.add(data);
                getModel().setValue("jrx_implementcost", implement, row);
            }
        }
        // The final write stores both totals even when no member of a type exists, so removing the
        // last "B" member resets implementation cost to 0.
        if (row != -1) {
            getModel().setValue("jrx_developcost", devlop, row);
            getModel().setValue("jrx_implementcost", implement, row);
        }
    }

    /**
     * 项目预算配置行号
     *
     * @param index 行号
     */
    public void artificial(int index) {
        // Produces the same two totals on the subject "11" row as laborcost. The index argument is
        // not used, and the explicit null check on the job type gives the same result as
        // laborcost's "A".equals form.
        int entryRowCount = getModel().getEntryRowCount("jrx_projectbudget");
        int row = -1;
        for (int i = 0; i < entryRowCount; i++) {
            //父科目获取
            DynamicObject parentsubject = (DynamicObject) getModel().getValue("jrx_subject", i);
            if (parentsubject != null && parentsubject.get("number").equals("11")) {
                row = i;
                break;
            }
        }
        DynamicObjectCollection projectmember = getModel().getEntryEntity("jrx_projectmember");
        BigDecimal devlop = new BigDecimal(BigInteger.ZERO);
        BigDecimal implement = new BigDecimal(BigInteger.ZERO);
        for (DynamicObject project : projectmember) {
            Object type = project.get("jrx_jobtype");
            BigDecimal data = project.getBigDecimal("jrx_membercost");
            if (type != null && type.equals("A") && row != -1) {
                devlop = devlop.add(data);
                getModel().setValue("jrx_developcost", devlop, row);
            } else if (type != null && type.equals("B") && row != -1) {
                implement = implement.add(data);
                getModel().setValue("jrx_implementcost", implement, row);
            }
        }
        if (row != -1) {
            getModel().setValue("jrx_developcost", devlop, row);
            getModel().setValue("jrx_implementcost", implement, row);
        }
    }

    /**
     * 大中小科目的计算
     *
     * @param subject   科目
     * @param salescost 销售成本开发成本
     */
    public void quansuan(DynamicObject subject, String salescost) {
        // 科目如果存在父科目的时候执行下方成本计算
        if (subject != null && subject.getDynamicObject("parent") != null) {
            // Finds the first row holding the parent subject, then collects the named column from
            // every row whose subject's parent has the same primary key, and writes their sum into
            // the parent row. For example, children 08.1 = 200, 08.2 = 300 and 08.3 = 0 under
            // parent 08 put 500 into the 08 row's column. Nothing happens for a top-level subject
            // or when the parent row is absent.
            List<BigDecimal> list = new ArrayList<>();
            // 父科目获取
            DynamicObject parent = subject.getDynamicObject("parent");
            Object parentpk = parent.getPkValue();
            int entryRowCount = getModel().getEntryRowCount("jrx_projectbudget");
            int row = -1;
            for (int i = 0; i < entryRowCount; i++) {
                // 父科目获取
                DynamicObject parentsubject = (DynamicObject) getModel().getValue("jrx_subject", i);
                if (parentsubject != null && parentsubject.getPkValue().equals(parentpk)) {
                    row = i;
                    break;
                }
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_projectbudget");
            for (DynamicObject obj : entryEntity) {

                if ((obj.getDynamicObject("jrx_subject") != null && obj.getDynamicObject("jrx_subject.parent") != null) && obj.getDynamicObject("jrx_subject.parent").getPkValue().equals(parentpk)) {
                    list.add(obj.getBigDecimal(salescost));
                }
            }

            if (row != -1) {
                BigDecimal bigss = BigDecimal.ZERO;
                for (BigDecimal big : list) {
                    bigss = bigss.add(big);
                }
                getModel().setValue(salescost, bigss, row);
            }
        }
    }

    /**
     * 成员天数人工成本方法
     *
     * @param index 行号信息
     */
    public void loadPersonDaysAmount(int index) {
        // Without a member name, the else branch zeroes jrx_membercost for the row, and that flows
        // on through the member cost handling.
        DynamicObject user = (DynamicObject) getModel().getValue("jrx_membername", index);
        if (user != null) {// 根据用户去查薪酬台账一个月的数据，计算出每天的工资，然后计算出成本 天数*单天费用
            // 查询区间：前两个月第一天至上月最后一天
            Calendar lastMonthFirstDateCal = Calendar.getInstance();
            lastMonthFirstDateCal.add(Calendar.MONTH, -2);
            lastMonthFirstDateCal.set(Calendar.DAY_OF_MONTH, 1);
            Calendar lastMonthEndDateCal = Calendar.getInstance();
            lastMonthEndDateCal.add(Calendar.MONTH, -1);
            lastMonthEndDateCal.set(Calendar.DAY_OF_MONTH, lastMonthEndDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            // 时间格式化
            SimpleDateFormat sdfDate = CBDUtils.sdfDate;
            String lastMonthFirstTime = sdfDate.format(lastMonthFirstDateCal.getTime());
            String lastMonthEndTime = sdfDate.format(lastMonthEndDateCal.getTime());
            Date begin = null;
            Date end = null;
            try {
                begin = sdfDate.parse(lastMonthFirstTime);
                end = sdfDate.parse(lastMonthEndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //计算人员单天成本
            QFilter filter = new QFilter("jrx_staffname.id", "=", user.getPkValue());
            filter.and("jrx_salarydate", ">=", begin).and("jrx_salarydate", "<=", end);
            filter.and("jrx_pretax", ">", 0);
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_payquery", "jrx_pretax", filter.toArray(), "jrx_salarydate desc");
            if (query.size() > 0) {
                // Daily cost is pretax / 21.75 rounded half-up to 3 places, then multiplied by
                // 1.45. Because new BigDecimal(1.45) carries the double's full binary expansion,
                // the final setScale(3) is what returns the value to three places. For example,
                // pretax 10875 gives 500.000, then 725.000 per day; with 10 member days the member
                // cost is 7250.000.
                BigDecimal pdcost = query.get(0).getBigDecimal("jrx_pretax");
                pdcost = pdcost.divide(new BigDecimal(21.75), 3, BigDecimal.ROUND_HALF_UP)
                        .multiply(new BigDecimal(1.45))
                        .setScale(3, BigDecimal.ROUND_HALF_UP);
                BigDecimal memberdays = new BigDecimal((int) getModel().getValue("jrx_memberdays", index));
                getModel().setValue("jrx_pdcost", pdcost, index);
                getModel().setValue("jrx_membercost", pdcost.multiply(memberdays), index);
            } else {
                // Date.getMonth is zero-based, so +1 is the calendar month of the window start and
                // the next value is the month after it, wrapping to 1 after December. The member
                // name is then cleared.
                getView().showErrorNotification("\u93c8\ue044\u5f47\u9352\ufffd" + user.getString("name") + (begin.getMonth() + 1) + "\u93c8\ufffd," + ((begin.getMonth() + 1) % 12 + 1) + "\u5bb8\u30e8\u796b\u951b\u5c7c\u7b09\u934f\u4f7d\ue18f\u8930\u66de\u53c6!");
                getModel().setValue("jrx_membername", null, index);
            }
        } else {
            // Clearing the member name gives the row a zero cost rather than keeping the old one.
            getModel().setValue("jrx_membercost", BigDecimal.ZERO, index);
        }
    }

    /**
     * 在此方法里添加控件监听，可以在当前插件对象里，直接使用控件代码的方法获取该控件了；
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking jrx_clientname opens a customer list in click() instead of an ordinary input.
        this.addClickListeners(new String[]{"jrx_clientname"});
        BasedataEdit createorg = this.getControl("jrx_createorg");
        // After a create org is picked, the company is derived from it and the view refreshed so
        // the new jrx_company shows.
        createorg.addAfterF7SelectListener(event -> {
            company();
            this.getView().updateView();
        });
        BasedataEdit membername = this.getControl("jrx_membername");
        membername.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"jrx_stagedefinition"});
    }

    /**
     * 创建单据时项目部自动带入公司的值
     */
    private void company() {
        // The company is resolved from the create org's primary key, which must be a Long for the
        // cast. The "id" entry of the returned map is written to jrx_company, and an empty org
        // leaves the company as it is.
        DynamicObject org = (DynamicObject) getModel().getValue("jrx_createorg");
        if (org != null) {
            Long key = (Long) org.getPkValue();
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(key);
            getModel().setValue("jrx_company", companyfromOrg.get("id"));
        }
    }

    /**
     * 操作之前重写该方法，在点击保存按钮后，取出项目预算的合计值，放到项目总.合计字段上去
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only the save and submit operations are processed; any other key goes straight to the
        // superclass.
        FormOperate con = (FormOperate) e.getSource();
        String key = con.getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            //计算合计值，将合计值放到 项目总.毛利额上去   //项目收入-项目支出
            this.grossmargin();
            //验证毛利额大于等于0
            Boolean verify = verifygrossmargin();
            // Cancelling returns at once, so the day counts, the refreshbud operation and the
            // number assignment below do not run.
            if (verify) {
                this.getView().showErrorNotification("\u8930\u64b3\u58a0\u59e3\u6d98\u57c4\u6d93\u9e3f\u790b\u93c1\u5e2e\u7d12");
                e.setCancel(true);
                return;
            }
            // 计算开发天数和实施天数
            countMemberdays();
            // Invokes refreshbud, whose handling in afterDoOperation re-sorts the budget rows by
            // subject number and re-locks them.
            this.getView().invokeOperation("refreshbud");
            // Numbering with a parent: if the current number minus its last 4 characters equals
            // the parent's number, it is kept. For example, parent P01 with number P010003 keeps
            // it, while X0001 (prefix X) gets a new one. A short or empty number also gets a new
            // one.
            String cno = (String) this.getModel().getValue("jrx_projectno");
            DynamicObject parentno = (DynamicObject) this.getModel().getValue("jrx_parentno");
            if (parentno != null) {  //父编号不为空
                if (cno != null && cno.length() > 4) { //当前编号不为空且字符长度大于4
                    String string = cno.substring(0, cno.length() - 4);
                    if (string.equals(parentno.get("number"))) {
                        // This return also skips updateView and super.beforeDoOperation below, as
                        // the cancel return above does.
                        return;
                    } else {
                        DynamicObject incomeparent = BusinessDataServiceHelper.newDynamicObject("jrx_incomeparent");
                        incomeparent.set("name", parentno.get("number"));
                        String newNum = null;
                        // Asks the jrx_incomeparent coding rule (named by the parent number) for a
                        // number up to 100 times, stopping at the first number no project approval
                        // bill uses. If all 100 are taken, the last one generated is still
                        // written.
                        for (int i = 0; i < 100; i++) {// 设置循环 确保项目编号唯一
                            newNum = CodeRuleServiceHelper.getNumber("jrx_incomeparent", incomeparent, null);
                            QFilter filter = new QFilter("jrx_projectno", "=", newNum);
                            DynamicObject projectapproval = QueryServiceHelper.queryOne("jrx_projectapproval", "id", filter.toArray());
                            if (projectapproval == null) {
                                break;
                            }
                        }
                        this.getModel().setValue("jrx_projectno", newNum);
                    }
                } else {
                    DynamicObject incomeparent = BusinessDataServiceHelper.newDynamicObject("jrx_incomeparent");
                    incomeparent.set("name", parentno.get("number"));
                    String newNum = null;
                    for (int i = 0; i < 100; i++) {// 设置循环 确保项目编号唯一
                        newNum = CodeRuleServiceHelper.getNumber("jrx_incomeparent", incomeparent, null);
                        QFilter filter = new QFilter("jrx_projectno", "=", newNum);
                        DynamicObject projectapproval = QueryServiceHelper.queryOne("jrx_projectapproval", "id", filter.toArray());
                        if (projectapproval == null) {
                            break;
                        }
                    }
                    this.getModel().setValue("jrx_projectno", newNum);
                }
            } else {  //父编号为空
                // Without a parent, only an empty number gets one, and only when an ascription is
                // set; otherwise the number stays empty.
                if (cno == null || cno.length() == 0) {
                    DynamicObject ascription = (DynamicObject) this.getModel().getValue("jrx_ascription");
                    if (ascription != null) {
                        String fundsource = ascription.getString("number");  //隶属行业
                        DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_createorg");  //项目部
                        String entityId = "jrx_income";
                        // The jrx_income coding rule is given the create org as department, the
                        // ascription number as type and enable 1, and is called with the create
                        // org's id, with the same 100-try uniqueness loop.
                        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(entityId);
                        dataInfo.set("jrx_dept", org);
                        dataInfo.set("jrx_typenumber", fundsource);
                        dataInfo.set("enable", 1);
                        String orgId = org.getPkValue().toString();
                        String newNum = null;
                        for (int i = 0; i < 100; i++) {// 设置循环 确保项目编号唯一
                            newNum = CodeRuleServiceHelper.getNumber(entityId, dataInfo, orgId);
                            QFilter filter = new QFilter("jrx_projectno", "=", newNum);
                            DynamicObject projectapproval = QueryServiceHelper.queryOne("jrx_projectapproval", "id", filter.toArray());
                            if (projectapproval == null)
                                break;
                        }
                        this.getModel().setValue("jrx_projectno", newNum);
                    }
                }
            }
            this.getView().updateView();  //刷新当前页面
        }
        super.beforeDoOperation(e);
    }

    /**
     * 校验毛利额是否小于0
     */
    public Boolean verifygrossmargin() {
        // Returns true when the gross margin is below zero, so true means the save must be
        // cancelled. For example, -0.01 gives true and 0 gives false. The field is non-null on the
        // save path because grossmargin sets it just before.
        BigDecimal gross = (BigDecimal) this.getModel().getValue("jrx_grossmargin");
        boolean is = false;
        if (gross.compareTo(BigDecimal.ZERO) == -1) {
            is = true;
        }
        return is;
    }

    /**
     * 毛利额  =  项目收入  -  项目支出
     * 这里的entity为projectbudget
     * 此方法是计算项目收入和项目总成本 仅计算父级（一级）科目种类为"收入"和"成本"的预算costs
     */
    public void grossmargin() {
        // Sums jrx_total of top-level rows only (subject with no parent): type "1" adds to income
        // and type "2" to cost, and any other type is ignored.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_projectbudget");
        BigDecimal income = BigDecimal.ZERO;//项目收入
        BigDecimal expend = BigDecimal.ZERO;//项目成本
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject subject = dynamicObject.getDynamicObject("jrx_subject");
            // Rows without a subject are skipped; rows after them are still counted.
            if (subject == null) {
                continue;
            } else {
                // 获取数据的类型
                Object type = subject.get("jrx_type");
                //判断是否是收入 并把父级的合计相加
                if (type.equals("1")) {
                    if (subject.getDynamicObject("parent") == null) {
                        income = income.add(dynamicObject.getBigDecimal("jrx_total"));
                    }
                } else if (type.equals("2")) { //判断是否是成本 并把父级的合计相加
                    if (subject.getDynamicObject("parent") == null) {
                        expend = expend.add(dynamicObject.getBigDecimal("jrx_total"));
                    }
                }
            }
        }
        // Cost, margin and income are written even when all are zero, so an emptied budget resets
        // them.
        this.getModel().setValue("jrx_itemcost", expend);
        this.getModel().setValue("jrx_grossmargin", income.subtract(expend));
        BigDecimal one = new BigDecimal(1);
        // Rate = (income - cost) / income to 4 places, half-up; multiplying by one leaves it
        // unchanged. For example, income 1000 and cost 750 give margin 250 and rate 0.2500. A zero
        // margin or zero income sets the rate to 0, which also avoids dividing by zero.
        if (income.subtract(expend).compareTo(BigDecimal.ZERO) != 0 && income.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("jrx_grossmarginrate", income.subtract(expend).divide(income, 4, BigDecimal.ROUND_HALF_UP).multiply(one));
        } else {
            this.getModel().setValue("jrx_grossmarginrate", BigDecimal.ZERO);
        }
        //项目收入
        this.getModel().setValue("jrx_projectincome", income);
    }

    /**
     * 操作执行后触发该事件，用于处理操作后其他事务
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs d) {
        super.afterDoOperation(d);
        String key = d.getOperateKey();
        Object pk = this.getPageCache().get("primaryKeyValue");
        switch (key) {
            //刷新预算分录，按科目编码重新排序
            case "refreshbud":
                // refreshbud keeps only rows with a subject, clears the entry, orders the kept
                // rows by subject number read as a BigDecimal using repeated adjacent swaps, and
                // rebuilds them. Numbers must parse as decimals. For example, "08.1", "08", "09"
                // becomes 08, 08.1, 09, and "08.10" ranks equal to "08.1".
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_projectbudget");
                List<DynamicObject> lists = new ArrayList<>();
                for (DynamicObject dynamicObject : entryEntity) {
                    if (dynamicObject.getDynamicObject("jrx_subject") != null) {
                        lists.add(dynamicObject);
                    }
                }
                this.getModel().deleteEntryData("jrx_projectbudget");
                for (int i = 0; i < lists.size() - 1; i++) {
                    for (int j = 0; j < lists.size() - 1; j++) {
                        if (lists.get(j).getDynamicObject("jrx_subject").getBigDecimal("number").compareTo(lists.get(j + 1).getDynamicObject("jrx_subject").getBigDecimal("number")) == 1) {
                            DynamicObject list = null;
                            list = lists.get(j + 1);
                            lists.remove(j + 1);
                            lists.add(j + 1, lists.get(j));
                            lists.remove(j);
                            lists.add(j, list);
                        }
                    }
                }
                ArrayList arrayList2 = new ArrayList();
                for (DynamicObject list : lists) {
                    // Each rebuilt row carries only subject, the three cost columns and level;
                    // other columns of the old rows are not copied. Non-leaf rows are disabled
                    // again, and lock() adds the per-number locks after the loop.
                    int row = this.getModel().createNewEntryRow("jrx_projectbudget");
                    this.getModel().setValue("jrx_subject", list.getDynamicObject("jrx_subject").getPkValue(), row);
                    this.getModel().setValue("jrx_salescost", list.get("jrx_salescost"), row);
                    this.getModel().setValue("jrx_developcost", list.get("jrx_developcost"), row);
                    this.getModel().setValue("jrx_implementcost", list.get("jrx_implementcost"), row);
                    this.getModel().setValue("jrx_level", list.get("jrx_level"), row);
                    if (!list.getDynamicObject("jrx_subject").getBoolean("isleaf")) {
                        this.getView().setEnable(false, row, new String[]{"jrx_salescost", "jrx_developcost", "jrx_developcost", "jrx_implementcost"});
                    }
                }
                this.lock();
                break;
            // 弹出预算模板列表
            case "show":
                // Lists audited (status C) budget templates with scope D whose org is the company
                // or any org under it in org view "15". No close callback is set, so a choice here
                // does not fill the budget.
                ListShowParameter showParameters = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
                QFilter qFilters = new QFilter("status", "=", "C");
                DynamicObject comp = (DynamicObject) this.getModel().getValue("jrx_company");
                List<Long> orgAllSubIds = OrgServiceHelper.getOrgAllSubIds((Long) comp.getPkValue(), "15", true);
                qFilters.and("jrx_org.id", "in", orgAllSubIds);
                qFilters.and("jrx_scope", "=", "D");
                showParameters.getListFilterParameter().setFilter(qFilters);
                this.getView().showForm(showParameters);
                break;
            case "deleteentrypm": // 实体删除人员成本内容
                // After member rows are deleted, the subject "11" row is recomputed from the
                // members left.
                laborcost();
                break;
            case "openbudgetmodel": //弹出预算模板列表，关闭后回填预算分录
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_budgetmodel", false);
                QFilter qFilter = new QFilter("status", "=", "C");
                DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_company");
                List<Long> orgAllSubId = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), "15", true);
                qFilter.and("jrx_org.id", "in", orgAllSubId);
                qFilter.and("jrx_scope", "=", "D");
                showParameter.getListFilterParameter().setFilter(qFilter);
                // Same filtered template list as show, but the selection returns to closedCallBack
                // under "fundaccounts", which rebuilds the budget from it.
                showParameter.setCloseCallBack(new CloseCallBack(this, "fundaccounts"));
                this.getView().showForm(showParameter);
                break;
        }
    }


    /**
     * 系统框架插件控件上常用点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if ("jrx_clientname".equals(key)) {
            // Customers with status A are excluded from the list, and a single choice returns
            // under "clientname".
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_customer", false);
            QFilter qFilter = new QFilter("status", "!=", "A");
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.setCloseCallBack(new CloseCallBack(this, "clientname"));
            this.getView().showForm(showParameter);
        }
        //项目计划
        if ("jrx_stagedefinition".equals(key)) {
            // Stage list allows multiple selection of enabled, audited stages; the choices return
            // under "stage".
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_stage", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "stage"));
            QFilter qFilter = new QFilter("enable", "in", "1");
            qFilter.and("status", "=", "C");
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 捕获弹窗信息
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Rows are cleared only when a selection comes back, so cancelling the list keeps the
        // existing budget. Each chosen template's detail rows are appended in order, so a subject
        // present in two chosen templates appears twice.
        if (StringUtils.equals("fundaccounts", e.getActionId())) {
            ArrayList<Integer> arrayList = new ArrayList<>();
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select != null) {
                this.getModel().deleteEntryData("jrx_projectbudget"); //每次选择基金账户维护弹窗信息时清除项目信息字段的分录信息
                for (ListSelectedRow listSelectedRow : select) {
                    DynamicObject budgetmodel = BusinessDataServiceHelper.loadSingle(listSelectedRow.toString(), "jrx_budgetmodel");
                    DynamicObjectCollection object = (DynamicObjectCollection) budgetmodel.get("jrx_budgetdetail");
                    ArrayList arrayList2 = new ArrayList();
                    for (DynamicObject dynamicObject : object) {
                        int row = this.getModel().createNewEntryRow("jrx_projectbudget");
                        Object jrx_expenseitemedit = dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue();
                        fundAccountSelected = true;
                        // The flag makes propertyChanged skip locking, the duplicate check and
                        // parent insertion while the template subject is written, and is reset at
                        // once so later user edits get the full handling.
                        this.getModel().setValue("jrx_subject", dynamicObject.getDynamicObject("jrx_expenseitemedit").getPkValue(), row);
                        fundAccountSelected = false;
                        this.getModel().setValue("jrx_level", dynamicObject.get("jrx_level"), row);
                        // Non-leaf template rows get their cost cells disabled, and their indexes
                        // are collected so all of them are greyed in one call after the loop.
                        if (!dynamicObject.getDynamicObject("jrx_expenseitemedit").getBoolean("isleaf")) {
                            this.getView().setEnable(false, row, new String[]{"jrx_salescost", "jrx_developcost", "jrx_developcost", "jrx_implementcost"});
                            arrayList.add(row);
                        }
                    }

                }
                if (!arrayList.isEmpty()){
                    int[] result = new int[arrayList.size()];
                    for (int i=0;i<arrayList.size();i++) {
                        result[i] = arrayList.get(i);
                    }
                    EntryGrid grid = (EntryGrid) this.getView().getControl("jrx_projectbudget");
                    grid.setRowBackcolor("#dfe4ea", result);
                }
            }
        } else if (e.getActionId().equals("clientname")) {
            // Only the first selected customer is used. Its name, credit code, id, market type,
            // client type, contact and phone are copied into the header.
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select != null) {
                Object primary = select.get(0).getPrimaryKeyValue();
                QFilter filters = new QFilter("id", "=", primary);
                DynamicObject queryOne = QueryServiceHelper.queryOne("bd_customer", "id,name,societycreditcode,jrx_markettype,jrx_clienttype,linkman,bizpartner_phone", filters.toArray());
                this.getModel().setValue("jrx_clientname", queryOne.get("name"));
                this.getModel().setValue("jrx_societycreditcode", queryOne.get("societycreditcode"));
                this.getModel().setValue("jrx_clientid", queryOne.get("id"));
                this.getModel().setValue("jrx_markettype", queryOne.get("jrx_markettype"));
                this.getModel().setValue("jrx_clienttype", queryOne.get("jrx_clienttype"));
                this.getModel().setValue("jrx_contacts", queryOne.get("linkman"));
                this.getModel().setValue("jrx_customertel", queryOne.get("bizpartner_phone"));
            }
        }
        if (actionId.equals("stage")) {
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select != null) {
                IDataModel model = this.getModel();
                // The first chosen stage fills the current task plan row, and each further choice
                // gets a new appended row. For example, three stages with row 0 current fill row 0
                // and add two rows.
                int taskplanRow = this.getModel().getEntryCurrentRowIndex("jrx_taskplan");
                Object primary = select.get(0).getPrimaryKeyValue();
                QFilter filters = new QFilter("id", "=", primary);
                DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_stage", "id,name", filters.toArray());
                model.setValue("jrx_stagedefinition", queryOne.get("name"), taskplanRow);
                for (int i = 1; i < select.size(); i++) {
                    int row = this.getModel().createNewEntryRow("jrx_taskplan");
                    Object key = select.get(i).getPrimaryKeyValue();
                    QFilter stage = new QFilter("id", "=", key);
                    DynamicObject stagedata = QueryServiceHelper.queryOne("jrx_stage", "id,name", stage.toArray());
                    model.setValue("jrx_stagedefinition", stagedata.get("name"), row);
                }
            }
        }
    }

    /**
     * 创建新数据时触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets org and create org to the user's main org, then derives the company. company() must
        // run before template(), which reads jrx_company to pick templates.
        String userID = RequestContext.get().getUserId();
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        getModel().setValue("org", detpID);
        getModel().setValue("jrx_createorg", detpID);
        company();
        template();
        // Locks cost columns of the template rows template() has just created.
        lock();
        DynamicObject projectdirector = (DynamicObject) getModel().getValue("jrx_projectdirector");
        // Defaults the project director to the current user when the new bill has none.
        if (projectdirector == null) {
            getModel().setValue("jrx_projectdirector", userID);
        }
        super.afterCreateNewData(e);
    }

    /**
     * 模版来源
     */
    public void template() {
        // The create org is overwritten with the dpt value of the first row returned for the user
        // from bos_user.
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("id", "=", userId);
        DynamicObjectCollection queryOne = QueryServiceHelper.query("bos_user", "id,entryentity.dpt", filter.toArray());
        getModel().setValue("jrx_createorg", queryOne.get(0).get("entryentity.dpt"));
        // Templates are audited ones with scope D whose org equals the company exactly. Their
        // detail rows, flattened across all matching templates, replace the budget entry.
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject org = (DynamicObject) getModel().getValue("jrx_company");
        qFilter.and("jrx_org.id", "=", org.get("id"));
        qFilter.and("jrx_scope", "=", "D");
        DynamicObjectCollection query = QueryServiceHelper.query("jrx_budgetmodel", "id,name,jrx_budgetdetail.jrx_level as jrx_level,jrx_budgetdetail.jrx_expenseitemedit as jrx_expenseitemedit,jrx_budgetdetail.jrx_expenseitemedit.isleaf as isleaf", qFilter.toArray());
        getModel().deleteEntryData("jrx_projectbudget");
        for (DynamicObject dynamicObject : query) {
            int row = getModel().createNewEntryRow("jrx_projectbudget");
            getModel().setValue("jrx_level", dynamicObject.get("jrx_level"), row);
            getModel().setValue("jrx_subject", dynamicObject.get("jrx_expenseitemedit"), row);
            // Non-leaf rows have their cost cells disabled here; their grey background is applied
            // by afterBindData.
            if (!dynamicObject.getBoolean("isleaf")) {
                this.getView().setEnable(false, row, new String[]{"jrx_salescost", "jrx_developcost", "jrx_developcost", "jrx_implementcost"});
            }
        }
    }


    /**
     * 开发天数和实施天数
     */
    public void countMemberdays() {
        // Sums jrx_memberdays of type "A" members into jrx_developmentdays and of type "B" members
        // into jrx_implementationdays. For example, A 5, A 3 and B 4 give 8 and 4. Any exception
        // is caught and dropped, so a failure leaves the day fields unchanged and the save goes
        // on.
        DynamicObjectCollection dc = getModel().getEntryEntity("jrx_projectmember");
        try {
            if (dc != null) {
                int day1 = 0;
                int day2 = 0;
                // A member with no job type is counted in neither day field.
                List<DynamicObject> data1 = dc.stream().filter(item -> "A".equals(item.get("jrx_jobtype"))).collect(Collectors.toList());
                List<DynamicObject> data2 = dc.stream().filter(item -> "B".equals(item.get("jrx_jobtype"))).collect(Collectors.toList());

                if (data1 != null) {
                    for (DynamicObject d1 : data1) {
                        day1 = day1 + d1.getInt("jrx_memberdays");
                    }
                }
                if (data2 != null) {
                    for (DynamicObject d2 : data2) {
                        day2 = day2 + d2.getInt("jrx_memberdays");
                    }
                }
                getModel().setValue("jrx_developmentdays", day1);
                getModel().setValue("jrx_implementationdays", day2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 校验开始日期和结束日期
     * <p>
     * 如果开始日期和结束日期都不为空则进行日期对比
     * 如果对比不通过,清空日期并提示。
     *
     * @param index 行号
     */
    public void beginDateAndEndDateCompare(int index) {
        // Acts only when both dates of the row are set. When CBDUtils.dateCompareTo returns false
        // for the pair, both dates are cleared and a tip is shown, so the row never keeps a
        // rejected pair.
        Date beginDate = (Date) getModel().getValue("jrx_starting", index);
        Date endDate = (Date) getModel().getValue("jrx_ending", index);
        if (beginDate != null && endDate != null) {
            boolean dateCompareTo = CBDUtils.dateCompareTo(beginDate, endDate);
            if (!dateCompareTo) {
                // 清空日期
                getModel().setValue("jrx_starting", null, index);
                getModel().setValue("jrx_ending", null, index);
                this.getView().showTipNotification("\u6924\u572d\u6d30\u7481\u2033\u579d\u7481\u2033\u579d\u5bee\ufffd\u6fee\u5b2b\u6902\u95c2\u7fe0\u7b09\u9473\u85c9\u76ac\u6d5c\u5ea4\ue178\u9352\u6394\u7ca8\u93c9\u71b8\u6902\u95c2\ufffd!");
            }
        }
    }

    /**
     * 列表F7选择字段或者基础资料字段，在打开基础资料字段下拉 弹出列表选择界面之前 触发此方法
     *
     * @param e 选择数据事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (name.equals("jrx_membername")) {
        }
    }

    /**
     * After data is bound, for example when a saved bill is opened, every row whose subject is not
     * a leaf is greyed. Rows with no subject still advance the counter, so indexes match the grid.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection budgets = this.getModel().getEntryEntity("jrx_projectbudget");
        int index_ = 0;
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (DynamicObject obj : budgets) {
            DynamicObject dynamicObject = obj.getDynamicObject("jrx_subject");
            if (dynamicObject != null) {
                boolean obj_isleaf = dynamicObject.getBoolean("isleaf");
                if (obj_isleaf == false) {
                    arrayList.add(index_);
                }
            }
            index_ ++;
        }
        if (!arrayList.isEmpty()){
            EntryGrid grid = (EntryGrid) this.getView().getControl("jrx_projectbudget");
            int[] arr = new int[arrayList.size()];
            for (int i=0;i<arrayList.size();i++) {
                arr[i] = arrayList.get(i);
            }
            grid.setRowBackcolor("#dfe4ea", arr);
        }
    }
}
