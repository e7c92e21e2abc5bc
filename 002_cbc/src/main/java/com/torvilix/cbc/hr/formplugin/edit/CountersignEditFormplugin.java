/*
 * Backs the transfer countersign bill form. Choosing a user in the header fills in that user's
 * department, position and employee code. A new bill is filled with entry rows that copy
 * attachment details from the default-attachment records whose number starts with "HQ". The
 * download operation fetches the URL stored on the selected row. Clicking jrx_resignation opens a
 * list of resignation records, and the close callback writes the chosen record's bill number back
 * into that field. After data is bound, an empty notice field gets a fixed three-point text.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CountersignEditFormplugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        this.getView();
        this.getPageCache();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            int rowIndex = valueSet[i].getRowIndex();
            if ("jrx_userinfo".equals(name)) {

                // The user is read from the header without a row index, so every entry in the
                // change set repeats the same lookup and fill.
                DynamicObject user = (DynamicObject) this.getModel().getValue("jrx_userinfo");
                this.changeUserCode(user);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        AttachmentPanel control = this.getControl("jrx_attachmentpanelap");

        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        EntryGrid entrygrid = this.getControl("jrx_entryentity");
        int[] nums = entrygrid.getSelectRows();

        String operateKey = source.getOperateKey();
        // Only the first selected row is downloaded, using the URL that afterCreateNewData copied
        // into jrx_url; with no row selected, nothing happens.
        if ("attadownload".equals(operateKey) && nums != null && nums.length > 0) {
            String value = (String) this.getModel().getValue("jrx_url",nums[0]);
            this.getView().download(value);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        StringBuffer sb = new StringBuffer();
        sb.append("1:上述各会签部门在签字前应认真查实调出员工的现金、支票、工具、资料、公物是否交接完毕，负责人核实后签署意见;\r\n");
        sb.append("2:各部门签字同意后方可办理正式调出手续;\r\n");
        sb.append("3:离职当天，方可开具离职证明;\r\n");
        String careful = (String) getModel().getValue("jrx_careful");
        // The default notice is written only when the field is null or empty, so text that was
        // saved or edited on an existing bill is kept.
        if (careful == null || "".equals(careful)) {
            getModel().setValue("jrx_careful",sb.toString());
        }
    }
    /**
     * 转换人员工号
     */
    public void changeUserCode(DynamicObject user) {
        // This is the header version of the row-based mapping in AssignmentEditFormplugin. A
        // source without a dot comes from the user record; a source "entryentity.x" comes from
        // field x of the last job row not marked ispartjob.
        Map<String, String> filedMap = new HashMap<String, String>();
        filedMap.put("jrx_department", "entryentity.dpt");
        filedMap.put("jrx_position", "entryentity.position");
        filedMap.put("jrx_usercode", "number");
        Set<String> keySet = filedMap.keySet();
        if (user == null) {
            for (String item : keySet) {
                this.getModel().setValue(item, null);
            }
            return;
        }

        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject items : entryentity) {
            boolean ispartjob = items.getBoolean("ispartjob");

            if (!ispartjob) {
                for (String item : keySet) {

                    if (filedMap.get(item).indexOf("entryentity.") == -1) {
                        this.getModel().setValue(item, user.get(filedMap.get(item)));
                    } else {
                        this.getModel().setValue(item, items.get(filedMap.get(item).split("\\.")[1]));
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"jrx_resignation"});
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentity");
        //附件
        if(entryEntity.size()==0){
            QFilter qf = new QFilter("number", "like", "HQ%");
            DynamicObject[] load = BusinessDataServiceHelper.load("jrx_defaultattachment",
                    "id,name", qf.toArray());
            for(int i=0;i<load.length;i++){
                DynamicObject attament = load[i];
                // Each default-attachment record is checked for files in its own attachment panel,
                // and records without files are skipped.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_defaultattachment", attament.getString("id"), "jrx_attachmentpanelap");
                if(attachments.isEmpty()){
                    continue;
                }
                for (int j = 0; j < attachments.size(); j++) {
                    Map<String, Object> map = attachments.get(j);
                    int rowindex = this.getModel().createNewEntryRow("jrx_entryentity");
                    // Each attachment map has to carry name, billPkId, url and size, because each
                    // of them is converted with toString.
                    this.getModel().setValue("jrx_attaname", map.get("name").toString(), rowindex);
                    this.getModel().setValue("jrx_attaid", map.get("billPkId").toString(), rowindex);
                    this.getModel().setValue("jrx_url", map.get("url").toString(), rowindex);
                    this.getModel().setValue("jrx_size", map.get("size").toString(), rowindex);
                }
            }
            return;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        ListShowParameter showParameter = null;
        if ("jrx_resignation".equals(key)) {
            showParameter =  ShowFormHelper.createShowListForm("jrx_resignationf7",false);
            // The action id "jrx_resignation" links this list's close back to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this,"jrx_resignation"));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if("jrx_resignation".equals(actionId) && returnData!= null){

            ListSelectedRowCollection li = (ListSelectedRowCollection)returnData;
            // Only the first selected primary key is used. That record is loaded again so that its
            // billno can be copied into the header field.
            Object id = li.getPrimaryKeyValues()[0];
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,
                    "jrx_resignationf7");
            getModel().setValue("jrx_resignation",obj.get("billno"));

        }
    }
}
