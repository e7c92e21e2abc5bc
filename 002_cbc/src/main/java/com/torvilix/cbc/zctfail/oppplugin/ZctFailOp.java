/*
 * On the push operation, each selected row's jrx_zctfail record is reloaded and checked against
 * its workflow task. Records in state A get a to-do notification built from their fields, posted
 * as JSON to a configured URL, and the outcome is saved back onto the record. States used are C
 * when the task can no longer be loaded and B after a successful push. buildZCTTodoMsgInfo
 * assembles the message, and getMcConfig supplies every URL and identifier from JVM system
 * properties. One result line per row is collected and shown together at the end.
 */
package com.torvilix.cbc.zctfail.oppplugin;

import com.alibaba.fastjson.JSON;
import com.torvilix.cbd.common.util.HttpClientUtil;
import com.torvilix.oa.interfaces.ZCTMsgInfo;
import com.torvilix.oa.interfaces.ZCTMsgSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.sdk.util.KHttpClientUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ZctFailOp extends AbstractFormPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if("push".equals(operateKey)){
            StringBuffer result = new StringBuffer();
            for(ListSelectedRow zct:selectedRows){
                DynamicObject zctfail = BusinessDataServiceHelper.loadSingle(zct.getPrimaryKeyValue(),"jrx_zctfail");
                try {
                     // The loaded task is discarded; the call only tests whether loading throws.
                     // Any exception counts as the node being gone, so the record is set to C,
                     // saved at once, and skipped.
                     BusinessDataServiceHelper.loadSingle(zctfail.getString("jrx_taskid"),"wf_task");
                }catch(Exception e){
                    result.append(zctfail.getString("jrx_number")+"-"+zctfail.getString("jrx_node")+"-"+"当前节点已不存在！"+"\r\n");
                    zctfail.set("jrx_state","C");
                    SaveServiceHelper.save(new DynamicObject[]{zctfail});
                    continue;
                }
                // Only state A is pushed, so records already at B or C are reported as not needing
                // another push.
                if(!"A".equals(zctfail.get("jrx_state"))){
                    result.append(zctfail.getString("jrx_number")+"-"+zctfail.getString("jrx_node")+"-"+"无需再次推送！"+"\r\n");
                }else {
                    String msg = buildZCTTodoMsgInfo(zctfail);
                    // A null message means no enabled approver was found; nothing is sent, but the
                    // record is still saved below.
                    if (msg != null) {
                        // A missing property throws a KDException out of the whole operation, and
                        // rows saved earlier in the loop stay saved.
                        String zcturl = this.getMcConfig("zct.msg.url", true);
                        Map<String, String> header = new HashMap();
                        header.put("content-type", "application/json;charset=utf-8");
                        String rtresult = null;
                        try {
                            // URLs starting with https are posted through KHttpClientUtils, and
                            // all others through HttpClientUtil.
                            if (zcturl.startsWith("https")) {
                                rtresult = KHttpClientUtils.postjson(zcturl, header, msg);
                            } else {
                                rtresult = HttpClientUtil.sendPostByJson(zcturl, msg, 1);
                            }
                        } catch (Exception e) {
                            // On a send failure rtresult stays null, fastjson parses null to null,
                            // and the row is reported below as a push failure.
                            e.printStackTrace();
                        }
                        System.out.println(rtresult);
                        Map jobmap = JSON.parseObject(rtresult, Map.class);
                        if (jobmap == null) {
                            result.append(zctfail.getString("jrx_number") + "-" + zctfail.getString("jrx_node") + "-" + "推送失败！" + "\r\n");
                        } else if (jobmap.containsKey("statusMsg")) {
                            if (!jobmap.get("statusMsg").equals("success")) {
                                result.append(zctfail.getString("jrx_number") + "-" + zctfail.getString("jrx_node") + "-" + "推送失败！" + "\r\n");
                                zctfail.set("jrx_cause",jobmap.get("statusMsg"));
                            } else {
                                zctfail.set("jrx_state", "B");
                                result.append(zctfail.getString("jrx_number") + "-" + zctfail.getString("jrx_node") + "-" + "推送成功！" + "\r\n");
                            }
                        } else {
                            Map Response = (Map) jobmap.get("Response");
                            // A head block is always treated as a failure. If there is no head, no
                            // result line is added for this row.
                            if (Response.containsKey("head")) {
                                Map head = (Map) Response.get("head");
                                result.append(zctfail.getString("jrx_number") + "-" + zctfail.getString("jrx_node") + "-" + "推送失败！" + "\r\n");
                                zctfail.set("jrx_cause",head.get("statusMsg"));
                            }
                        }
                    }
                }
                // This single save persists whichever state or cause was set above.
                SaveServiceHelper.save(new DynamicObject[]{zctfail});
                zctfail.toString();
            }
            this.getView().showMessage(result.toString());
        }
    }

    /**
     * 构建待办发送消息的json
     * @param haloLogData
     * @return 消息json,无可用审批人时为null
     */
    protected String buildZCTTodoMsgInfo(DynamicObject haloLogData) {
        // Both keys are required, and getMcConfig throws if either is absent.
        String systemid = this.getMcConfig("zct.systemid", true);//系统标识
        String appid = this.getMcConfig("zct.appid", true);//应用ID
        ZCTMsgInfo msgInfo = new ZCTMsgInfo();
        msgInfo.setSystemId(systemid);
        msgInfo.setAppCode(appid);
        msgInfo.setTitle("业务系统通知");//待办事项标题
        msgInfo.setSubTitle("协同运营");//待办事项的副标题
        msgInfo.setContTitle(haloLogData.getString("jrx_title"));//待办事项的内容标题

        ZCTMsgSummary summary = new ZCTMsgSummary();
        summary.setProperty("待办提醒");
        summary.setText(haloLogData.getString("jrx_number")+"-"+haloLogData.getString("jrx_node"));

        List<ZCTMsgSummary> list = new ArrayList<>();
        list.add(summary);
        msgInfo.setSummary(list);//待办事项的内容描述
        msgInfo.setRecvtype("2");
        List<String> rlist = new ArrayList<>();

        //审批人用户ID
        List<Long> UserID = WorkflowServiceHelper.getApproverByBusinessKey(haloLogData.getString("jrx_billid"));
        WorkflowServiceHelper.getWorkflowMultiLanguageIdsByAppId(haloLogData.getString("jrx_taskid"));
        // Only approvers of the business key whose user records are enabled become receivers.
        QFilter filter1 = new QFilter("id", "in",UserID);
        QFilter filter2 = new QFilter("enable", "=","1");
        DynamicObjectCollection dyo = QueryServiceHelper.query("bos_user","number,name", new QFilter[]{filter1,filter2});
        // An empty query result returns null, which the caller treats as nothing to send.
        if (dyo.size() > 0) {
            dyo.forEach(d -> {
                // Receivers are identified by user number, not by numeric ID.
                rlist.add(d.get("number").toString());
            });
            msgInfo.setReceiver(rlist);

            // The task ID is appended with an ampersand, so a configured value such as base?a=1
            // becomes base?a=1&taskId=123.
            String appauditurl = this.getMcConfig("xtp.appaudit.url", true);
            //超链接
            msgInfo.setUrl(appauditurl + "&taskId="+ haloLogData.get("jrx_taskid"));

            return JSON.toJSONString(msgInfo);

        }
        return null;
    }
    /**
     * The plain key is looked up first, and the tenant-prefixed key only when isTalentParam is
     * true. For example, zct.appid under tenant t1 falls back to t1_zct.appid, and if both are
     * null a KDException is thrown.
     */
    public String getMcConfig(String propertyKey, boolean isTalentParam) {
        String returnParamValue = System.getProperty(propertyKey);
        String tenantId = RequestContext.get().getTenantId();
        if (returnParamValue == null && isTalentParam) {
            returnParamValue = System.getProperty(tenantId + "_" + propertyKey);
        }

        if (returnParamValue == null) {
            throw new KDException("获取mc配置[" + propertyKey + "]为空,请检查！");
        } else {
            return returnParamValue;
        }
    }
}
