/*
 * Drives the edit form of a purchase requisition bill by keeping three linked entry grids on the
 * form model in step: budget rows (jrx_projectentry) hold a project, a subject, an approved total
 * and derived amounts, while material rows and service rows each point back at a
 * project-and-subject pair. Lifecycle hooks for binding, new data, property changes, operations,
 * row deletes, clicks and list callbacks all read and write that one shared model and the view's
 * controls, and most of them end by recomputing the header sums through jstotalsum and
 * jsserversum. Lookups on project and subject fields are narrowed in beforeF7Select to values
 * already present in the budget grid. Contract rows are added and removed as budget projects come
 * and go. Save and submit re-derive used and usable budget amounts from other stored bills and may
 * cancel the operation.
 */
package com.torvilix.cbc.purreq.formplugin.edit;

import com.torvilix.cbd.common.util.NumberToCNHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * @description: 采购申请单动态表单插件
 **/
public class PurreqBillEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener,Consumer<BeforeF7ViewDetailEvent> {
    /**
     * Once stored data is bound, panel visibility and required flags are rebuilt from the bound
     * values; nothing is rebuilt when jrx_purtype is null. The two required-flag passes write the
     * same four detail fields, so ismodelpur, which runs second, decides their final state here.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object obj = this.getModel().getValue("jrx_purtype");
        if(obj != null){
            this.purtype(obj);
            // 集采控件校验
            this.pooledprocurement();
            // 范本必填控件校验
            this.ismodelpur();
        }
    }

    /**
     *@Description 范本控件必填校验
     *@Param []
     *@return void
     **/
    public void ismodelpur() {
        // The direct cast to boolean unboxes the value, so jrx_ismodelpur must hold a Boolean and
        // a null there throws. The four project and subject fields of the material and service
        // grids become required only when jrx_ismodelpur is false and the pooled-procurement value
        // equals the literal; in every other case all four are released.
        boolean jrx_ismodelpur = (boolean)this.getModel().getValue("jrx_ismodelpur");
        Object pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
        if (!jrx_ismodelpur && "".equals(pooledprocurement)) {
            BasedataEdit materialpj = (BasedataEdit)this.getView().getControl("jrx_materialpj");
            // Each field gets the flag on both its edit control and its bound property; changing
            // only one of them would leave the two out of step.
            materialpj.setMustInput(true);
            BasedataProp mpj = (BasedataProp)materialpj.getProperty();
            mpj.setMustInput(true);
            BasedataEdit materialsbj = (BasedataEdit)this.getView().getControl("jrx_materialsbj");
            materialsbj.setMustInput(true);
            BasedataProp msbj = (BasedataProp)materialsbj.getProperty();
            msbj.setMustInput(true);
            BasedataEdit serverpj = (BasedataEdit)this.getView().getControl("jrx_serverpj");
            serverpj.setMustInput(true);
            BasedataProp spj = (BasedataProp)serverpj.getProperty();
            spj.setMustInput(true);
            BasedataEdit serversbj = (BasedataEdit)this.getView().getControl("jrx_serversbj");
            serversbj.setMustInput(true);
            BasedataProp ssbj = (BasedataProp)serversbj.getProperty();
            ssbj.setMustInput(true);
        } else {
            BasedataEdit materialpj = (BasedataEdit)this.getView().getControl("jrx_materialpj");
            materialpj.setMustInput(false);
            BasedataProp mpj = (BasedataProp)materialpj.getProperty();
            mpj.setMustInput(false);
            BasedataEdit materialsbj = (BasedataEdit)this.getView().getControl("jrx_materialsbj");
            materialsbj.setMustInput(false);
            BasedataProp msbj = (BasedataProp)materialsbj.getProperty();
            msbj.setMustInput(false);
            BasedataEdit serverpj = (BasedataEdit)this.getView().getControl("jrx_serverpj");
            serverpj.setMustInput(false);
            BasedataProp spj = (BasedataProp)serverpj.getProperty();
            spj.setMustInput(false);
            BasedataEdit serversbj = (BasedataEdit)this.getView().getControl("jrx_serversbj");
            serversbj.setMustInput(false);
            BasedataProp ssbj = (BasedataProp)serversbj.getProperty();
            ssbj.setMustInput(false);
        }
    }

    /**
     *@Description 集采控件必填校验必填
     *@Param []
     *@return void
     **/
    private void pooledprocurement() {
        // Required only when jrx_ismodelpur is false and the pooled-procurement value differs from
        // the literal, the reverse of the pooled-procurement test that ismodelpur applies to the
        // same four fields. Because both methods write the same flags, whichever runs last wins:
        // afterBindData calls this one first, afterCreateNewData calls only this one, and
        // propertyChanged calls it when jrx_pooledprocurement changes.
        Object pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
        boolean jrx_ismodelpur = (boolean)this.getModel().getValue("jrx_ismodelpur");
        // 集采不为空，且非范本
        if (!"".equals(pooledprocurement) && !jrx_ismodelpur) {
            BasedataEdit materialpj = (BasedataEdit)this.getView().getControl("jrx_materialpj");
            materialpj.setMustInput(true);
            BasedataProp mpj = (BasedataProp)materialpj.getProperty();
            mpj.setMustInput(true);
            BasedataEdit materialsbj = (BasedataEdit)this.getView().getControl("jrx_materialsbj");
            materialsbj.setMustInput(true);
            BasedataProp msbj = (BasedataProp)materialsbj.getProperty();
            msbj.setMustInput(true);
            BasedataEdit serverpj = (BasedataEdit)this.getView().getControl("jrx_serverpj");
            serverpj.setMustInput(true);
            BasedataProp spj = (BasedataProp)serverpj.getProperty();
            spj.setMustInput(true);
            BasedataEdit serversbj = (BasedataEdit)this.getView().getControl("jrx_serversbj");
            serversbj.setMustInput(true);
            BasedataProp ssbj = (BasedataProp)serversbj.getProperty();
            ssbj.setMustInput(true);
        } else {
            BasedataEdit materialpj = (BasedataEdit)this.getView().getControl("jrx_materialpj");
            materialpj.setMustInput(false);
            BasedataProp mpj = (BasedataProp)materialpj.getProperty();
            mpj.setMustInput(false);
            BasedataEdit materialsbj = (BasedataEdit)this.getView().getControl("jrx_materialsbj");
            materialsbj.setMustInput(false);
            BasedataProp msbj = (BasedataProp)materialsbj.getProperty();
            msbj.setMustInput(false);
            BasedataEdit serverpj = (BasedataEdit)this.getView().getControl("jrx_serverpj");
            serverpj.setMustInput(false);
            BasedataProp spj = (BasedataProp)serverpj.getProperty();
            spj.setMustInput(false);
            BasedataEdit serversbj = (BasedataEdit)this.getView().getControl("jrx_serversbj");
            serversbj.setMustInput(false);
            BasedataProp ssbj = (BasedataProp)serversbj.getProperty();
            ssbj.setMustInput(false);
        }
    }

    /**
     * Switches the form between two layouts by comparing the purchase type with the literal. On a
     * match, service details are shown and purchase materials hidden, outsourcing, service type
     * and service details become required, and purchase materials and material type become
     * optional; any other value does the reverse. The argument must be non-null because equals is
     * called on it, which afterBindData checks before calling.
     */
    private void purtype(Object type){
        if (type.equals("")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_purchasematerials"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"jrx_servicesdetails"});
            // 是否外包
            FieldEdit purtype = (FieldEdit)this.getView().getControl("jrx_epiboly");
            purtype.setMustInput(true);
            ComboProp pur = (ComboProp)purtype.getProperty();
            pur.setMustInput(true);
            // 服务类型
            FieldEdit typeofservice = (FieldEdit)this.getView().getControl("jrx_typeofservice");
            typeofservice.setMustInput(true);
            ComboProp typ = (ComboProp)typeofservice.getProperty();
            typ.setMustInput(true);
            // 服务明细
            BasedataEdit servicesdetails =(BasedataEdit)this.getView().getControl("jrx_servicesdetails");
            servicesdetails.setMustInput(true);
            BasedataProp ser = (BasedataProp)servicesdetails.getProperty();
            ser.setMustInput(true);

            // 采购物资
            FieldEdit purchasematerials = (FieldEdit)this.getView().getControl("jrx_purchasematerials");
            purchasematerials.setMustInput(false);
            ComboProp materials = (ComboProp)purchasematerials.getProperty();
            materials.setMustInput(false);
            // 物资类型
            ComboEdit materialtype = (ComboEdit)this.getView().getControl("jrx_materialtype");
            materialtype.setMustInput(false);
            ComboProp material = (ComboProp)materialtype.getProperty();
            material.setMustInput(false);

        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"jrx_purchasematerials"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_servicesdetails"});

            // 是否外包
            FieldEdit purtype = (FieldEdit)this.getView().getControl("jrx_epiboly");
            purtype.setMustInput(false);
            ComboProp pur = (ComboProp)purtype.getProperty();
            pur.setMustInput(false);
            // 服务类型
            FieldEdit typeofservice = (FieldEdit)this.getView().getControl("jrx_typeofservice");
            typeofservice.setMustInput(false);
            ComboProp typ = (ComboProp)typeofservice.getProperty();
            typ.setMustInput(false);
            // 服务明细
            BasedataEdit servicesdetails =(BasedataEdit)this.getView().getControl("jrx_servicesdetails");
            servicesdetails.setMustInput(false);
            BasedataProp ser = (BasedataProp)servicesdetails.getProperty();
            ser.setMustInput(false);

            // 采购物资
            ComboEdit purchasematerials = (ComboEdit)this.getView().getControl("jrx_purchasematerials");
            purchasematerials.setMustInput(true);
            ComboProp materials = (ComboProp)purchasematerials.getProperty();
            materials.setMustInput(true);
            // 物资类型
            ComboEdit materialtype = (ComboEdit)this.getView().getControl("jrx_materialtype");
            materialtype.setMustInput(true);
            ComboProp material = (ComboProp)materialtype.getProperty();
            material.setMustInput(true);
        }

    }
    /**
     * For a new bill, the creator's user record is loaded with its entryentity.dpt field, and the
     * department held by the first entry row becomes org, so the organisation follows the creator.
     * The loaded array is read at index 0, so the creator must resolve to at least one record; an
     * empty entry collection leaves org unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object creatorobj = this.getModel().getValue("creator");
        if (creatorobj != null) {
            DynamicObject creator = (DynamicObject)creatorobj;
            QFilter filter = new QFilter("", "=", creator.get(""));
            DynamicObject[] userinfoarray = BusinessDataServiceHelper.load("", "entryentity.dpt", new QFilter[]{filter});
            DynamicObject userinfo = userinfoarray[0];
            Object entryobj = userinfo.get("entryentity");
            if (entryobj != null) {
                DynamicObjectCollection  entrycol=(DynamicObjectCollection )entryobj;
                if(entrycol.size()>0){
                    this.getModel().setValue("org",entrycol.get(0).get(""));
                }

            }

        }
        // 采购原因
        Object difference = this.getView().getFormShowParameter().getCustomParam("difference");
        if (difference != null && difference != "") {
            this.getModel().setValue("jrx_difference",difference );
        }

        // 集采控件校验
        this.pooledprocurement();

    }

    /**
     * Runs before every form operation and branches on its key. Entry-adding keys are checked
     * against the budget grid, save recomputes used and usable budget amounts and registers
     * unknown materials, submit compares requested against approved amounts, and deleteentry
     * cascades a budget-row delete into the detail grids. A return after a cancelled check skips
     * the header-sum refresh at the end, but the submit branch does not return, so the sums are
     * still refreshed when it cancels.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = ((FormOperate) e.getSource());
        String key = source.getOperateKey();
        // 新增物资明细、新增服务明细校验
        if ("newwzentry".equals(key) || "newserverentry".equals(key)){
            Object pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
            DynamicObjectCollection  entrycol=this.getModel().getEntryEntity("jrx_projectentry");
            boolean jrx_ismodelpur = (boolean)this.getModel().getValue("jrx_ismodelpur");
            Object jrx_pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
            Object jrx_procurementlevel = this.getModel().getValue("jrx_procurementlevel");
            // 非范本，且集采或采购范围不为空
            if (!jrx_ismodelpur && !("".equals(jrx_pooledprocurement) && "".equals(jrx_procurementlevel))) {
                if (entrycol.size() <= 0 && !"".equals(pooledprocurement)) {
                    this.getView().showErrorNotification("");
                    e.setCancel(true);
                    return;
                }
                if (entrycol.size() > 0) {
                    DynamicObject entry = entrycol.get(0);
                    if ((entry.get("jrx_projectinfo") == null || entry.get("jrx_subject") == null) && !"".equals(pooledprocurement)) {
                        this.getView().showErrorNotification("");
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }

        // For each budget row in order, the used amount is the sum of jrx_effecttotal over stored
        // jrx_purreqbill budget rows with the same subject and project, which pass a not-equal
        // filter against a value read from this bill and have a billstatus in the listed set.
        // Usable is approved minus used: approved 5000 with matches of 800 and 400 gives used 1200
        // and usable 3800.
        if ("save".equals(key)) {
            // 重新计算预算明细中已用金额和可用金额
            DynamicObjectCollection pjentrycol=this.getModel().getEntryEntity("jrx_projectentry");
            for (int i = 0; i < pjentrycol.size(); i++) {
                DynamicObject dynamicObject = pjentrycol.get(i);
                DynamicObject pjinfo=(DynamicObject)dynamicObject.get("jrx_projectinfo");
                Object pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
                // A row without a project cancels the save when pooled procurement differs from
                // its literal. Otherwise the loop stops at the first row that lacks a project or a
                // subject, and later rows keep their earlier used and usable values.
                if (pjinfo == null && !"".equals(pooledprocurement)) {
                    this.getView().showErrorNotification("");
                    e.setCancel(true);
                    return;
                }
                if (pjinfo == null) {
                    break;
                }
                // The project and subject ids read here are the values the used-amount filter
                // matches in other bills' budget rows. The subject id stays 0 only until the null
                // check, which ends the loop first.
                Long pjid=pjinfo.getLong("");
                DynamicObject sbj=(DynamicObject)dynamicObject.get("jrx_subject");
                Long sbjid=0L;
                if (sbj == null) {
                    break;
                }
                sbjid=sbj.getLong("");
                // 已用金额
                double hadtotal=0;
                QFilter filter=new QFilter("jrx_projectentry.jrx_subject","=",sbjid);
                filter.and(new QFilter("jrx_projectentry.jrx_projectinfo","=",pjid));
                filter.and(new QFilter("","!=",this.getModel().getValue("")));
                filter.and("billstatus","",new String[]{"",""});
                // The query selects the single field jrx_projectentry.jrx_effecttotal, which is
                // why each result row is read by index 0.
                DynamicObjectCollection materialentrycol=QueryServiceHelper.query("jrx_purreqbill","jrx_projectentry.jrx_effecttotal",new QFilter[]{filter});

                for (int j = 0; j < materialentrycol.size(); j++) {
                    DynamicObject materialentry=materialentrycol.get(j);
                    hadtotal+=Double.parseDouble(materialentry.get(0).toString());
                }
                Object thistotalobj=this.getModel().getValue("jrx_thistotal",i);
                double thistotal=0;
                if(thistotalobj != null){
                    thistotal=Double.parseDouble(thistotalobj.toString());
                }

                // Used and usable are written into row i of the budget grid, the row the loop is
                // processing, so they reach the bill through the save now in progress.
                this.getModel().setValue("jrx_hadtotal",hadtotal,i);
                double pjtotal=0;
                if(dynamicObject.get("jrx_pjtotal") !=null){
                    pjtotal=Double.parseDouble(dynamicObject.get("jrx_pjtotal").toString());
                }
                this.getModel().setValue("jrx_usetotal",pjtotal-hadtotal,i);
            }
            // Two purchase-type checks follow. When jrx_purtype equals the first literal, any
            // service row blocks the save, and when it equals the second literal, any material row
            // does, so the grid that belongs to the other type must be emptied before saving.
            Object value = this.getModel().getValue("jrx_purtype");
            if ("".equals(value)) {
                DynamicObjectCollection col = this.getModel().getEntryEntity("jrx_serverentity");
                if (col.size() > 0) {
                    this.getView().showErrorNotification("");
                    e.setCancel(true);
                    return;
                }
            }
            if ("".equals(value)) {
                DynamicObjectCollection col = this.getModel().getEntryEntity("jrx_materialentity");
                if (col.size() > 0) {
                    this.getView().showErrorNotification("");
                    e.setCancel(true);
                    return;
                }
            }
            // 物资明细物资名称和规格型号自动录入物料数据
            DynamicObjectCollection mentrycol=this.getModel().getEntryEntity("jrx_materialentity");
            for (int i = 0; i < mentrycol.size(); i++) {
                DynamicObject mentry=mentrycol.get(i);
                Object materialname=mentry.get("jrx_materialname");
                if(materialname == null || materialname.toString().equals("")){
                    this.getView().showErrorNotification(""+(i+1)+"");
                    e.setCancel(true);
                    return;
                }
                Object model=mentry.get("jrx_model");
                QFilter filter=new QFilter("name","=",materialname);
                filter.and(new QFilter("modelnum","=",model));
                DynamicObject[] materialarray=BusinessDataServiceHelper.load("bd_material","",new QFilter[]{filter});
                if(materialarray.length==0){
                    DynamicObject material=BusinessDataServiceHelper.newDynamicObject("bd_material");
                    DynamicObject org=(DynamicObject)this.getModel().getValue("org");
                    material.set("createorg",org);
                    material.set("ctrlstrategy",5);
                    material.set("name",materialname);
                    material.set("modelnum",model);
                    material.set("materialtype",1);
                    material.set("enable",1);
                    material.set("status","");
                    // org must already be set, because its primary key selects the bd_material
                    // code-rule numbering; afterCreateNewData fills org from the creator's
                    // department.
                    String newNum = CodeRuleServiceHelper.getNumber("bd_material",material,org.getPkValue().toString());
                    material.set("number",newNum);
                    SaveServiceHelper.save(new DynamicObject[]{material});

                }

            }

        }

        // Each budget row's requested amount may exceed its approved amount by at most 0.5.
        // Approved 1000 allows 1000.4, but blocks 1000.6 because 1000 + 0.5 - 1000.6 = -0.1. The
        // first failing row is reported by its 1-based number and the loop stops. Both values are
        // parsed from their string form, so every row needs numeric jrx_pjtotal and jrx_thistotal.
        if ("submit".equals(key)) {
            boolean iscancel=false;
            // 校验本次申购金额不超过预算批复金额
            DynamicObjectCollection pjentrycol=this.getModel().getEntryEntity("jrx_projectentry");
            for (int i = 0; i < pjentrycol.size(); i++) {
                DynamicObject entry=pjentrycol.get(i);
                double pjtotal=Double.parseDouble(entry.getString("jrx_pjtotal"));
                double thistotal=Double.parseDouble(entry.getString("jrx_thistotal"));
                // 本次申购金额超出预算批复金额0.5以上时拦截
                if(pjtotal + 0.5 - thistotal < 0){
                    this.getView().showErrorNotification(""+(i+1)+"");
                    iscancel=true;
                    break;
                }


            }
            e.setCancel(iscancel);


        }

        // 重新计算汇总金额
        jstotalsum();
        // Together with the jstotalsum call just before it, refreshes the header sums for every
        // operation that reaches this point, including a submit that was just cancelled.
        jsserversum();

        if("audit".equals(key)){

        }

        // 删除预算明细行时，删除该预算下的物资明细和服务明细数据
        if("deleteentry".equals(key)){
            // The budget row being deleted is taken as the grid's current row. Every material and
            // service row whose project has the same primary key and whose subject has the same
            // name is collected, so detail rows tied to that budget line are removed with it.
            // Nothing is collected when the budget row lacks a project or subject.
            int row=this.getModel().getEntryCurrentRowIndex("jrx_projectentry");
            DynamicObject projectinfo =(DynamicObject) this.getModel().getValue("jrx_projectinfo", row);
            DynamicObject subject =(DynamicObject) this.getModel().getValue("jrx_subject", row);
            DynamicObjectCollection mentrycol=this.getModel().getEntryEntity("jrx_materialentity");
            ArrayList<Integer> mentrycollist=new ArrayList<>();
            for (int j = 0; j < mentrycol.size(); j++) {
                DynamicObject mentry=mentrycol.get(j);
                DynamicObject materialpj=mentry.getDynamicObject("jrx_materialpj");
                DynamicObject materialsbj=mentry.getDynamicObject("jrx_materialsbj");
                if (projectinfo != null && subject != null && materialpj != null && materialsbj != null
                        && projectinfo.getPkValue().equals(materialpj.getPkValue()) && materialsbj.get("name").equals(subject.get("name"))) {
                    mentrycollist.add(j);

                }
            }
            // 服务明细
            ArrayList<Integer> sentrycollist=new ArrayList<>();
            DynamicObjectCollection sentrycol=this.getModel().getEntryEntity("jrx_serverentity");
            for (int j = 0; j < sentrycol.size(); j++) {
                DynamicObject mentry=sentrycol.get(j);
                DynamicObject serverpj=mentry.getDynamicObject("jrx_serverpj");
                DynamicObject serversbj=mentry.getDynamicObject("jrx_serversbj");
                if (projectinfo != null && subject != null && serverpj != null && serversbj != null
                        && projectinfo.getPkValue().equals(serverpj.getPkValue()) && serversbj.get("name").equals(subject.get("name"))) {
                    sentrycollist.add(j);

                }
            }
            // Indices are gathered first and deleted in one call per grid, so earlier deletions
            // cannot shift the positions of rows still waiting to be removed.
            if(mentrycollist.size()>0){
                int[] men_int = new int[mentrycollist.size()];
                for (int j = 0; j < mentrycollist.size(); j++) {
                    men_int[j] = mentrycollist.get(j);
                }
                this.getModel().deleteEntryRows("jrx_materialentity",men_int );
            }
            if(sentrycollist.size()>0){
                int[] sen_int = new int[sentrycollist.size()];
                for (int j = 0; j < sentrycollist.size(); j++) {
                    sen_int[j] = sentrycollist.get(j);
                }
                this.getModel().deleteEntryRows("jrx_serverentity",sen_int );
                return;
            }


        }
    }

    /**
     * Runs after the operation has executed, so a newly added detail row already exists as the
     * last row of its grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        // The last material row and the last service row both receive the first budget row's
        // project, subject and tax rate, whichever of the two add operations ran. With no budget
        // rows, nothing is prefilled.
        if ("newwzentry".equals(key) || "newserverentry".equals(key)){
            DynamicObjectCollection entrycol=this.getModel().getEntryEntity("jrx_projectentry");
            if(entrycol.size()>0){
                DynamicObject entry=entrycol.get(0);
                // 物资明细情况
                DynamicObjectCollection mentrycol=this.getModel().getEntryEntity("jrx_materialentity");
                if(mentrycol.size()>0){
                    this.getModel().setValue("jrx_materialpj",entry.get("jrx_projectinfo"),mentrycol.size()-1);
                    this.getModel().setValue("jrx_materialsbj",entry.get("jrx_subject"),mentrycol.size()-1);
                    this.getModel().setValue("jrx_mataxrate",entry.get("jrx_taxrate"),mentrycol.size()-1);
                }
                // 服务明细
                DynamicObjectCollection sentrycol=this.getModel().getEntryEntity("jrx_serverentity");
                if(sentrycol.size()>0){
                    this.getModel().setValue("jrx_serverpj",entry.get("jrx_projectinfo"),sentrycol.size()-1);
                    this.getModel().setValue("jrx_serversbj",entry.get("jrx_subject"),sentrycol.size()-1);
                    this.getModel().setValue("jrx_setaxrate",entry.get("jrx_taxrate"),sentrycol.size()-1);
                }

            }

        }
        // After a detail row is removed, each budget row's requested and effective amounts are
        // rebuilt from the remaining material and service rows that match its project and subject,
        // and usable is reset to approved minus used. Remaining material rows of 300 and 200 plus
        // a service row of 500 on the same pair give 1000. A detail row counts only when its
        // project and subject objects are equal to the budget row's and also share the project
        // primary key and subject name.
        if("deletewzentry".equals(key) || "deleteserverentry".equals(key)){
            DynamicObjectCollection entrycol=this.getModel().getEntryEntity("jrx_projectentry");
            for (int i = 0; i < entrycol.size(); i++) {
                DynamicObject entry=entrycol.get(i);
                Object pjinfo=entry.get("jrx_projectinfo");
                Object sj=entry.get("jrx_subject");
                DynamicObject projectinfo=entry.getDynamicObject("jrx_projectinfo");
                DynamicObject subject=entry.getDynamicObject("jrx_subject");
                double amount = 0d;
                DynamicObjectCollection mentrycol=this.getModel().getEntryEntity("jrx_materialentity");
                for (int j = 0; j < mentrycol.size(); j++) {
                    DynamicObject mentry=mentrycol.get(j);
                    Object mpj=mentry.get("jrx_materialpj");
                    Object msj=mentry.get("jrx_materialsbj");
                    DynamicObject materialpj=mentry.getDynamicObject("jrx_materialpj");
                    DynamicObject materialsbj=mentry.getDynamicObject("jrx_materialsbj");

                    if(pjinfo != null && sj != null && mpj != null &&msj != null && pjinfo.equals(mpj) &&sj.equals(msj)){
                        Object amountobj=mentry.get("jrx_budgetamount");
                        if (amountobj != null && projectinfo.getPkValue().equals(materialpj.getPkValue()) && materialsbj.get("name").equals(subject.get("name"))) {
                            amount+=Double.parseDouble(amountobj.toString());
                        }

                    }
                }
                // 服务明细
                DynamicObjectCollection sentrycol=this.getModel().getEntryEntity("jrx_serverentity");
                for (int j = 0; j < sentrycol.size(); j++) {
                    DynamicObject mentry=sentrycol.get(j);
                    Object mpj=mentry.get("jrx_serverpj");
                    Object msj=mentry.get("jrx_serversbj");
                    DynamicObject serverpj=mentry.getDynamicObject("jrx_serverpj");
                    DynamicObject serversbj=mentry.getDynamicObject("jrx_serversbj");
                    if(pjinfo != null && sj != null && mpj != null &&msj != null && pjinfo.equals(mpj) &&sj.equals(msj)){
                        Object amountobj=mentry.get("jrx_budgetseramount");
                        if (amountobj != null && projectinfo.getPkValue().equals(serverpj.getPkValue()) && serversbj.get("name").equals(subject.get("name"))) {
                            amount+=Double.parseDouble(amountobj.toString());
                        }

                    }
                }
                this.getModel().setValue("jrx_thistotal",amount,i);
                this.getModel().setValue("jrx_effecttotal",amount,i);
                //已用金额
                Object pjtotalobj=this.getModel().getValue("jrx_pjtotal",i);
                double pjtotal=pjtotalobj==null?0:Double.parseDouble(pjtotalobj.toString());
                Object hadtotalobj=this.getModel().getValue("jrx_hadtotal",i);
                double hadtotal=hadtotalobj==null?0:Double.parseDouble(hadtotalobj.toString());
                this.getModel().setValue("jrx_usetotal",pjtotal-hadtotal,i);

            }

        }
        // 重新计算汇总金额
        jstotalsum();
        jsserversum();

    }

    /**
     * Handles each field change by property name. Some names, such as jrx_projectinfo, have more
     * than one block below, and those blocks run in source order. The header sums are refreshed
     * partway through, before the tax-sum, subject, purchase-way and later blocks.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Handlers below read only changeSet[0], so for a batch change they act on the first
        // changed row.
        ChangeData[] changeSet = e.getChangeSet();
        // 修改采购类型的时候，清空预算明细
        if ("jrx_procurement".equals(propertyName)) {
            // Changing jrx_procurement empties the budget, material and service grids, because
            // beforeF7Select filters budget projects by this value and existing rows may no longer
            // match it.
            this.getModel().deleteEntryData("jrx_projectentry");
            // 删除物资明细数据
            this.getModel().deleteEntryData("jrx_materialentity");
            // 删除服务明细数据
            this.getModel().deleteEntryData("jrx_serverentity");
        }
        // 预算明细中税率
        if ("jrx_taxrate".equals(propertyName)) {
            // A tax-rate change on a budget row is pushed to every material and service row whose
            // project and subject match that row, compared by a property read under the same key
            // on both sides. Nothing is pushed when the budget row lacks a project or subject.
            int row=changeSet[0].getRowIndex();
            DynamicObject taxrate=(DynamicObject)this.getModel().getValue("jrx_taxrate",row);
            DynamicObject projectinfo =(DynamicObject) this.getModel().getValue("jrx_projectinfo", row);
            DynamicObject subject =(DynamicObject) this.getModel().getValue("jrx_subject", row);
            // 物资明细
            DynamicObjectCollection materialentity=this.getModel().getEntryEntity("jrx_materialentity");
            if (projectinfo != null && subject != null) {
                for (int i = 0; i < materialentity.size(); i++) {
                    DynamicObject materialpj=materialentity.get(i).getDynamicObject("jrx_materialpj");
                    DynamicObject materialsbj=materialentity.get(i).getDynamicObject("jrx_materialsbj");
                    if (materialpj != null && materialsbj != null && materialpj.get("").equals(projectinfo.get("")) && materialsbj.get("").equals(subject.get(""))) {
                        this.getModel().setValue("jrx_mataxrate",taxrate,i);
                    }
                }
            }
            // 服务明细
            DynamicObjectCollection serverentity=this.getModel().getEntryEntity("jrx_serverentity");
            if (projectinfo != null && subject != null) {
                for (int i = 0; i < serverentity.size(); i++) {
                    DynamicObject serverpj=serverentity.get(i).getDynamicObject("jrx_serverpj");
                    DynamicObject serversbj=serverentity.get(i).getDynamicObject("jrx_serversbj");
                    if (serverpj != null && serversbj != null && serverpj.get("").equals(projectinfo.get("")) && serversbj.get("").equals(subject.get(""))) {
                        this.getModel().setValue("jrx_setaxrate",taxrate,i);
                    }
                }
            }
        }
        // 物资明细的预算科目改变时，获取预算明细中对应的税率
        if ("jrx_materialsbj".equals(propertyName)) {
            int row=changeSet[0].getRowIndex();
            // taxrate looks up the budget row for this detail row's project and subject and copies
            // its tax rate into the detail row.
            this.taxrate(row,"jrx_materialentity");
        }
        // 服务明细的预算科目改变时，获取预算明细中对应的税率
        if ("jrx_serversbj".equals(propertyName)) {
            int row=changeSet[0].getRowIndex();
            this.taxrate(row,"jrx_serverentity");
        }

        // 本次占比取合同列表中的占比
        if ("jrx_contractinfo".equals(propertyName)) {
            // Selecting a contract loads that contract's income items with the fixed billstatus
            // and writes the largest jrx_totalcheckrate into jrx_proportion; rates of 0.3, 0.6 and
            // 0.45 give 0.6. With no income items the proportion keeps its earlier value. The scan
            // starts from the first item, so that item's rate must be non-null.
            int row = changeSet[0].getRowIndex();
            DynamicObject contractinfo = (DynamicObject)this.getModel().getValue("jrx_contractinfo", row);
            if(contractinfo!=null){
                QFilter filter=new QFilter("jrx_contractno.id","=",contractinfo.get(""));
                filter.and("billstatus","=","");
                DynamicObjectCollection incomeitem = QueryServiceHelper.query("jrx_incomeitem","billno,jrx_tsrate,jrx_totalcheckrate",filter.toArray());
                if (incomeitem!=null && incomeitem.size()>0){
                    BigDecimal tsrate = incomeitem.get(0).getBigDecimal("jrx_totalcheckrate");
                    for (int i=1;i<incomeitem.size();i++){
                        //取最大的累计验收占比
                        if (tsrate.compareTo(incomeitem.get(i).getBigDecimal("jrx_totalcheckrate")) == -1)
                        tsrate = incomeitem.get(i).getBigDecimal("jrx_totalcheckrate");
                    }
                    this.getModel().setValue("jrx_proportion",tsrate,row);
                }
            }
        }

        // 当预算项目变更时，清空项目预算、科目及各金额，并按项目分类带出预算金额
        if ("jrx_projectinfo".equals(propertyName)) {
            // A new project first clears the row's budget text, subject and all amounts, then
            // refills them by the project's jrx_class. One class takes jrx_abudget as both project
            // amount and approved total. The other reads jrx_researchbudget from the research
            // project with the same number and multiplies it by 10000, so 12.5 becomes 125000. In
            // both cases the subject and its display name come from the jrx_fundaccounts record
            // found by name, when one exists.
            int row = changeSet[0].getRowIndex();
            this.getModel().setValue("jrx_projectbudget",null,row);
            this.getModel().setValue("jrx_subject",null,row);
            this.getModel().setValue("jrx_pjtotal",0,row);
            this.getModel().setValue("jrx_thistotal",0,row);
            this.getModel().setValue("jrx_usetotal",0,row);
            this.getModel().setValue("jrx_effecttotal",0,row);

            DynamicObject pjamount=(DynamicObject)this.getModel().getValue("jrx_projectinfo",row);
            QFilter subject = new QFilter("name","=","");
            DynamicObject fundaccounts = QueryServiceHelper.queryOne("jrx_fundaccounts", "id,number,name", subject.toArray());
            if(pjamount!= null && "".equals(pjamount.get("jrx_class"))){
                this.getModel().setValue("jrx_pjamount",pjamount.getBigDecimal("jrx_abudget"),row);
                this.getModel().setValue("jrx_pjtotal",pjamount.getBigDecimal("jrx_abudget"),row);
                if (fundaccounts !=null) {
                    this.getModel().setValue("jrx_subject",fundaccounts.get(""),row);
                    this.getModel().setValue("jrx_projectbudget",fundaccounts.get("name"),row);
                }
            }else if (pjamount!= null && pjamount.get("jrx_class").equals("")){
                //查询项目的金额赋值给预算金额和已批复金额
                QFilter qFilters=new QFilter("jrx_prono","=",pjamount.get("number"));
                DynamicObject one = QueryServiceHelper.queryOne("jrx_researchproject", "jrx_researchbudget", qFilters.toArray());
                if (one != null) {// 无对应科研项目时金额保持为零
                    this.getModel().setValue("jrx_pjamount",one.getBigDecimal("jrx_researchbudget").multiply(new BigDecimal(10000)),row);
                    this.getModel().setValue("jrx_pjtotal",one.getBigDecimal("jrx_researchbudget").multiply(new BigDecimal(10000)),row);
                }
                if (fundaccounts != null) {
                    this.getModel().setValue("jrx_subject",fundaccounts.get(""),row);
                    this.getModel().setValue("jrx_projectbudget",fundaccounts.get("name"),row);
                }
            }

        }


        if(propertyName.equals("jrx_purtype")){
            Object obj = changeSet[0].getNewValue();
            if(obj != null){
                // 按申购类型切换面板并调整单据编号
                if(obj.equals("")){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"jrx_advconap2"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_advconap3"});
                    this.rulebillno("");
                }
                if(obj.equals("")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_advconap2"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"jrx_advconap3"});
                    this.rulebillno("");
                }
                if(obj.equals("")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_advconap2"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"jrx_advconap3"});
                    this.rulebillno("");

                }

            }
            this.purtype(obj);

        }
        // 当采购项目变更时，自动拉取项目经理、项目预算金额
        if(propertyName.equals("jrx_projectinfo")){
            // In this second block for a project change, approval records are loaded by project
            // number, and each one whose project name equals the selection's name sets manager and
            // project amount. With several such records the last one wins, and its amount replaces
            // the one set by the earlier block. Clearing the project empties manager, amount,
            // budget text, subject, approved and usable values. The new project's contracts are
            // then appended by projectinfo.
            int rowIndex=changeSet[0].getRowIndex();
            Object newprojectobj=changeSet[0].getNewValue();
            if(newprojectobj !=null){
                DynamicObject newproject=(DynamicObject)newprojectobj;
                Object pjbillno=newproject.get("number");
                Object pjname=newproject.get("name");
                QFilter filter=new QFilter("jrx_projectno", "=", pjbillno);
                DynamicObject[] pjaplarray=BusinessDataServiceHelper.load("jrx_projectapproval","jrx_projectname,jrx_manager,jrx_amount",new QFilter[]{filter});
                if(pjaplarray.length>0){
                    for (int i = 0; i < pjaplarray.length; i++) {
                        DynamicObject pjapl=pjaplarray[i];
                        // Names are compared as text, so both the selected project and each
                        // approval record must carry a name.
                        if(pjname.toString().equals(pjapl.get("jrx_projectname").toString())){
                            this.getModel().setValue("jrx_manager",pjapl.get("jrx_manager"),rowIndex);
                            this.getModel().setValue("jrx_pjamount",pjapl.get("jrx_amount"),rowIndex);
                        }
                    }
                }

            }else{
                this.getModel().setValue("jrx_manager",null,rowIndex);
                this.getModel().setValue("jrx_pjamount",null,rowIndex);
                this.getModel().setValue("jrx_projectbudget",null,rowIndex);
                this.getModel().setValue("jrx_subject",null,rowIndex);
                this.getModel().setValue("jrx_pjtotal",null,rowIndex);
                this.getModel().setValue("jrx_usetotal",null,rowIndex);

            }
            jstotalsum();
            projectinfo(rowIndex);

        }
        // 当项目预算清空时，清空科目和预算批复金额
        if(propertyName.equals("jrx_projectbudget")){
            // Clearing the budget text also clears the subject and the approved amount on that
            // row.
            int rowIndex=changeSet[0].getRowIndex();
            Object obj=changeSet[0].getNewValue();
            if(obj == null){
                this.getModel().setValue("jrx_subject",null,rowIndex);
                this.getModel().setValue("jrx_pjtotal",null,rowIndex);
            }

        }
        // 物资、服务申购金额有变化时，重新计算本次金额金额取值
        if(propertyName.equals("jrx_budgetamount") || propertyName.equals("jrx_budgetseramount")){
            // A changed material or service amount recomputes the requested total of the budget
            // row that matches this detail row's project and subject, starting from zero.
            // setThisTotal does nothing when either value is missing.
            int rowIndex=changeSet[0].getRowIndex();
            double amount = 0d;
            Object pj=new Object();
            Object sbj=new Object();
            if(propertyName.equals("jrx_budgetamount")){
                pj=this.getModel().getValue("jrx_materialpj",rowIndex);
                sbj=this.getModel().getValue("jrx_materialsbj",rowIndex);

            }
            if(propertyName.equals("jrx_budgetseramount")){
                pj=this.getModel().getValue("jrx_serverpj",rowIndex);
                sbj=this.getModel().getValue("jrx_serversbj",rowIndex);

            }
            setThisTotal(pj,sbj,amount);
        }
        // 物资、服务中预算项目、预算科目有变化时，重新计算物资和服务中预算项目、预算科目相同的数据之和
        if(propertyName.equals("jrx_materialpj") || propertyName.equals("jrx_serverpj") || propertyName.equals("jrx_materialsbj") || propertyName.equals("jrx_serversbj")){
            // When a detail row's project changes, the budget rows for the old project and the new
            // project, each paired with this row's subject, are both recalculated. The old one
            // loses this row's amount and the new one gains it. The subject is then cleared,
            // because subject lookups are narrowed by the row's project. Subject changes
            // recalculate the old and new pairs the same way.
            int rowIndex=changeSet[0].getRowIndex();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            if(propertyName.equals("jrx_materialpj")){
                Object  materialsbj=this.getModel().getValue("jrx_materialsbj",rowIndex);
                Object totalobj=this.getModel().getValue("jrx_budgetamount",rowIndex);
                if(totalobj !=null && oldValue!= null && materialsbj != null){
                    setThisTotal(oldValue,materialsbj,0.0);
                }
                if(totalobj !=null && newValue!= null && materialsbj != null){
                    setThisTotal(newValue,materialsbj,0.0);
                }
                this.getModel().setValue("jrx_materialsbj",null,rowIndex);

            }
            if(propertyName.equals("jrx_materialsbj")){
                setThisTotal(this.getModel().getValue("jrx_materialpj",rowIndex),oldValue,0.0);
                setThisTotal(this.getModel().getValue("jrx_materialpj",rowIndex),newValue,0.0);
            }
            if(propertyName.equals("jrx_serverpj")){
                Object  serversbj=this.getModel().getValue("jrx_serversbj",rowIndex);
                Object totalobj=this.getModel().getValue("jrx_budgetseramount",rowIndex);
                if(totalobj !=null && oldValue!= null && serversbj!= null){
                    setThisTotal(oldValue,serversbj,0.0);
                }
                if(totalobj !=null && newValue!= null && serversbj != null){
                    setThisTotal(newValue,serversbj,0.0);
                }
                this.getModel().setValue("jrx_serversbj",null,rowIndex);
            }
            if(propertyName.equals("jrx_serversbj")){
                setThisTotal(this.getModel().getValue("jrx_serverpj",rowIndex),oldValue,0.0);
                setThisTotal(this.getModel().getValue("jrx_serverpj",rowIndex),newValue,0.0);
            }
        }
        // 实留金额大于零时，生效金额取实留金额，否则取本次金额
        if (propertyName.equals("jrx_actualtotal")) {
            // A positive actual amount becomes the effective amount; otherwise the requested
            // amount is used, so actual 0 with requested 800 gives 800. These reads and the write
            // pass no row index.
            Object jrx_actualtotal=changeSet[0].getNewValue();
            int row=changeSet[0].getRowIndex();
            BigDecimal actualtotal=BigDecimal.ZERO;
            if(jrx_actualtotal !=null && !jrx_actualtotal.equals("")){
                actualtotal=new BigDecimal(jrx_actualtotal.toString());
            }
            if(actualtotal.compareTo(BigDecimal.ZERO) == 1){
                this.getModel().setValue("jrx_effecttotal",actualtotal);
            }else {
                this.getModel().setValue("jrx_effecttotal",this.getModel().getValue("jrx_thistotal"));
            }

        }

        // The header sums are refreshed on every property change, so the blocks after this point
        // see the refreshed values.
        jstotalsum();
        jsserversum();

        // 本次金额分录上计算本次金额汇总
        if("jrx_thistotaltax".equals(propertyName)){
            // Sums jrx_thistotaltax over all budget rows into jrx_thistotaltaxsum. Each row must
            // hold a value there, because BigDecimal.add does not accept null.
            DynamicObjectCollection  projectentry = this.getModel().getEntryEntity("jrx_projectentry");
            BigDecimal thistotaltaxsum = new BigDecimal(BigInteger.ZERO);
            for (DynamicObject pro:projectentry) {
                thistotaltaxsum = thistotaltaxsum.add(pro.getBigDecimal("jrx_thistotaltax"));
            }
            this.getModel().setValue("jrx_thistotaltaxsum",thistotaltaxsum);
        }

        //预算科目变更时给税率赋值
        if ("jrx_subject".equals(propertyName)) {
            // A new subject is looked up in its own entity type by key, and that record's
            // jrx_taxrate becomes the tax rate.
            DynamicObject subject=(DynamicObject)this.getModel().getValue("jrx_subject");
            if (subject != null) {
                QFilter filter = new QFilter("", "=", subject.get(""));
                DynamicObject fundaccounts = QueryServiceHelper.queryOne(subject.getDataEntityType().getName(), "jrx_taxrate", filter.toArray());
                if (fundaccounts !=null) {
                    this.getModel().setValue("jrx_taxrate",fundaccounts.get("jrx_taxrate"));
                }
            }
        }

        // 采购途径
        if ("jrx_purway".equals(propertyName)) {
            DynamicObject purway = (DynamicObject)this.getModel().getValue("jrx_purway");
            // showpurway resets which free-text fields are required for the chosen purchase way.
            showpurway(purway);
        }
        //是否集采变更
        if("jrx_pooledprocurement".equals(propertyName)){
            this.pooledprocurement();
        }
        //是否范本
        if ("jrx_ismodelpur".equals(propertyName)) {
            // Required flags are reset first, and turning jrx_ismodelpur on then also empties the
            // budget grid.
            this.ismodelpur();
            boolean jrx_ismodelpur = (boolean)this.getModel().getValue("jrx_ismodelpur");
            if(jrx_ismodelpur){
                this.getModel().deleteEntryData("jrx_projectentry");
            }
        }
        //采购范围
        if ("jrx_procurementlevel".equals(propertyName)) {
            // The budget grid is emptied when procurement level and pooled procurement both equal
            // their literals.
            Object jrxProcurementlevel = this.getModel().getValue("jrx_procurementlevel");
            Object pooledprocurement = this.getModel().getValue("jrx_pooledprocurement");
            if("".equals(jrxProcurementlevel) && "".equals(pooledprocurement)){
                this.getModel().deleteEntryData("jrx_projectentry");
            }

        }

        // 本次含税合计大写转换
        if ("jrx_thistotaltaxsum".equals(propertyName)) {
            // NumberToCNHelper.number2CNMontrayUnit renders the sum as the text stored in
            // jrx_tamountinwords, and a null sum clears that text.
            BigDecimal sum = (BigDecimal) this.getModel().getValue("jrx_thistotaltaxsum");
            if (sum != null){
                String number2cnMontrayUnit = NumberToCNHelper.number2CNMontrayUnit(sum);
                this.getModel().setValue("jrx_tamountinwords", number2cnMontrayUnit);
            }else {
                this.getModel().setValue("jrx_tamountinwords", null);
            }
        }

        // 当预算项目变更时，删除原预算项目带出的合同信息
        if ("jrx_projectinfo".equals(propertyName)) {
            // The previous project comes from the change's old value. Its contract rows are
            // removed after projectinfo has already appended those of the new project.
            DynamicObject projectinfo =(DynamicObject)changeSet[0].getOldValue();
            if(projectinfo != null){
                deleteconinfo(projectinfo);
            }

        }




    }

    /**
     * Runs before budget rows are removed, while their projects can still be read by index, and
     * deletes the contract rows that each removed project brought in.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        // 当预算明细行删除时，删除该预算项目带出的合同信息
        if ("jrx_projectentry".equals(name)) {
            for (int i : rowIndexs) {
                DynamicObject projectinfo =(DynamicObject)this.getModel().getValue("jrx_projectinfo", i);
                if(projectinfo != null){
                    deleteconinfo(projectinfo);
                }
            }
        }
    }

    /**
     * Sets the required flags on the remark, supplier, single-source reason and invitation-cause
     * text fields from the purchase-way number. The remark follows a match with its literal,
     * number 9 makes supplier and reason required, and numbers 4 and 6 make supplier and
     * invitation cause required. The last block releases the supplier only when the number is not
     * 9, so the flag set in the 9 case survives. A null purchase way releases every field.
     */
    private void showpurway(DynamicObject purway) {
        // 其他必填
        if (purway !=null && "".equals(purway.get("number"))) {
            TextEdit purwayremark = (TextEdit) this.getView().getControl("jrx_purwayremark");
            purwayremark.setMustInput(true);
            TextProp remark = (TextProp) purwayremark.getProperty();
            remark.setMustInput(true);
        } else {
            TextEdit purwayremark = (TextEdit) this.getView().getControl("jrx_purwayremark");
            purwayremark.setMustInput(false);
            TextProp remark = (TextProp) purwayremark.getProperty();
            remark.setMustInput(false);
        }
        // 单一来源必填
        if (purway !=null && "9".equals(purway.get("number"))) {
            TextEdit supplier = (TextEdit) this.getView().getControl("jrx_suppliertext");
            supplier.setMustInput(true);

            TextEdit singlesourcereason = (TextEdit) this.getView().getControl("jrx_singlesourcereason");
            singlesourcereason.setMustInput(true);
        } else {
            TextEdit supplier = (TextEdit) this.getView().getControl("jrx_suppliertext");
            supplier.setMustInput(false);
            TextProp sup = (TextProp) supplier.getProperty();
            sup.setMustInput(false);

            TextEdit singlesourcereason = (TextEdit) this.getView().getControl("jrx_singlesourcereason");
            singlesourcereason.setMustInput(false);
            TextProp single = (TextProp) singlesourcereason.getProperty();
            single.setMustInput(false);
        }
        // 供应商及邀请原因必填
        if (purway !=null && ("4".equals(purway.get("number")) || "6".equals(purway.get("number")))) {
            TextEdit supplier = (TextEdit) this.getView().getControl("jrx_suppliertext");
            supplier.setMustInput(true);

            TextEdit jrxInvitecause = (TextEdit) this.getView().getControl("jrx_invitecause");
            jrxInvitecause.setMustInput(true);
        } else {
            if(purway != null && !"9".equals(purway.get("number"))){
                TextEdit supplier = (TextEdit) this.getView().getControl("jrx_suppliertext");
                supplier.setMustInput(false);
            }
            if(purway == null){
                TextEdit supplier = (TextEdit) this.getView().getControl("jrx_suppliertext");
                supplier.setMustInput(false);
            }
            TextEdit jrxInvitecause = (TextEdit) this.getView().getControl("jrx_invitecause");
            jrxInvitecause.setMustInput(false);
        }
    }

    /**
     *@Description 带出预算明细中税率
     *@Param [int row, String ent 分录名称]
     *@return void
     **/
    private void taxrate(int row, String ent) {
        // Picks the detail grid and its tax field from ent, then copies the tax rate of each
        // budget row whose project and subject match the detail row's, compared by a property read
        // under the same key on both sides. An unknown grid name leaves the project null, so
        // nothing is written.
        DynamicObject projectinfo = null;
        DynamicObject subject = null;
        String type=null;
        if ("jrx_materialentity".equals(ent)) {
            type="jrx_mataxrate";
            projectinfo = (DynamicObject)this.getModel().getValue("jrx_materialpj", row);
            subject = (DynamicObject)this.getModel().getValue("jrx_materialsbj", row);
        }else if("jrx_serverentity".equals(ent)){
            type="jrx_setaxrate";
            projectinfo = (DynamicObject)this.getModel().getValue("jrx_serverpj", row);
            subject = (DynamicObject)this.getModel().getValue("jrx_serversbj", row);
        }

        // 预算明细
        DynamicObjectCollection projectentry=this.getModel().getEntryEntity("jrx_projectentry");
        if (projectinfo != null && subject != null) {
            for (int i = 0; i < projectentry.size(); i++) {
                DynamicObject pro=projectentry.get(i).getDynamicObject("jrx_projectinfo");
                DynamicObject sub=projectentry.get(i).getDynamicObject("jrx_subject");
                if (pro != null && sub != null && pro.get("").equals(projectinfo.get("")) && sub.get("").equals(subject.get(""))) {
                    DynamicObject taxrate=projectentry.get(i).getDynamicObject("jrx_taxrate");
                    if (!StringUtils.isEmpty(type))
                        this.getModel().setValue(type,taxrate,row);
                }
            }
        }
    }

    /**
     * Adds the budget amounts of all material and service rows pointing at the given project and
     * subject to the starting amount, writes the result as jrx_thistotal of the first matching
     * budget row only, and then returns. That row's effective amount becomes its actual amount
     * when positive, otherwise the new total, and usable becomes approved minus used. Start 0 with
     * material rows 300 and 200 and a service row 500 gives 1000; with actual 0, approved 5000 and
     * used 1200, the row ends with effective 1000 and usable 3800. A null project or subject does
     * nothing.
     */
    public void setThisTotal(Object pj, Object sbj,double amount){
        if(pj != null && sbj != null){
            DynamicObjectCollection mentrycol=this.getModel().getEntryEntity("jrx_materialentity");
            DynamicObjectCollection sentrycol=this.getModel().getEntryEntity("jrx_serverentity");
            // 物资明细
            for (int i = 0; i < mentrycol.size(); i++) {
                DynamicObject mentry=mentrycol.get(i);
                if(pj.equals(mentry.get("jrx_materialpj")) && sbj.equals(mentry.get("jrx_materialsbj")) && mentry.get("jrx_budgetamount") !=null){
                    amount+=Double.parseDouble(mentry.get("jrx_budgetamount").toString());
                }
            }
            // 服务明细
            for (int i = 0; i < sentrycol.size(); i++) {
                DynamicObject sentry=sentrycol.get(i);
                if(pj.equals(sentry.get("jrx_serverpj")) && sbj.equals(sentry.get("jrx_serversbj")) && sentry.get("jrx_budgetseramount") !=null){
                    amount+=Double.parseDouble(sentry.get("jrx_budgetseramount").toString());
                }
            }

            // 预算明细
            DynamicObjectCollection  pjentrycol=this.getModel().getEntryEntity("jrx_projectentry");
            for (int i = 0; i < pjentrycol.size(); i++) {
                DynamicObject pjentry=pjentrycol.get(i);
                if(pj.equals(pjentry.get("jrx_projectinfo")) && sbj.equals(pjentry.get("jrx_subject"))){
                    Object thistotalobj=this.getModel().getValue("jrx_thistotal",i);
                    double thistotal=0;
                    if(thistotalobj != null && !thistotalobj.toString().equals("")){
                        thistotal=Double.parseDouble(thistotalobj.toString());
                    }

                    this.getModel().setValue("jrx_thistotal",amount,i);
                    //本次金额取值
                    Object  jrx_actualtotal=this.getModel().getValue("jrx_actualtotal",i);
                    BigDecimal actualtotal=BigDecimal.ZERO;
                    if(jrx_actualtotal !=null){
                        actualtotal=new BigDecimal(jrx_actualtotal.toString());
                    }
                    if(actualtotal.compareTo(BigDecimal.ZERO) == 1){
                        this.getModel().setValue("jrx_effecttotal",actualtotal,i);
                    }else {
                        this.getModel().setValue("jrx_effecttotal",amount,i);

                    }
                    Object pjtotalobj=this.getModel().getValue("jrx_pjtotal",i);
                    double pjtotal=0;
                    if(pjtotalobj !=null){
                        pjtotal=Double.parseDouble(pjtotalobj.toString());
                    }
                    Object  hadtotalobj=this.getModel().getValue("jrx_hadtotal",i);
                    double hadtotal=0;
                    if(hadtotalobj !=null){
                        hadtotal=Double.parseDouble(hadtotalobj.toString());
                    }
                    this.getModel().setValue("jrx_usetotal",pjtotal-hadtotal,i);
                    return;
                }
            }
        }

    }

    /**
     * Rewrites billno by purchase type. A 15-character number keeps its two-character prefix and
     * gains a three-character segment after it, so AB1234567890123 becomes AB-011234567890123. Any
     * other length is treated as already segmented and characters 2 to 4 are replaced, so
     * AB-021234567890123 becomes AB-011234567890123. The third match strips the segment from an
     * 18-character number, giving back 15 characters. billno must be set, and outside the
     * 15-character case it must be at least five characters long.
     */
    public void rulebillno(Object purtype) {
        String billno=(String)this.getModel().getValue("billno");
        //物资申购单编号规则
        if(purtype.equals("")){
            if(billno.length()==15){
                String startno=billno.substring(0,2);
                String endno=billno.substring(2,billno.length());
                String newbillno=startno+"-01"+endno;
                this.getModel().setValue("billno", newbillno);
            }else {
                String startno=billno.substring(0,2);
                String endno=billno.substring(5,billno.length());
                String newbillno=startno+"-01"+endno;
                this.getModel().setValue("billno", newbillno);
            }
        }
        //服务申购单编号规则
        if(purtype.equals("")){
            if(billno.length()==15){
                String startno=billno.substring(0,2);
                String endno=billno.substring(2,billno.length());
                String newbillno=startno+"-02"+endno;
                this.getModel().setValue("billno", newbillno);
            }else {
                String startno=billno.substring(0,2);
                String endno=billno.substring(5,billno.length());
                String newbillno=startno+"-02"+endno;
                this.getModel().setValue("billno", newbillno);
            }

        }
        //工程申购单编号规则
        if(purtype.equals("") && billno.length()==18){
            String startno=billno.substring(0,2);
            String endno=billno.substring(5,billno.length());
            String newbillno=startno+endno;
            this.getModel().setValue("billno", newbillno);
        }
    }


    /**
     * Dispatches clicks on the controls registered in registerListener. The material and supplier
     * clicks open single-select lists whose close callbacks use the entity name as action id, and
     * closedCallBack uses that same id to reload the picked record.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        ListShowParameter showParameter = null;

        if ("jrx_material".equals(key)) {
            showParameter = ShowFormHelper.createShowListForm("bd_material", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "bd_material"));
            this.getView().showForm(showParameter);
        }

        // The budget list opens only when a project is selected. Its parentid filter uses, for one
        // class, the id of the jrx_projectapproval record marked jrx_newest with the project's
        // number, and otherwise an id read from the project itself. Only leaf subjects are listed,
        // one class is further limited to a fixed set of subject names, and subjects already used
        // by a budget row of the same project are excluded so each pair is picked once.
        if ("jrx_projectbudget".equals(key)) {
            showParameter = ShowFormHelper.createShowListForm("jrx_projectbudgetf7", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_projectbudgetf7"));
            // 当点开预算科目时，根据预算项目过滤科目
            Object pjobj=this.getModel().getValue("jrx_projectinfo");
            if(pjobj !=null){
                DynamicObject pj=(DynamicObject)pjobj;
                Object id=null;
                if(pj.get("jrx_class").equals("")){
                    QFilter project=new QFilter("jrx_projectno","=",pj.get("number"));
                    project.and("jrx_newest","=",true);
                    DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectapproval", "", project.toArray());
                    if(queryOne != null){
                        id=queryOne.get("");
                    }
                }else {
                     id=pj.get("");
                }
                QFilter qFilter=new QFilter("parentid","=",id);
                qFilter.and(new QFilter("jrx_subject.isleaf","=",true));
                // 按项目分类过滤预算科目
                if(pj.get("jrx_class").equals("")){
                    List<String> name=new ArrayList<>();
                    name.add("");
                    name.add("");
                    name.add("");
                    name.add("");
                    name.add("");
                    name.add("");
                    name.add("");
                    qFilter.and("jrx_subject.name", "", name);
                }
                DynamicObjectCollection pjentrycol=this.getModel().getEntryEntity("jrx_projectentry");
                List<Long> list=new ArrayList<>();
                for (int i = 0; i < pjentrycol.size(); i++) {
                    DynamicObject pjentry=pjentrycol.get(i);
                    Object projectinfo=pjentry.get("jrx_projectinfo");
                    Object subjectinfo=pjentry.get("jrx_subject");
                    if(projectinfo != null && projectinfo.equals(pj) && subjectinfo != null){
                        DynamicObject subject=(DynamicObject)subjectinfo;
                        list.add(subject.getLong(""));
                    }
                }
                if(list.size()>0){
                    qFilter.and(new QFilter("jrx_subject","not in",list));
                }
                showParameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(showParameter);
            }
        }
        //集采范本附件下载
        if ("jrx_buttonap".equals(key)){
            //获取预设附件的id
            QFilter filter = new QFilter("name", "=", "");
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_defaultattachment", "", new QFilter[]{filter});
            if (load.length > 0){
                Object id = load[0].get("");
                //查询出附件面板下的全部附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_defaultattachment", id, "jrx_attachmentpanelap");
                //遍历附件集合并下载
                for (Map<String, Object> att : attachments) {
                    Object attPkId = att.get("");
                    AttachmentDto attachmentInfoByAttPk = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
                    String resourcePath = attachmentInfoByAttPk.getResourcePath();
                    this.getView().download(UrlService.getAttachmentFullUrl(URLEncoder.encode(resourcePath)));
                }
            }
        }

        // The supplier is stored as the chosen supplier's name text, which closedCallBack writes
        // into jrx_suppliertext.
        if ("jrx_suppliertext".equals(key)) {
            showParameter = ShowFormHelper.createShowListForm("bd_supplier", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "bd_supplier"));
            this.getView().showForm(showParameter);
        }


    }

    /**
     * A null return means the list was closed without a choice. For every action, only the first
     * selected primary key is used, and the record is reloaded by that key from the entity named
     * by the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId = c.getActionId();
        Object returnData = c.getReturnData();
        if(returnData==null){
            return;
        }

        if ("bd_supplier".equals(actionId)) {
            ListSelectedRowCollection li = (ListSelectedRowCollection)returnData;
            Object id = li.getPrimaryKeyValues()[0];
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, actionId);
            this.getModel().setValue("jrx_suppliertext", obj.get("name"));

        }
        // A chosen material fills number, name and model as text, plus the base unit name, rather
        // than linking the material record.
        if ("bd_material".equals(actionId)) {
            ListSelectedRowCollection li = (ListSelectedRowCollection)returnData;
            Object id = li.getPrimaryKeyValues()[0];
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, actionId);
            this.getModel().setValue("jrx_material", obj.get("number"));
            this.getModel().setValue("jrx_materialname", obj.get("name"));
            this.getModel().setValue("jrx_model", obj.get("modelnum"));
            this.getModel().setValue("", obj.get("baseunit.name"));

        }
        // A chosen budget record sets the subject, the subject's name as budget text and jrx_total
        // as the approved amount. Used and usable are then derived as in the save check, and these
        // writes pass no row index. Without a subject, the subject id stays 0 in the used-amount
        // filter.
        if("jrx_projectbudgetf7".equals(actionId)){
            ListSelectedRowCollection li = (ListSelectedRowCollection)returnData;
            Object id = li.getPrimaryKeyValues()[0];
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, actionId);

            Object subjectobj=obj.get("jrx_subject");
            Long sbjid=0L;
            if(subjectobj !=null){
                DynamicObject subject=(DynamicObject)subjectobj;
               sbjid=subject.getLong("");
                this.getModel().setValue("jrx_projectbudget", subject.get("name"));
            }
            this.getModel().setValue("jrx_subject", obj.get("jrx_subject"));
            this.getModel().setValue("jrx_pjtotal", obj.get("jrx_total"));
            //已用金额
            double hadtotal=0;
            QFilter filter=new QFilter("jrx_projectentry.jrx_subject","=",sbjid);
            filter.and(new QFilter("jrx_projectentry.jrx_projectinfo","=",obj.getLong("parentid")));
            filter.and(new QFilter("","!=",this.getModel().getValue("")));
            filter.and("billstatus","",new String[]{"",""});
            DynamicObjectCollection materialentrycol=QueryServiceHelper.query("jrx_purreqbill","jrx_projectentry.jrx_effecttotal",new QFilter[]{filter});

            for (int j = 0; j < materialentrycol.size(); j++) {
                DynamicObject materialentry=materialentrycol.get(j);
                hadtotal+=Double.parseDouble(materialentry.get(0).toString());
            }
            this.getModel().setValue("jrx_hadtotal",hadtotal);
            double pjtotal=0;
            if(obj.get("jrx_total") !=null){
                pjtotal=Double.parseDouble(obj.get("jrx_total").toString());
            }
            this.getModel().setValue("jrx_usetotal",pjtotal-hadtotal);
        }
    }

    /**
     * Wires click handlers for four controls, before-select handlers for the project and subject
     * fields of all three grids, an after-select handler on jrx_projectinfo, and a view-detail
     * handler on jrx_purfindsourcebill that this plugin serves through accept.
     */
    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners(new String[]{"jrx_material","jrx_suppliertext"});
        this.addClickListeners(new String[]{"jrx_projectbudget"});
        this.addClickListeners(new String[]{"jrx_buttonap"});
        // 物资明细预算项目控制
        BasedataEdit jrx_projectinfo =(BasedataEdit)this.getView().getControl("jrx_projectinfo");
        jrx_projectinfo.addBeforeF7SelectListener(this);

        BasedataEdit jrx_materialpj =(BasedataEdit)this.getView().getControl("jrx_materialpj");
        jrx_materialpj.addBeforeF7SelectListener(this);
        BasedataEdit jrx_materialsbj =(BasedataEdit)this.getView().getControl("jrx_materialsbj");
        jrx_materialsbj.addBeforeF7SelectListener(this);
        // 服务明细预算项目控制
        BasedataEdit jrx_serverpj =(BasedataEdit)this.getView().getControl("jrx_serverpj");
        jrx_serverpj.addBeforeF7SelectListener(this);
        BasedataEdit jrx_serversbj =(BasedataEdit)this.getView().getControl("jrx_serversbj");
        jrx_serversbj.addBeforeF7SelectListener(this);

        BasedataEdit jrx_pjamount = (BasedataEdit) this.getView().getControl("jrx_projectinfo");
        jrx_pjamount.addBeforeF7SelectListener(this);
        jrx_pjamount.addAfterF7SelectListener(this);

        BasedataEdit purfindsourcebill = (BasedataEdit) this.getView().getControl("jrx_purfindsourcebill");
        purfindsourcebill.addBeforeF7ViewDetailListener(this);
        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int row = e.getRow();
        QFilter qFilter=null;
        DynamicObject project=null;
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        //获取采购申请单预算明细中预算项目下的所有预算科目
        if("jrx_materialsbj".equals(key) || "jrx_serversbj".equals(key)){
            Object value =this.getModel().getEntryEntity("jrx_projectentry");
            Object pj=new Object();
            if("jrx_materialsbj".equals(key)){
                pj=  this.getModel().getValue("jrx_materialpj",e.getRow());
            }
            if("jrx_serversbj".equals(key)){
                pj=  this.getModel().getValue("jrx_serverpj",e.getRow());
            }
            if(value != null){
                DynamicObjectCollection pjentrys=(DynamicObjectCollection) value;
                List<Long> idlist=new ArrayList<>();

                for (int i = 0; i <pjentrys.size() ; i++) {
                    DynamicObject entry=pjentrys.get(i);
                    Object projectobj=entry.get("jrx_projectinfo");
                    Object subjectobj=entry.get("jrx_subject");
                    if(subjectobj != null && projectobj.equals(pj)){
                        DynamicObject subinfo=(DynamicObject)subjectobj;
                        idlist.add(subinfo.getLong(""));
                    }
                }

                if(idlist.size()>0){
                    QFilter f7qFilter=new QFilter("","",idlist);
                    showParameter.getListFilterParameter().setFilter(f7qFilter);
                }else {
                    showParameter.getListFilterParameter().setFilter(new QFilter("","=",null));
                }
            }
            this.getView().showForm(showParameter);

        }

        //获取采购申请单预算明细中所有预算项目
        if("jrx_materialpj".equals(key) || "jrx_serverpj".equals(key)){
           DynamicObjectCollection  pjentrycol=this.getModel().getEntryEntity("jrx_projectentry");
           List<Long> list=new ArrayList<>();
           for (int i = 0; i < pjentrycol.size(); i++) {
               DynamicObject pjentry= pjentrycol.get(i);
               Object pjinfoobj=pjentry.get("jrx_projectinfo");
               if(pjinfoobj != null){
                   DynamicObject pjinfo=(DynamicObject)pjinfoobj;
                   list.add(pjinfo.getLong(""));
               }
           }
           if(list.size()>0){
               qFilter=new QFilter("","",list);
               showParameter.getListFilterParameter().setFilter(qFilter);
           }else {
               qFilter=new QFilter("","=",null);
               showParameter.getListFilterParameter().setFilter(qFilter);
           }
        }

        // Budget projects are filtered by jrx_class against jrx_procurement. With no procurement
        // chosen, the lookup is cancelled and a notification is shown.
        if ("jrx_projectinfo".equals(key)) {
            String procurement = (String) this.getModel().getValue("jrx_procurement");
            // 预算项目过滤
            if(StringUtils.isNotEmpty(procurement)){
                QFilter f7qFilter=new QFilter("jrx_class","",procurement);
                showParameter.getListFilterParameter().setFilter(f7qFilter);
            }else {
                e.setCancel(true);
                this.getView().showErrorNotification("");

            }
        }

    }


    /**
     * Sums jrx_thistotal over all budget rows into jrx_totalsum, skipping nulls, so an empty grid
     * gives 0.
     */
    public void jstotalsum(){
        DynamicObjectCollection entrycol = this.getModel().getEntryEntity("jrx_projectentry");
        BigDecimal totalsum = new BigDecimal(BigInteger.ZERO);
        for (DynamicObject ent : entrycol) {
            if(ent.getBigDecimal("jrx_thistotal") != null){
                totalsum = totalsum.add(ent.getBigDecimal("jrx_thistotal"));
            }

        }
        this.getModel().setValue("jrx_totalsum",totalsum);
    }

    /**
     * Splits service amounts into jrx_aserversum and jrx_bserversum by comparing jrx_servertype
     * with two literals, skipping null amounts. A type matching neither literal adds to neither
     * sum.
     */
    public void jsserversum(){
        double asum=0d;
        double bsum=0d;
        DynamicObjectCollection entrycol=this.getModel().getEntryEntity("jrx_serverentity");
        for (int i = 0; i < entrycol.size(); i++) {
            DynamicObject entry=entrycol.get(i);
            Object type=entry.get("jrx_servertype");
            Object amount=entry.get("jrx_budgetseramount");
            if("".equals(type) && amount != null){
                asum+=Double.parseDouble(amount.toString());
            }
            if("".equals(type) && amount !=null){
                bsum+=Double.parseDouble(amount.toString());
            }
        }
        this.getModel().setValue("jrx_aserversum",asum);
        this.getModel().setValue("jrx_bserversum",bsum);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        BasedataEdit source = (BasedataEdit)e.getSource();
        String fieldKey = source.getFieldKey();

    }

    /**
     * Appends one contract row for each jrx_contractinfo record tied to the project directly or
     * through its project list and having contract sort number 01. Each new row is tagged with the
     * project in jrx_projectinfoid so deleteconinfo can find it later. Contracts already in the
     * grid are not checked for.
     */
    private void projectinfo(int row) {
        DynamicObject projectinfo=(DynamicObject)this.getModel().getValue("jrx_projectinfo",row);
        if(projectinfo != null){
            QFilter filter=new QFilter("jrx_projectno.id","=",projectinfo.get(""));
            filter.or(new QFilter("jrx_coninfoproject.jrx_projectnumber.id","",projectinfo.get("")));
            DynamicObject[] jrx_contractinfo=BusinessDataServiceHelper.load("jrx_contractinfo","",filter.and(new QFilter("jrx_csort.number","=","01")).toArray());
            for (DynamicObject contractinfo:jrx_contractinfo) {
                // createNewEntryRow returns the new row's index, which the two writes below use.
                int r=this.getModel().createNewEntryRow("jrx_contractentity");
                this.getModel().setValue("jrx_contractinfo",contractinfo,r);
                this.getModel().setValue("jrx_projectinfoid",projectinfo,r);
            }
        }
    }

    /**
     * Collects the indices of contract rows whose jrx_projectinfoid id equals the given project's
     * key value and deletes them in one call so the indices stay valid. With no match, the delete
     * receives an empty array.
     */
    private void deleteconinfo(DynamicObject data) {
        DynamicObjectCollection  jrx_contractentity=this.getModel().getEntryEntity("jrx_contractentity");
        List<Integer> list=new ArrayList<>();
        for (int i = 0; i < jrx_contractentity.size(); i++) {
            DynamicObject entdata=jrx_contractentity.get(i);
            if(entdata.get("jrx_projectinfoid") !=null && data.get("").equals(entdata.get("jrx_projectinfoid.id"))){
                list.add(i);
            }
        }
        this.getModel().deleteEntryRows("jrx_contractentity",list.stream().filter(integer -> integer != null).mapToInt(i -> i).toArray());
    }

    /**
     * Replaces the default detail view of jrx_purfindsourcebill: the built-in action is cancelled
     * and, when a bill is selected, that bill opens as a modal form in view status.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent t) {
        BasedataEdit source = (BasedataEdit) t.getSource();
        String fieldKey = source.getFieldKey();
        if ("jrx_purfindsourcebill".equals(fieldKey)){
            t.setCancel(true);
            DynamicObject purfindsourcebill = (DynamicObject) this.getModel().getValue("jrx_purfindsourcebill");
            if (purfindsourcebill != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("jrx_purfindsourcebill");
                showParameter.setPkId(purfindsourcebill.getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }
}
