/*
 * Exposes a POST endpoint that creates or updates a management project bill (jrx_management) from
 * a ManagementProjectModel, then mirrors it into a project information record (jrx_projectinfo).
 * excute looks the bill up by sourcefid and hands either the found bill or a new one to fz. fz
 * fills and saves the bill, then calls generate with the same sourcefid. generate reloads the bill
 * from storage, so it has to run after fz's save. The JSON reply is shared through these calls: fz
 * sets code 200 after all saves return, and excute replaces it with code 500 when any step throws.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

/**
 * @Description:管理类项目
 */
@ApiController(value = "crrc", desc = "管理类项目接口")
public class ManagementProjectService {
    /**
     * 自定义日志对象
     */
    private static final Log logger = LogFactory.getLog(ManagementProjectService.class);

    /**
     * Wraps the reply in CustomApiResult.success whether or not the work failed; the outcome is in
     * the code field of the JSON body.
     */
    @ApiPostMapping(value = "/managementproject", desc = "管理类项目接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
            @Valid @ApiRequestBody(value = "管理类项") @NotNull ManagementProjectModel map) {
        JSONObject returnObj = new JSONObject();
        try {
            QFilter qFilter2 = new QFilter("jrx_sourcefid", "=", map.getSourcefid());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("jrx_management", qFilter2.toArray());
            if (dynamicObject != null) { //存在更新 不存在创建
                fz(map, returnObj, dynamicObject);
            } else {
                // The new bill exists only in memory until fz fills and saves it.
                DynamicObject jrx_researchproject = BusinessDataServiceHelper.newDynamicObject("jrx_management");
                fz(map, returnObj, jrx_researchproject);
            }
        } catch (Exception e) {
            // The exception and its stack trace go to the log at info level, while the reply
            // carries only the message text, under message rather than desc.
            logger.info(new StringBuilder().append("管理类项目接口").append(e).append(Arrays.toString(e.getStackTrace())).toString());
            returnObj.put("code", "500");
            returnObj.put("message", new StringBuilder().append("接收失败").append(e.getMessage()).toString());
        }
        return CustomApiResult.success(returnObj);
    }

    //创建/更新 管理类项目单
    public void fz(ManagementProjectModel map, JSONObject returnObj, DynamicObject dynamicObject) {
        //选表-生成单据编码系列
        String newNum = CodeRuleServiceHelper.getNumber("jrx_management", dynamicObject, null);
        dynamicObject.set("jrx_sourcefid", map.getSourcefid());
        // billno is overwritten on every call, updates included, with whatever the code rule
        // returned for this bill.
        dynamicObject.set("billno", newNum);//单据编号
        String billstatus = map.getBillstatus();
        // Known source codes map to bill letters: 2201 to A, 2205 to B, 2202 to C, 2210 to D. Any
        // other code, or an empty one, leaves billstatus untouched.
        if (StringUtils.isNotEmpty(billstatus)) {
            if (billstatus.equals("2201")) {
                dynamicObject.set("billstatus", "A");
            }
            if (billstatus.equals("2205")) {
                dynamicObject.set("billstatus", "B");
            }
            if (billstatus.equals("2202")) {
                dynamicObject.set("billstatus", "C");
            }
            if (billstatus.equals("2210")) {
                dynamicObject.set("billstatus", "D");
            }
        }
        dynamicObject.set("jrx_versions", map.getVersions());
        dynamicObject.set("jrx_applydate", map.getApplydate());
        String principal = map.getPrincipal();
        // A blank principal or one with no matching bos_user leaves jrx_principal as it was;
        // unlike creator and auditor, it is never cleared.
        if (StringUtils.isNotEmpty(principal)) {
            QFilter qFilter = new QFilter("number", "=", principal);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("jrx_principal", productline);
            }
        }
        String org = map.getOrg();
        if (StringUtils.isNotEmpty(org)) {
            QFilter qFilter = new QFilter("number", "=", org);
            DynamicObject orgDynamic = BusinessDataServiceHelper.loadSingle("bos_org", qFilter.toArray());
            if (orgDynamic != null) {
                dynamicObject.set("org", orgDynamic);
            }
        }
        // Plain values are copied as received, so a null in the request overwrites the stored
        // value.
        dynamicObject.set("jrx_projectname", map.getProjectname());
        dynamicObject.set("jrx_numberno", map.getNumberno());
        dynamicObject.set("jrx_general", map.getGeneral());
        dynamicObject.set("jrx_serialnumber", map.getSerialnumber());
        dynamicObject.set("jrx_projectbegin", map.getProjectbegin());
        dynamicObject.set("jrx_projectend", map.getProjectend());
        dynamicObject.set("jrx_note", map.getNote());
        String creator = map.getCreator();
        // An empty creator clears the field, but a number with no matching user keeps the existing
        // creator.
        if (StringUtils.isNotEmpty(creator)) {
            QFilter qFilter = new QFilter("number", "=", creator);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("creator", productline);
            }
        } else {
            dynamicObject.set("creator", null);
        }
        dynamicObject.set("createtime", map.getCreatetime());
        String auditor = map.getAuditor();
        // Same handling as creator: empty clears, unmatched keeps the old auditor.
        if (StringUtils.isNotEmpty(auditor)) {
            QFilter qFilter = new QFilter("number", "=", auditor);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("auditor", productline);
            }
        } else {
            dynamicObject.set("auditor", null);
        }
        dynamicObject.set("auditdate", map.getAuditdate());
        // This save has to come before generate, which reloads the bill by sourcefid and would
        // otherwise miss a new bill or read stale values.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        generate(map.getSourcefid());
        returnObj.put("code", "200");
        returnObj.put("desc", "接收成功");
    }

    //    生成单据“项目信息表”
    public void generate(String sid) {
        QFilter qFilter = new QFilter("jrx_sourcefid", "=", sid);
        // Reloaded from storage rather than reusing fz's object, so jrx_abudget comes from what
        // the budget endpoint saved earlier; fz never sets that field.
        DynamicObject manage = BusinessDataServiceHelper.loadSingle("jrx_management", qFilter.toArray());
        List<DynamicObject> list = new ArrayList<>();
        DynamicObject datainfo = null;
        // The bill's jrx_serialnumber keys the project information record: a match is reloaded in
        // full and updated, otherwise a new record is made.
        QFilter filters = new QFilter("number", "=", manage.get("jrx_serialnumber"));
        DynamicObject projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filters.toArray());
        if (projectinfo != null) {   // 修改
            datainfo = BusinessDataServiceHelper.loadSingle(projectinfo.get("id"), "jrx_projectinfo");
        } else {  // 新增
            datainfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectinfo");
        }
        // Each copied value is guarded against null, so an empty field on the bill never clears
        // the project record.
        if(manage.get("jrx_abudget")!=null){
            datainfo.set("jrx_abudget",manage.get("jrx_abudget"));
        }
        if(manage.get("jrx_serialnumber")!=null){
            datainfo.set("number",manage.get("jrx_serialnumber"));
        }
        if(manage.get("jrx_versions")!=null){
            datainfo.set("jrx_versions",manage.get("jrx_versions"));
        }
        if(manage.get("jrx_projectname")!=null){
            datainfo.set("name",manage.get("jrx_projectname"));
        }
        // Fixed class, status, state and enable values are written on every run, updates included.
        datainfo.set("jrx_class","D");
        datainfo.set("status","C");
        datainfo.set("jrx_projectstate","A");
        datainfo.set("enable","1");
        if(manage.get("creator")!=null){
            datainfo.set("creator",manage.get("creator"));
        }
        // createtime is reset to now on each run, even for an existing record.
        datainfo.set("createtime",new Date());
        // One org supplies jrx_org, jrx_createorg and createorg, each stored by its primary key.
        if(manage.getDynamicObject("org")!=null){
            datainfo.set("jrx_org",manage.getDynamicObject("org").getPkValue());
        }
        if(manage.getDynamicObject("org")!=null){
            datainfo.set("jrx_createorg",manage.getDynamicObject("org").getPkValue());
        }
        if(manage.getDynamicObject("org")!=null){
            datainfo.set("createorg",manage.getDynamicObject("org").getPkValue());
        }
        if(manage.getPkValue()!=null){
            datainfo.set("jrx_projectid",manage.getPkValue());
        }
        list.add(datainfo);
        DynamicObject[] array = list.stream().toArray(DynamicObject[]::new);
        // The first save gives a new record its primary key; masterid is then set to that key and
        // saved again, so the record names itself as master.
        SaveServiceHelper.save(array);
        datainfo.set("masterid",datainfo.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{datainfo});
    }

}
