/*
 * Builds a batch progress-entry form. When the page is created, it pushes the WBS records whose
 * ids the opener passed into task-progress bills and numbers each bill by code rule. It shows one
 * grid row per bill. The bills live in listdata and in the static pagedata map under the page id:
 * registerListener reads them back, and pageRelease removes them. setChanged copies edits to four
 * grid fields onto the matching bill. The toolbar saves, submits or audits all bills at once, and
 * updatestatus then copies each bill's billstatus into its row.
 */
package com.torvilix.cbc.projectcourse.formplugin.edit;

import com.torvilix.cbd.common.util.BOTPHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @descritions 批量进度填报
 */
public class WBSBatchReportFormplugin extends AbstractFormPlugin{
    /**
     * Bills behind the grid, one per entry row, matched to rows only by primary key through the
     * jrx_fid column.
     */
    List<DynamicObject> listdata =new ArrayList<>();
    // Bills kept per page between requests, released with the page.
    private static final Map<String,List<DynamicObject>> pagedata =Collections.synchronizedMap(new HashMap<>());
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadbotpdata();
    }
    /**
     * @descritions  关联WBS生成进度单
     */
    private void loadbotpdata() {
        FormShowParameter formShowParam=getView().getFormShowParameter();
        Map<String,Object> customParams= formShowParam.getCustomParams();
        // Runs only when the opener passed a non-null "ids" list. Otherwise the grid and listdata
        // stay empty.
        if(customParams!=null && customParams.containsKey("ids") && customParams.get("ids")!=null){
            List<Long> ids= (List<Long>)customParams.get("ids");
            // The pushed jrx_taskprogress bills become listdata and are stored under this page id,
            // so later events on the page work on these same objects.
            listdata=BOTPHelper.push("jrx_wbs","jrx_taskprogress",null,ids);
            pagedata.put(getView().getPageId(),listdata);
            for (DynamicObject dyo:listdata) {
                // Each bill gets a new entry row, and row is the index every setValue below writes
                // to.
                int row = getModel().createNewEntryRow("jrx_entryentity");
                // jrx_fid holds the bill's primary key, which setChanged and updatestatus use to
                // find a row's bill.
                getModel().setValue("jrx_fid",dyo.getPkValue(),row);
                // The number is generated once, with the bill as context, and written both to the
                // grid and to the bill's billno, so a saved bill carries the number shown.
                String number =CodeRuleServiceHelper.getNumber("jrx_taskprogress",dyo,null);
                getModel().setValue("jrx_billno",number,row);
                dyo.set("billno",number);
                getModel().setValue("jrx_billstatus",dyo.get("billstatus"),row);
                getModel().setValue("jrx_projectinfo",dyo.get("jrx_projectinfo"),row);
                getModel().setValue("jrx_wbs",dyo.get("jrx_wbs"),row);
                getModel().setValue("jrx_workprogress",dyo.get("jrx_workprogress"),row);
                getModel().setValue("jrx_progress",dyo.get("jrx_progress"),row);
                getModel().setValue("jrx_day",dyo.get("jrx_day"),row);
                getModel().setValue("jrx_requser",dyo.get("jrx_requser"),row);
                getModel().setValue("jrx_reqdate",dyo.get("jrx_reqdate"),row);
                getModel().setValue("jrx_createorg",dyo.get("jrx_createorg"),row);
            }
        }
        return;
    }
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("jrx_toolbarap");
        // Rebinds listdata to this page's stored bills; a page with no stored list gets an empty
        // one, and save, submit and audit then act on no bills.
        listdata=pagedata.getOrDefault(getView().getPageId(),new ArrayList<>());
    }
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Removes this page's bills from the shared map; otherwise the static map would keep them
        // after the page closes.
        pagedata.remove(getView().getPageId());
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first changed row is used.
        int rowIndex = changeSet[0].getRowIndex();
        // Only changes to these four fields reach the bills; values set on other columns are not
        // copied back here.
        if("jrx_workprogress".equals(propertyName)||
                "jrx_progress".equals(propertyName)||
                "jrx_day".equals(propertyName)||
                "jrx_reqdate".equals(propertyName)){
            setChanged(propertyName,rowIndex);
        }
    }
    /**
     * Writes the row's current grid value onto the bill whose key matches that row's jrx_fid,
     * under the same field name. For example, editing jrx_day in row 1 sets jrx_day on the bill
     * whose id is in row 1's jrx_fid.
     */
    public void setChanged(String propertyName,int row){
        String id = getModel().getValue("jrx_fid",row).toString();
        for (DynamicObject dyo:listdata) {
            if(id.equals(dyo.getPkValue().toString())){
                dyo.set(propertyName,getModel().getValue(propertyName,row));
            }
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(key.equals("jrx_save")){
           // Saves every bill as it stands, including edits copied by setChanged; the grid's
           // status column is not refreshed here.
           SaveServiceHelper.save(listdata.toArray(new DynamicObject[0]));
           getView().showSuccessNotification("\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db");
        }
        if(key.equals("jrx_submit")){
            // The operation's result picks the message, but updatestatus runs either way, showing
            // whatever billstatus each bill object holds afterward.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("submit", "jrx_taskprogress", listdata.toArray(new DynamicObject[0]));
            if(saveOperate.isSuccess()){
                getView().showSuccessNotification("\u93bb\u612a\u6c26\u93b4\u612c\u59db");
            }else{
                getView().showOperationResult(saveOperate);
            }
            updatestatus();
        }
        if(key.equals("jrx_audit")){
            // Same flow as submit, using the audit operation.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("audit", "jrx_taskprogress", listdata.toArray(new DynamicObject[0]));
            if(saveOperate.isSuccess()){
                getView().showSuccessNotification("\u7039\u2103\u7273\u93b4\u612c\u59db");
            }else{
                getView().showOperationResult(saveOperate);
            }
            updatestatus();
        }
    }
    /**
     * For each grid row, scans all bills for the one whose key matches jrx_fid and writes its
     * billstatus into the row, so the work grows as rows times bills.
     */
    public void updatestatus(){
        int count = getModel().getEntryRowCount("jrx_entryentity");
        for(int i=0;i<count;i++){
            String id = getModel().getValue("jrx_fid",i).toString();
            for (DynamicObject dyo:listdata) {
                if(id.equals(dyo.getPkValue().toString())){
                    getModel().setValue("jrx_billstatus",dyo.get("billstatus"),i);
                }
            }
        }
    }
}
