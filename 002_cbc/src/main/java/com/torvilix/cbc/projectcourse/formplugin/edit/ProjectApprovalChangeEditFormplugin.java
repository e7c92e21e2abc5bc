/*
 * Drives the edit form for a project change request. Selecting a project copies the approved
 * project's managers, task plan and budget rows into the form and sums its invoice tax money. When
 * the budget-change flag is on, it also copies the cost figures and member rows. Edits to budget
 * cost columns roll each child subject up into its parent row. Then calc and earning recompute
 * cost, margin, rate and totals from the top-level rows. Member edits recompute day and
 * labour-cost totals. The page-cache key "isok" is shared between afterF7Select and
 * propertyChanged to turn off the roll-up while rows are being copied.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProjectApprovalChangeEditFormplugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * 页面加载
     */
    private void loadPage() {
        // Every call first hides all five panels, so each flag only has to re-show its own group.
        // Indexes 1–2 belong to the change flag, 3–4 to the budget flag, and 0 to the
        // leader/manager group.
        String[] panl = {"jrx_fieldsetpanelap4", "jrx_jrx_advconap", "jrx_jrx_jrx_advconap", "jrx_jrx_advconap2", "jrx_fieldsetpanelap5"};
        String[] filed = {"jrx_leader", "jrx_manager"};
        this.getView().setVisible(false, panl);
        IDataModel model = this.getModel();
        boolean ischange = (boolean) model.getValue("jrx_ischange");
        if (ischange) {
            this.getView().setVisible(true, panl[1], panl[2]);
        }
        boolean isbudget = (boolean) model.getValue("jrx_isbudget");
        if (isbudget) {
            this.getView().setVisible(true, panl[3], panl[4]);
        }
        boolean isleader = (boolean) model.getValue("jrx_isleader");
        boolean ismanger = (boolean) model.getValue("jrx_ismanger");
        // The panel opens if either flag is set, and inside it each person field shows only for
        // its own flag. With both flags false the panel stays hidden from the reset above.
        if (isleader || ismanger) {
            this.getView().setVisible(true, panl[0]);
            this.getView().setVisible(isleader, filed[0]);
            this.getView().setVisible(ismanger, filed[1]);
        }

    }

    /**
     * 加载项目初立信息
     */
    private void loadProjectData() {
        boolean isbudget = (boolean) getModel().getValue("jrx_isbudget");//是否预算变更
        DynamicObject project = (DynamicObject) getModel().getValue("jrx_projectinfo");
        // Copying happens only when the budget-change flag is on and a project is chosen. The
        // approval bill is loaded by the project's jrx_projectid value, not by the project's own
        // primary key.
        if (project != null && isbudget) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(project.getString("jrx_projectid"), "jrx_projectapproval");
            //旧项目总成本
            getModel().setValue("jrx_oldprojectcost", obj.get("jrx_itemcost"));
            //毛利额
            getModel().setValue("jrx_maori", obj.get("jrx_grossmargin"));
            //毛利率
            getModel().setValue("jrx_grossmargin", obj.get("jrx_grossmarginrate"));
            //项目人员
            projectmember(obj);
        }
        // These run even when nothing was copied, so the totals are refreshed from whatever budget
        // rows the form already holds.
        calc();
        earning();
    }

    private void projectmember(DynamicObject obj) {
        if (obj != null) {
            // Existing member rows are cleared first, so reloading replaces them instead of
            // appending. The old and new day columns both start from the source days.
            getModel().deleteEntryData("jrx_newprojectmember");
            //项目人员
            DynamicObjectCollection projectmember = obj.getDynamicObjectCollection("jrx_projectmember");
            BigDecimal researchday = BigDecimal.valueOf(BigInteger.ZERO.intValue());
            BigDecimal implementday = BigDecimal.valueOf(BigInteger.ZERO.intValue());
            for (DynamicObject me : projectmember) {
                int row = getModel().createNewEntryRow("jrx_newprojectmember");
                getModel().setValue("jrx_jobtype", me.get("jrx_jobtype"), row);
                getModel().setValue("jrx_membername", me.get("jrx_membername"), row);
                getModel().setValue("jrx_memberrole", me.get("jrx_memberrole"), row);
                getModel().setValue("jrx_contentresult", me.get("jrx_contentresult"), row);
                getModel().setValue("jrx_memberdays", me.get("jrx_memberdays"), row);
                getModel().setValue("jrx_memberdaysnew", me.get("jrx_memberdays"), row);
                getModel().setValue("jrx_pdcost", me.get("jrx_pdcost"), row);
                getModel().setValue("jrx_membercost", me.get("jrx_membercost"), row);
                // Only job types A and B feed the day totals; rows of other types are copied but
                // not counted. E.g. rows A=10, B=4, A=6 give research 16 and implement 4.
                if ("A".equals(me.get("jrx_jobtype"))) {
                    researchday = researchday.add(me.getBigDecimal("jrx_memberdays"));
                } else if ("B".equals(me.get("jrx_jobtype"))) {
                    implementday = implementday.add(me.getBigDecimal("jrx_memberdays"));
                }
            }
            getModel().setValue("jrx_researchday", researchday);
            getModel().setValue("jrx_implementday", implementday);
        }
    }

    /**
     * 人力成本计算
     */
    private void artificial() {
        // Member costs are split by job type A and B and written to every budget row whose subject
        // number is 11. Rows with other subjects are untouched, and nothing is written if no row
        // has subject 11.
        BigDecimal devlop = BigDecimal.valueOf(BigInteger.ZERO.intValue());
        BigDecimal implement = BigDecimal.valueOf(BigInteger.ZERO.intValue());
        DynamicObjectCollection newprojectmember = getModel().getEntryEntity("jrx_newprojectmember");
        for (DynamicObject project : newprojectmember) {
            Object type = project.get("jrx_jobtype");
            BigDecimal data = project.getBigDecimal("jrx_membercost");//单员人力成本
            if (type != null && type.equals("A")) {
                devlop = devlop.add(data);
            } else if (type != null && type.equals("B")) {
                implement = implement.add(data);
            }
        }
        DynamicObjectCollection projectbudget = getModel().getEntryEntity("jrx_projectbudget");
        for (int i = 0; i < projectbudget.size(); i++) {
            DynamicObject budget = projectbudget.get(i);
            if (budget.get("jrx_subject") != null && "11".equals(budget.get("jrx_subject.number"))) {
                getModel().setValue("jrx_developcostnew", devlop, i);
                getModel().setValue("jrx_implementcostnew", implement, i);
            }
        }
    }

    /**
     * 变更数据计算
     */
    private void manday() {
        // Sums the editable jrx_memberdaysnew column rather than the copied source days, so user
        // edits and row deletions are reflected in researchday and implementday.
        DynamicObjectCollection newprojectmember = getModel().getEntryEntity("jrx_newprojectmember");
        BigDecimal researchday = BigDecimal.valueOf(BigInteger.ZERO.intValue());
        BigDecimal implementday = BigDecimal.valueOf(BigInteger.ZERO.intValue());
        for (DynamicObject me : newprojectmember) {
            if ("A".equals(me.get("jrx_jobtype"))) {
                researchday = researchday.add(me.getBigDecimal("jrx_memberdaysnew"));
            } else if ("B".equals(me.get("jrx_jobtype"))) {
                implementday = implementday.add(me.getBigDecimal("jrx_memberdaysnew"));
            }
        }
        getModel().setValue("jrx_researchday", researchday);
        getModel().setValue("jrx_implementday", implementday);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row index of the first change is only read in the cost-column branch below, where
        // the changed field is a budget entry column.
        int index = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        if ("jrx_salescostnew".equals(name) || "jrx_developcostnew".equals(name) || "jrx_implementcostnew".equals(name)) {
            // The key is present only while afterF7Select copies budget rows, so the parent
            // roll-up is skipped during that bulk copy; calc and earning still run for each
            // change.
            String string = getPageCache().get("isok");
            if (string == null) {
                DynamicObject subject2 = (DynamicObject) getModel().getValue("jrx_subject", index);
                quansuan(subject2, name);
            }
            //计算累计
            calc();
            earning();
        }
        //判断是否变更预算
        if ("jrx_isbudget".equals(name)) {
            //预算变更
            loadProjectData();
        }
        //联动页面
        loadPage();
        //申请人切换更新申请部门
        if ("jrx_applyuser".equals(name)) {
            IDataModel model = this.getModel();
            DynamicObject userid = (DynamicObject) model.getValue("jrx_applyuser");
            if (userid != null) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // Takes the department from the user's first department entry, and clears it when
                // the user has none.
                model.setValue("org", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            } else {
                // Without an applicant the department is emptied too, so the header never shows a
                // department for a removed applicant.
                model.setValue("org", null);
            }
        }
        // Day edits and cost edits in the member entry each recompute only their own totals: days
        // feed the two day fields, and costs feed the subject-11 budget row through artificial.
        if ("jrx_memberdaysnew".equals(name)) {
            manday();
        }
        if ("jrx_membercost".equals(name)) {
            artificial();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions in the member entry trigger a day recount; deleting rows from other
        // entries does nothing here.
        if ("jrx_newprojectmember".equals(e.getEntryProp().getName())) {
            manday();
        }
    }

    /**
     * 计算变更后成本、毛利额及毛利率
     */
    public void calc() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_projectbudget");
        BigDecimal srcount = new BigDecimal(0);
        BigDecimal zccount = new BigDecimal(0);
        for (DynamicObject obj : entryEntity) {
            // Only top-level rows, whose subject has no parent, are summed, because child values
            // are already rolled into their parent row by quansuan. Type 1 totals form the base of
            // the rate and type 2 totals form the cost.
            if (obj.getDynamicObject("jrx_subject") != null && obj.getDynamicObject("jrx_subject.parent") == null) {
                if ("1".equals(obj.getString("jrx_subject.jrx_type"))) {
                    srcount = srcount.add(obj.getBigDecimal("jrx_totalnew"));
                }
                if ("2".equals(obj.getString("jrx_subject.jrx_type"))) {
                    zccount = zccount.add(obj.getBigDecimal("jrx_totalnew"));
                }
            }
        }
        // Results are written only when both sums are positive, which also keeps the division away
        // from zero; otherwise the previous cost, margin and rate stay. E.g. type 1 = 1000 and
        // type 2 = 750 give cost 750, margin 250 and rate 250/1000 = 0.25, at two decimals with
        // HALF_UP.
        if (zccount.compareTo(new BigDecimal(0)) > 0 && srcount.compareTo(new BigDecimal(0)) > 0) {
            BigDecimal ml = srcount.subtract(zccount);
            getModel().setValue("jrx_chgprojectcost", zccount);
            getModel().setValue("jrx_maorinew", ml);
            getModel().setValue("jrx_grossmarginnew", ml.divide(srcount, 2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 计算收益信息
     */

    public void earning() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_projectbudget");
        BigDecimal oldexpend = new BigDecimal(0);
        BigDecimal newexpend = new BigDecimal(0);
        for (DynamicObject obj : entryEntity) {
            // Sums the old jrx_total and the new jrx_totalnew over the same top-level type 1 rows.
            // Both fields are written only if both sums are positive, so a zero on either side
            // leaves both unchanged.
            if (obj.getDynamicObject("jrx_subject") != null && obj.getDynamicObject("jrx_subject.parent") == null) {
                if ("1".equals(obj.getString("jrx_subject.jrx_type"))) {
                    oldexpend = oldexpend.add(obj.getBigDecimal("jrx_total"));
                    newexpend = newexpend.add(obj.getBigDecimal("jrx_totalnew"));
                }
            }
        }
        if (oldexpend.compareTo(new BigDecimal(0)) > 0 && newexpend.compareTo(new BigDecimal(0)) > 0) {
            getModel().setValue("jrx_oldincome", oldexpend);
            getModel().setValue("jrx_chgproincome", newexpend);
        }
    }

    /**
     * 计算子项
     *
     * @param subject   科目
     * @param salescost 汇总的金额字段
     */
    public void quansuan(DynamicObject subject, String salescost) {
        // Only a subject that has a parent rolls up. The parent row is the first budget row whose
        // subject has the parent's primary key.
        if (subject != null && subject.getDynamicObject("parent") != null) {
            List<BigDecimal> list = new ArrayList<>();
            DynamicObject parent = subject.getDynamicObject("parent");
            Object parentpk = parent.getPkValue();
            int entryRowCount = getModel().getEntryRowCount("jrx_projectbudget");
            int row = -1;
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject parentsubject = (DynamicObject) getModel().getValue("jrx_subject", i);
                if (parentsubject != null && parentsubject.getPkValue().equals(parentpk)) {
                    row = i;
                    break;
                }
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("jrx_projectbudget");
            // Sums the given column over every row whose subject has that same parent, including
            // the row just edited, and overwrites the parent row's value with the sum. E.g.
            // siblings at 30 and 20 set the parent to 50. If the parent subject has no row in the
            // entry, nothing is written.
            for (DynamicObject obj : entryEntity) {
                if (obj.getDynamicObject("jrx_subject") != null && obj.getDynamicObject("jrx_subject.parent") != null) {
                    if (obj.getDynamicObject("jrx_subject.parent").getPkValue().equals(parentpk)) {
                        list.add(obj.getBigDecimal(salescost));
                    }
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

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only jrx_projectinfo gets after-F7 handling and only jrx_membername gets pre-F7
        // filtering; the two handlers still check the key themselves.
        BasedataEdit projectinfo = this.getControl("jrx_projectinfo");
        projectinfo.addAfterF7SelectListener(this);
        BasedataEdit membername = this.getControl("jrx_membername");
        membername.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        if ("save".equals(key)) {
        }
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        e.getOperateKey();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //页面加载
        loadPage();
        //申请部门默认为申请人所在部门
        IDataModel model = this.getModel();
        DynamicObject userid = (DynamicObject) model.getValue("jrx_applyuser");
        if (userid != null) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            model.setValue("org", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        } else {
            model.setValue("org", null);
        }
        // jrx_createorg is the logged-in user's main organisation, independent of the applicant
        // handled above.
        String userID = RequestContext.get().getUserId();
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        this.getModel().setValue("jrx_createorg", detpID);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-applies the panel visibility when existing data is bound, so saved flag values show
        // the same panels as when they were set.
        loadPage();
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control source = (Control) event.getSource();
        String actionId = source.getKey();
        if ("jrx_projectinfo".equals(actionId)) {
            // This runs before the entries are cleared below, so its calc and earning see the old
            // budget rows. The calc and earning at the end redo the work on the copied rows.
            loadProjectData();
            IDataModel model = this.getModel();
            // Header people, the invoice amount and both copied entries are cleared first, so
            // values from a previously selected project never remain when the new one has no
            // invoices or rows.
            model.setValue("jrx_odmanager", null);
            model.setValue("jrx_manager", null);
            model.setValue("jrx_leader", null);
            model.setValue("jrx_invoiceamount", null);
            model.deleteEntryData("jrx_projectbudget");
            model.deleteEntryData("jrx_taskplannew");
            DynamicObject project = (DynamicObject) this.getModel().getValue(actionId);
            if (project != null) {
                QFilter filter = new QFilter("jrx_projectnumbers", "=", project.getString("number"));
                // The filter leaves a single project-number group, so column 1 of its row is the
                // summed tax money. With no invoices the amount stays empty.
                DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "jrx_invoiceapply", "jrx_projectnumbers,jrx_taxmoney", new QFilter[]{filter}, null);
                DataSet finish = queryDataSet.select(new String[]{"jrx_projectnumbers", "jrx_taxmoney"}).groupBy(new String[]{"jrx_projectnumbers"}).sum("jrx_taxmoney").finish();
                if (finish.hasNext()) {
                    model.setValue("jrx_invoiceamount", finish.next().get(1));
                }
                finish.close();
                queryDataSet.close();
                // The approval bill is found through the project's jrx_projectid. Both
                // jrx_odmanager and jrx_manager take the approval's jrx_manager.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(project.getString("jrx_projectid"), "jrx_projectapproval");
                model.setValue("jrx_odmanager", obj.get("jrx_manager"));//od管理员
                model.setValue("jrx_manager", obj.get("jrx_manager"));//项目经理
                model.setValue("jrx_leader", obj.get("jrx_projectdirector"));//项目总监
                DynamicObjectCollection taskplan = obj.getDynamicObjectCollection("jrx_taskplan");
                for (DynamicObject plan : taskplan) {
                    int row = model.createNewEntryRow("jrx_taskplannew");
                    model.setValue("jrx_stagedefinitionnew", plan.get("jrx_stagedefinition"), row);
                    model.setValue("jrx_taskcontentnew", plan.get("jrx_taskcontent"), row);
                    model.setValue("jrx_majorjobnew", plan.get("jrx_majorjob"), row);
                    model.setValue("jrx_starting", plan.get("jrx_starting"), row);
                    model.setValue("jrx_ending", plan.get("jrx_ending"), row);
                    model.setValue("jrx_endingnew", plan.get("jrx_ending"), row);
                    model.setValue("jrx_sumnew", plan.get("jrx_sum"), row);
                }
                DynamicObjectCollection projectbudget = obj.getDynamicObjectCollection("jrx_projectbudget");
                // The key is set for the whole budget copy so that propertyChanged skips the
                // parent roll-up for each copied cost value. It is removed after the loop so later
                // user edits roll up again.
                getPageCache().put("isok", "ok");
                for (DynamicObject pb : projectbudget) {
                    int row = model.createNewEntryRow("jrx_projectbudget");
                    model.setValue("jrx_subject", pb.get("jrx_subject"), row);
                    model.setValue("jrx_level", pb.get("jrx_level"), row);
                    model.setValue("jrx_salescost", pb.get("jrx_salescost"), row);
                    model.setValue("jrx_salescostnew", pb.get("jrx_salescost"), row);
                    model.setValue("jrx_developcost", pb.get("jrx_developcost"), row);
                    model.setValue("jrx_developcostnew", pb.get("jrx_developcost"), row);
                    model.setValue("jrx_implementcost", pb.get("jrx_implementcost"), row);
                    model.setValue("jrx_implementcostnew", pb.get("jrx_implementcost"), row);
                    model.setValue("jrx_total", pb.get("jrx_total"), row);
                    model.setValue("jrx_totalnew", pb.get("jrx_total"), row);
                    model.setValue("jrx_caption", pb.get("jrx_caption"), row);
                    DynamicObject sub = pb.getDynamicObject("jrx_subject");
                    // Rows for the first list of subject numbers lock the new develop and
                    // implement columns, and rows for the second list lock the new sales column.
                    // These locks are set only here, while rows are copied from a selected
                    // project.
                    if (sub != null && (sub.get("number").equals("02") || sub.get("number").equals("03") || sub.get("number").equals("04") ||
                            sub.get("number").equals("05") || sub.get("number").equals("06") || sub.get("number").equals("07") ||
                            sub.get("number").equals("08") || sub.get("number").equals("08.1") || sub.get("number").equals("08.2") || sub.get("number").equals("08.3")
                            || sub.get("number").equals("09"))) {
                        this.getView().setEnable(false, row, "jrx_developcostnew", "jrx_implementcostnew");
                    }
                    if (sub != null && (sub.get("number").equals("11") || sub.get("number").equals("12") || sub.get("number").equals("13") ||
                            sub.get("number").equals("14") || sub.get("number").equals("15") || sub.get("number").equals("16")
                            || sub.get("number").equals("18"))) {
                        this.getView().setEnable(false, row, "jrx_salescostnew");
                    }
                }
                getPageCache().remove("isok");
                // Totals are recomputed once after the whole copy, since the roll-up was off and
                // the earlier run inside loadProjectData saw the old rows.
                calc();
                earning();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("jrx_membername".equals(name)) {
            // The member picker is limited to users listed on enabled jrx_artificialprice records
            // whose statistical year matches the application time formatted with CBDUtils.sDate.
            QFilter filter = new QFilter("enable", QCP.in, "1");
            SimpleDateFormat sDate = CBDUtils.sDate;
            filter.and(new QFilter("jrx_statisticalyear", QCP.in, sDate.format(getModel().getValue("jrx_applytime"))));
            DynamicObjectCollection artificialprice = QueryServiceHelper.query("jrx_artificialprice", "id,number,jrx_persondetail.jrx_userno", filter.toArray());
            List<Long> lists = new ArrayList<>();
            artificialprice.forEach(ar -> {
                // Each record's user number is cast to Long and collected; the list becomes the id
                // restriction of the picker's filter, so only those users can be chosen.
                lists.add((Long) ar.get("jrx_persondetail.jrx_userno"));
            });
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, lists.toArray()));
        }
    }

}
