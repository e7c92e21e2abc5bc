/*
 * Edit-form logic for an asset certificate bill. A new bill takes its applying department from the
 * creator's user record. Clicking jrx_development opens a supplier list whose chosen names return
 * through closedCallBack. Choosing a purchase acceptance bill rebuilds the jrx_detail entry from
 * its material rows, including contract and project, and editing cost fields recomputes each row's
 * total. F7 lookups for contract and project in detail rows are narrowed by the project numbers
 * already on the form, using the hooks that registerListener attaches.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 资产证明明细表单
 */


public class AssetscertificateEditFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener{


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Only the first row of the creator's bos_user entryentity is used, so its dpt becomes
        // jrx_applyorg. A user without rows leaves the field empty.
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        if (creator != null){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.get("id"), "bos_user");
            DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
            if (entryentity.size() > 0){
                this.getModel().setValue("jrx_applyorg", entryentity.get(0).get("dpt"));
            }
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("jrx_development");

        // Both basedata edits route their lookups through beforeF7Select, which tells them apart
        // by property name.
        BasedataEdit contractinfo =  (BasedataEdit)this.getControl("jrx_contractinfo");
        contractinfo.addBeforeF7SelectListener(this);

        BasedataEdit projectnumber = (BasedataEdit)this.getControl("jrx_projectnumber");
        projectnumber.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();

        if ("jrx_development".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_supplier",true);
            // The "supplier" action id ties the closing of this list to its branch in
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "supplier"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
        // Closing the list without data leaves the field as it was. Otherwise each selected
        // supplier is loaded for its name, and the names are joined with "; ", e.g. "S1; S2; "
        // with the trailing separator kept.
        if (returnData != null && "supplier".equals(actionId)){
            String development = "";
            for (ListSelectedRow data : returnData){
                DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "bd_supplier");
                development = development + bd_supplier.getString("name") + "; ";
            }
            this.getModel().setValue("jrx_development",development);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A change to any of the four cost fields recomputes jrx_cost on every detail row, not
        // only on the edited one.
        if ("jrx_costofabor".equals(name) || "jrx_epiboly".equals(name) || "jrx_outsourcing".equals(name) || "jrx_other".equals(name)) {
            DynamicObjectCollection detail = this.getModel().getEntryEntity("jrx_detail");

            for (int i = 0; i < detail.size(); i++) {
                DynamicObjectCollection costdetail = detail.get(i).getDynamicObjectCollection("jrx_costdetail");
                BigDecimal sum = new BigDecimal(BigInteger.ZERO);
                // A detail row without cost detail rows is skipped. Only the first one is
                // summed, e.g. 100 + 20 + 30 + 0 gives 150.
                if (costdetail.isEmpty()) {
                    continue;
                }
                DynamicObject onerow = costdetail.get(0);
                sum = onerow.getBigDecimal("jrx_costofabor").add(onerow.getBigDecimal("jrx_epiboly")).add(onerow.getBigDecimal("jrx_outsourcing")).add(onerow.getBigDecimal("jrx_other"));
                this.getModel().setValue("jrx_cost",sum, i);
            }
            return;
        } else if ("jrx_puracceptbillf7".equals(name)) {
            // Clearing the acceptance bill leaves the existing rows. Choosing one deletes all
            // jrx_detail rows, then creates one new row per material row of that bill.
            DynamicObject jrx_puracceptbillf7 = (DynamicObject) this.getModel().getValue("jrx_puracceptbillf7");
            if (jrx_puracceptbillf7 != null) {
                DynamicObject puracceptbill = BusinessDataServiceHelper.loadSingle(jrx_puracceptbillf7.getPkValue(), "jrx_puracceptbill");
                DynamicObjectCollection materialentity = puracceptbill.getDynamicObjectCollection("jrx_materialentity");
                this.getModel().deleteEntryData("jrx_detail");

                for (DynamicObject mate : materialentity) {
                    int row = this.getModel().createNewEntryRow("jrx_detail");
                    this.getModel().setValue("jrx_serialent", mate.get("jrx_serial"), row);
                    this.getModel().setValue("jrx_aseetname", mate.get("jrx_materialnametext"), row);
                    this.getModel().setValue("jrx_category", mate.get("jrx_assetclass"), row);
                    this.getModel().setValue("jrx_model", mate.get("jrx_model"), row);
                    // Use type is mapped crosswise: material use A sets property use B, and B sets
                    // A. Any other value leaves the row's property use unset.
                    if ("A".equals(mate.get("jrx_purusetype"))) {
                        this.getModel().setValue("jrx_ent_propertyuse", "B", row);
                    } else if ("B".equals(mate.get("jrx_purusetype"))) {
                        this.getModel().setValue("jrx_ent_propertyuse", "A", row);
                    }
                    this.getModel().setValue("jrx_unit", mate.get("jrx_unit"), row);
                    this.getModel().setValue("jrx_materialprice", mate.get("jrx_materialprice"), row);
                    this.getModel().setValue("jrx_materialqty", mate.get("jrx_materialqty"), row);
                    this.getModel().setValue("jrx_materialamount", mate.get("jrx_materialamount"), row);
                    // An asset class numbered "AA" gives property type B, any other class gives A,
                    // and no class leaves it unset.
                    if (mate.getDynamicObject("jrx_assetclass") != null && "AA".equals(mate.getDynamicObject("jrx_assetclass").get("number"))) {
                        this.getModel().setValue("jrx_ent_propertytype", "B", row);
                    } else if (mate.getDynamicObject("jrx_assetclass") != null) {
                        this.getModel().setValue("jrx_ent_propertytype", "A", row);
                    }
                    this.getModel().setValue("jrx_place", mate.get("jrx_useplace"), row);
                    this.getModel().setValue("jrx_tmanufacturer",mate.get("jrx_tmanufacturer"),row);
                    // The asset number comes from a bd_material record whose name equals the
                    // material name text. queryOne takes one match, and with none the number stays
                    // empty.
                    QFilter qFilter = new QFilter("name", "=", mate.get("jrx_materialnametext"));
                    DynamicObject bd_material = QueryServiceHelper.queryOne("bd_material", "number", qFilter.toArray());
                    if (bd_material != null) {
                        this.getModel().setValue("jrx_aseetnumber", bd_material.get("number"), row);
                    }

                    // Every new row gets the acceptance bill's contract, and that contract is
                    // loaded again for each row to find its project.
                    this.getModel().setValue("jrx_contractinfo", puracceptbill.get("jrx_contractinfo"), row);




                    if (puracceptbill.get("jrx_contractinfo") != null) {
                        DynamicObject contractinfobill = BusinessDataServiceHelper.loadSingle(puracceptbill.get("jrx_contractinfo.id"), "jrx_contractinfo");
                        DynamicObject jrx_projectno = contractinfobill.getDynamicObject("jrx_projectno");
                        // 【项目编号】
                        if (jrx_projectno != null) {
                            this.getModel().setValue("jrx_projectnumber", jrx_projectno, row);
                        } else {
                            // Without a header project on the contract, the project of its first
                            // jrx_coninfoproject row is used. A contract with neither leaves the
                            // row's project empty.
                            DynamicObjectCollection jrx_coninfoproject = contractinfobill.getDynamicObjectCollection("jrx_coninfoproject");
                            if (jrx_coninfoproject.size() > 0) {
                                this.getModel().setValue("jrx_projectnumber", jrx_coninfoproject.get(0).get("jrx_projectnumber"), row);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        EntryProp entryProp = e.getEntryProp();
        // When the entry holds more than one row, the project of the lowest-index row that has one
        // is copied into the last row. For example, row 0 empty, row 1 with P and row 2 new give
        // row 2 project P. If no row has a project, nothing changes.
        if ("jrx_detail".equals(entryProp.getName())){
            DynamicObjectCollection detail = this.getModel().getEntryEntity("jrx_detail");
            if (detail.size()>1) {
                for (int i = 0; i < detail.size(); i++) {
                    if (detail.get(i).getDynamicObject("jrx_projectnumber") != null) {
                        this.getModel().setValue("jrx_projectnumber", detail.get(i).getDynamicObject("jrx_projectnumber"), detail.size()-1);
                        return;
                    }
                }
            }
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();

        if ("jrx_contractinfo".equals(name)){
            EntryGrid detail = (EntryGrid) this.getControl("jrx_detail");
            detail.getSelectRows();
            // The contract lookup depends on the project of the entry's current row.
            int row = this.getModel().getEntryCurrentRowIndex("jrx_detail");
            DynamicObject projectnumber = (DynamicObject)this.getModel().getValue("jrx_projectnumber",row);
            // Without a project, the lookup is cancelled and an error notification with the
            // one-based row number is shown, so current index 2 reports row 3.
            if (projectnumber == null) {
                e.setCancel(true);
                this.getView().showErrorNotification("\u7487\u70fd\ufffd\u590b\u5ae8\u7ed7\ufffd" + (row + 1) + "\u9428\u52ef\u300d\u9429\ue1be\u7d2a\u9359\u51e4\u7d12");
                return;
            } else {
                // A contract qualifies when its header project or any of its jrx_coninfoproject
                // rows points to the chosen project.
                QFilter filter = new QFilter("jrx_projectno.id", "=", projectnumber.get("id"));
                filter.or("jrx_coninfoproject.jrx_projectnumber.id", "in", projectnumber.get("id"));
                formShowParameter.getListFilterParameter().setFilter(filter);
            }
        } else if ("jrx_projectnumber".equals(name)){
            // The project lookup offers only projects already set on detail rows, so rows with P1,
            // none and P2 give the ids of P1 and P2. When no row has a project, the list is shown
            // unfiltered.
            DynamicObjectCollection detail = this.getModel().getEntryEntity("jrx_detail");
            List<Long> list = new ArrayList<>();
            for (DynamicObject de : detail){
                if (de.getDynamicObject("jrx_projectnumber") != null){
                    list.add(de.getDynamicObject("jrx_projectnumber").getLong("id"));
                }
            }
            if (list.size() > 0){
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",list.toArray()));
            }
            return;
        }
    }
}
