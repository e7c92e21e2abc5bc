/*
 * Lets this form pick two contracts, one on the "re" side and one on the "as" side, from the
 * jrx_contractinfo list, copies their details into the form, and opens linked contract or project
 * records read-only. A picker button opens the contract list with a close callback whose action id
 * equals the button key. closedCallBack uses that id to choose the target: row 0 of the entry
 * fields, or the header fields with the "head" suffix. Header picks also append project rows to
 * jrx_reproject or jrx_asproject. View buttons and operations look up a record id by its number
 * with queryOne and hand it to openBill. The form model is the only state the steps share, so
 * values written by a pick are what later view actions read back.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 同类合同界面插件
 */
public class ContractRelevanceEditFormPlugin    extends AbstractFormPlugin {

    /**
     * Only keys registered here reach click(); the action ids set there come back later through
     * closedCallBack.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"jrx_renumber"});
        this.addClickListeners(new String[]{"jrx_asnumber"});
        this.addClickListeners(new String[]{"jrx_review"});
        this.addClickListeners(new String[]{"jrx_asview"});
        this.addClickListeners(new String[]{"jrx_renumberhead"});
        this.addClickListeners(new String[]{"jrx_asnumberhead"});
        this.addClickListeners(new String[]{"jrx_buttonap3"});
        this.addClickListeners(new String[]{"jrx_buttonap2"});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        // The control key decides the branch; all keys are distinct, so at most one branch across
        // the three if-chains runs per click.
        Control source = (Control) e.getSource();
        String key = source.getKey();

        // The plain pickers fill row 0 of the entry fields, and the list is filtered by contract
        // category.
        if("jrx_renumber".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_contractinfo", false);
            // Shows only contracts whose category jrx_csort has number "01"; the as-side picker
            // below uses "02" instead.
            showParameter.getListFilterParameter().setFilter(new QFilter("jrx_csort.number", "=", "01"));
            // The action id equals the button key, so closedCallBack knows which field set the
            // selection belongs to.
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_renumber"));
            this.getView().showForm(showParameter);
        }else if("jrx_asnumber".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_contractinfo", false);
            showParameter.getListFilterParameter().setFilter(new QFilter("jrx_csort.number", "=", "02"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_asnumber"));
            this.getView().showForm(showParameter);

        }

        // The header pickers show the contract list with no category filter, so contracts of any
        // category can be chosen.
        if("jrx_renumberhead".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_contractinfo", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_renumberhead"));
            this.getView().showForm(showParameter);
        }else if("jrx_asnumberhead".equals(key)){
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("jrx_contractinfo", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "jrx_asnumberhead"));
            this.getView().showForm(showParameter);
        }

        if("jrx_buttonap3".equals(key)){
            // jrx_repronumber is filled by the renumberhead callback from the contract's project
            // number; when it is empty the click does nothing and shows no message.
            String renumber = (String) this.getModel().getValue("jrx_repronumber");
            if(!StringUtils.isEmpty(renumber)){
                QFilter filter = new QFilter("number","=",renumber);
                // Only the id column is fetched; queryOne yields null when no project has this
                // number, which leads to the error notification instead of opening a form.
                DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
                if(projectinfo != null){
                    openBill(projectinfo.getString("id"),"jrx_projectinfo");
                }else{
                    this.getView().showErrorNotification("项目信息档案不存在编号为："+renumber+"的单据");
                }
            }
        }else if("jrx_buttonap2".equals(key)){
            // Same lookup as the branch above, driven by the as-side project number
            // jrx_aspronumber.
            String asnumber = (String) this.getModel().getValue("jrx_aspronumber");
            if(!StringUtils.isEmpty(asnumber)){
                QFilter filter = new QFilter("number","=",asnumber);
                DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
                if(projectinfo != null){
                    openBill(projectinfo.getString("id"),"jrx_projectinfo");
                }else{
                    this.getView().showErrorNotification("项目信息档案不存在编号为："+asnumber+"的单据");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The action id is the one given to CloseCallBack in click(), so it equals the button key
        // that opened the list.
        String actionId = e.getActionId();
        // returnData is null when the list closes without a selection, which is why every branch
        // below tests it before looping.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if("jrx_renumber".equals(actionId) && returnData != null){
            // Every selected row is processed. Each pass writes the same row 0, so if several
            // contracts come back, the last one's values remain.
            for(ListSelectedRow data:returnData){
                // Loads the full contract by primary key, including its entry collections, with
                // one load per selected row.
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_contractinfo");
                getModel().setValue("jrx_renumber",contractinfo.get("number"),0);
                getModel().setValue("jrx_rename",contractinfo.get("name"),0);
                // The category is copied as the referenced object, not its number, so the target
                // field must accept that same reference.
                getModel().setValue("jrx_retype",contractinfo.get("jrx_csort"),0);
                getModel().setValue("jrx_recstax",contractinfo.get("jrx_cstax"),0);
                //对方基本分录
                DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
                // Only the first counterparty entry row supplies the name. If that row has no
                // jrx_itemclassfield, or the entry is empty, jrx_reoppositeside keeps its previous
                // value.
                if(oppositentry.size() > 0){
                    DynamicObject itemclassfield = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");

                    if(itemclassfield != null){
                        getModel().setValue("jrx_reoppositeside",itemclassfield.get("name"),0);
                    }
                }
                getModel().setValue("jrx_rebproduct",contractinfo.get("jrx_bproduct"),0);
                getModel().setValue("jrx_resignperson",contractinfo.get("jrx_signperson"),0);
                getModel().setValue("jrx_reorg",contractinfo.get("createorg"),0);
            }
        }else if("jrx_asnumber".equals(actionId) && returnData != null){
            for(ListSelectedRow data:returnData){
                // Mirror of the branch above, writing the as-side fields of row 0.
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_contractinfo");
                getModel().setValue("jrx_asnumber",contractinfo.get("number"),0);
                getModel().setValue("jrx_asname",contractinfo.get("name"),0);
                getModel().setValue("jrx_astype",contractinfo.get("jrx_csort"),0);
                getModel().setValue("jrx_ascstax",contractinfo.get("jrx_cstax"),0);
                //对方基本分录
                DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
                if(oppositentry.size() > 0){
                    DynamicObject itemclassfield = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");

                    if(itemclassfield != null){
                        getModel().setValue("jrx_asoppositeside",itemclassfield.get("name"),0);
                    }
                }
                getModel().setValue("jrx_asbproduct",contractinfo.get("jrx_bproduct"),0);
                getModel().setValue("jrx_assignperson",contractinfo.get("jrx_signperson"),0);
                getModel().setValue("jrx_asorg",contractinfo.get("createorg"),0);
            }
        }

        // The header branches call setValue with no row index, so they write header fields rather
        // than entry rows.
        if("jrx_renumberhead".equals(actionId) && returnData != null){
            for(ListSelectedRow data:returnData){
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_contractinfo");
                getModel().setValue("jrx_renumberhead",contractinfo.get("number"));
                getModel().setValue("jrx_renamehead",contractinfo.get("name"));
                getModel().setValue("jrx_retypehead",contractinfo.get("jrx_csort"));
                getModel().setValue("jrx_recstaxhead",contractinfo.get("jrx_cstax"));
                //对方基本分录
                DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
                // Unlike the entry branches, an empty jrx_itemclassfield clears the header name
                // here; if the counterparty entry has no rows at all, the old name stays.
                if(oppositentry.size() > 0){
                    DynamicObject itemclassfield = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
                    if(itemclassfield != null){
                        getModel().setValue("jrx_reoppositesidehead",itemclassfield.get("name"));
                    }else{
                        getModel().setValue("jrx_reoppositesidehead",null);
                    }
                }
                getModel().setValue("jrx_rebproducthead",contractinfo.get("jrx_bproduct"));
                getModel().setValue("jrx_resignpersonhead",contractinfo.get("jrx_signperson"));
                getModel().setValue("jrx_reorghead",contractinfo.get("createorg"));
                // When the contract has no project reference, jrx_repronumber and jrx_reproname
                // keep whatever they held before, and the jrx_buttonap3 view can still open the
                // earlier project.
                DynamicObject projectno = contractinfo.getDynamicObject("jrx_projectno");

                if(projectno != null){
                    getModel().setValue("jrx_repronumber",projectno.get("number"));
                    getModel().setValue("jrx_reproname",projectno.get("name"));
                }


                // For category "02", one project row is appended per jrx_coninfoproject line that
                // has a jrx_projectnumber. For example, three lines with one empty add two rows.
                // Any other category, or no category, appends a single row from jrx_projectno.
                if(contractinfo.getDynamicObject("jrx_csort")!= null && "02".equals(contractinfo.getDynamicObject("jrx_csort").get("number"))){
                    // Existing rows in jrx_reproject are not removed, so picking a contract again
                    // adds its projects after the earlier ones.
                    int row;
                    DynamicObjectCollection coninfoproject = contractinfo.getDynamicObjectCollection("jrx_coninfoproject");
                    for(DynamicObject conpro:coninfoproject){
                        if(conpro.getDynamicObject("jrx_projectnumber") != null){
                            // createNewEntryRow returns the index of the new row, which addresses
                            // the two setValue calls that follow.
                            row = getModel().createNewEntryRow("jrx_reproject");
                            getModel().setValue("jrx_reprono",conpro.getDynamicObject("jrx_projectnumber").get("number"),row);
                            getModel().setValue("jrx_reprojectname",conpro.getDynamicObject("jrx_projectnumber").get("name"),row);

                        }
                    }
                }else{
                    int row;
                    // Nothing is appended when the contract has no jrx_projectno.
                    if(contractinfo.getDynamicObject("jrx_projectno") != null){
                        row = getModel().createNewEntryRow("jrx_reproject");
                        getModel().setValue("jrx_reprono",contractinfo.getDynamicObject("jrx_projectno").get("number"),row);
                        getModel().setValue("jrx_reprojectname",contractinfo.getDynamicObject("jrx_projectno").get("name"),row);
                    }
                }
            }
        }else if("jrx_asnumberhead".equals(actionId) && returnData != null){
            for(ListSelectedRow data:returnData){
                DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "jrx_contractinfo");
                getModel().setValue("jrx_asnumberhead",contractinfo.get("number"));
                getModel().setValue("jrx_asnamehead",contractinfo.get("name"));
                getModel().setValue("jrx_astypehead",contractinfo.get("jrx_csort"));
                getModel().setValue("jrx_ascstaxhead",contractinfo.get("jrx_cstax"));
                //对方基本分录
                DynamicObjectCollection oppositentry = contractinfo.getDynamicObjectCollection("jrx_oppositentry");
                if(oppositentry.size() > 0){
                    DynamicObject itemclassfield = oppositentry.get(0).getDynamicObject("jrx_itemclassfield");
                    if(itemclassfield != null){
                        getModel().setValue("jrx_asoppositesidehead",itemclassfield.get("name"));
                    }else{
                        getModel().setValue("jrx_asoppositesidehead",null);
                    }
                }

                getModel().setValue("jrx_asbproducthead",contractinfo.get("jrx_bproduct"));
                getModel().setValue("jrx_assignpersonhead",contractinfo.get("jrx_signperson"));
                getModel().setValue("jrx_asorghead",contractinfo.get("createorg"));
                // This project number feeds the jrx_buttonap2 lookup in click().
                DynamicObject projectno = contractinfo.getDynamicObject("jrx_projectno");
                if(projectno != null){
                    getModel().setValue("jrx_aspronumber",projectno.get("number"));
                    getModel().setValue("jrx_asproname",projectno.get("name"));
                }

                // The same category "02" rule decides whether the project rows come from
                // jrx_coninfoproject or from jrx_projectno.
                if(contractinfo.getDynamicObject("jrx_csort")!= null && "02".equals(contractinfo.getDynamicObject("jrx_csort").get("number"))){
                    int row;
                    DynamicObjectCollection coninfoproject = contractinfo.getDynamicObjectCollection("jrx_coninfoproject");
                    for(DynamicObject conpro:coninfoproject){
                        if(conpro.getDynamicObject("jrx_projectnumber") != null){
                            row = getModel().createNewEntryRow("jrx_asproject");
                            getModel().setValue("jrx_asprono",conpro.getDynamicObject("jrx_projectnumber").get("number"),row);
                            getModel().setValue("jrx_asprojectname",conpro.getDynamicObject("jrx_projectnumber").get("name"),row);

                        }
                    }
                }else{
                    int row;
                    if(contractinfo.getDynamicObject("jrx_projectno") != null){
                        row = getModel().createNewEntryRow("jrx_asproject");
                        getModel().setValue("jrx_asprono",contractinfo.getDynamicObject("jrx_projectno").get("number"),row);
                        getModel().setValue("jrx_asprojectname",contractinfo.getDynamicObject("jrx_projectno").get("name"),row);
                    }
                }
            }
        }
    }

    /**
     * Handles view operations by operation key. getreview and getasview read entry row 0, review
     * and asview read header fields, and recheck and ascheck read the current row of a project
     * entry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if("getreview".equals(key)){
            // Row 0 is read because the re-side list callback writes only that row.
            String renumber = (String) this.getModel().getValue("jrx_renumber",0);
            if(!StringUtils.isEmpty(renumber)){
                QFilter filter = new QFilter("number","=",renumber);
                // The contract is found by number rather than by a stored id, so the number field
                // must match an existing jrx_contractinfo record.
                DynamicObject contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id", filter.toArray());
                if(contractinfo != null){
                    openBill(contractinfo.getString("id"),"jrx_contractinfo");
                }else{
                    this.getView().showErrorNotification("合同信息不存在编号为："+renumber+"的单据");
                }
            }
        }else if("getasview".equals(key)){
            // Same lookup as getreview, using the as-side number in entry row 0.
            String asnumber = (String) this.getModel().getValue("jrx_asnumber",0);
            if(!StringUtils.isEmpty(asnumber)){
                QFilter filter = new QFilter("number","=",asnumber);
                DynamicObject contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id", filter.toArray());
                if(contractinfo != null){
                    openBill(contractinfo.getString("id"),"jrx_contractinfo");
                }else{
                    this.getView().showErrorNotification("合同信息不存在编号为："+asnumber+"的单据");
                }
            }
        }

        if("review".equals(key)){
            // Reads the header number set by the jrx_renumberhead callback.
            String renumber = (String) this.getModel().getValue("jrx_renumberhead");
            if(!StringUtils.isEmpty(renumber)){
                QFilter filter = new QFilter("number","=",renumber);
                DynamicObject contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id", filter.toArray());
                if(contractinfo != null){
                    openBill(contractinfo.getString("id"),"jrx_contractinfo");
                }else{
                    this.getView().showErrorNotification("合同信息不存在编号为："+renumber+"的单据");
                }
            }
        }else if("asview".equals(key)){
            // Reads the header number set by the jrx_asnumberhead callback.
            String asnumber = (String) this.getModel().getValue("jrx_asnumberhead");
            if(!StringUtils.isEmpty(asnumber)){
                QFilter filter = new QFilter("number","=",asnumber);
                DynamicObject contractinfo = QueryServiceHelper.queryOne("jrx_contractinfo", "id", filter.toArray());
                if(contractinfo != null){
                    openBill(contractinfo.getString("id"),"jrx_contractinfo");
                }else{
                    this.getView().showErrorNotification("合同信息不存在编号为："+asnumber+"的单据");
                }
            }
        }
        
        if("recheck".equals(key)){
            // Uses the row that currently has focus in jrx_reproject, so the project opened
            // depends on which row the user selected.
            int row = getModel().getEntryCurrentRowIndex("jrx_reproject");
            String renumber = (String) this.getModel().getValue("jrx_reprono",row);
            if(!StringUtils.isEmpty(renumber)){
                QFilter filter = new QFilter("number","=",renumber);
                DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
                if(projectinfo != null){
                    openBill(projectinfo.getString("id"),"jrx_projectinfo");
                }else{
                    this.getView().showErrorNotification("项目信息档案不存在编号为："+renumber+"的单据");
                }
            }
        }
        
        if("ascheck".equals(key)){
            // Same as recheck, but for the current row of jrx_asproject and its jrx_asprono value.
            int row = getModel().getEntryCurrentRowIndex("jrx_asproject");
            String renumber = (String) this.getModel().getValue("jrx_asprono",row);
            if(!StringUtils.isEmpty(renumber)){
                QFilter filter = new QFilter("number","=",renumber);
                DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
                if(projectinfo != null){
                    openBill(projectinfo.getString("id"),"jrx_projectinfo");
                }else{
                    this.getView().showErrorNotification("项目信息档案不存在编号为："+renumber+"的单据");
                }
            }
        }
        
    }

    /**
     * 打开自定义档案
     */
    private void openBill(String id,String type) {
        //打开表单，并设置传入参数
        BaseShowParameter billShowParameter = new BaseShowParameter();
        //给页面设置ID
        billShowParameter.setPkId(id);
        //设置打开的表单标识，将会根据标识创建表单
        billShowParameter.setFormId(type);
        //页面打开方式 有模态和新Tab页
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // VIEW status opens the record read-only, and it opens in a new main tab rather than a
        // modal, so this form stays open.
        billShowParameter.setStatus(OperationStatus.VIEW);
        //在当前页面打开目标表单
        this.getView().showForm(billShowParameter);
    }
}
