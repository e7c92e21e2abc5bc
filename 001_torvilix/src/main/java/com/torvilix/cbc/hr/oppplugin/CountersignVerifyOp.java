/*
 * Blocks the verify operation while any asset card is still assigned to the employee of a bill in
 * the batch. Before the transaction it loads every jrx_assetscards record with no filter. For each
 * card with a current user and a user department, it compares that user text and the department
 * number with each bill's employee name and department number. The first card matching both throws
 * a KDBizException, which stops the whole operation. onPreparePropertys declares the fields read.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校验离职申请单
 */
public class CountersignVerifyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        if("verify".equals(key)){
        DynamicObject[] data = e.getDataEntities();
        //查询固定/无形资产卡片
        DynamicObject[] jrx_assetscards = BusinessDataServiceHelper.load("jrx_assetscards", "id,jrx_currentuser,jrx_userdepartment", null);
        // Every bill's employee name and department in the batch are compared against each card.
        for (DynamicObject o : jrx_assetscards) {
            if(o.get("jrx_currentuser")!=null){
                //获取当前使用人
                String jrx_currentuser=o.getString("jrx_currentuser");
                // A bill without jrx_userinfo or jrx_department cannot match any card.
                if(o.getDynamicObject("jrx_userdepartment")!=null){
                    //获取使用人部门
                    String jrx_userdepartment=o.getDynamicObject("jrx_userdepartment").getString("number");
                    for (DynamicObject bill : data) {
                    //获取员工名称
                    String jrx_userinfo=bill.getDynamicObject("jrx_userinfo")==null?null:bill.getDynamicObject("jrx_userinfo").getString("name");
                    //获取纳管组织
                    String jrx_department=bill.getDynamicObject("jrx_department")==null?null:bill.getDynamicObject("jrx_department").getString("number");
                    //判断是否存在台账，如果存在则给出提示
                    if(jrx_currentuser.equals(jrx_userinfo)&&jrx_userdepartment.equals(jrx_department)){
                        throw  new KDBizException("还存在未处理的固定/无形资产卡片");
                    }
                    }
                }
            }
        }
        }

    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("id");//ID
        list.add("jrx_currentuser");//当前使用人
        list.add("jrx_userdepartment");//使用人部门
        list.add("jrx_department");//纳管组织
        list.add("jrx_userinfo");//员工名称
        super.onPreparePropertys(e);
    }
}
