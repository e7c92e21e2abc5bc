/*
 * Operation plugin for jrx_signandseal-style bills. On save or submit it rejects a bill whose
 * regime number is already used by another jrx_signandseal record. On audit it writes the bill's
 * number into downstream jrx_message bills and copies abolition details into the jrx_message the
 * bill references. On the "updatenumber" operation it builds the three meeting-number texts from
 * their year and sequence fields. onPreparePropertys loads every field these handlers read, so
 * they must stay listed there.
 */
package com.torvilix.cbc.egulatory.opplugin;

import com.alibaba.druid.util.StringUtils;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EgulatoryInfoPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        // Runs once per operation over all selected bills and adds an error per duplicate bill,
        // which blocks that bill.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                ExtendedDataEntity[] entities = this.getDataEntities();
                //点击提交和保存按钮时
                if ("submit".equals(key) || "save".equals(key)) {
                    for(ExtendedDataEntity extendedDataEntity:entities) {
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        String jrx_regimenumber = dataEntity.getString("jrx_regimenumber");
                        // An empty regime number is not checked, so several bills may leave it
                        // blank.
                        if(!StringUtils.isEmpty(jrx_regimenumber)) {
                            //查询所选的的制度编号是否有其他流程正在使用
                            QFilter filter = new QFilter("jrx_regimenumber", "=", jrx_regimenumber);
                            // Excludes the bill's own id, so re-saving a bill is not flagged as a
                            // clash with itself.
                            filter.and("id", "!=", dataEntity.get("id"));
                            DynamicObject jrx_signandseal = QueryServiceHelper.queryOne("jrx_signandseal", "id,billno", filter.toArray());
                            if(jrx_signandseal!=null)
                                addErrorMessage(extendedDataEntity, "当前发起流程与之前流程中的制度编号重复，无法提交！");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (operationKey.equals("audit")){
            DynamicObject[] SourcrData = e.getDataEntities();
            for( DynamicObject eachBil : SourcrData){
                // Looks up bills generated from this one through conversion links, keyed by target
                // entity name; only the jrx_message targets are used.
                Map<String, HashSet<Long>> tarBills = BFTrackerServiceHelper.findTargetBills("jrx_signandseal",new Long[]{eachBil.getLong("id")});
                Set<Long> billId = new HashSet<>();
                if (tarBills.containsKey("jrx_message")){
                    billId = tarBills.get("jrx_message");
                    if (billId.size()>0){
                        QFilter filter =new QFilter("id",QCP.in,billId);
                        DynamicObject[] messages = BusinessDataServiceHelper.load("jrx_message","jrx_examinenumber",filter.toArray());
                        for (DynamicObject message : messages) {
                            // Stamps this bill's number onto every linked message as its examine
                            // number.
                            message.set("jrx_examinenumber",eachBil.get("billno"));
                        }
                        if (messages.length > 0) {
                            SaveServiceHelper.save(messages);
                        }
                    }
                }
                // The referenced message is treated as the one being abolished by this bill.
                DynamicObject messagenumber = eachBil.getDynamicObject("jrx_messagenumber");
                if (messagenumber != null ){
                    DynamicObject message = BusinessDataServiceHelper.loadSingle(messagenumber.getPkValue(),"jrx_message");
                    // The meeting-number fields copied here are those composed by upnumber during
                    // the "updatenumber" operation.
                    message.set("jrx_abolishmark",eachBil.get("jrx_dispatch"));
                    message.set("jrx_abolishdate",eachBil.get("jrx_releasedate"));
                    message.set("jrx_abolishparty",eachBil.get("jrx_partyno"));
                    message.set("jrx_abolishoffice",eachBil.get("jrx_administrationno"));
                    message.set("jrx_abolishdirector",eachBil.get("jrx_boardno"));
                    // Sets the message's billstatus to "B" together with the abolition details.
                    message.set("billstatus","B");
                    SaveServiceHelper.save(new DynamicObject[]{message});
                }
            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if (operationKey.equals("updatenumber")){
            for(DynamicObject data:entities){
               // upnumber edits the same object in place and returns it; each bill is saved on its
               // own.
               data=upnumber(data);
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }


    }

    /**
     * Composes three display texts from pairs of fields and clears any text whose inputs are
     * incomplete. With a year formatted by CBDUtils.sDate as Y and jrx_next "3", jrx_partyno
     * becomes "Y 年第 3 次党委会会议". With jrx_dsboundary "5" and jrx_dsnext "2", jrx_boardno becomes "第
     * 5 届董事会第 2 次会议".
     */
    private DynamicObject upnumber(DynamicObject data) {
        Date year=(Date)data.get("jrx_gzzdyear");
        String next=(String)data.get("jrx_next");
        SimpleDateFormat sdate= CBDUtils.sDate;
        String partyyear=null;
        if(year!=null){
            partyyear=sdate.format(year);
        }
        // Both the year and the sequence are required; if either is missing the old text is set to
        // null rather than left stale.
        if(year!=null&&!StringUtils.isEmpty(next)){
            data.set("jrx_partyno", partyyear+" 年第 "+next+" 次党委会会议");
        }else{
            data.set("jrx_partyno",null);
        }
        Date bgyear=(Date)data.get("jrx_bgyear");
        String nexts=(String)data.get("jrx_nexts");
        String administrationyear=null;
        if(bgyear!=null){
            administrationyear=sdate.format(bgyear);
        }
        if(bgyear!=null&&!StringUtils.isEmpty(nexts)){
            data.set("jrx_administrationno", administrationyear+" 年第 "+nexts+" 次总经理办公会会议");
        }else{
            data.set("jrx_administrationno",null);
        }
        String dsboundary=(String)data.get("jrx_dsboundary");
        String dsnext=(String)data.get("jrx_dsnext");
        // The board number needs no date, only the session and meeting-sequence strings.
        if(!StringUtils.isEmpty(dsboundary)&&!StringUtils.isEmpty(dsnext)){
            data.set("jrx_boardno", "第 "+dsboundary+" 届董事会第 "+dsnext+" 次会议");
        }else{
            data.set("jrx_boardno",null);
        }

        return data;
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields not listed here are not loaded onto the operation's data entities, so the get
        // calls in the handlers above depend on this list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_messagenumber");
        fieldKeys.add("jrx_partyno");
        fieldKeys.add("jrx_administrationno");
        fieldKeys.add("jrx_boardno");
        fieldKeys.add("jrx_dispatch");
        fieldKeys.add("jrx_releasedate");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_gzzdyear");
        fieldKeys.add("jrx_next");
        fieldKeys.add("jrx_bgyear");
        fieldKeys.add("jrx_nexts");
        fieldKeys.add("jrx_dsboundary");
        fieldKeys.add("jrx_dsnext");
        fieldKeys.add("jrx_partyno");
        fieldKeys.add("jrx_administrationno");
        fieldKeys.add("jrx_boardno");


    }



}
