/*
 * Operation plugin for bidding bills that keeps the linked project record and two master data
 * lists in step with the bill's lifecycle. On submit it flags whether the named tender agency is
 * new. On audit, inside the transaction, it creates a missing customer and tender agency and then
 * copies the new phase and the bill's survey to the project. On unaudit, before the transaction,
 * it resets the project phase. Projects are found where the jrx_projectinfo number equals the
 * bill's jrx_project text, and only the first match is changed. The fields listed in
 * onPreparePropertys supply what the submit and audit steps read.
 */
package com.torvilix.cbc.bid.oppplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 招投标模块功能操作插件
 * 审核时将项目信息表中对应项目的阶段改为投标完成，反审核时改回立项
 */
public class BiddingOpplugin extends AbstractOperationServicePlugIn {
    /**
     * On audit, the customer and the tender agency are created inside the operation transaction
     * when they are missing. The operation fails only when a helper returns non-empty text.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator adds no errors for any operation key, so nothing is rejected at validation
        // time.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if("audit".equals(key)){
                    //客户和招标机构在事务内创建
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();

        // Runs before the operation transaction and reloads each bill by primary key to read its
        // project number.
        if(key.equals("unaudit")){
            for(DynamicObject dynamicObject : entities){
                Object pkValue = dynamicObject.getPkValue();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue,"jrx_bidding");
                String prono = obj.getString("jrx_project");
                QFilter filter = new QFilter("number","=",prono);
                DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectinfo", "number,jrx_phase", filter.toArray());
                // When no project matches, the bill is skipped without error; when several match,
                // only the first returned is reset.
                if(load.length>0){
                    load[0].set("jrx_phase","立项");
                    //保存
                    SaveServiceHelper.update(load);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The flag comes from a lookup on the trimmed agency name, e.g. "  ABC " is looked up as
        // "ABC"; it is true exactly when no jrx_tenderagency has that name.
        if("submit".equals(key)){
            for(DynamicObject data : dataEntities){
                //校验招标代理机构是否存在
                String tenderagency = data.getString("jrx_tenderagency"); //招标代理机构
                QFilter qFilter = new QFilter("name", "=", tenderagency.trim());
                DynamicObject jrx_tenderagency = QueryServiceHelper.queryOne("jrx_tenderagency", "id,number,name", qFilter.toArray());
                if(jrx_tenderagency==null) {
                    data.set("jrx_isneworganization", true);
                }else {
                    data.set("jrx_isneworganization", false);
                }
            }
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Master data is created for every entity before any project is touched, so a thrown
        // KDBizException stops the audit before any phase update in the second loop.
        if("audit".equals(key)){
            for(DynamicObject data : entities){
                //创建客户
                String creatClientError = creatClient(data);
                if(StringUtils.isNotEmpty(creatClientError)){
                    throw new KDBizException("创建客户失败："+creatClientError);
                }
                //创建招标机构
                String creattenderagency = creattenderagency(data);
                if(StringUtils.isNotEmpty(creattenderagency)){
                    throw new KDBizException("创建招标机构失败："+creattenderagency);
                }
            }
            for(DynamicObject dynamicObject : entities){
                Object pkValue = dynamicObject.getPkValue();
                // The bill is reloaded by primary key to read jrx_project and jrx_survey, neither
                // of which is in the prepared field list.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue,"jrx_bidding");
                String prono = obj.getString("jrx_project");
                String survey = obj.getString("jrx_survey");
                QFilter filter = new QFilter("number","=",prono);
                DynamicObject[] load = BusinessDataServiceHelper.load("jrx_projectinfo", "number,jrx_phase,jrx_survey", filter.toArray());
                if(load.length>0){
                    // The phase and the survey text are set together, overwriting what the project
                    // held.
                    load[0].set("jrx_phase","投标完成");
                    load[0].set("jrx_survey",survey);
                    //保存
                    SaveServiceHelper.update(load);
                }
            }
        }
    }

    //招标代理机构
    private String creattenderagency(DynamicObject data) {
        String error ="";
        String tenderagency = data.getString("jrx_tenderagency"); //招标代理机构
        QFilter qFilter = new QFilter("name", "=", tenderagency.trim());
        DynamicObject jrx_tenderagency = QueryServiceHelper.queryOne("jrx_tenderagency", "id,number,name", qFilter.toArray());

        if(jrx_tenderagency==null){
            //创建招标机构

            DynamicObject tenderagencybill = BusinessDataServiceHelper.newDynamicObject("jrx_tenderagency");
            tenderagencybill.set("status", "C");
            tenderagencybill.set("creator", data.get("creator"));
            tenderagencybill.set("enable", "1");

            tenderagencybill.set("name", tenderagency.trim());
            // The number is requested after name and status are set, since the whole object is
            // passed to the code rule service.
            String newNum1 = CodeRuleServiceHelper.getNumber("jrx_tenderagency", tenderagencybill, null);
            tenderagencybill.set("number", newNum1);

            // save
            SaveServiceHelper.save(new DynamicObject[] { tenderagencybill });
        }
        return error;
    }
    //客户创建函数
    private String creatClient(DynamicObject data) {
        // Returns at once, creating no customer, when the bill has no social credit code; the
        // lookup by trimmed code keeps a second customer with the same code from being created.
        String error ="";
        if(StringUtils.isEmpty(data.getString("jrx_societycreditcode"))){
            return error;
        }
        QFilter cli = new QFilter("societycreditcode","=",data.getString("jrx_societycreditcode").trim());
        DynamicObject queryclient= QueryServiceHelper.queryOne("bd_customer", "id,name", cli.toArray());
        if(queryclient==null){
            DynamicObject createclient = BusinessDataServiceHelper.newDynamicObject("bd_customer");
            createclient.set("creator",data.getDynamicObject("creator"));//创建人
            // The new customer's creation time is the bill's audit date, and its creator is the
            // bill's creator.
            createclient.set("createtime", data.getDate("auditdate"));
            createclient.set("status", "C");

            createclient.set("enable", "1");
            createclient.set("name", data.getString("jrx_client").trim()); // 名称

            createclient.set("societycreditcode", data.get("jrx_societycreditcode")); // 统一社会信用代码
            createclient.set("jrx_markettype", data.get("jrx_markettype")); // 市场类型
            createclient.set("jrx_clienttype", data.get("jrx_clienttype")); // 客户分类

            QFilter filter=new QFilter("name","=","正常");
            DynamicObject bd_customerstatus= QueryServiceHelper.queryOne("bd_customerstatus", "id,number", filter.toArray());

            // Customer status is set only when a bd_customerstatus named 正常 exists; otherwise the
            // field keeps its default.
            if(bd_customerstatus!=null){
                createclient.set("customerstatus", bd_customerstatus.get("id")); // 客户状态
            }

            String newNum1 = CodeRuleServiceHelper.getNumber("bd_customer", createclient, null);
            createclient.set("number", newNum1);

            // 给客户的创建组织赋值
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // The creating organisation is the root organisation unit, loaded as a bos_org record.
            DynamicObject bos_org = BusinessDataServiceHelper.loadSingle(rootOrgId, "bos_org");
            createclient.set("createorg", bos_org);
            createclient.set("ctrlstrategy", "5");// 控制策略

            // save
            SaveServiceHelper.save(new DynamicObject[] { createclient });
        }
        return error;
    }

    /**
     * Both helpers read these fields from the operation's entities, so they must
     * be listed here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_tenderagency");
        // jrx_isneworganization is listed so that the flag set during submit is a loaded property
        // of the operation's entities.
        fieldKeys.add("jrx_isneworganization");
        fieldKeys.add("jrx_client");
        fieldKeys.add("jrx_societycreditcode");
        fieldKeys.add("jrx_clienttype");
        fieldKeys.add("jrx_markettype");
        // creator and auditdate feed the new customer and tender agency records.
        fieldKeys.add("creator");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditdate");

    }
}
