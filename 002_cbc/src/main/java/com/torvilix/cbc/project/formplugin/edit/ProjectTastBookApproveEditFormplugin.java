/*
 * Fills a task-book approval form from related records and checks its attachments before it is
 * saved. Choosing a project in the jrx_project selector copies the participating unit and team
 * members from the matching research project and links a project-info record, while the same field
 * change rebuilds six entry grids from that research project and gathers its contract numbers.
 * Clicking either user field opens a user list whose close callback, matched by the action id
 * "username" or "rprincipal", writes the chosen people back. New bills take their organisation
 * from the current user's first job row, each upload to the second attachment panel raises a stamp
 * counter, and save or submit is cancelled when a view parameter requires an attachment panel that
 * is still empty.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectTastBookApproveEditFormplugin extends AbstractFormPlugin {
    /**
     * Listeners are attached here so that the two user fields route their clicks to click(), the
     * project selector runs the copy below, and the stamp panel calls uploads() after each upload
     * event.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //组织内部人员控件添加点击事件
        this.addClickListeners("jrx_username");
        //jrx_rprincipal控件添加点击事件
        this.addClickListeners("jrx_rprincipal");
        //项目立项编号添加F7选择
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("jrx_project");
        // Runs after an F7 pick and reads the picked record back from the model; the same change
        // of jrx_project also reaches propertyChanged, which fills the remaining grids, so the two
        // handlers together populate the form.
        basedataEdit.addAfterF7SelectListener(evt -> {
            //获取项目立项编号动态实体
            DynamicObject pro = (DynamicObject) getModel().getValue("jrx_project");

            //按照项目编号和单据编号 加载【横向课题立项信息】id  编码
            QFilter filter = new QFilter("jrx_prono", "=", pro.get("jrx_projectno"));
            // The research project is matched on both the project number and the bill number of
            // the picked record, and only one record is loaded even if several match.
            filter.and("billno", "=", pro.get("jrx_billno"));
            DynamicObject research = BusinessDataServiceHelper.loadSingle("jrx_researchproject",
                    "id,jrx_participation,name,number,jrx_researchmember,jrx_username,jrx_gender,jrx_age,jrx_job,jrx_taskdivision,jrx_remanual", filter.toArray());
            //赋值参与单位
            if (research != null) {
                this.getModel().setValue("jrx_participation", research.get("jrx_participation")); //参与单位
            } else {
                // With no matching research project the unit is cleared, so a previously chosen
                // project's unit does not stay on the form.
                this.getModel().setValue("jrx_participation", null);
            }
            //复制课题负责人下子单据 项目组成员
            DynamicObjectCollection researchmember = research == null ? null : research.getDynamicObjectCollection("jrx_researchmember");
            // An absent or empty member list leaves the existing member rows untouched; only a
            // non-empty list replaces them.
            if (researchmember != null && researchmember.size() > 0) {
                IDataModel model = this.getModel();
                //先删除该组件所有行数据
                this.getModel().deleteEntryData("jrx_research_review");
                for (DynamicObject member : researchmember) {
                    int row = this.getModel().createNewEntryRow("jrx_research_review");
                    // Name, age and task division are copied as strings, while gender, job and the
                    // remaining field keep the source's raw values.
                    model.setValue("jrx_username", member.getString("jrx_username"), row);
                    model.setValue("jrx_age", member.getString("jrx_age"), row);
                    model.setValue("jrx_taskdivision", member.getString("jrx_taskdivision"), row);
                    model.setValue("jrx_gender", member.get("jrx_gender"), row);
                    model.setValue("jrx_job", member.get("jrx_job"), row);
                    model.setValue("jrx_remanual", member.get("jrx_remanual"), row);
                }
            }

            //按项目编号jrx_projectno加载项目信息并赋值给字段jrx_res_projectno
            QFilter datainfo = new QFilter("number", "=", pro.get("jrx_projectno"));
            // The project-info record is found by number equal to jrx_projectno; when none is
            // found jrx_res_projectno keeps whatever it held before, unlike the participating
            // unit, which is cleared.
            DynamicObject projectinfo = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id,numebr,name", datainfo.toArray());

            if (projectinfo != null) {
                this.getModel().setValue("jrx_res_projectno", projectinfo.get("id"));
            }
        });

        //盖章附件上传后计数
        AttachmentPanel panel = (AttachmentPanel) this.getControl("jrx_attachmentpanelap2");
        panel.addUploadListener(new UploadListener() {
            @Override
            public void afterUpload(UploadEvent evt) {
                UploadListener.super.afterUpload(evt);
                // The counter moves once for every upload event the panel raises.
                uploads();
            }
        });

    }

    /**
     * 每次上传附件盖章次数自增1
     */
    private void uploads() {
        // Reads the current stamp count as a BigDecimal and adds one, e.g. 2 becomes 3; nothing in
        // this class ever lowers it.
        BigDecimal stamp = (BigDecimal) this.getModel().getValue("jrx_stamp");
        this.getModel().setValue("jrx_stamp", stamp.add(new BigDecimal(1)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key picks the branch; both branches open the same enabled-user
        // list and differ only in the action id handed to the callback.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if ("jrx_username".equals(key)) {
            //创建一个显示列表的ListShowParameter参数
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
            //关闭回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, "username"));
            //设置过滤条件
            QFilter qFilter = new QFilter("enable", "in", "1");
            // Only users whose enable field is in "1" are listed.
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        } else if ("jrx_rprincipal".equals(key)) {
            //创建一个显示列表的ListShowParameter参数
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
            //关闭回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, "rprincipal"));
            //设置过滤条件
            QFilter qFilter = new QFilter("enable", "in", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Return data is null when the list is closed without a selection, and then nothing on the
        // form changes.
        if (e.getReturnData() != null && "username".equals(actionId)) {
            //获取组织内部人员单据体当前行
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("jrx_research_review");
            //获取返回值
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            //获取人员主键id
            Object primary = select.get(0).getPrimaryKeyValue();
            //根据主键获取人员档案动态对象
            DynamicObject user = BusinessDataServiceHelper.loadSingle(primary, "bos_user");
            //拿到任职经历信息
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            // The position comes from the first row of the user's entryentity, and is left empty
            // when the user has no such row.
            DynamicObject dynamicObject = entryentity.isEmpty() ? null : entryentity.get(0);
            // Name and gender come from the user record, and the job is the position of the user's
            // first entryentity row.
            IDataModel model = this.getModel();
            //赋值人员信息
            model.setValue("jrx_username", user.getString("name"), currentRowIndex);
            model.setValue("jrx_gender", user.get("gender"), currentRowIndex);
            //赋值岗位信息
            model.setValue("jrx_job", dynamicObject == null ? null : dynamicObject.get("position"), currentRowIndex);
            //选择项目组成员时，如果选择了多个人员会自动根据人员在已存在任务分工的分录中生成新行，即人员个数=任务分工个数
            for (int i = 1; i < select.size(); i++) {
                int row = this.getModel().createNewEntryRow("jrx_research_review");
                Object key = select.get(i).getPrimaryKeyValue();
                DynamicObject staff = BusinessDataServiceHelper.loadSingle(key, "bos_user");
                DynamicObjectCollection ent = staff.getDynamicObjectCollection("entryentity");
                DynamicObject position = ent.isEmpty() ? null : ent.get(0);
                model.setValue("jrx_username", staff.getString("name"), row);
                model.setValue("jrx_gender", staff.get("gender"), row);
                model.setValue("jrx_job", position == null ? null : position.get("position"), row);
            }
        } else if (e.getReturnData() != null && "rprincipal".equals(actionId)) {
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            // Only the first selected user is used for the principal field.
            Object primary = select.get(0).getPrimaryKeyValue();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(primary, "bos_user");
            if (user != null) {
                // The principal field receives the user's name text, not the user record or its
                // id.
                this.getModel().setValue("jrx_rprincipal", user.get("name"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前用户id
        Long userid = Long.parseLong(RequestContext.get().getUserId());
        //根据用户id加载用户信息
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        //赋值主组织
        this.getModel().setValue("org", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
        this.getModel().setValue("jrx_createorg", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取变更属性名称
        String name = e.getProperty().getName();
        // Only changes to jrx_project are handled, and only the first entry of the change set is
        // read.
        if ("jrx_project".equals(name)) {
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (obj != null) {
                // The chosen record is reloaded by its primary key so that its entry collections
                // are read from the full research project.
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "jrx_researchproject");
                // Contract approvals are those whose jrx_pnum points at this research project.
                QFilter qFilter = new QFilter("jrx_pnum.id", "=", obj.getPkValue());
                DynamicObject[] loadSingle = BusinessDataServiceHelper.load("jrx_capproval", "id,name,jrx_cno", qFilter.toArray());
                String capname = null;
                // Contract numbers are joined with commas in load order, e.g. C1 and C2 give
                // "C1,C2".
                for (DynamicObject dynamicObject : loadSingle) {
                    if (capname == null) {
                        capname = dynamicObject.getString("jrx_cno");
                    } else {
                        capname += "," + dynamicObject.getString("jrx_cno");
                    }
                }
                //赋值合同编号（逗号分隔）
                if (capname != null && capname.length() > 0) {
                    this.getModel().setValue("jrx_contract", capname);
                }
                //赋值预期成果表体
                DynamicObjectCollection expEntryColl = obj.getDynamicObjectCollection("jrx_expectedresult");
                // Each of the six grids is emptied and then rebuilt row by row from the research
                // project, so the rows mirror the source after every change.
                this.getModel().deleteEntryData("jrx_expectedresult");
                expEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_expectedresult");
                    this.getModel().setValue("jrx_ertype", entry.getString("jrx_ertype"), row);
                    this.getModel().setValue("jrx_ernum", entry.getBigDecimal("jrx_ernum"), row);
                    this.getModel().setValue("jrx_ercontent", entry.getString("jrx_ercontent"), row);
                });
                //赋值经费来源表体
                DynamicObjectCollection sourceEntryColl = obj.getDynamicObjectCollection("jrx_moneysource");
                this.getModel().deleteEntryData("jrx_moneysource");
                sourceEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_moneysource");
                    this.getModel().setValue("jrx_fundssubject", entry.getString("jrx_fundssubject"), row);
                    this.getModel().setValue("jrx_fdsum", entry.getBigDecimal("jrx_fdsum"), row);
                });

                //赋值经费支出表体
                DynamicObjectCollection expenditureEntryColl = obj.getDynamicObjectCollection("jrx_expenditure");
                this.getModel().deleteEntryData("jrx_expenditure");
                expenditureEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_expenditure");
                    this.getModel().setValue("jrx_expendituresub", entry.getDynamicObject("jrx_expendituresub"), row);
                    this.getModel().setValue("jrx_hlappropriation", entry.getBigDecimal("jrx_hlappropriation"), row);
                    this.getModel().setValue("jrx_sfbudget", entry.getBigDecimal("jrx_sfbudget"), row);
                    this.getModel().setValue("jrx_edtotal", entry.getBigDecimal("jrx_edtotal"), row);
                });

                //赋值分年度生产能力指标预测与增长规模表体
                DynamicObjectCollection yearEntryColl = obj.getDynamicObjectCollection("jrx_yearbudget");
                // Here the source and target grids have different keys: jrx_yearbudget fills
                // jrx_scyearbudget.
                this.getModel().deleteEntryData("jrx_scyearbudget");
                yearEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_scyearbudget");
                    this.getModel().setValue("jrx_budgetyear", entry.getDate("jrx_budgetyear"), row);
                    this.getModel().setValue("jrx_expensebudget", entry.getBigDecimal("jrx_expensebudget"), row);
                    this.getModel().setValue("jrx_generateincome", entry.getBigDecimal("jrx_generateincome"), row);
                    this.getModel().setValue("jrx_addprofit", entry.getBigDecimal("jrx_addprofit"), row);
                    // The last two amounts are mapped across differently named fields,
                    // jrx_research to jrx_amountoutfee and jrx_science to jrx_scassetamt.
                    this.getModel().setValue("jrx_amountoutfee",entry.getBigDecimal("jrx_research"), row);
                    this.getModel().setValue("jrx_scassetamt",entry.getBigDecimal("jrx_science"), row);
                });
                //赋值研究经费支出预算表子单据
                DynamicObjectCollection researchEntryColl = obj.getDynamicObjectCollection("jrx_researchentry");
                // The research budget entries fill jrx_rdexpenseentry, with jrx_researchname going
                // to jrx_rdproject and jrx_resbudget to jrx_yfamount.
                this.getModel().deleteEntryData("jrx_rdexpenseentry");
                researchEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_rdexpenseentry");
                    this.getModel().setValue("jrx_rdproject", entry.getDynamicObject("jrx_researchname"), row);
                    this.getModel().setValue("jrx_yfamount", entry.getBigDecimal("jrx_resbudget"), row);
                });
                //赋值科研经费支出预算表子单据
                DynamicObjectCollection scienceEntryColl = obj.getDynamicObjectCollection("jrx_scienceentry");
                // The science budget entries fill jrx_assetexpendentry, with jrx_sciencename going
                // to jrx_kyproject and jrx_sciencebudget to jrx_kyamount.
                this.getModel().deleteEntryData("jrx_assetexpendentry");
                scienceEntryColl.forEach((DynamicObject entry) -> {
                    int row = this.getModel().createNewEntryRow("jrx_assetexpendentry");
                    this.getModel().setValue("jrx_kyproject", entry.getDynamicObject("jrx_sciencename"), row);
                    this.getModel().setValue("jrx_kyamount", entry.getBigDecimal("jrx_sciencebudget"), row);
                });
            } else {
                // Clearing the project empties the six grids but leaves jrx_contract and the
                // member rows as they were.
                getModel().deleteEntryData("jrx_expectedresult");
                getModel().deleteEntryData("jrx_moneysource");
                getModel().deleteEntryData("jrx_expenditure");
                getModel().deleteEntryData("jrx_scyearbudget");
                getModel().deleteEntryData("jrx_rdexpenseentry");
                getModel().deleteEntryData("jrx_assetexpendentry");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        //获取操作key
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();

        // Only save and submit are checked; other operations pass straight through.
        if ("save".equals(key) || "submit".equals(key)) {

            //记录附件数量
            AttachmentPanel attachmentpanelap1 = (AttachmentPanel) this.getControl("jrx_attachmentpanelap1");
            // The number of attachments in the first panel is written to jrx_electronics each
            // time, so the stored count matches the panel at the moment of the operation.
            this.getModel().setValue("jrx_electronics", attachmentpanelap1.getAttachmentData().size());
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            //获取经费来源
            Object fundsource = this.getModel().getValue("jrx_fundsource");
            //盖章
            Object stamp = formShowParameter.getCustomParam("stamp");
            // The stamp, invoice and appropriation checks are driven by custom parameters passed
            // when the view was opened, each requiring a non-empty attachment panel (second, third
            // and fourth in turn).
            if ("stamp".equals(stamp)) {
                AttachmentPanel attachmentpanelap2 = (AttachmentPanel) this.getControl("jrx_attachmentpanelap2");
                if (attachmentpanelap2.getAttachmentData().size() == 0) {
                    e.setCancel(true);
                    e.setCancelMessage("\u7487\u8702\u7b02\u6d7c\u72b5\u6d0a\u7ed4\u72b5\u5897\u935a\u581d\u6093\u951b\ufffd");
                    // Returning after the first failed check means at most one cancel message is
                    // shown per operation.
                    return;
                }
            }

            //开具发票
            Object invoice = formShowParameter.getCustomParam("invoice");
            if ("invoice".equals(invoice)) {
                //先判断经费来源
                if (fundsource.equals("1") || fundsource.equals("2")) {
                    AttachmentPanel attachmentpanelap3 = (AttachmentPanel) this.getControl("jrx_attachmentpanelap3");
                    if (attachmentpanelap3.getAttachmentData().size() == 0) {
                        e.setCancel(true);
                        e.setCancelMessage("\u7487\u8702\u7b02\u6d7c\u72b2\u5f42\u7ec1\ue7d2\u7d12");
                        return;
                    }
                }
            }
            //走划拨流程
            Object appropriation = formShowParameter.getCustomParam("appropriation");
            if ("appropriation".equals(appropriation)) {
                //判断经费来源
                if (fundsource.equals("1") || fundsource.equals("2")) {
                    AttachmentPanel attachmentpanelap4 = (AttachmentPanel) this.getControl("jrx_attachmentpanelap4");
                    if (attachmentpanelap4.getAttachmentData().size() == 0) {
                        e.setCancel(true);
                        e.setCancelMessage("\u7487\u8702\u7b02\u6d7c\u72b3\u5ae7\u5a06\u53e5\u4fca\u93ad\ue224\u7d12");
                        return;
                    }
                }
            }
        }
    }
}
