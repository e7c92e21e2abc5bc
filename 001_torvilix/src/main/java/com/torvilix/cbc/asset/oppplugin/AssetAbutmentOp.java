/*
 * Pushes a fixed-asset purchase request bill to an external procurement service when the operation
 * with key abutment runs. A validator first warns when the bill's push state is already B. After
 * the operation's transaction, each bill whose jrx_abutment is A has its addresses read from
 * jrx_parammaintenance and its attachments from three panels uploaded in 1 MiB slices.
 * InputParameter then builds a JSON request from the header, the entry rows and the returned file
 * ids, and the request is posted to the service. The token and file addresses sit in static fields
 * that getToken and uploadSlice read, so they are set under a class lock right before uploadFile
 * runs. A bill whose push state is A or empty sends isadd 1 and is saved with state B; any other
 * state sends isadd 2.
 */
package com.torvilix.cbc.asset.oppplugin;

import com.alibaba.fastjson.JSONObject;
import com.torvilix.cbc.purreq.oppplugin.TFCostUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
 * 固资采购申请对接中车购
 */
public class AssetAbutmentOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(AssetAbutmentOp.class );
    /**
     * Token endpoint read by getToken; the uploads in endOperationTransaction read it while
     * holding the same class lock under which it is assigned.
     */
    private static String TOKENURL="";
    private static String FILEURL="";


    /**
     * 1024 * 1024 = 1048576 bytes; uploadFile splits each file into slices of this size, and
     * readSliceFromUrl requests one such byte range per call.
     */
    private static final int SLICE_SIZE = 1024 * 1024; // 固定切片大小为1M


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_abutment");
        fieldKeys.add("jrx_purtype");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_applydept");
        fieldKeys.add("jrx_assetpurreqname");
        fieldKeys.add("jrx_mulbasedatafield");
        fieldKeys.add("jrx_combofield1");
        fieldKeys.add("jrx_typeofpurchase");
        fieldKeys.add("jrx_currencytype");
        fieldKeys.add("jrx_procurement");
        fieldKeys.add("jrx_applier");
        fieldKeys.add("jrx_findingprogrammer");
        fieldKeys.add("jrx_crrcpersion");
        fieldKeys.add("jrx_findingprogrammer");
        fieldKeys.add("jrx_purreqbillname");
        fieldKeys.add("jrx_htqylx");
        fieldKeys.add("jrx_demandunit");
        fieldKeys.add("jrx_combofield9");
        fieldKeys.add("jrx_countryproject");
        fieldKeys.add("jrx_projectname");
        fieldKeys.add("jrx_datefield");
        fieldKeys.add("jrx_project");
        fieldKeys.add("jrx_sumamount");
        fieldKeys.add("jrx_pushstate");

        // The entry collection itself must be listed for the per-row loops in InputParameter, with
        // each row field listed below it.
        fieldKeys.add("jrx_assetpurreqentry");
        fieldKeys.add("jrx_assetpurreqentry.jrx_bzwlbm");
        fieldKeys.add("jrx_assetpurreqentry.jrx_jldw");
        fieldKeys.add("jrx_assetpurreqentry.jrx_taxrate");
        fieldKeys.add("jrx_assetpurreqentry.jrx_decimalfield");
        fieldKeys.add("jrx_assetpurreqentry.jrx_unitprice"); //含税单价
        fieldKeys.add("jrx_assetpurreqentry.jrx_ceilingpricehs"); //含税最高限价
        fieldKeys.add("jrx_assetpurreqentry.jrx_ceilingpricenohs"); //不含税最高限价
        fieldKeys.add("jrx_assetpurreqentry.jrx_model");
        fieldKeys.add("jrx_assetpurreqentry.jrx_assetname");
        fieldKeys.add("jrx_assetpurreqentry.jrx_baiozunmaterial");
        fieldKeys.add("jrx_assetpurreqentry.jrx_sypinglei");
        fieldKeys.add("jrx_assetpurreqentry.jrx_qty");
        fieldKeys.add("jrx_assetpurreqentry.jrx_model");
        fieldKeys.add("jrx_assetpurreqentry.jrx_wzxiaomucaigou");
        fieldKeys.add("jrx_assetpurreqentry.jrx_wzzhaobiao");
        fieldKeys.add("jrx_assetpurreqentry.jrx_platform");
        fieldKeys.add("jrx_assetpurreqentry.jrx_testone");
        fieldKeys.add("jrx_assetpurreqentry.jrx_combofield4");
        fieldKeys.add("jrx_assetpurreqentry.jrx_nounitprice");
        fieldKeys.add("jrx_assetpurreqentry.jrx_measureunit");
        fieldKeys.add("jrx_assetpurreqentry.jrx_amount");
        fieldKeys.add("jrx_assetpurreqentry.jrx_unamount");



    }
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //提示
        AbstractValidator thisValidator = new AbstractValidator() {
            @Override
            public void validate() {
                String  key = this.getOperateKey();
                if("abutment".equals(key)){
                    for (ExtendedDataEntity data : getDataEntities()) {
                        DynamicObject dataEntity = data.getDataEntity();
                        String pushstate = dataEntity.getString("jrx_pushstate");
                        // Push state B is the value endOperationTransaction writes after a
                        // successful first push, so seeing it here means the bill was sent before.
                        if(StringUtils.isNotEmpty(pushstate)&&pushstate.equals("B")){
                            addWarningMessage(data,"该单据已推送到中车购，是否需要重复推送");
                        }
                    }
                }
            }

        };
        e.addValidator( thisValidator);


    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
       if ("abutment".equals(operationKey)) {
            // JSON headers passed to TFCostUtils.postForJson for the main request; the upload
            // calls set their own headers.
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("charset", "UTF-8");
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject eachDate : dataEntities){
                //是否需要对接
                String abutment = eachDate.getString("jrx_abutment");
                // Only bills flagged A in jrx_abutment are pushed; the others are skipped without
                // any message.
                if(StringUtils.isNotEmpty(abutment)&&"A".equals(abutment)){
                    try {
                        // In the lookups below, row 2 feeds postUrl, row 3 feeds tokenUrl and row
                        // 4 feeds fileUrl.
                        QFilter  costUrlFilter = new QFilter("number", "=", "2");
                        QFilter  tokenUrlFilter = new QFilter("number", "=", "3");
                        QFilter  fileUrlFilter = new QFilter("number", "=", "4");
                        DynamicObject insertions = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", costUrlFilter.toArray());
                        // The addresses are read from jrx_parammaintenance rows numbered 2, 3 and
                        // 4 on every push. A missing row or an empty address gives an empty
                        // string; the post address stays local, and TOKENURL and FILEURL are set
                        // under a class lock just before the uploads.
                        String postUrl = "";
                        if(insertions!=null){
                            String address = insertions.getString("jrx_address");
                            if(StringUtils.isNotEmpty(address)){
                                postUrl = address;
                            }
                        }
                        DynamicObject   insertions2= BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", tokenUrlFilter.toArray());
                        String tokenUrl = "";
                        if(insertions2!=null){
                            String address = insertions2.getString("jrx_address");
                            if(StringUtils.isNotEmpty(address)){
                                tokenUrl = address;
                            }
                        }DynamicObject   insertions3= BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", fileUrlFilter.toArray());
                        String fileUrl = "";
                        if(insertions3!=null){
                            String address = insertions3.getString("jrx_address");
                            if(StringUtils.isNotEmpty(address)){
                                fileUrl = address;
                            }
                        }
                        // Collects one map per slice reply that returned a fileguid, with filename
                        // and fileguid keys; InputParameter turns each map into a FILELIST child.
                        List<Map<String, String>> list = new ArrayList<>();
                        //  上传附件
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_assetpurreqbill", eachDate.getPkValue(), "attachmentpanel");//获取附件数据
                        List<Map<String, Object>> attachments2 = AttachmentServiceHelper.getAttachments("jrx_assetpurreqbill", eachDate.getPkValue(), "jrx_epibolyatt");//获取附件数据
                        List<Map<String, Object>> attachments3 = AttachmentServiceHelper.getAttachments("jrx_assetpurreqbill", eachDate.getPkValue(), "jrx_attachmentpanelap");//获取附件数据
                        // The lock pairs the static address assignment with the uploads that read
                        // it, so a concurrent push on another bill cannot change TOKENURL or
                        // FILEURL in between. Uploads finish before the request is built, so files
                        // are already sent if the later post fails.
                        synchronized (AssetAbutmentOp.class) {
                            TOKENURL = tokenUrl;
                            FILEURL = fileUrl;
                            uploadFile(attachments,list);
                            uploadFile(attachments2,list);
                            uploadFile(attachments3,list);
                        }
                        // A null push state matches neither A nor the empty string, so it takes
                        // the update branch with isadd 2.
                        String pushstate = eachDate.getString("jrx_pushstate");
                        if("A".equals(pushstate)||"".equals(pushstate)){
                            // isadd 1 marks a new request; InputParameter copies it into the
                            // header, every line map and every relation map.
                            JSONObject param = this.InputParameter(eachDate,list,"1");
                            log.info("中车购固资采购参数"+param);
                            // A reply with code -1 aborts with the service's resultDesc. If a
                            // reply has no code, code.equals throws NullPointerException, and the
                            // outer catch wraps it in a RuntimeException.
                            JSONObject respones = TFCostUtils.postForJson(postUrl, header,param.toJSONString());
                            String code=respones.getString("code");
                            if(code.equals("-1")){
                                throw new KDBizException(respones.getString("resultDesc"));
                            }
                            // The bill is saved with state B only after a successful first push,
                            // so a failed post leaves it eligible for another first push.
                            eachDate.set("jrx_pushstate","B");
                            SaveServiceHelper.save(new DynamicObject[]{eachDate});
                        }else{
                            // Re-push for a bill already marked: isadd 2 is sent, and the push
                            // state is neither changed nor saved.
                            JSONObject param = this.InputParameter(eachDate,list,"2");
                            log.info("中车购固资采购参数"+param);
                            JSONObject respones = TFCostUtils.postForJson(postUrl, header,param.toJSONString());
                            String code=respones.getString("code");
                            if(code.equals("-1")){
                                throw new KDBizException(respones.getString("resultDesc"));
                            }
                        }

                    }catch (KDBizException e1) {
                        throw e1;
                    } catch (Exception e2) {
                        throw new RuntimeException("系统异常，请联系管理员！错误详情：" + e2.getMessage(), e2);
                    }
                }
            }
        }
    }
    /**
     * Builds the body {data:[main]}, where main holds the bill header fields and childdata.
     * childdata has a PRLINEITEM map and then a RELATIONPURCHASEREQ map for each entry row,
     * followed by one FILELIST map per element of list. For two rows and one uploaded file,
     * childdata has 2*2+1 = 5 elements. isUpdate is written to every isadd key.
     */
    private JSONObject InputParameter(DynamicObject eachDate,List<Map<String, String>> list,String isUpdate){
        // 最外层
        JSONObject param = new JSONObject();
        // 第一层  数组
        ArrayList<Object> dataList = new ArrayList<>();
        // 第二层  map
        HashMap<Object, Object> mainMap = new HashMap<>();
        mainMap.put("dataType", "PURCHASEAPPLY");
        mainMap.put("isadd",isUpdate);
        // rowguid is the bill's primary key as text; line and relation maps use their row keys and
        // link back through applyguid.
        mainMap.put("rowguid", eachDate.getPkValue().toString());
        // 部分中车购的参数需要根据账套判断出来
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        String accountNumber = account.getAccountNumber();
        // caigoutype is the fixed value 4 on the header, on every line map and on every relation
        // map.
        mainMap.put("caigoutype", "4");
        String billno = eachDate.getString("billno");
        if(StringUtils.isNotEmpty(billno)){
            mainMap.put("schemano", billno);
        }
        String purreqbillname = eachDate.getString("jrx_assetpurreqname");
        if(StringUtils.isNotEmpty(purreqbillname)){
            mainMap.put("schemaname", purreqbillname);
        }
        String procurementlevel = eachDate.getString("jrx_typeofpurchase");
        DynamicObject findingprogrammer = eachDate.getDynamicObject("jrx_findingprogrammer");
        DynamicObject crrcpersion = eachDate.getDynamicObject("jrx_crrcpersion");
        // When jrx_typeofpurchase is A, the purchasing unit is fixed and the worker comes from
        // jrx_crrcpersion; otherwise both the unit and the worker come from jrx_findingprogrammer.
        if(StringUtils.isNotEmpty(procurementlevel)&&"A".equals(procurementlevel)){
            mainMap.put("cgworkunitguid", "0152");
            mainMap.put("cgworkunitname", "物流公司");
            if(crrcpersion!=null){
                ILocaleString nameString = crrcpersion.getLocaleString("name");
                mainMap.put("cgworkername", nameString.getLocaleValue_zh_CN());
                mainMap.put("cgworkerguid", crrcpersion.getString("number"));
            }
        }else{
            if(findingprogrammer!=null){
                // Only the dpt of the first entryentity row is used. Its name is looked up in
                // jrx_demandunit, and a match's number becomes the unit guid; with no match, a
                // fixed code chosen by account is used. In both cases the unit name is the
                // account's prefix plus the dpt name.
                DynamicObjectCollection collection = findingprogrammer.getDynamicObjectCollection("entryentity");
                if(collection!=null&&collection.size()>0){
                    DynamicObject dpt = collection.get(0).getDynamicObject("dpt");
                    if(dpt!=null){
                        QFilter nameFilter = new QFilter("name", "=", dpt.getString("name"));
                        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_demandunit", nameFilter.toArray());
                        if("comic-sk".equals(accountNumber)){
                            if(loadSingle!=null){
                                mainMap.put("cgworkunitguid",loadSingle.getString("number"));
                                mainMap.put("cgworkunitname", "数科公司"+dpt.getString("name"));
                            }else{
                                mainMap.put("cgworkunitguid", "0172");
                                mainMap.put("cgworkunitname", "数科公司"+dpt.getString("name"));
                            }
                        }else{
                            if(loadSingle!=null){
                                mainMap.put("cgworkunitguid",loadSingle.getString("number"));
                                mainMap.put("cgworkunitname", "信息公司"+dpt.getString("name"));
                            }else{
                                mainMap.put("cgworkunitguid", "0155");
                                mainMap.put("cgworkunitname", "信息公司"+dpt.getString("name"));
                            }
                        }
                    }
                }
                // Worker name and number are set whenever a findingprogrammer exists, even if its
                // entry collection is empty or its first row has no dpt.
                ILocaleString nameString = findingprogrammer.getLocaleString("name");
                mainMap.put("cgworkername", nameString.getLocaleValue_zh_CN());
                mainMap.put("cgworkerguid", findingprogrammer.getString("number"));
            }

        }
        String currencytype = eachDate.getString("jrx_currencytype");
        if(StringUtils.isNotEmpty(currencytype)){
            mainMap.put("currency", currencytype);
        }
        // submitdate is the time of the push, not a bill field, formatted as yyyyMMddHHmmss.
        mainMap.put("submitdate", formatToDateTimeString(new Date()));
        String yijicaigou = eachDate.getString("jrx_procurement");
        // jrx_procurement A selects status 4 with centralize type 1; any other value, including
        // empty, gives 1 and 3. The same field later picks reqstatus on each relation map.
        if("A".equals(yijicaigou)){
            mainMap.put("statuscode", "4");
            mainMap.put("centralizecgtype", "1");
        }else{
            mainMap.put("statuscode", "1");
            mainMap.put("centralizecgtype", "3");
        }
        //生成虚拟码
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 日期格式化为 yyyyMMdd
        String formDate = sdf.format(date);
        Random random = new Random();
        int randomNum = random.nextInt(1000); // 生成一个 0 到 999 之间的随机数
        String xnno =  formDate+String.format("%05d", randomNum); // 将随机数格式化为 5 位数字
        // The header's yusuanprice is the bill's jrx_sumamount; each line's own yusuanprice comes
        // from jrx_unamount instead.
        if(eachDate.getBigDecimal("jrx_sumamount")!=null){
            mainMap.put("yusuanprice", eachDate.getBigDecimal("jrx_sumamount"));
        }
        //拼接字符串
        StringBuffer stringBuffer = new StringBuffer();
        DynamicObjectCollection assetpurreqentry = eachDate.getDynamicObjectCollection("jrx_assetpurreqentry");
        for (DynamicObject eachMaterialentity : assetpurreqentry){
            stringBuffer.append(eachMaterialentity.getPkValue().toString());
            stringBuffer.append(",");

        }
        // Removes the trailing comma: rows with keys 11 and 12 give 11,12, and a bill with no rows
        // gives an empty string.
        mainMap.put("reqguids", stringBuffer.length() > 0 ? stringBuffer.deleteCharAt(stringBuffer.length() - 1) : "");
        mainMap.put("auditstatus", "3");
        DynamicObject creator = eachDate.getDynamicObject("jrx_applier");
        if(creator!=null){
            String number = creator.getString("number");
            mainMap.put("sbr_code", number);
            ILocaleString name = creator.getLocaleString("name");
            mainMap.put("sbr_name", name.getLocaleValue_zh_CN());
        }
        // The applying department is matched to jrx_demandunit by name; with no match, the
        // sbr_unit keys are left out. The same lookup is repeated for every line map and relation
        // map.
        DynamicObject applyDept = eachDate.getDynamicObject("jrx_applydept");
        if(applyDept!=null&&StringUtils.isNotEmpty(applyDept.getString("name"))){
            QFilter nameFilter = new QFilter("name", "=", applyDept.getString("name"));
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_demandunit", nameFilter.toArray());
            if(loadSingle!=null){
                mainMap.put("sbr_unitguid", loadSingle.getString("number"));
                mainMap.put("sbr_unitname", loadSingle.getString("name"));
            }
        }
        // jrx_htqylx A maps to signing type 01 and B maps to 02; any other value adds no
        // htsigningtype.
        String combofield = eachDate.getString("jrx_htqylx");
        if(StringUtils.isNotEmpty( combofield)){
            if (combofield.equals("A")) {
                mainMap.put("htsigningtype", "01");
            }
            if (combofield.equals("B")) {
                mainMap.put("htsigningtype", "02");
            }
        }


        //第三层 数组2
        ArrayList<Object> childData = new ArrayList<>();
        // 第四层 map 每个物料单据
        DynamicObjectCollection materialentity = eachDate.getDynamicObjectCollection("jrx_assetpurreqentry");
        // Each entry row adds two children in order, its line item and then its relation. Both are
        // keyed by the row's primary key and linked to the bill by applyguid.
        for (DynamicObject eachMaterialentity : materialentity){
            // 物料申请行
            HashMap<Object, Object> lineMap = new HashMap<>();
            // 关联采购需求
            HashMap<Object, Object> relationMap = new HashMap<>();
            lineMap.put("dataType", "PRLINEITEM");
            lineMap.put("isadd",isUpdate);
            lineMap.put("rowguid", eachMaterialentity.getPkValue().toString() );
            lineMap.put("applyguid", eachDate.getPkValue() );
            lineMap.put("caigoutype", "4");
            DynamicObject standardmaterial = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
            // With a standard material, the row is sent as a catalogued product, using the
            // material number for both product codes. Without one, it is sent as a virtual product
            // using xnno and the asset name.
            if(standardmaterial!=null){
                lineMap.put("isproduct", "1");
                lineMap.put("productcode", standardmaterial.getString("number"));
                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_assetname"))){
                    lineMap.put("productname", eachMaterialentity.getString("jrx_assetname"));
                }
                if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))){
                    lineMap.put("yqproductname", eachMaterialentity.getString("jrx_model"));
                }

            }else{
                lineMap.put("isproduct", "0");
                lineMap.put("vitualproductcode", xnno);
                lineMap.put("vitualproductcodetext",eachMaterialentity.getString("jrx_assetname"));
            }
            if(eachMaterialentity.getDynamicObject("jrx_sypinglei")!=null){
                lineMap.put("productcommodityguid", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                lineMap.put("productcommodity", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
            }
            if(eachMaterialentity.getBigDecimal("jrx_qty")!=null){
                lineMap.put("caigounum", eachMaterialentity.getBigDecimal("jrx_qty"));
                lineMap.put("num", eachMaterialentity.getBigDecimal("jrx_qty"));
            }
            // unit is always sent as 1; the measurement unit's number goes to jiliangunit instead.
            lineMap.put("unit", 1);
            DynamicObject measureUnit = eachMaterialentity.getDynamicObject("jrx_measureunit");
            if(measureUnit!=null){
                lineMap.put("jiliangunit", measureUnit.getString("number"));
            }
            // The tax rate is the taxrate value of the referenced rate record, copied as it is.
            DynamicObject mataxrate = eachMaterialentity.getDynamicObject("jrx_taxrate");
            if(mataxrate!=null){
                BigDecimal taxrate = mataxrate.getBigDecimal("taxrate");
                lineMap.put("taxrate", taxrate);
            }
            // The tax-inclusive unit price, both ceiling prices and the specification are put even
            // when null, unlike the amount fields, which are guarded.
            lineMap.put("yusuanunitpriceinctax", eachMaterialentity.getBigDecimal("jrx_unitprice"));
            if(eachMaterialentity.getBigDecimal("jrx_amount")!=null){
                lineMap.put("yusuanpriceinctax", eachMaterialentity.getBigDecimal("jrx_amount"));
            }
            if(eachMaterialentity.getBigDecimal("jrx_nounitprice")!=null){
                lineMap.put("unitprice", eachMaterialentity.getBigDecimal("jrx_nounitprice"));
            }
            if(eachMaterialentity.getBigDecimal("jrx_unamount")!=null){
                lineMap.put("yusuanprice", eachMaterialentity.getBigDecimal("jrx_unamount"));
            }
            lineMap.put("zuigaoxianjiainctax", eachMaterialentity.getBigDecimal("jrx_ceilingpricehs"));
            lineMap.put("specifications", eachMaterialentity.getString("jrx_model"));
            lineMap.put("zuigaoxianjia", eachMaterialentity.getBigDecimal("jrx_ceilingpricenohs"));
            if(creator!=null){
                String number = creator.getString("number");
                lineMap.put("sbr_code", number);
                ILocaleString name = creator.getLocaleString("name");
                lineMap.put("sbr_name", name.getLocaleValue_zh_CN());
            }

            if(applyDept!=null&&StringUtils.isNotEmpty(applyDept.getString("name"))){
                QFilter nameFilter = new QFilter("name", "=", applyDept.getString("name"));
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_demandunit", nameFilter.toArray());
                if(loadSingle!=null){
                    lineMap.put("sbr_unitguid", loadSingle.getString("number"));
                    lineMap.put("sbr_unitname", loadSingle.getString("name"));
                }
            }

            // The delivery date is the header's jrx_datefield in the 14-digit yyyyMMddHHmmss form,
            // repeated on every line when it is set.
            Date jiaohuoDate = eachDate.getDate("jrx_datefield");
            if(jiaohuoDate!=null){
                lineMap.put("jiaohuodate",formatToDateTimeString(jiaohuoDate));
            }

            // Line items use the fixed status 2 and audit status 3 whatever the bill's procurement
            // field holds.
            lineMap.put("statuscode", "2");

            if(creator!=null){
                String number = creator.getString("number");
                lineMap.put("reqmakerguid", number);
            }
            if(StringUtils.isNotEmpty(currencytype)){
                lineMap.put("currency", currencytype);
            }

            lineMap.put("auditstatus", "3");

            // 关联采购需求
            relationMap.put("dataType", "RELATIONPURCHASEREQ");
            relationMap.put("isadd",isUpdate);
            relationMap.put("rowguid", eachMaterialentity.getPkValue().toString() );
            relationMap.put("applyguid", eachDate.getPkValue() );

            if(StringUtils.isNotEmpty(procurementlevel)&&"A".equals(procurementlevel)){
                relationMap.put("cgworkunitguid", "0152");
                relationMap.put("cgworkunitname", " 物流公司");
                if(crrcpersion!=null){
                    ILocaleString nameString = crrcpersion.getLocaleString("name");
                    relationMap.put("cgworkername", nameString.getLocaleValue_zh_CN());
                    relationMap.put("cgworkerguid", crrcpersion.getString("number"));
                }
            }else{
                if(findingprogrammer!=null){
                    DynamicObjectCollection collection = findingprogrammer.getDynamicObjectCollection("entryentity");
                    if(collection!=null&&collection.size()>0){
                        DynamicObject dpt = collection.get(0).getDynamicObject("dpt");
                        if(dpt!=null){
                            QFilter nameFilter = new QFilter("name", "=", dpt.getString("name"));
                            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_demandunit", nameFilter.toArray());
                            if("comic-sk".equals(accountNumber)){
                                if(loadSingle!=null){
                                    relationMap.put("cgworkunitguid",loadSingle.getString("number"));
                                    relationMap.put("cgworkunitname", "数科公司"+dpt.getString("name"));
                                }else{
                                    relationMap.put("cgworkunitguid", "0172");
                                    relationMap.put("cgworkunitname", "数科公司"+dpt.getString("name"));
                                }
                            }else{
                                if(loadSingle!=null){
                                    relationMap.put("cgworkunitguid",loadSingle.getString("number"));
                                    relationMap.put("cgworkunitname", "信息公司"+dpt.getString("name"));
                                }else{
                                    relationMap.put("cgworkunitguid", "0155");
                                    relationMap.put("cgworkunitname", "信息公司"+dpt.getString("name"));
                                }
                            }
                        }
                    }
                    ILocaleString nameString = findingprogrammer.getLocaleString("name");
                    relationMap.put("cgworkername", nameString.getLocaleValue_zh_CN());
                    relationMap.put("cgworkerguid", findingprogrammer.getString("number"));
                }

            }


            if("A".equals(yijicaigou)){
                relationMap.put("reqstatus","4");
            }else{
                relationMap.put("reqstatus", "1");
            }
            if(StringUtils.isNotEmpty( combofield)){
                if (combofield.equals("A")) {
                    relationMap.put("htsigningtype", "01");
                }
                if (combofield.equals("B")) {
                    relationMap.put("htsigningtype", "02");
                }
            }
            if(StringUtils.isNotEmpty(currencytype)){
                relationMap.put("currency",currencytype);
            }
            relationMap.put("applyno", eachDate.getString("billno"));
            relationMap.put("applyname", eachDate.getString("jrx_assetpurreqname"));
            // jrx_combofield9 A gives isyuzhaobiao 1, any other non-empty value gives 0, and an
            // empty value leaves the key out. jrx_wzxiaomucaigou below follows the same pattern
            // for each row.
            if(StringUtils.isNotEmpty(eachDate.getString("jrx_combofield9"))){
                if("A".equals(eachDate.getString("jrx_combofield9"))){
                    relationMap.put("isyuzhaobiao", "1");
                }else{
                    relationMap.put("isyuzhaobiao", "0");
                }
            }
            String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
            if(StringUtils.isNotEmpty(fwxiaomucaigou)){
                if(fwxiaomucaigou.equals("A")){
                    relationMap.put("iswuzicaigou", "1");
                }else{
                    relationMap.put("iswuzicaigou", "0");
                }
            }
            // The project number and name come from the header's jrx_project and repeat on every
            // relation map.
            DynamicObject project = eachDate.getDynamicObject("jrx_project");
            if(project!=null){
                relationMap.put("projectno", project.getString("number"));
                relationMap.put("projectname", project.getString("name"));
            }

            if(creator!=null){
                // This submitter name uses getString on the name field, whereas sbr_name uses the
                // zh_CN locale value.
                relationMap.put("reqsubmittername", creator.getString("name"));
                relationMap.put("reqsubmitter", creator.getString("number"));
            }
            // prcompany is a fixed code chosen only by the account number.
            if("comic-sk".equals(accountNumber)){
                relationMap.put("prcompany", "0172");
            }else{
                relationMap.put("prcompany", "0155");
            }

            relationMap.put("caigoutype", "4");
            if(creator!=null){
                String number = creator.getString("number");
                relationMap.put("sbr_code", number);
                ILocaleString name = creator.getLocaleString("name");
                relationMap.put("sbr_name", name.getLocaleValue_zh_CN());
            }
            if(applyDept!=null&&StringUtils.isNotEmpty(applyDept.getString("name"))){
                QFilter nameFilter = new QFilter("name", "=", applyDept.getString("name"));
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("jrx_demandunit", nameFilter.toArray());
                if(loadSingle!=null){
                    relationMap.put("sbr_unitguid", loadSingle.getString("number"));
                    relationMap.put("sbr_unitname", loadSingle.getString("name"));
                }
            }

            relationMap.put("auditstatus", "3");

            // Platform, business type code and business sector are copied only when they are
            // non-empty.
            if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))){
                relationMap.put("platformname",eachMaterialentity.getString("jrx_platform"));
            }
            if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_testone"))){
                relationMap.put("yewutypecode",eachMaterialentity.getString("jrx_testone"));
            }
            if(StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))){
                relationMap.put("businesssector",eachMaterialentity.getString("jrx_combofield4"));
            }
            childData.add(lineMap);
            childData.add(relationMap);
        }
        // Each uploaded file becomes a FILELIST child owned by this bill, using the guid returned
        // by the file service.
        if(list!=null &&list.size()>0){
            for (Map<String, String> attachment : list) {
                HashMap<Object, Object> attachMap = new HashMap<>();
                attachMap.put("dataType", "FILELIST");
                attachMap.put("attachguid", attachment.get("fileguid"));
                attachMap.put("attachname", attachment.get("filename"));
                attachMap.put("clientguid", eachDate.getPkValue());
                attachMap.put("clienttype", "PURCHASEAPPLY");
                String filename = attachment.get("filename");
                // The content type takes the text after the last dot, so report.pdf gives
                // application/pdf; a name without a dot gives the whole name as the subtype.
                String[] split = filename.split("\\.");
                // 取最后一段作为扩展名
                String type=split[split.length - 1];
                attachMap.put("contenttype", "application/"+ type);
                childData.add(attachMap);
            }
        }
        mainMap.put("childdata", childData);
        dataList.add(mainMap);
        param.put("data", dataList);
        return param;
    }

    /**
     * 日期转换为yyyyMMddHHmmss
     */
    public static String formatToDateTimeString(Date currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(currentTime);
    }


    /**
     * Posts a JSON body with a fixed key to TOKENURL and returns the token field of the reply. A
     * reply without that field gives null, which is then sent as the token header. uploadFile
     * calls this once per attachment, sharing that attachment's client.
     */
    private static String getToken(CloseableHttpClient client) throws IOException {
        HttpPost httpPostToken = new HttpPost(TOKENURL);
        httpPostToken.setHeader("Connection", "keep-alive");
        httpPostToken.setHeader("Accept", "*/*");
        httpPostToken.setHeader("Accept-Encoding", "utf-8");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", "crrcuploadtoken");
        StringEntity entity = new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        httpPostToken.setEntity(entity);
        HttpResponse responseToken = client.execute(httpPostToken);
        String tokenJson = EntityUtils.toString(responseToken.getEntity());
        // 解析token
        String token = JSONObject.parseObject(tokenJson).getString("token");
        log.info("固资采购申请token已获取");
        return token;
    }

    /**
     * Sends one slice as multipart form data with the file name, the total slice count and the
     * zero-based index. When a file has more than one slice, the binary part's name gets an _index
     * suffix, URL-encoded, such as report.pdf_2 for the third slice. Each time a reply carries a
     * fileguid, this stores it in map and adds map to list, before the status is checked; a
     * non-200 status throws with the reply body.
     */
    private static void uploadSlice(byte[] sliceData, String filename, int totalSlices, int sliceIndex, CloseableHttpClient client, String token, Map<String, String> map, List<Map<String, String>> list) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("crrcfile", sliceData, ContentType.APPLICATION_OCTET_STREAM,
                URLEncoder.encode(filename + (totalSlices > 1 ?"_"+  sliceIndex : ""), "UTF-8"));
        builder.addTextBody("filename", filename, ContentType.create("text/plain", "UTF-8"));
        builder.addTextBody("totalSlices", String.valueOf(totalSlices), ContentType.create("text/plain", "UTF-8"));
        builder.addTextBody("sliceIndex", String.valueOf(sliceIndex), ContentType.create("text/plain", "UTF-8"));

        HttpPost httpPost = new HttpPost(FILEURL);
        httpPost.setHeader("token", token);
        httpPost.setHeader("Connection", "keep-alive");
        httpPost.setHeader("Accept", "*/*");
        httpPost.setHeader("Accept-Encoding", "utf-8");
        httpPost.setEntity(builder.build());

        HttpResponse response = client.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        String responseBody = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        String fileguid = jsonObject.getString("fileguid");
        if(StringUtils.isNotEmpty(fileguid)){
            map.put("fileguid", fileguid);
            list.add(map);
        }
        if (statusCode == 200) {
            log.info("固资采购申请附件上传" + responseBody);
        } else {
            throw new KDBizException(responseBody);

        }
    }
    /**
     * Asks for the size with a HEAD request and reads Content-Length; a missing header throws
     * IOException.
     */
    private static long getFileSizeFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
    /**
     * Fetches bytes offset through offset+size-1 with an HTTP Range request; offset 2097152 and
     * size 1048576 ask for bytes=2097152-3145727.
     */
    private static byte[] readSliceFromUrl(String url, long offset, int size) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + size - 1));
        connection.connect();
        try (InputStream inputStream = connection.getInputStream()) {
            byte[] sliceData = new byte[size];
            // 循环读取，直到读满切片或到达流的末尾
            int bytesRead = 0;
            int n;
            // read may return fewer bytes than asked, so reading loops until the slice is full or
            // the stream ends.
            while (bytesRead < size && (n = inputStream.read(sliceData, bytesRead, size - bytesRead)) != -1) {
                bytesRead += n;
            }
            // A short last slice is copied into an array of its exact length, so uploadSlice sends
            // no trailing zero bytes.
            if (bytesRead < size) {
                // 如果读取到的字节数小于请求的字节数，说明已经到达流的末尾
                byte[] finalSlice = new byte[bytesRead];
                System.arraycopy(sliceData, 0, finalSlice, 0, bytesRead);
                return finalSlice;
            }
            return sliceData;
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Uploads the file at each attachment map's url in slices, using the map's name and size
     * entries; uploadSlice records each uploaded file in list.
     */
    public static void uploadFile( List<Map<String, Object>> attachments,List<Map<String, String>> list) {
        try {
         if(attachments!=null&&attachments.size()>0){
                for (Map<String, Object> attachment : attachments) {
                    Map<String, String> attMap = new HashMap<>();
                    String fileUrl = attachment.get("url").toString();
                    String filename = attachment.get("name").toString();
                    attMap.put("filename", filename);
                    // 获取文件总大小
                    long fileSize = Long.parseLong(attachment.get("size").toString());
                    // The slice count rounds up: 2621440 bytes is 2.5 slices, so 3. A size of 0
                    // gives no slices, so nothing is sent and the file gets no fileguid.
                    int totalSlices = (int) Math.ceil((double) fileSize / SLICE_SIZE);
                    // Each attachment opens its own client, closed by try-with-resources, and
                    // fetches a fresh token before its slices go out in order.
                    try (CloseableHttpClient client = HttpClients.createDefault()) {
                        String token = getToken(client);
                        for (int i = 0; i < totalSlices; i++) {
                            // i * SLICE_SIZE is the byte offset where slice i starts.
                            byte[] sliceData = readSliceFromUrl(fileUrl, i * SLICE_SIZE, SLICE_SIZE);
                            uploadSlice(sliceData, filename, totalSlices, i, client, token,attMap,list);
                        }
                    }
                }

            }

        }catch (Exception e){
            // Any failure, including a missing url, name or size entry, becomes a KDBizException
            // carrying only the original message, and the remaining attachments are not uploaded.
            throw new KDBizException(e.getMessage());
        }

    }

}
