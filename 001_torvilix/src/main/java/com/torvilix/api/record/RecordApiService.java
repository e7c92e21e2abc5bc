/*
 * Receives an archive handover result over a POST endpoint, saves it as a new jrx_recordapiresult
 * record, and answers with a code and a description. The request's reqid is read as a numeric id
 * to look up the jrx_filetransfer record, and that record's bill number is copied onto the new
 * record. If no transfer record matches, the current time, formatted by the shared date-time
 * pattern, becomes the bill number. The result of the platform save decides whether the reply
 * carries code 200 or 500.
 */
package com.torvilix.api.record;

import com.huawei.shade.com.alibaba.fastjson.JSONObject;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.validation.Valid;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

/**
 * The controller value combines with each mapping value to form the route, and FileUploadService
 * uses the same controller value.
 */
@ApiController(value = "crrc", desc = "档案交接处理结果")
public class RecordApiService {

    @ApiPostMapping(value = "/record", desc = "档案交接处理结果")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(
            @Valid @ApiRequestBody(value = "档案") @NotNull RecordModel map
    ) {
        //返回JSONObject
        JSONObject returnObj = new JSONObject();
        // SimpleDateFormat keeps mutable state and is not thread-safe, so each request formats
        // with its own clone instead of the shared instance.
        SimpleDateFormat sdfDateTime = (SimpleDateFormat) CBDUtils.sdfDateTime.clone();
        DynamicObject jrxRecordapiresult = BusinessDataServiceHelper.newDynamicObject("jrx_recordapiresult");
        // Long.valueOf throws NumberFormatException for a null or non-numeric reqid; nothing here
        // catches it, so the request ends before anything is saved.
        QFilter filter = new QFilter("id", "=", Long.valueOf(map.getReqid()));

        // Only billno is selected, and queryOne gives null when no transfer record has this id,
        // which leads to the fallback below.
        DynamicObject jrxFiletransfer = QueryServiceHelper.queryOne("jrx_filetransfer", "billno", filter.toArray());
        if (jrxFiletransfer != null) {
            jrxRecordapiresult.set("billno", jrxFiletransfer.getString("billno"));
        } else {
            jrxRecordapiresult.set("billno", sdfDateTime.format(new Date()));
        }
        jrxRecordapiresult.set("billstatus","C");
        // The link field gets the raw reqid even when the lookup above found no transfer record.
        jrxRecordapiresult.set("jrx_filetransfer",map.getReqid());
        jrxRecordapiresult.set("jrx_reqid", map.getReqid()); // 设置请求ID
        jrxRecordapiresult.set("jrx_appid", map.getAppid()); // 设置应用ID
        jrxRecordapiresult.set("jrx_apptoken", map.getApptoken()); // 设置应用令牌
        jrxRecordapiresult.set("jrx_companycode", map.getCompanycoded()); // 设置公司编码
        jrxRecordapiresult.set("jrx_fondsname", map.getFondsname()); // 设置全宗名称
        jrxRecordapiresult.set("jrx_rsltcode", map.getRsltcode()); // 设置处理结果代码
        jrxRecordapiresult.set("jrx_rsltdesc", map.getRsltdesc()); // 设置处理描述
        jrxRecordapiresult.set("createtime", new Date());
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "jrx_recordapiresult",
                new DynamicObject[]{jrxRecordapiresult}, OperateOption.create());
        if (operationResult.isSuccess()) {
            returnObj.put("code","200");
            returnObj.put("desc","接收成功");
        }else{
            returnObj.put("code","500");
            returnObj.put("desc","接收失败");
        }
        // The wrapper always reports API success; a failed save shows only as code 500 inside ret.
        return CustomApiResult.success(returnObj);
    }

    
}
