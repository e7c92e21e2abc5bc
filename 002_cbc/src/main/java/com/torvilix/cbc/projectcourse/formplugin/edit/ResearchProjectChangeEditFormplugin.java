/*
 * Form plugin for a research project change bill. Choosing a project in jrx_projectinfo runs
 * afterF7Select, which clears the header and refills it, along with three budget entries, from the
 * project's contract task. A second listener on the same control copies participation from the
 * research project record. Editing a row's new budget in any entry makes quansuan roll the sibling
 * rows up into their parent subject's row, except while the fill marks itself with the page cache
 * key "isok". loadPage re-derives panel visibility and the change-type checkboxes after creation,
 * after binding and on every field change.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ResearchProjectChangeEditFormplugin extends AbstractFormPlugin implements AfterF7SelectListener{
    /**
     * Starts by hiding all ten controls, so each pass derives visibility from the flags alone.
     * Indexes 3–5 and 8–9 follow the budget flag, 0–2 follow the task or person flag, and the stop
     * flag governs 6–7.
     */
    private void loadPage() {
        String[] panl = {"jrx_fieldsetpanelap2","jrx_attachmentpanel","jrx_fieldsetpanelap3",  "jrx_advconap","jrx_jrx_advconap2","jrx_jrx_advconap4" ,

                "jrx_terminationdecribe","attachmentpanel",

                "jrx_newresearchbudget","jrx_newsleffunded"
        };
        this.getView().setVisible(false, panl);
        IDataModel model = this.getModel();

            // The unboxing casts need each checkbox value to be non-null; a null value throws
            // NullPointerException.
            boolean isbudget = (boolean) model.getValue("jrx_isbudget");
            if (isbudget) {
                //合同执行情况以及经费使用情况
                this.getView().setVisible(true, panl[3]);
                this.getView().setVisible(true, panl[4]); this.getView().setVisible(true, panl[5]);
                this.getView().setVisible(true, panl[8]);this.getView().setVisible(true, panl[9]);

            }
            boolean istask = (boolean) model.getValue("jrx_istask");
            boolean isperson = (boolean) model.getValue("jrx_isperson");
            if (istask || isperson) {
                this.getView().setVisible(true, panl[0]);
                this.getView().setVisible(true, panl[1]);
                this.getView().setVisible(true, panl[2]);
            }





        // A stopped project excludes the other change types: their three flags are cleared and
        // locked, and the termination description and attachment panel are shown. Unticking it
        // unlocks the flags but does not restore their earlier values.
        boolean isstopproject  = (boolean)this.getModel().getValue("jrx_isstopproject");
        if(isstopproject){
            this.getModel().setValue("jrx_isbudget",false);
            this.getModel().setValue("jrx_istask",false);
            this.getModel().setValue("jrx_isperson",false);
            this.getView().setEnable(false, "jrx_isbudget");
            this.getView().setEnable(false, "jrx_istask");
            this.getView().setEnable(false, "jrx_isperson");
            this.getView().setVisible(true, "jrx_terminationdecribe");
            this.getView().setVisible(true, "attachmentpanel");
        }else{
            this.getView().setEnable(true, "jrx_isbudget");
            this.getView().setEnable(true, "jrx_istask");
            this.getView().setEnable(true, "jrx_isperson");
            this.getView().setVisible(false, "jrx_terminationdecribe");
            this.getView().setVisible(false, "attachmentpanel");
        }
    }

    private void loadProjectData() {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        loadPage();
        // The first change's row index is used for the entry lookups below, so the change set must
        // hold at least one entry.
        int row = e.getChangeSet()[0].getRowIndex();
        String key =e.getProperty().getName();
        // Each budget column is paired with its own subject column and entry. The rollup is
        // skipped while afterF7Select fills entries, which it signals by putting "isok" in the
        // page cache.
        if("jrx_sfbudgetnew".equals(key)){
            String isok = this.getPageCache().get("isok");
            if(isok == null){
                DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_expendituresub",row);
                quansuan(subject2,key,"jrx_expendituresub","jrx_entryentity");
            }
        }
        if("jrx_changeresbudget".equals(key)){
            String isok = this.getPageCache().get("isok");
            if(isok == null){
                DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_researchname",row);
                quansuan(subject2,key,"jrx_researchname","jrx_researchentry");
            }
        }
        if("jrx_changesciencebudget".equals(key)){
            String isok = this.getPageCache().get("isok");
            if(isok == null){
                DynamicObject subject2 = (DynamicObject) this.getModel().getValue("jrx_sciencename",row);
                quansuan(subject2,key,"jrx_sciencename","jrx_scienceentry");
            }
        }
        // Clearing the applicant also clears org.
        if ("jrx_applyuser".equals(key)){
            IDataModel model = getModel();
            DynamicObject userid= (DynamicObject)model.getValue("jrx_applyuser");
            if(userid!=null) {
                // The org comes from the first department row of the applicant's user record, and
                // is cleared when that user has no row there.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity =   user.getDynamicObjectCollection("entryentity");
                model.setValue("org", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));

            }else{
                model.setValue("org",null);
            }
        }
        // Applies the same rule as the stop branch in loadPage, which has already run at the top
        // of this method for this change.
        if("jrx_isstopproject".equals(key)){
            boolean isstopproject  = (boolean)this.getModel().getValue("jrx_isstopproject");
            if(isstopproject){
                this.getModel().setValue("jrx_isbudget",false);
                this.getModel().setValue("jrx_istask",false);
                this.getModel().setValue("jrx_isperson",false);
                this.getView().setEnable(false, "jrx_isbudget");
                this.getView().setEnable(false, "jrx_istask");
                this.getView().setEnable(false, "jrx_isperson");
                this.getView().setVisible(true, "jrx_terminationdecribe");
                this.getView().setVisible(true, "attachmentpanel");
            }else{
                this.getView().setEnable(true, "jrx_isbudget");
                this.getView().setEnable(true, "jrx_istask");
                this.getView().setEnable(true, "jrx_isperson");
                this.getView().setVisible(false, "jrx_terminationdecribe");
                this.getView().setVisible(false, "attachmentpanel");
            }
        }
    }
    /**
     * Sums the salescost column over every row whose subject has the same parent as the changed
     * subject. The total goes into the row holding that parent; for example, children of 100 and
     * 250 give the parent row 350. Every matching row must hold an amount. Nothing happens if
     * the changed row has no subject, if the subject has no parent, or if the parent is not
     * in the entry. Setting the parent row raises propertyChanged again, so a parent that has its
     * own parent is rolled up in turn.
     */
    public void quansuan(DynamicObject subject , String salescost , String name , String entryentity){
        if(subject!=null&&subject.getDynamicObject("parent")!=null){
            List<BigDecimal> list = new ArrayList<>();
            DynamicObject parent = subject.getDynamicObject("parent");
            Object parentpk = parent.getPkValue();
            //循环找到父科研名目在分录哪一行
            int entryRowCount = this.getModel().getEntryRowCount(entryentity);
            // -1 means the parent subject has no row in this entry. If it appears more than once,
            // the first row holding it is used.
            int row = -1;
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject parentsubject = (DynamicObject) this.getModel().getValue(name,i);
                if(parentsubject!=null&&parentsubject.getPkValue().equals(parentpk)){
                    row = i; break;
                }
            }
            //再次循环找到所有子科研名目本次预算的合并值
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
            for (DynamicObject obj : entryEntity) {
                // Reads the parent of each row's subject through a property path. The changed row
                // is therefore counted, while the parent's own row is not, since its subject is
                // the parent itself.
                String s1 = name+".parent";
                if(obj.getDynamicObject(name)!=null&&obj.getDynamicObject(s1)!=null&&obj.getDynamicObject(s1).getPkValue().equals(parentpk)){
                    list.add(obj.getBigDecimal(salescost));
                }
            }
            //把之前找到的父科研名目对应的行设置计算好的测算金额
            if(row != -1) {
                BigDecimal bigss = BigDecimal.ZERO;
                for (BigDecimal big : list) {
                    bigss = bigss.add(big);
                }
                // The total goes into the same column that was edited, on the parent's row.
                this.getModel().setValue(salescost, bigss, row);
            }
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Two listeners end up on this control, this class's afterF7Select and the lambda below,
        // so one selection runs both.
        BasedataEdit projectinfo = this.getControl("jrx_projectinfo");
        projectinfo.addAfterF7SelectListener(this);
        BasedataEdit pro = this.getControl("jrx_projectinfo");
        pro.addAfterF7SelectListener(event -> {
            DynamicObject project = (DynamicObject) this.getModel().getValue("jrx_projectinfo");
            if(project != null){
                // The research project is matched by jrx_prono against the chosen project's
                // number. Without a match, jrx_participation is left unchanged.
                QFilter filter = new QFilter("jrx_prono", "=", project.get("number"));
                DynamicObject researchproject = QueryServiceHelper.queryOne("jrx_researchproject","id,jrx_participation",filter.toArray());
                if(researchproject != null){
                    this.getModel().setValue("jrx_participation",researchproject.get("jrx_participation"));
                }
            }
        });
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate con = (FormOperate) e.getSource();
        String key = con.getOperateKey();	    //button key
        boolean isSave = "save".equals(key);
        boolean isSubmit = "submit".equals(key);
        super.beforeDoOperation(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadPage();
        IDataModel model = getModel();
        // Derives org from the applicant the same way propertyChanged does for jrx_applyuser.
        DynamicObject userid= (DynamicObject)model.getValue("jrx_applyuser");
        if(userid!=null) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
            DynamicObjectCollection entryentity =   user.getDynamicObjectCollection("entryentity");
            model.setValue("org", entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));

        }else{
            model.setValue("org",null);
        }
        // The creating org is the logged-in user's main org. The request context's user id string
        // is parsed with Long.valueOf, so it must be numeric.
        String userID = RequestContext.get().getUserId();
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        this.getModel().setValue("jrx_createorg",detpID);

        // The new budget fields start equal to the current ones, so a fresh bill begins with no
        // change in amount.
        this.getModel().setValue("jrx_newresearchbudget",this.getModel().getValue("jrx_researchbudget"));
        this.getModel().setValue("jrx_newsleffunded",this.getModel().getValue("jrx_sleffunded"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-applies visibility from the bound flags whenever a bill is bound to the form.
        loadPage();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent arg0) {
        Control source = (Control)arg0.getSource();
        String actionId = source.getKey();
        if ("jrx_projectinfo".equals(actionId)){
            IDataModel model = this.getModel();
            // Every field taken from a project is cleared first, so a project without a contract
            // task leaves them empty instead of showing the previous project's values.
            // jrx_entryentity is emptied here, but the other two entries only once a contract task
            // is found.
            model.setValue("jrx_org",null);
            String[] fiel = {"jrx_fundsource",
                     "jrx_rprincipal",
                    "jrx_priphone",
                    "jrx_orgprincipal",
                    "jrx_prostarting",
                    "jrx_proending",
                    "jrx_researchbudget",
                    "jrx_sleffunded",
                    "jrx_newresearchbudget",
                    "jrx_newsleffunded",
            };
            for (String fieldName : fiel){
                model.setValue(fieldName,null);
            }
            model.deleteEntryData("jrx_entryentity");

            DynamicObject project = (DynamicObject) this.getModel().getValue(actionId);
            if(project!=null){
                // The contract task is matched by its project id against the chosen project's
                // jrx_projectid. This first load carries only id and billno, so the full record is
                // loaded again by primary key before its fields are read.
                QFilter filter =
                        new QFilter("jrx_project.id", "=",project.getString("jrx_projectid") );
                DynamicObject projectcontracttask = BusinessDataServiceHelper.loadSingle("jrx_projectcontracttask", "id,billno", filter.toArray());
                if(projectcontracttask!=null){
                    DynamicObject obj = BusinessDataServiceHelper.
                            loadSingle(projectcontracttask.getPkValue(), "jrx_projectcontracttask");
                    //给主表赋值
                    for (String fieldName : fiel) {
                        // Current and new budget fields both take the contract task's amount; for
                        // example, jrx_researchbudget 500 makes jrx_newresearchbudget 500 too. Any
                        // other name is read from the task field of the same name.
                        if(fieldName.equals("jrx_researchbudget")||fieldName.equals("jrx_newresearchbudget")){
                            model.setValue(fieldName, obj.get("jrx_researchbudget"));
                        }else if(fieldName.equals("jrx_sleffunded")||fieldName.equals("jrx_newsleffunded")){
                            model.setValue(fieldName, obj.get("jrx_sleffunded"));

                        }else{
                            model.setValue(fieldName, obj.get(fieldName));
                        }
                    }
                    model.setValue("jrx_org",obj.get("org"));
                    //科目/知识产权计划分录
                    DynamicObjectCollection expenditure = obj.getDynamicObjectCollection("jrx_expenditure");
                    this.getPageCache().put("isok","ok");//填充分录期间不触发预算汇总
                    for (DynamicObject plan : expenditure) {
                        int row = model.createNewEntryRow("jrx_entryentity");
                        model.setValue("jrx_expendituresub", plan.get("jrx_expendituresub"), row);
                        model.setValue("jrx_sfbudget", plan.get("jrx_sfbudget"), row);
                        model.setValue("jrx_hlappropriation", plan.get("jrx_hlappropriation"), row);
                        model.setValue("jrx_edtotal", plan.get("jrx_edtotal"), row);
                        model.setValue("jrx_newedtotal", plan.get("jrx_edtotal"), row);
                        // Setting jrx_sfbudgetnew raises propertyChanged for that column, which
                        // the "isok" flag turns into a no-op. jrx_newedtotal and jrx_sfbudgetnew
                        // start equal to the source amounts, and jrx_sourceentryid keeps the
                        // source plan row's primary key.
                        model.setValue("jrx_sfbudgetnew", plan.get("jrx_sfbudget"), row);

                        model.setValue("jrx_sourceentryid",plan.getPkValue(),row);
                    }
                    //研发课题
                    DynamicObjectCollection researchentry = obj.getDynamicObjectCollection("jrx_rdexpenseentry");
                    model.deleteEntryData("jrx_researchentry");

                    for (DynamicObject item : researchentry) {
                        int row = model.createNewEntryRow("jrx_researchentry");
                        model.setValue("jrx_researchname",item.get("jrx_rdproject"),row);
                        model.setValue("jrx_resbudget",item.get("jrx_yfamount"),row);
                        // Research and science rows keep their source row's id the same way. Their
                        // budget columns are not among the three that call quansuan, so filling
                        // them never rolls up.
                        model.setValue("jrx_researchentrysourseid",item.get("id"),row);


                    }
                    //科学基金项目
                    DynamicObjectCollection scienceentry = obj.getDynamicObjectCollection("jrx_assetexpendentry");
                    scienceentry.size();
                    model.deleteEntryData("jrx_scienceentry");
                    for (DynamicObject item : scienceentry) {
                        int row =  model.createNewEntryRow("jrx_scienceentry");
                        model.setValue("jrx_sciencename",item.getDynamicObject("jrx_kyproject"),row);
                        model.setValue("jrx_sciencebudget",item.get("jrx_kyamount"),row);
                        model.setValue("jrx_scienceentrysourseid",item.get("id"),row);

                    }
                    // Reached only when a contract task was found, which is also the only path
                    // that put the flag. While the flag stays in the cache, no budget edit rolls
                    // up.
                    this.getPageCache().remove("isok");//使用完毕之后清除
                }
            }
        }
    }
}
