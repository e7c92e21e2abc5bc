/*
 * Supports a meeting bill: it fills the meeting org from the responsible person and lets three
 * text fields be picked from the user list. jrx_meetingorg takes the dpt of the first entryentity
 * row of the person's bos_user record. It is set when jrx_person changes, and after binding only
 * if it is still empty. Clicking jrx_anchor, jrx_joinperson or jrx_absentperson opens a bos_user
 * list whose close callback carries the clicked key. closedCallBack then writes the chosen names
 * into that field and their keys into the matching base field.
 */
package com.torvilix.cbc.hierarchy.formplgin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MeetingInfoBillEditFormplugin extends AbstractFormPlugin {

    /**
     * These three controls must be registered here, or click would never receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("jrx_anchor","jrx_joinperson","jrx_absentperson");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if("jrx_person".equals(key)){
            DynamicObject userid = (DynamicObject) model.getValue(key);
            if(userid != null){
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                // The org is taken from the first row of the user's entryentity, and is cleared
                // when that user has no row there.
                model.setValue("jrx_meetingorg",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }else{
                model.setValue("jrx_meetingorg",null);
            }
        }
    }

    /**
     * Runs after a record is loaded or created. An org that is already stored is kept; the lookup
     * runs only for a person whose org is empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //填写部门
        IDataModel model = this.getModel();
        DynamicObject userid = (DynamicObject) model.getValue("jrx_person");
        if(userid != null){
            Object dpt = model.getValue("jrx_meetingorg");
            if(dpt == null){
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userid.getPkValue(), "bos_user");
                DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                model.setValue("jrx_meetingorg",entryentity.isEmpty() ? null : entryentity.get(0).get("dpt"));
            }
        }
    }

    /**
     * The clicked control's key also serves as the callback id, so closedCallBack can tell which
     * field the selection belongs to.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if("jrx_anchor".equals(key)){
            this.showlist("bos_user","jrx_anchor");
        }else if("jrx_joinperson".equals(key)){
            this.showlist("bos_user","jrx_joinperson");
        }else if("jrx_absentperson".equals(key)){
            this.showlist("bos_user","jrx_absentperson");
        }
    }

    private void showlist(String type,String closename){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(type,true);
        showParameter.setCloseCallBack(new CloseCallBack(this,closename));
        this.getView().showForm(showParameter);
    }


    /**
     * A null returnData leaves every field unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if("jrx_anchor".equals(actionId)&&returnData!=null){
            this.setbase("jrx_anchor","jrx_anchorbase",returnData);
        }else if("jrx_joinperson".equals(actionId)&&returnData!=null){
            this.setbase("jrx_joinperson","jrx_joinpersonbase",returnData);
        }else if("jrx_absentperson".equals(actionId)&&returnData!=null){
            this.setbase("jrx_absentperson","jrx_absentpersonbase",returnData);
        }
    }

    /**
     * Writes the selection twice. The text field gets each row's name followed by a full-width
     * semicolon, and the base field gets the primary keys in the same order. For example, rows
     * named A and B give "A；B；" and a two-element key array; an empty selection writes an empty
     * string and an empty array.
     */
    private void setbase(String text,String base, ListSelectedRowCollection returnData){
        String name = "";
        for (ListSelectedRow listSelectedRow : returnData) {
            name += listSelectedRow.getName()+"；";
        }
        this.getModel().setValue(text,name);
        Object[] user = new Object[returnData.size()];
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow listSelectedRow = returnData.get(i);
            user[i] = listSelectedRow.getPrimaryKeyValue();
        }
        this.getModel().setValue(base,user);
    }



}
