/*
 * Pushes purchase requisition bills to an external procurement service when the abutment operation
 * runs on them. onPreparePropertys lists the bill and entry fields the later steps read, and the
 * validator warns about bills whose jrx_pushstate is already B. After the operation's data work,
 * endOperationTransaction reads three endpoint addresses from jrx_parammaintenance records and
 * uploads every attachment in 1 MiB slices, collecting the returned file ids. It then has
 * InputParameter build one JSON request from the bill, its entry rows and those ids, and posts it.
 * The static upload helpers read TOKENURL and FILEURL, so they depend on endOperationTransaction
 * setting those first.
 */
package com.torvilix.cbc.purreq.oppplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Operation service plugin: the platform calls onPreparePropertys, onAddValidators and
 * endOperationTransaction around each operation the plugin is bound to. The field list is added
 * for any operation key, while the validator and the push act only when the key is abutment.
 */
public class PurreqAbutmentOpp extends AbstractOperationServicePlugIn {
    /**
     * Static so that the static upload helpers (getToken, uploadSlice) can log through the same
     * logger as the instance methods.
     */
    private static Log log= LogFactory.getLog(PurreqAbutmentOpp.class);
    /**
     * The token and file addresses are static and shared by every call of this plugin.
     * endOperationTransaction reads jrx_parammaintenance records 2, 3 and 4 on every call, keeps
     * the post address local, and sets TOKENURL and FILEURL under a class lock just before
     * uploadFile runs. If a record is missing or its jrx_address is empty, an empty string is
     * used. Before any call, both are empty strings.
     */
    private static String TOKENURL = "";
    private static String FILEURL = "";
    /**
     * 1,048,576 bytes. uploadFile uses it both to count slices and as the size of every Range
     * request, so one change here alters both together. Example: a 3,000,000-byte file gives
     * ceil(2.86) = 3 slices, and the last one carries 3,000,000 − 2,097,152 = 902,848 bytes.
     */
    private static final int SLICE_SIZE = 1 * 1024 * 1024; // 1M 分片大小

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The platform loads only the fields named in this list into the bill objects it passes to
        // the validator and to endOperationTransaction. A field that InputParameter reads but is
        // left off this list may be missing from those objects. The super call runs first so that
        // whatever the base class adds is kept.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_abutment");
        fieldKeys.add("jrx_purtype");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("jrx_purreqbillname");
        fieldKeys.add("jrx_mulbasedatafield");
        fieldKeys.add("jrx_combofield");
        fieldKeys.add("jrx_procurementlevel");
        fieldKeys.add("jrx_currencytype");
        fieldKeys.add("jrx_yijicaigou");
        fieldKeys.add("creator");
        fieldKeys.add("jrx_findingprogrammer");
        fieldKeys.add("jrx_crrcpersion");
        fieldKeys.add("jrx_findingprogrammer");
        fieldKeys.add("jrx_purreqbillname");
        fieldKeys.add("jrx_demandunit");
        fieldKeys.add("jrx_finishtime");
        fieldKeys.add("jrx_testone");
        fieldKeys.add("jrx_pooledprocurement");
        // jrx_pushstate drives both the validator warning and the choice between a first push
        // (isadd 1) and an update push (isadd 2) in endOperationTransaction.
        fieldKeys.add("jrx_pushstate");
        // jrx_projectentry rows supply jrx_thistotal and jrx_thistotaltax, which InputParameter
        // sums into the header's two budget totals.
        fieldKeys.add("jrx_projectentry");
        fieldKeys.add("jrx_projectentry.jrx_thistotal");
        fieldKeys.add("jrx_projectentry.jrx_thistotaltax");
        // Keys in entry.field form make the entry rows carry these columns. Material rows are the
        // source of line records when jrx_purtype is A or C.
        fieldKeys.add("jrx_materialentity");
        fieldKeys.add("jrx_materialentity.jrx_baiozunmaterial");
        fieldKeys.add("jrx_materialentity.jrx_decimalfield");
        fieldKeys.add("jrx_materialentity.jrx_combofield15");
        fieldKeys.add("jrx_materialentity.jrx_qty");
        fieldKeys.add("jrx_materialentity.jrx_unit");
        fieldKeys.add("jrx_materialentity.jrx_mataxrate");
        fieldKeys.add("jrx_materialentity.jrx_decimalfield2");
        fieldKeys.add("jrx_materialentity.jrx_unitprice");
        fieldKeys.add("jrx_materialentity.jrx_model");
        fieldKeys.add("jrx_materialentity.jrx_ceilingpricehs");
        fieldKeys.add("jrx_materialentity.jrx_ceilingpricenohs");
        fieldKeys.add("jrx_materialentity.jrx_isproduct");
        fieldKeys.add("jrx_materialentity.jrx_baiozunmaterial");
        fieldKeys.add("jrx_materialentity.jrx_materialname");
        fieldKeys.add("jrx_materialentity.jrx_isproducts");
        fieldKeys.add("jrx_materialentity.jrx_standardmaterial");
        fieldKeys.add("jrx_materialentity.jrx_decimalfield");
        fieldKeys.add("jrx_materialentity.jrx_wzzhaobiao");
        fieldKeys.add("jrx_materialentity.jrx_wzxiaomucaigou");
        fieldKeys.add("jrx_materialentity.jrx_materialpj");
        fieldKeys.add("jrx_materialentity.projectname");
        fieldKeys.add("jrx_materialentity.jrx_sypinglei");
        fieldKeys.add("jrx_materialentity.jrx_combofield4");
        fieldKeys.add("jrx_materialentity.jrx_platform");
        fieldKeys.add("jrx_materialentity.jrx_decimalfield3");
        fieldKeys.add("jrx_materialentity.jrx_nounitprice");
        fieldKeys.add("jrx_materialentity.jrx_measureunit");
        fieldKeys.add("jrx_materialentity.jrx_budgetamount");
        fieldKeys.add("jrx_materialentity.jrx_mataxinclusive");
        fieldKeys.add("jrx_materialentity.jrx_vitualproductcode");
        // Server entry rows are the source of line records when jrx_purtype is B or C.
        fieldKeys.add("jrx_serverentity");
        fieldKeys.add("jrx_serverentity.jrx_standardmaterial");
        fieldKeys.add("jrx_serverentity.jrx_qty");
        fieldKeys.add("jrx_serverentity.jrx_combofield14");
        fieldKeys.add("jrx_serverentity.taxrate");
        fieldKeys.add("jrx_serverentity.jrx_unitprice1");
        fieldKeys.add("jrx_serverentity.jrx_decimalfield1");
        fieldKeys.add("jrx_serverentity.jrx_standardmaterial");
        fieldKeys.add("jrx_serverentity.jrx_reqservertxt");
        fieldKeys.add("jrx_serverentity.jrx_samplecategory");
        fieldKeys.add("jrx_serverentity.jrx_qty1");
        fieldKeys.add("jrx_serverentity.jrx_fwzhaobiao");
        fieldKeys.add("jrx_serverentity.jrx_fwxiaomucaigou");
        fieldKeys.add("jrx_serverentity.jrx_serverpj");
        fieldKeys.add("jrx_serverentity.jrx_fzprojectname");
        fieldKeys.add("jrx_serverentity.jrx_combofield5");
        fieldKeys.add("jrx_serverentity.jrx_platformnum");
        fieldKeys.add("jrx_serverentity.jrx_setaxrate");
        fieldKeys.add("jrx_serverentity.jrx_isproducts");
        fieldKeys.add("jrx_serverentity.jrx_nounitprice1");
        fieldKeys.add("jrx_serverentity.jrx_model1");
        fieldKeys.add("jrx_serverentity.jrx_fwceilingpricehs");
        fieldKeys.add("jrx_serverentity.jrx_fwceilingpricenohs");
        fieldKeys.add("jrx_serverentity.jrx_measureunit1");
        fieldKeys.add("jrx_serverentity.jrx_budgetseramount");
        fieldKeys.add("jrx_serverentity.jrx_setaxinclusive");
        fieldKeys.add("jrx_serverentity.jrx_vitualcode");
        // Work entry rows are the source of line records only when jrx_purtype is D.
        fieldKeys.add("jrx_workentry");
        fieldKeys.add("jrx_workentry.jrx_platformwork");
        fieldKeys.add("jrx_workentry.jrx_section");
        fieldKeys.add("jrx_workentry.jrx_categorywork");
        fieldKeys.add("jrx_workentry.jrx_gczhaobiao");
        fieldKeys.add("jrx_workentry.jrx_gcvitualcode");
        fieldKeys.add("jrx_workentry.jrx_workmaterial");
        fieldKeys.add("jrx_workentry.jrx_workname");
        fieldKeys.add("jrx_workentry.jrx_workmodel");
        fieldKeys.add("jrx_workentry.jrx_workqty");
        fieldKeys.add("jrx_workentry.jrx_priceunit");
        fieldKeys.add("jrx_workentry.jrx_workmeasure");
        fieldKeys.add("jrx_workentry.jrx_worktaxrate");
        fieldKeys.add("jrx_workentry.jrx_gcnounitprice");
        fieldKeys.add("jrx_workentry.jrx_gcunitprice");
        fieldKeys.add("jrx_workentry.jrx_gcbudgetseramount");
        fieldKeys.add("jrx_workentry.jrx_gctaxinclusive");
        fieldKeys.add("jrx_workentry.jrx_gcceilingpricenohs");
        fieldKeys.add("jrx_workentry.jrx_gcceilingpricehs");
        fieldKeys.add("jrx_workentry.jrx_gcxiaomucaigou");
        fieldKeys.add("jrx_workentry.jrx_workpj");
        fieldKeys.add("jrx_workentry.jrx_gcprojectname");
        fieldKeys.add("jrx_workentry.jrx_worksbj");
    }

    @Override

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is attached to every operation this plugin serves, so it checks the
        // operate key itself and does nothing for any key other than abutment.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                if("abutment".equals(key)){
                for (ExtendedDataEntity data : this.getDataEntities()) {
                    DynamicObject dataEntity = data.getDataEntity();
                    // A pushstate of B is what endOperationTransaction writes after a first
                    // successful push. Only that value produces a message; empty, null or any
                    // other state passes silently.
                    String pushstate = dataEntity.getString("jrx_pushstate");
                    if(StringUtils.isNotEmpty(pushstate)){
                       if(pushstate.equals("B")){
                           // addWarningMessage raises a warning rather than an error, so this
                           // check does not reject the bill outright; the operator is asked before
                           // a repeat push goes out.
                           this.addWarningMessage(data, "该单据已推送到中车购，是否需要重复推送");
                       }
                    }
                }
                }
            }
        });
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // All HTTP traffic happens here, after the operation's own data work. Bills are handled
        // one at a time in array order, and the first exception ends the loop, so later bills in
        // the same call are not pushed.
        super.endOperationTransaction(e);
        try {
            String operationKey = e.getOperationKey();
            if("abutment".equals(operationKey)){
                // One header map is built per call and reused for every bill's post: a JSON
                // content type plus a separate charset header.
                Map<String,String> header =new HashMap<>();
                header.put("Content-Type", "application/json");
                header.put("charset", "UTF-8");
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject eachDate : dataEntities) {
                    // Only bills whose jrx_abutment equals A are pushed. An empty, null or
                    // different value skips the bill with no message and no upload.
                    String abutment = eachDate.getString("jrx_abutment");
                    if(StringUtils.isNotEmpty(abutment)){
                        if("A".equals(abutment)){
                            // The three filters select jrx_parammaintenance records by number.
                            // Record 2 gives the post address, record 3 the token address and
                            // record 4 the file upload address, each read from jrx_address.
                            QFilter qFilter =new QFilter("number", QCP.equals,"2");
                            QFilter qFilter2 =new QFilter("number", QCP.equals,"3");
                            QFilter qFilter3 =new QFilter("number", QCP.equals,"4");
                            DynamicObject one = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter.toArray());
                            // postUrl stays a local variable because only the post below uses it.
                            // The token and file addresses, by contrast, have to reach the static
                            // upload helpers.
                            String postUrl = "";
                            if(one!=null){
                                String address = one.getString("jrx_address");
                                if(StringUtils.isNotEmpty(address)){
                                    postUrl =address;
                                }
                            }
                            DynamicObject one2 = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter2.toArray());
                            String tokenUrl = "";
                            if(one2!=null){
                                String address = one2.getString("jrx_address");
                                if(StringUtils.isNotEmpty(address)){
                                    tokenUrl = address;
                                }
                            }
                            DynamicObject one3 = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter3.toArray());
                            String fileUrl = "";
                            if(one3!=null){
                                String address = one3.getString("jrx_address");
                                if(StringUtils.isNotEmpty(address)){
                                    fileUrl = address;
                                }
                            }
                            // Filled by uploadSlice with one map per uploaded file, holding
                            // filename and fileguid. InputParameter turns each entry into a
                            // FILELIST child record, so the upload must finish before the request
                            // is built.
                            List<Map<String, String>> list =new ArrayList<>();
                            // Attachments come from three panels of jrx_purreqbill, keyed by the
                            // bill's primary key. They are uploaded panel by panel, so their
                            // FILELIST records appear in that order.
                            List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_purreqbill",eachDate.getPkValue(),"attachmentpanel");
                            List<Map<String,Object>> attachments2 = AttachmentServiceHelper.getAttachments("jrx_purreqbill",eachDate.getPkValue(),"jrx_epibolyatt");
                            List<Map<String,Object>> attachments3 = AttachmentServiceHelper.getAttachments("jrx_purreqbill",eachDate.getPkValue(),"jrx_attachmentpanelap");
                            // The lock covers all three panels of this bill, so another bill's
                            // upload, from this or another request, waits until every slice here
                            // is sent. If an upload throws, the exception leaves the block, which
                            // releases the lock before any post is attempted.
                            synchronized (PurreqAbutmentOpp.class) {
                                TOKENURL = tokenUrl;
                                FILEURL = fileUrl;
                                uploadFile(attachments,list);
                                uploadFile(attachments2,list);
                                uploadFile(attachments3,list);
                            }
                            // A pushstate of A or an empty string means a first push: isadd 1, and
                            // the state changes to B afterwards. Any other value, such as B from
                            // an earlier push, sends isadd 2. If getString returned null, neither
                            // comparison would match and the update branch would run.
                            String  pushstate = eachDate.getString("jrx_pushstate");
                            if("A".equals(pushstate) || "".equals(pushstate)){
                                // The request is built only after the uploads, so it can carry the
                                // file ids in list. Logging the whole param records every field
                                // sent for this bill.
                                JSONObject param = InputParameter(eachDate, list,"1");
                                log.info("中车购采购申请参数"+param);
                                JSONObject respones = TFCostUtils.postForJson(postUrl, header, param.toJSONString());
                                String code = respones.getString("code");
                                log.info("中车购code"+code);
                                // Only a code of -1 counts as a rejection, and the service's
                                // resultDesc becomes the message shown to the user. Any other code
                                // is treated as accepted. A response with no code makes equals
                                // throw a NullPointerException, which the generic catch below
                                // wraps.
                                if(code.equals("-1")){
                                    throw new KDBizException(respones.getString("resultDesc"));
                                }
                                // The state is set to B and saved only after an accepted first
                                // push. Later runs therefore take the update branch, and the
                                // validator warns before they start.
                                eachDate.set("jrx_pushstate","B");
                                SaveServiceHelper.save(new DynamicObject[] { eachDate });
                            }else {
                                // Same request with isadd 2. A successful update leaves
                                // jrx_pushstate unchanged, so nothing is saved.
                                JSONObject param = InputParameter(eachDate, list,"2");
                                log.info("中车购采购申请参数"+param);
                                JSONObject respones = TFCostUtils.postForJson(postUrl, header, param.toJSONString());
                                String code = respones.getString("code");
                                log.info("中车购code"+code);
                                if(code.equals("-1")){
                                    throw new KDBizException(respones.getString("resultDesc"));
                                }
                            }
                        }
                    }
                }
            }
        }catch (KDBizException bizException) {
            // Business exceptions are rethrown unchanged so the user sees the service's resultDesc
            // or the upload error text as is.
            throw bizException;
        }catch (Exception exception) {
            // Any other failure, such as a null response or a parse error, is wrapped with a fixed
            // prefix and keeps the original exception as its cause.
            throw new RuntimeException("系统异常，请联系管理员！错误详情：" + exception.getMessage(), exception);
        }
    }

    /**
     * Returns {"data":[header]}. The header map holds the PURCHASEAPPLY fields and a childdata
     * list. childdata holds one PRLINEITEM record and one RELATIONPURCHASEREQ record for each
     * entry row of the collections that jrx_purtype selects, followed by one FILELIST record per
     * uploaded file. isUpdate is copied into every row record as isadd.
     */
    private JSONObject InputParameter(DynamicObject eachDate, List<Map<String, String>> list, String isUpdate) {
        JSONObject param =new JSONObject();
        List<Object> arrayList =new ArrayList<>();
        Map<Object, Object> hashMap = new HashMap<>();
        hashMap.put("dataType","PURCHASEAPPLY");
        hashMap.put("isadd",isUpdate);
        // The header's rowguid is the bill key as text. Each child puts the same key object under
        // applyguid, which is how the rows point back to this header.
        hashMap.put("rowguid",eachDate.getPkValue().toString());
        // Looked up once per bill from the current request's account. accountNumber later chooses
        // prcompany in every relation record and the fallback unit code in SchemeAssignment.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        String accountNumber = account.getAccountNumber();
        // Purchase type codes: A gives 4, B gives 2, C gives 4 and D gives 3. The four checks are
        // independent and at most one can match. Any other value, empty or null, leaves caigoutype
        // out of the header.
        String purtype = eachDate.getString("jrx_purtype");
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("A")) {
                hashMap.put("caigoutype","4");
            }
        }
        if(StringUtils.isNotEmpty(purtype) ){
            if( purtype.equals("B")) {
                hashMap.put("caigoutype","2");
            }
        }
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("C")) {
                hashMap.put("caigoutype","4");
            }
        }
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("D")) {
                hashMap.put("caigoutype","3");
            }
        }
        // schemano and schemaname are added only when the bill number and name are non-empty;
        // otherwise the keys are absent rather than empty.
        String billno = eachDate.getString("billno");
        if(StringUtils.isNotEmpty(billno)){
            hashMap.put("schemano",billno);
        }
        String purreqbillname = eachDate.getString("jrx_purreqbillname");
        if(StringUtils.isNotEmpty(purreqbillname)){
            hashMap.put("schemaname",purreqbillname);
        }
        // Both people are read once here because the header and every relation record make the
        // same choice between them, based on jrx_procurementlevel.
        DynamicObject crrcpersion = eachDate.getDynamicObject("jrx_crrcpersion");
        DynamicObject findingprogrammer = eachDate.getDynamicObject("jrx_findingprogrammer");
        String procurementlevel = eachDate.getString("jrx_procurementlevel");
        // Level A sends a fixed unit code and name, with the worker taken from jrx_crrcpersion.
        // Any other level lets SchemeAssignment fill the unit and worker from
        // jrx_findingprogrammer. If the person needed is null, the worker keys are absent.
        if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
            hashMap.put("cgworkunitguid","0152");
            hashMap.put("cgworkunitname"," 物流公司");
            if(crrcpersion!=null){
                ILocaleString name = crrcpersion.getLocaleString("name");
                hashMap.put("cgworkername",name.getLocaleValue_zh_CN());
                hashMap.put("cgworkerguid",crrcpersion.getString("number"));
            }
        } else {
            if(findingprogrammer!=null){
                SchemeAssignment(findingprogrammer, hashMap, accountNumber);
            }
        }
        String currencytype = eachDate.getString("jrx_currencytype");
        if(StringUtils.isNotEmpty(currencytype)){
            hashMap.put("currency",currencytype);
        }
        // submitdate is the build time, not a bill field, so each push of the same bill carries a
        // new value in the 14-digit form.
        String submitdate = formatToDateTimeString(new Date());
        hashMap.put("submitdate",submitdate);
        // The value comes from jrx_pooledprocurement. A gives statuscode 4 and centralizecgtype 1;
        // anything else, null included, gives 1 and 3. The same value later picks reqstatus 4 or 1
        // in every relation record.
        String yijicaigou = eachDate.getString("jrx_pooledprocurement");
        if("A".equals(yijicaigou)){
            hashMap.put("statuscode","4");
            hashMap.put("centralizecgtype","1");
        }else{
            hashMap.put("statuscode","1");
            hashMap.put("centralizecgtype","3");
        }
        // reqguids lists the keys of rows in all three entry collections whatever jrx_purtype is.
        // A type-B bill that still holds material rows therefore lists them, even though only
        // server rows get child records.
        StringBuffer stringBuffer = new StringBuffer();
        DynamicObjectCollection materialentitys = eachDate.getDynamicObjectCollection("jrx_materialentity");
        DynamicObjectCollection serverentitys = eachDate.getDynamicObjectCollection("jrx_serverentity");
        DynamicObjectCollection workentitys  = eachDate.getDynamicObjectCollection("jrx_workentry");
        for (DynamicObject eachMaterialentity : materialentitys) {
            stringBuffer.append(eachMaterialentity.getPkValue().toString());
            stringBuffer.append(",");
        }
        for (DynamicObject eachServerentity : serverentitys) {
            stringBuffer.append(eachServerentity.getPkValue().toString());
            stringBuffer.append(",");
        }
        for (DynamicObject eachWorkentity : workentitys) {
            stringBuffer.append(eachWorkentity.getPkValue().toString());
            stringBuffer.append(",");
        }
        // Drops the trailing comma, or sends an empty string when there are no rows. Example:
        // material rows 11 and 12 plus work row 30 build "11,12,30,", which becomes "11,12,30".
        hashMap.put("reqguids",stringBuffer.length()>0?stringBuffer.deleteCharAt(stringBuffer.length() - 1):"");
        hashMap.put("auditstatus","3");
        // The creator supplies the submitter code and Chinese-locale name. When creator is null,
        // sbr_code and sbr_name are absent here and in every child that repeats this check.
        DynamicObject creator = eachDate.getDynamicObject("creator");
        if(creator!=null){
            String number = creator.getString("number");
            hashMap.put("sbr_code",number);
            ILocaleString name = creator.getLocaleString("name");
            hashMap.put("sbr_name",name.getLocaleValue_zh_CN());
        }
        // orgAssignment adds sbr_unitguid and sbr_unitname only when a jrx_demandunit record has
        // the same name as the bill's org.
        DynamicObject object = eachDate.getDynamicObject("org");
        if(object!=null){
            orgAssignment(object, hashMap);
        }
        // Contract signing type: A gives 01 and B gives 02; any other or empty value leaves
        // htsigningtype out. Every relation record repeats the same mapping.
        String combofield = eachDate.getString("jrx_combofield");
        if(StringUtils.isNotEmpty(combofield)){
            if(combofield.equals("A")){
                hashMap.put("htsigningtype","01");
            }
            if(combofield.equals("B")){
                hashMap.put("htsigningtype","02");
            }
        }
        // Both sums start at zero, so a bill with no project rows sends 0. Rows whose total is
        // null are skipped rather than failing. Example: rows of 1200.50 and 800 give 2000.50.
        BigDecimal yusuanprice =new BigDecimal(BigInteger.ZERO);
        BigDecimal yusuanpriceinctax=new BigDecimal(BigInteger.ZERO);
        DynamicObjectCollection projectentry = eachDate.getDynamicObjectCollection("jrx_projectentry");
        if(projectentry!=null && projectentry.size()>0){
            for (DynamicObject collection : projectentry) {
                if(collection.getBigDecimal("jrx_thistotal")!=null){
                    BigDecimal thistotal = collection.getBigDecimal("jrx_thistotal");
                    yusuanprice =yusuanprice.add(thistotal);
                }
                if(collection.getBigDecimal("jrx_thistotaltax")!=null){
                    BigDecimal thistotaltax = collection.getBigDecimal("jrx_thistotaltax");
                    yusuanpriceinctax = yusuanpriceinctax.add(thistotaltax);
                }
            }
        }
        hashMap.put("yusuanprice",yusuanprice);
        hashMap.put("yusuanpriceinctax",yusuanpriceinctax);
        // Collects all child records, in the order: row pairs, then file records.
        List<Object> arrayList2 =new ArrayList<>();
        // Type A sends only material rows. Inside this loop purtype is always A, so of the
        // caigoutype checks below only the first matches, and every line record gets 4.
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("A")) {
                DynamicObjectCollection materialentity = eachDate.getDynamicObjectCollection("jrx_materialentity");
                for (DynamicObject eachMaterialentity : materialentity) {
                    Map<Object, Object> hashMap2 = new HashMap<>();
                    Map<Object, Object> hashMap3 = new HashMap<>();
                    hashMap2.put("dataType","PRLINEITEM");
                    hashMap2.put("isadd",isUpdate);
                    hashMap2.put("rowguid",eachMaterialentity.getPkValue().toString());
                    hashMap2.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap2.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    // A standard material makes the row a product: its number fills both
                    // productcode and yqproductcode, and the name and model fill productname and
                    // yqproductname when non-empty. Without one, isproduct is 0 and the virtual
                    // code and material name are sent even if they are null.
                    DynamicObject standardmaterial1 = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
                    if(standardmaterial1!=null){
                        hashMap2.put("isproduct","1");
                        hashMap2.put("productcode",standardmaterial1.getString("number"));
                        hashMap2.put("yqproductcode",standardmaterial1.getString("number"));
                        if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_materialname"))){
                            hashMap2.put("productname",eachMaterialentity.getString("jrx_materialname"));
                        }
                        if( StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))){
                            hashMap2.put("yqproductname",eachMaterialentity.getString("jrx_model"));
                        }
                    }else {
                        hashMap2.put("isproduct","0");
                        hashMap2.put("vitualproductcode",eachMaterialentity.getString("jrx_vitualproductcode"));
                        hashMap2.put("vitualproductcodetext",eachMaterialentity.getString("jrx_materialname"));
                    }
                    // The commodity keys are added only when a category is set. The type-C branch
                    // instead puts empty strings.
                    if(eachMaterialentity.getDynamicObject("jrx_sypinglei")!=null){
                        hashMap2.put("productcommodityguid",eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                        hashMap2.put("productcommodity",eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
                    }
                    // caigounum is added only for a non-null quantity, while num is always put and
                    // may carry null.
                    if(eachMaterialentity.getBigDecimal("jrx_qty")!=null){
                        hashMap2.put("caigounum",eachMaterialentity.getBigDecimal("jrx_qty"));
                    }
                    // An Integer here, so it serializes as the JSON number 1. The type-C branch
                    // puts the string "1" instead.
                    hashMap2.put("unit",1);
                    hashMap2.put("num",eachMaterialentity.getBigDecimal("jrx_qty"));
                    DynamicObject jrx_measureunit = eachMaterialentity.getDynamicObject("jrx_measureunit");
                    if(jrx_measureunit!=null){
                        hashMap2.put("jiliangunit",jrx_measureunit.getString("number"));
                    }
                    // The tax rate is read from the referenced rate record's taxrate field and is
                    // absent when the row has no rate.
                    DynamicObject setaxrate = eachMaterialentity.getDynamicObject("jrx_mataxrate");
                    if(setaxrate!=null){
                        BigDecimal bigDecimal = setaxrate.getBigDecimal("taxrate");
                        hashMap2.put("taxrate",bigDecimal);
                    }
                    // Price mapping: jrx_nounitprice is the unit price, jrx_budgetamount the
                    // budget, jrx_unitprice the tax-inclusive unit budget (always put), and
                    // jrx_mataxinclusive the tax-inclusive budget. Fields ending in hs go to the
                    // inctax ceiling key, and those ending in nohs to the plain ceiling key.
                    if(eachMaterialentity.getBigDecimal("jrx_nounitprice")!=null){
                        hashMap2.put("unitprice",eachMaterialentity.getBigDecimal("jrx_nounitprice"));
                    }
                    if(eachMaterialentity.getBigDecimal("jrx_budgetamount")!=null){
                        hashMap2.put("yusuanprice",eachMaterialentity.getBigDecimal("jrx_budgetamount"));
                    }
                    hashMap2.put("yusuanunitpriceinctax",eachMaterialentity.getBigDecimal("jrx_unitprice"));
                    if(eachMaterialentity.getBigDecimal("jrx_mataxinclusive")!=null){
                        hashMap2.put("yusuanpriceinctax",eachMaterialentity.getBigDecimal("jrx_mataxinclusive"));
                    }
                    hashMap2.put("zuigaoxianjiainctax",eachMaterialentity.getBigDecimal("jrx_ceilingpricehs"));
                    hashMap2.put("specifications",eachMaterialentity.getString("jrx_model"));
                    hashMap2.put("zuigaoxianjia",eachMaterialentity.getBigDecimal("jrx_ceilingpricenohs"));
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap2.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap2);
                    }
                    // The delivery date is taken from the bill, not the row, so every line record
                    // of a bill shares it when it is set. It is formatted like submitdate.
                    Date jrx_finishtime = eachDate.getDate("jrx_finishtime");
                    if(jrx_finishtime!=null){
                        hashMap2.put("jiaohuodate",formatToDateTimeString(jrx_finishtime));
                    }
                    // Line records carry the fixed status 2, unlike the header's 1 or 4.
                    hashMap2.put("statuscode","2");
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("reqmakerguid",number);
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap2.put("currency",currencytype);
                    }
                    hashMap2.put("auditstatus","3");

                    // The relation record reuses the row key and bill key of its paired line
                    // record, so the two records describe the same entry row.
                    hashMap3.put("dataType","RELATIONPURCHASEREQ");
                    hashMap3.put("isadd",isUpdate);
                    hashMap3.put("rowguid",eachMaterialentity.getPkValue().toString());
                    hashMap3.put("applyguid",eachDate.getPkValue());
                    // Unit and worker are chosen with the same rule as the header, so every
                    // relation record matches the header's values.
                    if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
                        hashMap3.put("cgworkunitguid","0152");
                        hashMap3.put("cgworkunitname"," 物流公司");
                        if(crrcpersion!=null){
                            ILocaleString name = crrcpersion.getLocaleString("name");
                            hashMap3.put("cgworkername",name.getLocaleValue_zh_CN());
                            hashMap3.put("cgworkerguid",crrcpersion.getString("number"));
                        }
                    } else {
                        if(findingprogrammer!=null){
                            SchemeAssignment(findingprogrammer, hashMap3, accountNumber);
                        }
                    }

                    if("A".equals(yijicaigou)){
                        hashMap3.put("reqstatus","4");
                    }else{
                        hashMap3.put("reqstatus","1");
                    }
                    if(StringUtils.isNotEmpty(combofield)){
                        if(combofield.equals("A")){
                            hashMap3.put("htsigningtype","01");
                        }
                        if(combofield.equals("B")){
                            hashMap3.put("htsigningtype","02");
                        }
                    }

                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap3.put("currency",currencytype);
                    }


                    // Bill number and name are copied as they are, even when empty, unlike the
                    // header, which drops empty values.
                    hashMap3.put("applyno",eachDate.getString("billno"));
                    hashMap3.put("applyname",eachDate.getString("jrx_purreqbillname"));
                    // isyuzhaobiao is copied raw. iswuzicaigou becomes 1 for A and 0 for any other
                    // non-empty value, and is absent when the field is empty.
                    hashMap3.put("isyuzhaobiao",eachMaterialentity.getString("jrx_wzzhaobiao"));
                    String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
                    if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                        if(fwxiaomucaigou.equals("A")){
                            hashMap3.put("iswuzicaigou","1");
                        }else{
                            hashMap3.put("iswuzicaigou","0");
                        }
                    }
                    // With no project, projectno and projectname are empty strings. Otherwise
                    // projectno is the project number read as an object and projectname its
                    // Chinese-locale name.
                    hashMap3.put("projectno",eachMaterialentity.getDynamicObject("jrx_materialpj")==null?"":eachMaterialentity.getDynamicObject("jrx_materialpj").get("number"));
                    hashMap3.put("projectname",eachMaterialentity.getDynamicObject("jrx_materialpj")==null?"":eachMaterialentity.getDynamicObject("jrx_materialpj").getLocaleString("name").getLocaleValue_zh_CN());
                    // reqsubmittername uses the creator's plain name value, while sbr_name below
                    // uses the Chinese locale value of the same field.
                    hashMap3.put("reqsubmittername",creator.getString("name"));
                    hashMap3.put("reqsubmitter",creator.getString("number"));
                    // prcompany depends only on the account number: 0172 for one named account and
                    // 0155 for all others.
                    if("comic-sk".equals(accountNumber)){
                        hashMap3.put("prcompany","0172");
                    }else {
                        hashMap3.put("prcompany","0155");
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap3.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap3.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap3.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap3);
                    }
                    hashMap3.put("auditstatus","3");
                    // platformname and businesssector come from the row, and yewutypecode from the
                    // bill's jrx_testone. Each is added only when non-empty.
                    if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))){
                        hashMap3.put("platformname",eachMaterialentity.getString("jrx_platform"));
                    }
                    if(StringUtils.isNotEmpty(eachDate.getString("jrx_testone"))){
                        hashMap3.put("yewutypecode",eachDate.getString("jrx_testone"));
                    }
                    if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))){
                        hashMap3.put("businesssector",eachMaterialentity.getString("jrx_combofield4"));
                    }
                    // Each row adds its pair in line-then-relation order, following the row order
                    // of the collection.
                    arrayList2.add(hashMap2);
                    arrayList2.add(hashMap3);
                }
            }
        }
        // Type B sends only server rows. Their columns carry a 1 suffix or an fw prefix, but the
        // keys sent match the material records.
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("B")) {
                DynamicObjectCollection serverentity = eachDate.getDynamicObjectCollection("jrx_serverentity");
                for (DynamicObject eachServerentity : serverentity) {
                    Map<Object, Object> hashMap2 = new HashMap<>();
                    Map<Object, Object> hashMap3 = new HashMap<>();
                    hashMap2.put("dataType","PRLINEITEM");
                    hashMap2.put("isadd",isUpdate);
                    hashMap2.put("rowguid",eachServerentity.getPkValue().toString());
                    hashMap2.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap2.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    // jrx_standardmaterial decides isproduct. jrx_reqservertxt supplies the
                    // product name or the virtual code text, and jrx_model1 the model.
                    DynamicObject standardmaterial = eachServerentity.getDynamicObject("jrx_standardmaterial");
                    if(standardmaterial!=null){
                        hashMap2.put("isproduct","1");
                        hashMap2.put("productcode",standardmaterial.getString("number"));
                        hashMap2.put("yqproductcode",standardmaterial.getString("number"));
                        if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_reqservertxt"))){
                            hashMap2.put("productname",eachServerentity.getString("jrx_reqservertxt"));
                        }
                        if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_model1"))){
                            hashMap2.put("yqproductname",eachServerentity.getString("jrx_model1"));
                        }
                    }else {
                        hashMap2.put("isproduct","0");
                        hashMap2.put("vitualproductcode",eachServerentity.getString("jrx_vitualcode"));
                        hashMap2.put("vitualproductcodetext",eachServerentity.getString("jrx_reqservertxt"));
                    }
                    hashMap2.put("num",eachServerentity.getBigDecimal("jrx_qty1"));
                    DynamicObject jrx_measureunit1 = eachServerentity.getDynamicObject("jrx_measureunit1");
                    if(jrx_measureunit1!=null){
                        hashMap2.put("jiliangunit",jrx_measureunit1.getString("number"));
                    }
                    DynamicObject setaxrate = eachServerentity.getDynamicObject("jrx_setaxrate");
                    if(setaxrate!=null){
                        BigDecimal bigDecimal = setaxrate.getBigDecimal("taxrate");
                        hashMap2.put("taxrate",bigDecimal);
                    }
                    if(eachServerentity.getBigDecimal("jrx_nounitprice1")!=null){
                        hashMap2.put("unitprice",eachServerentity.getBigDecimal("jrx_nounitprice1"));
                    }
                    if(eachServerentity.getBigDecimal("jrx_budgetseramount")!=null){
                        hashMap2.put("yusuanprice",eachServerentity.getBigDecimal("jrx_budgetseramount"));
                    }
                    hashMap2.put("yusuanunitpriceinctax",eachServerentity.getBigDecimal("jrx_unitprice1"));
                    if(eachServerentity.getBigDecimal("jrx_setaxinclusive")!=null){
                        hashMap2.put("yusuanpriceinctax",eachServerentity.getBigDecimal("jrx_setaxinclusive"));
                    }
                    hashMap2.put("zuigaoxianjiainctax",eachServerentity.getBigDecimal("jrx_fwceilingpricehs"));
                    // In this branch specifications is put only when the model is non-null, so the
                    // key can be missing.
                    if(eachServerentity.getString("jrx_model1")!=null){
                        hashMap2.put("specifications",eachServerentity.getString("jrx_model1"));
                    }
                    hashMap2.put("zuigaoxianjia",eachServerentity.getBigDecimal("jrx_fwceilingpricenohs"));
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap2.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap2);
                    }
                    if(eachServerentity.getDynamicObject("jrx_samplecategory")!=null){
                        hashMap2.put("productcommodityguid",eachServerentity.getDynamicObject("jrx_samplecategory").getString("number"));
                        hashMap2.put("productcommodity",eachServerentity.getDynamicObject("jrx_samplecategory").getString("name"));
                    }
                    if(eachServerentity.getBigDecimal("jrx_qty1")!=null){
                        hashMap2.put("caigounum",eachServerentity.getBigDecimal("jrx_qty1"));
                    }
                    hashMap2.put("unit",1);
                    // The delivery date is taken from the bill header, so every row of the bill
                    // gets the same formatted value when it is set.
                    Date jrx_finishtime = eachDate.getDate("jrx_finishtime");
                    if(jrx_finishtime!=null){
                        hashMap2.put("jiaohuodate",formatToDateTimeString(jrx_finishtime));
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("reqmakerguid",number);
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap2.put("currency",currencytype);
                    }
                    hashMap2.put("auditstatus","3");
                    hashMap2.put("statuscode","2");

                    hashMap3.put("dataType","RELATIONPURCHASEREQ");
                    hashMap3.put("isadd",isUpdate);
                    hashMap3.put("rowguid",eachServerentity.getPkValue().toString());
                    hashMap3.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
                        hashMap3.put("cgworkunitguid","0152");
                        hashMap3.put("cgworkunitname"," 物流公司");
                        if(crrcpersion!=null){
                            ILocaleString name = crrcpersion.getLocaleString("name");
                            hashMap3.put("cgworkername",name.getLocaleValue_zh_CN());
                            hashMap3.put("cgworkerguid",crrcpersion.getString("number"));
                        }
                    } else {
                        if(findingprogrammer!=null){
                            SchemeAssignment(findingprogrammer, hashMap3, accountNumber);
                        }
                    }
                    if("A".equals(yijicaigou)){
                        hashMap3.put("reqstatus","4");
                    }else{
                        hashMap3.put("reqstatus","1");
                    }
                    if(StringUtils.isNotEmpty(combofield)){
                        if(combofield.equals("A")){
                            hashMap3.put("htsigningtype","01");
                        }
                        if(combofield.equals("B")){
                            hashMap3.put("htsigningtype","02");
                        }
                    }

                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap3.put("currency",currencytype);
                    }
                    hashMap3.put("applyno",eachDate.getString("billno"));
                    hashMap3.put("applyname",eachDate.getString("jrx_purreqbillname"));
                    hashMap3.put("isyuzhaobiao",eachServerentity.getString("jrx_fwzhaobiao"));
                    String fwxiaomucaigou = eachServerentity.getString("jrx_fwxiaomucaigou");
                    if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                        if(fwxiaomucaigou.equals("A")){
                            hashMap3.put("iswuzicaigou","1");
                        }else{
                            hashMap3.put("iswuzicaigou","0");
                        }
                    }
                    // The project comes from jrx_serverpj, with empty strings when it is unset.
                    hashMap3.put("projectno",eachServerentity.getDynamicObject("jrx_serverpj")==null?"":eachServerentity.getDynamicObject("jrx_serverpj").get("number"));
                    hashMap3.put("projectname",eachServerentity.getDynamicObject("jrx_serverpj")==null?"":eachServerentity.getDynamicObject("jrx_serverpj").getLocaleString("name").getLocaleValue_zh_CN());
                    hashMap3.put("reqsubmittername",creator.getString("name"));
                    hashMap3.put("reqsubmitter",creator.getString("number"));
                    if("comic-sk".equals(accountNumber)){
                        hashMap3.put("prcompany","0172");
                    }else {
                        hashMap3.put("prcompany","0155");
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap3.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap3.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap3.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap3);
                    }
                    hashMap3.put("auditstatus","3");

                    // For server rows, platformname comes from jrx_platformnum and businesssector
                    // from jrx_combofield5.
                    if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_platformnum"))){
                        hashMap3.put("platformname",eachServerentity.getString("jrx_platformnum"));
                    }
                    if(StringUtils.isNotEmpty(eachDate.getString("jrx_testone"))){
                        hashMap3.put("yewutypecode",eachDate.getString("jrx_testone"));
                    }
                    if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_combofield5"))){
                        hashMap3.put("businesssector",eachServerentity.getString("jrx_combofield5"));
                    }
                    arrayList2.add(hashMap2);
                    arrayList2.add(hashMap3);
                }
            }
        }
        // Type C sends both collections: all material pairs first, then all server pairs. In this
        // branch both maps get caigoutype in one step, and since purtype is C the value is 4.
        if(StringUtils.isNotEmpty(purtype) ){
            if(purtype.equals("C")) {
                DynamicObjectCollection materialentity = eachDate.getDynamicObjectCollection("jrx_materialentity");
                for (DynamicObject eachMaterialentity : materialentity) {
                    Map<Object, Object> hashMap2 = new HashMap<>();
                    Map<Object, Object> hashMap3 = new HashMap<>();
                    hashMap2.put("dataType","PRLINEITEM");
                    hashMap2.put("isadd",isUpdate);
                    hashMap2.put("rowguid",eachMaterialentity.getPkValue().toString());
                    hashMap2.put("applyguid",eachDate.getPkValue());
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap2.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap2.put("caigoutype","4");
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap2.put("caigoutype","2");
                            hashMap3.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap2.put("caigoutype","4");
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    hashMap2.put("num",eachMaterialentity.getBigDecimal("jrx_qty"));
                    DynamicObject jrx_measureunit = eachMaterialentity.getDynamicObject("jrx_measureunit");
                    if(jrx_measureunit!=null){
                        hashMap2.put("jiliangunit",jrx_measureunit.getString("number"));
                    }
                    DynamicObject setaxrate = eachMaterialentity.getDynamicObject("jrx_mataxrate");
                    if(setaxrate!=null){
                        BigDecimal bigDecimal = setaxrate.getBigDecimal("taxrate");
                        hashMap2.put("taxrate",bigDecimal);
                    }
                    if(eachMaterialentity.getBigDecimal("jrx_nounitprice")!=null){
                        hashMap2.put("unitprice",eachMaterialentity.getBigDecimal("jrx_nounitprice"));
                    }
                    if(eachMaterialentity.getBigDecimal("jrx_budgetamount")!=null){
                        hashMap2.put("yusuanprice",eachMaterialentity.getBigDecimal("jrx_budgetamount"));
                    }
                    hashMap2.put("yusuanunitpriceinctax",eachMaterialentity.getBigDecimal("jrx_unitprice"));
                    if(eachMaterialentity.getBigDecimal("jrx_mataxinclusive")!=null){
                        hashMap2.put("yusuanpriceinctax",eachMaterialentity.getBigDecimal("jrx_mataxinclusive"));
                    }
                    hashMap2.put("zuigaoxianjiainctax",eachMaterialentity.getBigDecimal("jrx_ceilingpricehs"));
                    hashMap2.put("specifications",eachMaterialentity.getString("jrx_model"));
                    hashMap2.put("zuigaoxianjia",eachMaterialentity.getBigDecimal("jrx_ceilingpricenohs"));
                    DynamicObject standardmaterial1 = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
                    if(standardmaterial1!=null){
                        hashMap2.put("isproduct","1");
                        hashMap2.put("productcode",standardmaterial1.getString("number"));
                        hashMap2.put("yqproductcode",standardmaterial1.getString("number"));
                        if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_materialname"))){
                            hashMap2.put("productname",eachMaterialentity.getString("jrx_materialname"));
                        }
                        if( StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))){
                            hashMap2.put("yqproductname",eachMaterialentity.getString("jrx_model"));
                        }
                    }else {
                        hashMap2.put("isproduct","0");
                        hashMap2.put("vitualproductcode",eachMaterialentity.getString("jrx_vitualproductcode"));
                        hashMap2.put("vitualproductcodetext",eachMaterialentity.getString("jrx_materialname"));
                    }
                    // Here both commodity keys are always present and empty when the row has no
                    // category.
                    hashMap2.put("productcommodityguid",eachMaterialentity.getDynamicObject("jrx_sypinglei")==null?"":eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                    hashMap2.put("productcommodity",eachMaterialentity.getDynamicObject("jrx_sypinglei")==null?"":eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
                    // caigounum is put even when the quantity is null, and unit is the string "1".
                    hashMap2.put("caigounum",eachMaterialentity.getBigDecimal("jrx_qty"));
                    hashMap2.put("unit","1");
                    Date jrx_finishtime = eachDate.getDate("jrx_finishtime");
                    if(jrx_finishtime!=null){
                        hashMap2.put("jiaohuodate",formatToDateTimeString(jrx_finishtime));
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("reqmakerguid",number);
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap2);
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap2.put("currency",currencytype);
                    }
                    hashMap2.put("auditstatus","3");
                    hashMap2.put("statuscode","2");

                    hashMap3.put("dataType","RELATIONPURCHASEREQ");
                    hashMap3.put("isadd",isUpdate);
                    hashMap3.put("rowguid",eachMaterialentity.getPkValue().toString());
                    hashMap3.put("applyguid",eachDate.getPkValue());
                    // Signing type and unit come first in this branch, but the order of puts has
                    // no effect on the resulting HashMap.
                    if(StringUtils.isNotEmpty(combofield)){
                        if(combofield.equals("A")){
                            hashMap3.put("htsigningtype","01");
                        }
                        if(combofield.equals("B")){
                            hashMap3.put("htsigningtype","02");
                        }
                    }
                    if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
                        hashMap3.put("cgworkunitguid","0152");
                        hashMap3.put("cgworkunitname"," 物流公司");
                        if(crrcpersion!=null){
                            ILocaleString name = crrcpersion.getLocaleString("name");
                            hashMap3.put("cgworkername",name.getLocaleValue_zh_CN());
                            hashMap3.put("cgworkerguid",crrcpersion.getString("number"));
                        }
                    } else {
                        if(findingprogrammer!=null){
                            SchemeAssignment(findingprogrammer, hashMap3, accountNumber);
                        }
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap3.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap3.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap3);
                    }
                    if("A".equals(yijicaigou)){
                        hashMap3.put("reqstatus","4");
                    }else{
                        hashMap3.put("reqstatus","1");
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap3.put("currency",currencytype);
                    }
                    hashMap3.put("applyno",eachDate.getString("billno"));
                    hashMap3.put("applyname",eachDate.getString("jrx_purreqbillname"));
                    hashMap3.put("isyuzhaobiao",eachMaterialentity.getString("jrx_wzzhaobiao"));
                    String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
                    if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                        if(fwxiaomucaigou.equals("A")){
                            hashMap3.put("iswuzicaigou","1");
                        }else{
                            hashMap3.put("iswuzicaigou","0");
                        }
                    }
                    // This branch reads the project number with getString, so projectno is text
                    // here.
                    hashMap3.put("projectno",eachMaterialentity.getDynamicObject("jrx_materialpj")==null?"":eachMaterialentity.getDynamicObject("jrx_materialpj").getString("number"));
                    hashMap3.put("projectname",eachMaterialentity.getDynamicObject("jrx_materialpj")==null?"":eachMaterialentity.getDynamicObject("jrx_materialpj").getLocaleString("name").getLocaleValue_zh_CN());
                    hashMap3.put("reqsubmittername",creator.getString("name"));
                    hashMap3.put("reqsubmitter",creator.getString("number"));
                    if("comic-sk".equals(accountNumber)){
                        hashMap3.put("prcompany","0172");
                    }else {
                        hashMap3.put("prcompany","0155");
                    }
                    hashMap3.put("auditstatus","3");
                    if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))){
                        hashMap3.put("platformname",eachMaterialentity.getString("jrx_platform"));
                    }
                    if(StringUtils.isNotEmpty(eachDate.getString("jrx_testone"))){
                        hashMap3.put("yewutypecode",eachDate.getString("jrx_testone"));
                    }
                    if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))){
                        hashMap3.put("businesssector",eachMaterialentity.getString("jrx_combofield4"));
                    }
                    arrayList2.add(hashMap2);
                    arrayList2.add(hashMap3);
                }
                // Server rows of a type-C bill; each builds the same pair as in the B branch,
                // after every material pair.
                DynamicObjectCollection serverentity = eachDate.getDynamicObjectCollection("jrx_serverentity");
                for (DynamicObject eachServerentity : serverentity) {
                    Map<Object, Object> hashMap2 = new HashMap<>();
                    Map<Object, Object> hashMap3 = new HashMap<>();
                    hashMap2.put("dataType","PRLINEITEM");
                    hashMap2.put("isadd",isUpdate);
                    hashMap2.put("rowguid",eachServerentity.getPkValue().toString());
                    hashMap2.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap2.put("caigoutype","4");
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap2.put("caigoutype","2");
                            hashMap3.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap2.put("caigoutype","4");
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    hashMap2.put("num",eachServerentity.getBigDecimal("jrx_qty1"));
                    DynamicObject jrx_measureunit1 = eachServerentity.getDynamicObject("jrx_measureunit1");
                    if(jrx_measureunit1!=null){
                        hashMap2.put("jiliangunit",jrx_measureunit1.getString("number"));
                    }
                    DynamicObject setaxrate = eachServerentity.getDynamicObject("jrx_setaxrate");
                    if(setaxrate!=null){
                        BigDecimal bigDecimal = setaxrate.getBigDecimal("taxrate");
                        hashMap2.put("taxrate",bigDecimal);
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap2.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap2);
                    }
                    if(eachServerentity.getBigDecimal("jrx_nounitprice1")!=null){
                        hashMap2.put("unitprice",eachServerentity.getBigDecimal("jrx_nounitprice1"));
                    }
                    if(eachServerentity.getBigDecimal("jrx_budgetseramount")!=null){
                        hashMap2.put("yusuanprice",eachServerentity.getBigDecimal("jrx_budgetseramount"));
                    }
                    hashMap2.put("yusuanunitpriceinctax",eachServerentity.getBigDecimal("jrx_unitprice1"));
                    if(eachServerentity.getBigDecimal("jrx_setaxinclusive")!=null){
                        hashMap2.put("yusuanpriceinctax",eachServerentity.getBigDecimal("jrx_setaxinclusive"));
                    }
                    hashMap2.put("zuigaoxianjiainctax",eachServerentity.getBigDecimal("jrx_fwceilingpricehs"));
                    if(eachServerentity.getString("jrx_model1")!=null){
                        hashMap2.put("specifications",eachServerentity.getString("jrx_model1"));
                    }
                    hashMap2.put("zuigaoxianjia",eachServerentity.getBigDecimal("jrx_fwceilingpricenohs"));
                    DynamicObject standardmaterial = eachServerentity.getDynamicObject("jrx_standardmaterial");
                    if(standardmaterial!=null){
                        hashMap2.put("isproduct","1");
                        hashMap2.put("productcode",standardmaterial.getString("number"));
                        hashMap2.put("yqproductcode",standardmaterial.getString("number"));
                        if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_reqservertxt"))){
                            hashMap2.put("productname",eachServerentity.getString("jrx_reqservertxt"));
                        }
                        if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_model1"))){
                            hashMap2.put("yqproductname",eachServerentity.getString("jrx_model1"));
                        }
                    }else {
                        hashMap2.put("isproduct","0");
                        hashMap2.put("vitualproductcode",eachServerentity.getString("jrx_vitualcode"));
                        hashMap2.put("vitualproductcodetext",eachServerentity.getString("jrx_reqservertxt"));
                    }
                    // As in the material loop of this branch, the commodity keys are always
                    // present, with empty strings when there is no category.
                    hashMap2.put("productcommodityguid",eachServerentity.getDynamicObject("jrx_samplecategory")==null?"":eachServerentity.getDynamicObject("jrx_samplecategory").getString("number"));
                    hashMap2.put("productcommodity",eachServerentity.getDynamicObject("jrx_samplecategory")==null?"":eachServerentity.getDynamicObject("jrx_samplecategory").getString("name"));
                    hashMap2.put("caigounum",eachServerentity.getBigDecimal("jrx_qty1"));
                    hashMap2.put("unit","1");
                    Date jrx_finishtime = eachDate.getDate("jrx_finishtime");
                    if(jrx_finishtime!=null){
                        hashMap2.put("jiaohuodate",formatToDateTimeString(jrx_finishtime));
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("reqmakerguid",number);
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap2.put("currency",currencytype);
                    }
                    hashMap2.put("auditstatus","3");
                    hashMap2.put("statuscode","2");

                    hashMap3.put("dataType","RELATIONPURCHASEREQ");
                    hashMap3.put("isadd",isUpdate);
                    hashMap3.put("rowguid",eachServerentity.getPkValue().toString());
                    hashMap3.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(combofield)){
                        if(combofield.equals("A")){
                            hashMap3.put("htsigningtype","01");
                        }
                        if(combofield.equals("B")){
                            hashMap3.put("htsigningtype","02");
                        }
                    }
                    if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
                        hashMap3.put("cgworkunitguid","0152");
                        hashMap3.put("cgworkunitname"," 物流公司");
                        if(crrcpersion!=null){
                            ILocaleString name = crrcpersion.getLocaleString("name");
                            hashMap3.put("cgworkername",name.getLocaleValue_zh_CN());
                            hashMap3.put("cgworkerguid",crrcpersion.getString("number"));
                        }
                    } else {
                        if(findingprogrammer!=null){
                            SchemeAssignment(findingprogrammer, hashMap3, accountNumber);
                        }
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap3.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap3.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap3);
                    }

                    if("A".equals(yijicaigou)){
                        hashMap3.put("reqstatus","4");
                    }else{
                        hashMap3.put("reqstatus","1");
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap3.put("currency",currencytype);
                    }
                    hashMap3.put("applyno",eachDate.getString("billno"));
                    hashMap3.put("applyname",eachDate.getString("jrx_purreqbillname"));
                    hashMap3.put("isyuzhaobiao",eachServerentity.getString("jrx_fwzhaobiao"));
                    String fwxiaomucaigou = eachServerentity.getString("jrx_fwxiaomucaigou");
                    if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                        if(fwxiaomucaigou.equals("A")){
                            hashMap3.put("iswuzicaigou","1");
                        }else{
                            hashMap3.put("iswuzicaigou","0");
                        }
                    }
                    hashMap3.put("projectno",eachServerentity.getString("jrx_serverpj")==null?"":eachServerentity.getDynamicObject("jrx_serverpj").get("number"));
                    hashMap3.put("projectname",eachServerentity.getDynamicObject("jrx_serverpj")==null?"":eachServerentity.getDynamicObject("jrx_serverpj").getLocaleString("name").getLocaleValue_zh_CN());
                    hashMap3.put("reqsubmittername",creator.getString("name"));
                    hashMap3.put("reqsubmitter",creator.getString("number"));
                    if("comic-sk".equals(accountNumber)){
                        hashMap3.put("prcompany","0172");
                    }else {
                        hashMap3.put("prcompany","0155");
                    }
                    hashMap3.put("auditstatus","3");
                    if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_platformnum"))){
                        hashMap3.put("platformname",eachServerentity.getString("jrx_platformnum"));
                    }
                    if(StringUtils.isNotEmpty(eachDate.getString("jrx_testone"))){
                        hashMap3.put("yewutypecode",eachDate.getString("jrx_testone"));
                    }
                    if(StringUtils.isNotEmpty(eachServerentity.getString("jrx_combofield5"))){
                        hashMap3.put("businesssector",eachServerentity.getString("jrx_combofield5"));
                    }
                    arrayList2.add(hashMap2);
                    arrayList2.add(hashMap3);
                }

            }
        }
        // Type D is the only branch that sends work rows and the only one whose line records get
        // caigoutype 3.
        if(StringUtils.isNotEmpty(purtype)){
            if(purtype.equals("D")) {
                DynamicObjectCollection workentry = eachDate.getDynamicObjectCollection("jrx_workentry");
                for (DynamicObject eachWorkentity : workentry) {
                    Map<Object, Object> hashMap2 = new HashMap<>();
                    Map<Object, Object> hashMap3 = new HashMap<>();
                    hashMap2.put("dataType","PRLINEITEM");
                    hashMap2.put("isadd",isUpdate);
                    hashMap2.put("rowguid",eachWorkentity.getPkValue().toString());
                    hashMap2.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap2.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap2.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("D")) {
                            hashMap2.put("caigoutype","3");
                        }
                    }
                    // jrx_workmaterial decides isproduct. jrx_workname gives the name or the
                    // virtual text, jrx_workmodel the model, and jrx_gcvitualcode the virtual
                    // code.
                    DynamicObject standardmaterial1 = eachWorkentity.getDynamicObject("jrx_workmaterial");
                    if(standardmaterial1!=null){
                        hashMap2.put("isproduct","1");
                        hashMap2.put("productcode",standardmaterial1.getString("number"));
                        hashMap2.put("yqproductcode",standardmaterial1.getString("number"));
                        if(StringUtils.isNotEmpty(eachWorkentity.getString("jrx_workname"))){
                            hashMap2.put("productname",eachWorkentity.getString("jrx_workname"));
                        }
                        if(StringUtils.isNotEmpty(eachWorkentity.getString("jrx_workmodel"))){
                            hashMap2.put("yqproductname",eachWorkentity.getString("jrx_workmodel"));
                        }
                    }else {
                        hashMap2.put("isproduct","0");
                        hashMap2.put("vitualproductcode",eachWorkentity.getString("jrx_gcvitualcode"));
                        hashMap2.put("vitualproductcodetext",eachWorkentity.getString("jrx_workname"));
                    }
                    // The category comes from jrx_categorywork and is added only when it is set.
                    if(eachWorkentity.getDynamicObject("jrx_categorywork")!=null){
                        hashMap2.put("productcommodityguid",eachWorkentity.getDynamicObject("jrx_categorywork").getString("number"));
                        hashMap2.put("productcommodity",eachWorkentity.getDynamicObject("jrx_categorywork").getString("name"));
                    }
                    if(eachWorkentity.getBigDecimal("jrx_workqty")!=null){
                        hashMap2.put("caigounum",eachWorkentity.getBigDecimal("jrx_workqty"));
                    }
                    hashMap2.put("unit",1);
                    hashMap2.put("num",eachWorkentity.getBigDecimal("jrx_workqty"));
                    DynamicObject jrx_measureunit = eachWorkentity.getDynamicObject("jrx_workmeasure");
                    if(jrx_measureunit!=null){
                        hashMap2.put("jiliangunit",jrx_measureunit.getString("number"));
                    }
                    DynamicObject setaxrate = eachWorkentity.getDynamicObject("jrx_worktaxrate");
                    if(setaxrate!=null){
                        BigDecimal bigDecimal = setaxrate.getBigDecimal("taxrate");
                        hashMap2.put("taxrate",bigDecimal);
                    }
                    // Work prices come from the gc-prefixed columns, with the same key mapping as
                    // the material rows.
                    if(eachWorkentity.getBigDecimal("jrx_gcnounitprice")!=null){
                        hashMap2.put("unitprice",eachWorkentity.getBigDecimal("jrx_gcnounitprice"));
                    }
                    if(eachWorkentity.getBigDecimal("jrx_gcbudgetseramount")!=null){
                        hashMap2.put("yusuanprice",eachWorkentity.getBigDecimal("jrx_gcbudgetseramount"));
                    }
                    hashMap2.put("yusuanunitpriceinctax",eachWorkentity.getBigDecimal("jrx_gcunitprice"));
                    if(eachWorkentity.getBigDecimal("jrx_gctaxinclusive")!=null){
                        hashMap2.put("yusuanpriceinctax",eachWorkentity.getBigDecimal("jrx_gctaxinclusive"));
                    }
                    hashMap2.put("zuigaoxianjiainctax",eachWorkentity.getBigDecimal("jrx_gcceilingpricehs"));
                    hashMap2.put("specifications",eachWorkentity.getString("jrx_workmodel"));
                    hashMap2.put("zuigaoxianjia",eachWorkentity.getBigDecimal("jrx_gcceilingpricenohs"));
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap2.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap2);
                    }
                    Date jrx_finishtime = eachDate.getDate("jrx_finishtime");
                    if(jrx_finishtime!=null){
                        hashMap2.put("jiaohuodate",formatToDateTimeString(jrx_finishtime));
                    }
                    hashMap2.put("statuscode","2");
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap2.put("reqmakerguid",number);
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap2.put("currency",currencytype);
                    }
                    hashMap2.put("auditstatus","3");

                    hashMap3.put("dataType","RELATIONPURCHASEREQ");
                    hashMap3.put("isadd",isUpdate);
                    hashMap3.put("rowguid",eachWorkentity.getPkValue().toString());
                    hashMap3.put("applyguid",eachDate.getPkValue());
                    if(StringUtils.isNotEmpty(procurementlevel) && "A".equals(procurementlevel)){
                        hashMap3.put("cgworkunitguid","0152");
                        hashMap3.put("cgworkunitname"," 物流公司");
                        if(crrcpersion!=null){
                            ILocaleString name = crrcpersion.getLocaleString("name");
                            hashMap3.put("cgworkername",name.getLocaleValue_zh_CN());
                            hashMap3.put("cgworkerguid",crrcpersion.getString("number"));
                        }
                    } else {
                        if(findingprogrammer!=null){
                            SchemeAssignment(findingprogrammer, hashMap3, accountNumber);
                        }
                    }

                    if("A".equals(yijicaigou)){
                        hashMap3.put("reqstatus","4");
                    }else{
                        hashMap3.put("reqstatus","1");
                    }
                    if(StringUtils.isNotEmpty(combofield)){
                        if(combofield.equals("A")){
                            hashMap3.put("htsigningtype","01");
                        }
                        if(combofield.equals("B")){
                            hashMap3.put("htsigningtype","02");
                        }
                    }
                    if(StringUtils.isNotEmpty(currencytype)){
                        hashMap3.put("currency",currencytype);
                    }

                    hashMap3.put("applyno",eachDate.getString("billno"));
                    hashMap3.put("applyname",eachDate.getString("jrx_purreqbillname"));
                    hashMap3.put("isyuzhaobiao",eachWorkentity.getString("jrx_gczhaobiao"));
                    String fwxiaomucaigou = eachWorkentity.getString("jrx_gcxiaomucaigou");
                    if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                        if(fwxiaomucaigou.equals("A")){
                            hashMap3.put("iswuzicaigou","1");
                        }else{
                            hashMap3.put("iswuzicaigou","0");
                        }
                    }
                    hashMap3.put("projectno",eachWorkentity.getDynamicObject("jrx_workpj")==null?"":eachWorkentity.getDynamicObject("jrx_workpj").get("number"));
                    hashMap3.put("projectname",eachWorkentity.getDynamicObject("jrx_workpj")==null?"":eachWorkentity.getDynamicObject("jrx_workpj").getLocaleString("name").getLocaleValue_zh_CN());
                    hashMap3.put("reqsubmittername",creator.getString("name"));
                    hashMap3.put("reqsubmitter",creator.getString("number"));
                    if("comic-sk".equals(accountNumber)){
                        hashMap3.put("prcompany","0172");
                    }else {
                        hashMap3.put("prcompany","0155");
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("A")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if( purtype.equals("B")) {
                            hashMap3.put("caigoutype","2");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("C")) {
                            hashMap3.put("caigoutype","4");
                        }
                    }
                    if(StringUtils.isNotEmpty(purtype) ){
                        if(purtype.equals("D")) {
                            hashMap3.put("caigoutype","3");
                        }
                    }
                    if(creator!=null){
                        String number = creator.getString("number");
                        hashMap3.put("sbr_code",number);
                        ILocaleString name = creator.getLocaleString("name");
                        hashMap3.put("sbr_name",name.getLocaleValue_zh_CN());
                    }
                    if(object!=null){
                        orgAssignment(object, hashMap3);
                    }
                    hashMap3.put("auditstatus","3");
                    // For work rows, platformname comes from jrx_platformwork and businesssector
                    // from jrx_section.
                    if(StringUtils.isNotEmpty(eachWorkentity.getString("jrx_platformwork"))){
                        hashMap3.put("platformname",eachWorkentity.getString("jrx_platformwork"));
                    }
                    if(StringUtils.isNotEmpty(eachDate.getString("jrx_testone"))){
                        hashMap3.put("yewutypecode",eachDate.getString("jrx_testone"));
                    }
                    if(StringUtils.isNotEmpty(eachWorkentity.getString("jrx_section"))){
                        hashMap3.put("businesssector",eachWorkentity.getString("jrx_section"));
                    }
                    arrayList2.add(hashMap2);
                    arrayList2.add(hashMap3);
                }
            }

        }

        // One FILELIST record per uploaded file, added after all row pairs. The file id from the
        // upload becomes attachguid, and the bill key becomes clientguid.
        if(list!=null && list.size()>0){
            for (Map<String, String> stringStringMap : list) {
                Map<Object, Object> hashMap4 = new HashMap<>();
                hashMap4.put("dataType","FILELIST");
                hashMap4.put("attachguid",stringStringMap.get("fileguid"));
                hashMap4.put("attachname",stringStringMap.get("filename"));
                hashMap4.put("clientguid",eachDate.getPkValue());
                hashMap4.put("clienttype","PURCHASEAPPLY");
                String filename = stringStringMap.get("filename");
                // The content type is "application/" plus the text after the last dot. Example:
                // "plan.v2.pdf" splits into plan, v2 and pdf, giving application/pdf. A name with
                // no dot uses the whole name.
                String[] split = filename.split("\\.");
                String s = split[split.length - 1];
                hashMap4.put("contenttype","application/"+s);
                arrayList2.add(hashMap4);
            }
        }
        // data always holds exactly one header, and all rows and files sit under its childdata.
        hashMap.put("childdata",arrayList2);
        arrayList.add(hashMap);
        param.put("data",arrayList);
        return param;
    }
    private JSONObject TokenParameter(){
        JSONObject param =new JSONObject();
        param.put("key","YOUR_UPLOAD_TOKEN_KEY");
        return param;
    }
    private JSONObject fileParameter(String s){
        JSONObject param =new JSONObject();
        try {
            URL openurl = new URL(s);
            InputStream inputStream = openurl.openStream();
            param.put("crrcfile",inputStream);
        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    // 格式转换成时间
    public static String formatToDateTimeString(Date currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(currentTime);
    }
    /**
     * Fills the purchasing unit and worker from a person record. The unit comes from the
     * department on the person's first entryentity row, and the worker from the person's own name
     * and number. Callers pass a non-null person.
     */
    public void SchemeAssignment(DynamicObject findingprogrammer,Map<Object, Object> map,String accountNumber){
        DynamicObjectCollection entryentity = findingprogrammer.getDynamicObjectCollection("entryentity");
        if(entryentity!=null && entryentity.size()>0){
            // Only the first entry row's department is used. With no rows, or no department on
            // that row, no unit keys are written.
            DynamicObject dpt = entryentity.get(0).getDynamicObject("dpt");
            if(dpt!=null){
                // Finds a jrx_demandunit record whose name equals the department's name. A match
                // supplies the unit code; otherwise a fixed code chosen by account is used.
                QFilter qFilter2 =new QFilter("name", QCP.equals,dpt.getString("name"));
                DynamicObject one2 = BusinessDataServiceHelper.loadSingle("jrx_demandunit", qFilter2.toArray());
                // The account number picks both the fixed prefix added to the department name and
                // the fallback code. A matched record's number replaces the fallback, but the name
                // always keeps the prefix.
                if("comic-sk".equals(accountNumber)){
                    if(one2!=null){
                        map.put("cgworkunitguid",one2.getString("number"));
                        map.put("cgworkunitname","数科公司"+dpt.getString("name"));
                    }else{
                        map.put("cgworkunitguid","0172");
                        map.put("cgworkunitname","数科公司"+dpt.getString("name"));
                    }
                }else {
                    if(one2!=null){
                        map.put("cgworkunitguid",one2.getString("number"));
                        map.put("cgworkunitname","信息公司"+dpt.getString("name"));
                    }else{
                        map.put("cgworkunitguid","0155");
                        map.put("cgworkunitname","信息公司"+dpt.getString("name"));
                    }
                }

            }
        }
        // The worker keys are written whether or not a unit was found, and they overwrite any
        // worker set earlier in the map.
        ILocaleString name = findingprogrammer.getLocaleString("name");
        map.put("cgworkername",name.getLocaleValue_zh_CN());
        map.put("cgworkerguid",findingprogrammer.getString("number"));
    }
    /**
     * Adds the submitter's unit code and name from the jrx_demandunit record whose name equals the
     * org's name. With an empty org name or no match, the map is left unchanged.
     */
    public void orgAssignment(DynamicObject object,Map<Object, Object> map){
        if(StringUtils.isNotEmpty(object.getString("name"))){
            QFilter qFilter2 =new QFilter("name", QCP.equals,object.getString("name"));
            DynamicObject one2 = BusinessDataServiceHelper.loadSingle("jrx_demandunit", qFilter2.toArray());
            if(one2!=null){
                map.put("sbr_unitguid",one2.getString("number"));
                map.put("sbr_unitname",one2.getString("name"));
            }
        }

    }
    private static String getToken(CloseableHttpClient client) throws IOException {
        // 请求token
        HttpPost httpPostToken = new HttpPost(TOKENURL);
        // 设置请求头
        httpPostToken.setHeader("Connection", "keep-alive");
        httpPostToken.setHeader("Accept", "*/*");
        httpPostToken.setHeader("Accept-Encoding", "utf-8");
        // 设置请求头Body
        JSONObject jsonObject = new JSONObject();
        // The token service expects a JSON body carrying this fixed key.
        jsonObject.put("key", "YOUR_UPLOAD_TOKEN_KEY");
        StringEntity entity = new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        httpPostToken.setEntity(entity);
        HttpResponse responseToken = client.execute(httpPostToken);
        String tokenJson = EntityUtils.toString(responseToken.getEntity());
        // The token is read from the token field of the JSON reply. If the field is absent the
        // result is null, and that value is then sent in every slice's header.
        String token = JSONObject.parseObject(tokenJson).getString("token");
        // Only whether a token came back is logged, never its value.
        log.info("采购申请token"+(StringUtils.isNotEmpty(token) ? "已获取" : "为空"));
        return token;
    }
    /**
     * Sends one slice as a multipart POST. A file id in the reply is stored in attMap, and attMap
     * is appended to list. The HTTP status is checked only after that bookkeeping.
     */
    private static void uploadSlice(byte[] sliceBytes, String fileName, int totalSlices, int sliceIndex, CloseableHttpClient client, String token, Map<String, String> attMap,List<Map<String, String>> list) throws IOException {
        // 1. 构建分片数据（MultipartEntityBuilder）
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // 添加分片二进制数据
        builder.addBinaryBody(
                "crrcfile",
                sliceBytes,
                ContentType.APPLICATION_OCTET_STREAM,
                URLEncoder.encode(
                        fileName +
                                (totalSlices > 1 ? "_" + sliceIndex : ""),
                        "UTF-8"
                )
        );
        // 添加其他必填字段
        builder.addTextBody("filename",fileName,ContentType.create("text/plain", "UTF-8"));
        // The text parts give the unencoded name, the slice count and the zero-based index, so the
        // server can put the slices of one file back together.
        builder.addTextBody("totalSlices",String.valueOf(totalSlices),ContentType.create("text/plain", "UTF-8"));
        builder.addTextBody("sliceIndex",String.valueOf(sliceIndex),ContentType.create("text/plain", "UTF-8"));

        // 2. 创建请求
        HttpPost httpPost =new HttpPost(FILEURL);

        // 3. 设置请求头
        httpPost.setHeader("token", token);
        httpPost.setHeader("Connection", "keep-alive");
        httpPost.setHeader("Accept", "*/*");
        httpPost.setHeader("Accept-Encoding", "utf-8");
        // 4. 设置请求体（MultipartEntity）
        httpPost.setEntity(builder.build());

        // 5. 执行请求
        HttpResponse response = client.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        // Reading the whole body consumes the entity, which lets the same client reuse its
        // connection for the next slice.
        String responseBody = EntityUtils.toString(response.getEntity());
        // 6. 处理响应（status=200 表示成功）
        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        // attMap is shared by all slices of one file. Each slice whose reply has a fileguid
        // overwrites the stored id and appends the same map to list again. This happens before the
        // status check, so a non-200 reply that includes an id is still recorded.
        String fileguid = jsonObject.getString("fileguid");
        if(StringUtils.isNotEmpty(fileguid)){
        attMap.put("fileguid",fileguid);
        list.add(attMap);
     }
        if (statusCode == 200) {
            log.info("采购申请附件上传"+responseBody);
        } else {
            // A non-200 status fails with the raw reply body as the message. uploadFile's catch
            // then rewraps it.
            throw new KDBizException(responseBody);
        }
    }
    private static long getFileSizeFromUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        connection.connect();
        try {
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength == null) {
                throw new IOException("无法获取文件大小");
            }
            return Long.parseLong(contentLength);
        } finally {
            connection.disconnect();
        }
    }
    // 下载 URL 文件的指定范围
    private static byte[] readSliceFromUrl(String urlString, long start, int size) throws IOException {
        // Downloads at most size bytes of the file, starting at offset start, with an HTTP Range
        // request.
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // 设置 Range 头：bytes=start-end（包含 end 字节，因此需要计算结束值）
        String rangeHeader = "bytes=" + start + "-" + (start + size - 1);
        connection.setRequestProperty("Range", rangeHeader);
        connection.connect();
        try (InputStream inputStream = connection.getInputStream()) {
            // The buffer is sized for a full slice. The loop keeps reading because a single read
            // can return fewer bytes than asked, and it stops at the end of the stream.
            byte[] buffer = new byte[size];
            // 单次 read 可能读不满，循环读取直到读满或流结束
            int bytesRead = 0;
            int n;
            while (bytesRead < size && (n = inputStream.read(buffer, bytesRead, size - bytesRead)) != -1) {
                bytesRead += n;
            }
            // 最后一片可能不足，截取实际读取的字节
            if (bytesRead < size) {
                byte[] shortBuffer = new byte[bytesRead];
                System.arraycopy(buffer, 0, shortBuffer, 0, bytesRead);
                return shortBuffer;
            }
            return buffer;
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Uploads each attachment in turn and adds one entry per returned file id to list. Any
     * failure, for any attachment, ends the whole call with a KDBizException.
     */
    public static void uploadFile(List<Map<String,Object>> attachments,List<Map<String, String>> list) {
        try {
            // 遍历附件
            if(attachments!=null && attachments.size()>0){
                for (Map<String, Object> attachment : attachments) {
                    Map<String,String> attMap =new HashMap<>();
                    // Each attachment map must hold url, name and size. A missing key throws a
                    // NullPointerException, which the catch below turns into a KDBizException.
                    String fileUrl = attachment.get("url").toString();
                    String fileName = attachment.get("name").toString();
                    attMap.put("filename",fileName);
                    long fileSize = Long.parseLong(attachment.get("size").toString());
                    // 计算总分片数（向上取整）
                    int totalSlices = (int) Math.ceil((double) fileSize / SLICE_SIZE);

                    // 创建Java的HttpClient
                    try (CloseableHttpClient client = HttpClients.createDefault()) {
                        // 1. 先获取token（整个文件只需要一次）
                        String token = getToken(client);
                        // 2. 逐个分片上传
                        for (int i = 0; i < totalSlices; i++) {
                            // 计算当前分片的起始位置
                            long start = i * SLICE_SIZE;
                            // 读取当前分片
                            byte[] sliceBytes = readSliceFromUrl(fileUrl, start, SLICE_SIZE);
                            // 上传分片
                            uploadSlice(sliceBytes, fileName, totalSlices, i, client, token,attMap,list);
                        }
                    }
                }
            }
        }catch (Exception ex){
            // Any exception, including a KDBizException from uploadSlice, is replaced by a new
            // KDBizException carrying only its message. Files uploaded before the failure remain
            // in list, but endOperationTransaction never reaches its post.
            throw new KDBizException(ex.getMessage());
        }
    }
}
