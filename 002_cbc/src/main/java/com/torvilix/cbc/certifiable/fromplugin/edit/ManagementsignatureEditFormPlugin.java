/*
 * Bill plugin that fills jrx_organizationunit with the current user's main organization when a new
 * document is created. Every other override only calls the base class.
 */
package com.torvilix.cbc.certifiable.fromplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ManagementsignatureEditFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This runs only for newly created data, so opening a saved document keeps its stored
        // unit.
        setApplydepPhone();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation( afterDoOperationEventArgs);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super. beforeDoOperation( args);
    }

    /**
     * 将申请人所在部门置入申请归口部门
     * */
    private void setApplydepPhone(){
        long  currUserId = UserServiceHelper.getCurrentUserId();
        // Looks up the logged-in user's main organization id through UserServiceHelper. The next
        // line writes that id into the organization field.
        long  deptId  = UserServiceHelper.getUserMainOrgId(currUserId);
        this.getModel().setValue("jrx_organizationunit",deptId);
    }
}
