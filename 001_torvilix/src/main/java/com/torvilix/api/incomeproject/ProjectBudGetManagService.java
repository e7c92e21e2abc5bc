/*
 * Exposes a POST endpoint that stores a budget amount on an existing management project bill and
 * copies it to the matching project information record. excute finds the bill by sourcefid, saves
 * the amount, then calls reverseWrite. reverseWrite reloads the bill and pushes jrx_abudget to the
 * jrx_projectinfo record whose number equals the bill's jrx_serialnumber. reverseWrite also
 * creates a fund account named 管理费用 when none exists. The reply starts as failure and turns to 200
 * only once both steps finish without an exception.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

/**
 * @Description:项目预算管理类接口
 */
@ApiController(value = "crrc", desc = "项目预算管理类接口")
public class ProjectBudGetManagService {
    /**
     * 自定义日志对象
     */
    private static final Log logger = LogFactory.getLog(InvestProjectYearlyBudGetService.class);

    /**
     * Writes abudget onto the management bill found by sourcefid, then passes it on to project
     * information. An empty sourcefid or a failure returns "500" with its text under "desc".
     */
    @ApiPostMapping(value = "/projectbudgetmanagservice", desc = "项目预算管理类接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
            @Valid @ApiRequestBody(value = "项目预算管理类接口") @NotNull ProjectBudGetManagModel maps) {
        JSONObject returnObj = new JSONObject();
        // Starting from the failure reply means only the end of the successful path has to change
        // it.
        returnObj.put("code", "500");
        returnObj.put("desc", "接收失败");
        try {
            String sourcefid = maps.getSourcefid();
            if (StringUtils.isNotEmpty(sourcefid)) {
                QFilter qFilter = new QFilter("jrx_sourcefid", "=", sourcefid);
                DynamicObject management = BusinessDataServiceHelper.loadSingle("jrx_management", qFilter.toArray());
                if (management != null) {
                    management.set("jrx_abudget", maps.getAbudget());
                }
                SaveServiceHelper.save(new DynamicObject[]{management});
                // Runs after the save so that reverseWrite, which reloads by sourcefid, reads the
                // new amount.
                reverseWrite(sourcefid); // 反写
                returnObj.put("code", "200");
                returnObj.put("desc", "接收成功");
            }
        } catch (Exception e) {
            returnObj.put("code", "500");
            returnObj.put("desc", "接收失败");
            // The error text goes only to the log, not into the reply.
            logger.error(e.getMessage(), e);
        }
        return CustomApiResult.success(returnObj);
    }

    //    预算反写到“项目信息表”，并确保存在“管理费用”资金科目
    public void reverseWrite(String sid) {
        QFilter qFilter = new QFilter("jrx_sourcefid", "=", sid);
        // The bill's jrx_serialnumber then selects the project information record.
        DynamicObject manage = BusinessDataServiceHelper.loadSingle("jrx_management", qFilter.toArray());

        QFilter filters = new QFilter("number", "=", manage.get("jrx_serialnumber"));
        // Only id and jrx_abudget are loaded, the one value this save changes. With no matching
        // record, the budget is copied nowhere.
        DynamicObject projectinfo = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id,jrx_abudget", filters.toArray());
        if (projectinfo != null) {
            // A null budget on the bill leaves the record's amount as it was, though the record is
            // still saved.
            if(manage.get("jrx_abudget")!=null){
                projectinfo.set("jrx_abudget",manage.get("jrx_abudget"));
            }
            SaveServiceHelper.save(new DynamicObject[]{projectinfo});
        }

        QFilter qFilter2 = new QFilter("name", "=", "管理费用");
        // Looked up by name on every call, so once the account exists this creation branch is
        // skipped.
        DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", "id,number,name", qFilter2.toArray());
        if(fundaccounts==null){
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts");
            newDynamicObject.set("name","管理费用");
            // The new account gets fixed values: number 46, jrx_type 2 and enabled.
            newDynamicObject.set("number",46);
            newDynamicObject.set("jrx_type","2");
            newDynamicObject.set("enable","1");
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
        }
    }
}
