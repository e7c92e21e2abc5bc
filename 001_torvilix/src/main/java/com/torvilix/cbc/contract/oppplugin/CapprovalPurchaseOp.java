/*
 * Sends approved contract bills to an external contract system when the "synchronous" operation
 * runs. For each bill it reads three endpoint addresses from jrx_parammaintenance, uploads the
 * bill's attachments in 1 MB slices with a token, and collects the file guids the upload service
 * returns. It then builds one JSON payload from the bill, its sourcing bill, the linked
 * requisition and those guids, and posts it. A response code of "-1" becomes a business exception.
 * The upload helpers are static and read the static TOKENURL and FILEURL, which are set under a
 * class lock just before each upload; sendMessage builds a message-center notice.
 */
package com.torvilix.cbc.contract.oppplugin;

import com.alibaba.fastjson.JSONObject;
import com.torvilix.cbc.purreq.oppplugin.TFCostUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class CapprovalPurchaseOp extends AbstractOperationServicePlugIn {
    /**
     * Static because the static upload helpers log through it as well. Token messages record only
     * whether a token came back, never its value.
     */
    private static Log log = LogFactory.getLog(CapprovalPurchaseOp.class);
    /**
     * Both addresses start empty. Each synchronous run reads jrx_parammaintenance for every bill,
     * keeps the contract-data address local, and sets TOKENURL and FILEURL under a class lock just
     * before uploadFile runs; a missing record or empty address gives an empty string.
     */
    private static String TOKENURL = "";
    private static String FILEURL = "";
    /**
     * Slice length in bytes, 1,048,576. uploadFile divides each attachment's recorded size by it
     * and rounds up, so a 2,621,440-byte file gives 3 slices of 1,048,576, 1,048,576 and 524,288
     * bytes. A size of 0 gives 0 slices, and no slice request is sent.
     */
    private static final int SLICE_SIZE = 1024 * 1024; // 切片大小1MB

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_cno");
        fieldKeys.add("billno");
        fieldKeys.add("jrx_cname");
        fieldKeys.add("jrx_hetongleixing");
        fieldKeys.add("jrx_shifoukuangjiahetong");
        fieldKeys.add("jrx_islongterm");
        fieldKeys.add("jrx_sdate");
        fieldKeys.add("jrx_edate");
        fieldKeys.add("jrx_signdate");
        fieldKeys.add("jrx_settlementtype");
        fieldKeys.add("jrx_currency");
        fieldKeys.add("jrx_cstax");
        fieldKeys.add("jrx_csnotax");
        fieldKeys.add("jrx_moneytaxrate");
        fieldKeys.add("jrx_taxsum");
        fieldKeys.add("jrx_selectway");
        fieldKeys.add("jrx_placeofperformance");
        fieldKeys.add("creator");
        fieldKeys.add("jrx_shifouzhibaojin");
        fieldKeys.add("jrx_zhibaojinbili");
        fieldKeys.add("jrx_contractchange");
        fieldKeys.add("jrx_supplementaryagreeme");
        fieldKeys.add("jrx_procurement");
        fieldKeys.add("jrx_exclusive");
        fieldKeys.add("jrx_agency");
        fieldKeys.add("jrx_centralized");
        fieldKeys.add("jrx_primarynum");
        fieldKeys.add("jrx_primaryname");
        fieldKeys.add("jrx_protocol");
        fieldKeys.add("jrx_pricingmethod");
        fieldKeys.add("jrx_basort");
        fieldKeys.add("org");
        fieldKeys.add("jrx_zhibaojintiaokuan");

        fieldKeys.add("jrx_htpricingmethod");
        fieldKeys.add("jrx_qztype");
        fieldKeys.add("jrx_wsdate");
        fieldKeys.add("jrx_wedate");
        fieldKeys.add("jrx_sellcategory");


        //合同对方信息
        fieldKeys.add("jrx_oppositentry");
        fieldKeys.add("jrx_oppositentry.jrx_jczltype");
        fieldKeys.add("jrx_oppositentry.jrx_itemclassfield");
        fieldKeys.add("jrx_oppositentry.jrx_tongcode");
        fieldKeys.add("jrx_oppositentry.jrx_dflinkman");
        fieldKeys.add("jrx_oppositentry.jrx_dfphone");

        //标段
        fieldKeys.add("jrx_pritems");

        //付款约定
        fieldKeys.add("jrx_payment");
        // Each payment row's time-of-payment text is joined into the jiesuanconditions field of
        // the header.
        fieldKeys.add("jrx_payment.jrx_timeofpayment");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        try {
            String key = e.getOperationKey();
            // Any other operation key passes through with no remote calls.
            if ("synchronous".equals(key)) {
                // Built once and reused for every bill's post. The map is handed to
                // TFCostUtils.postForJson together with the serialized payload.
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                header.put("charset", "UTF-8");
                DynamicObject[] dataEntities = e.getDataEntities();
                // Bills are processed in sequence. An exception on one bill ends the loop, so
                // later bills are not posted, while the bills before it have already been sent.
                for (DynamicObject eachDate : dataEntities) {
                    // The three parameter records are told apart by their number: "5" holds the
                    // contract-data post address, "3" the token address and "4" the file upload
                    // address. All three are loaded again for every bill.
                    QFilter qFilter = new QFilter("number", "=", "5");
                    QFilter qFilter2 = new QFilter("number", "=", "3");
                    QFilter qFilter3 = new QFilter("number", "=", "4");
                    // loadSingle returns null when no record matches. That case, and an empty
                    // address, leaves postUrl as the empty string.
                    DynamicObject gettfParam = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter.toArray());
                    String postUrl = "";
                    if (gettfParam != null) {
                        String address = gettfParam.getString("jrx_address");
                        if (StringUtils.isNotEmpty(address)) {
                            postUrl = address;
                        }
                    }

                    DynamicObject tokenParam = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter2.toArray());
                    String tokenUrl = "";
                    if (tokenParam != null) {
                        String address = tokenParam.getString("jrx_address");
                        if (StringUtils.isNotEmpty(address)) {
                            tokenUrl = address;
                        }
                    }

                    DynamicObject fileParam = BusinessDataServiceHelper.loadSingle("jrx_parammaintenance", qFilter3.toArray());
                    String fileUrl = "";
                    if (fileParam != null) {
                        String address = fileParam.getString("jrx_address");
                        if (StringUtils.isNotEmpty(address)) {
                            fileUrl = address;
                        }
                    }

                    //先上传附件，获取fileguid
                    List<Map<String, String>> list = new ArrayList<>();
                    // Attachments in the jrx_tosigna attachment panel of jrx_capproval, keyed by
                    // this bill's pk. Each map is later read for "url", "name", "size" and
                    // "attPkId".
                    List<Map<String, Object>> attachments3 = AttachmentServiceHelper.getAttachments("jrx_capproval", eachDate.getPkValue(), "jrx_tosigna");

                    // TOKENURL and FILEURL are static and shared by every instance. Assigning them
                    // and running the whole upload inside one class-level lock stops another
                    // thread from swapping the addresses while this bill's slices are still being
                    // sent.
                    synchronized (CapprovalPurchaseOp.class) {
                        TOKENURL = tokenUrl;
                        FILEURL = fileUrl;
                        uploadFile(attachments3, list);
                    }
                    //1、输入参数
                    JSONObject param = this.InputParameter(eachDate, list);
                    log.info("中车购合同接口参数" + param);

                    // The payload is serialized with toJSONString. Map entries whose value is null
                    // are left out by fastjson's default settings, so a null field sends no key at
                    // all.
                    JSONObject respones = TFCostUtils.postForJson(postUrl, header, param.toJSONString());
                    String code = respones.getString("code");
                    // Only "-1" counts as failure, and the server's resultDesc becomes the
                    // exception text. If the response has no code, getString returns null and
                    // equals throws a NullPointerException, which the generic catch below wraps.
                    if (code.equals("-1")) {
                        throw new KDBizException(respones.getString("resultDesc"));
                    }
                    log.info("中车购合同接口参数推送成功" + eachDate.getString("billno"));
                }
            }

        } catch (KDBizException kBiz) {
            // Business exceptions keep their own message for the user. Any other exception is
            // wrapped in a RuntimeException that keeps the original as its cause, with a fixed
            // prefix before its message.
            throw kBiz;
        } catch (Exception e1) {
            throw new RuntimeException("系统异常，请联系管理员！错误详情：" + e1.getMessage(), e1);
        }
    }

    /**
     * Builds {"data":[infoMap]}. infoMap holds the contract header fields plus "childdata", a list
     * of row maps tagged by dataType. Section rows (HETONGSUBJECT) come first, then opposite-party
     * rows (HETONGELEMENT), attachment rows (FILELIST), and last the requisition pairs
     * (HETONGPURCHASEREQ followed by HETONGPRLINEITEM). The method queries the sourcing bill,
     * requisitions and demand units as it goes.
     */
    private JSONObject InputParameter(DynamicObject eachDate, List<Map<String, String>> list) {
        JSONObject param = new JSONObject();
        ArrayList<Object> dataList = new ArrayList<>();
        HashMap<Object, Object> infoMap = new HashMap<>();

        // jrx_selectway holds the billno of a jrx_purfindsourcebill. When none matches, sourceBill
        // is null, and the sourcing fields, section rows and requisition rows are all left out.
        String xubillno = eachDate.getString("jrx_selectway");
        QFilter qFilter = new QFilter("billno", "=", xubillno);
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle("jrx_purfindsourcebill", qFilter.toArray());
        // The account number of the current request's data center. It is compared with a fixed
        // value below to choose the fixed applicant and buyer company codes.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        String accountNumber = account.getAccountNumber();
        String issource = sourceBill != null ? sourceBill.getString("jrx_issource") : null;

        //必填项
        infoMap.put("dataType", "HETONGINFO");
        infoMap.put("isadd", "1");
        infoMap.put("rowguid", eachDate.getPkValue().toString());
        if ("A".equals(issource)) {
            infoMap.put("datafromsource", "CRRC_CG");
        }
        infoMap.put("auditstatus", "3");
        infoMap.put("selldanweitype", "1");
        infoMap.put("buydanweitype", "0");

        //合同编码
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_cno"))) {
            infoMap.put("htno", eachDate.getString("jrx_cno"));
        }
        //合同名称
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_cname"))) {
            infoMap.put("hetongname", eachDate.getString("jrx_cname"));
        }
        //合同拟制方式
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_htpricingmethod"))) {
            infoMap.put("htpricingmethod", eachDate.getString("jrx_htpricingmethod"));
        }
        //签章方式
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_qztype"))) {
            infoMap.put("qztype", eachDate.getString("jrx_qztype"));
        }
        //合同类型
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_hetongleixing"))) {
            // convertType maps the letter to a two-digit code. A letter it does not list gives "",
            // and that empty code is still sent.
            infoMap.put("htqstype", this.convertType(eachDate.getString("jrx_hetongleixing")));
        }
        //是否框架协议
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_shifoukuangjiahetong"))) {
            // Yes/no combo pattern used for several flags: "A" sends "1", any other non-empty
            // value sends "0", and an empty value sends no key.
            if ("A".equals(eachDate.getString("jrx_shifoukuangjiahetong"))) {
                infoMap.put("iskjxy", "1");
            } else {
                infoMap.put("iskjxy", "0");
            }
        }
        //框架协议合同类型
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_protocol"))) {
            infoMap.put("kjxytype", eachDate.getString("jrx_protocol"));
        }
        //货物定价方式
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_pricingmethod"))) {
            infoMap.put("dingjiatype", eachDate.getString("jrx_pricingmethod"));
        }
        //是否长期合同
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_islongterm"))) {
            infoMap.put("ischangqiht", eachDate.getString("jrx_islongterm"));
        }
        //合同生效时间
        if (eachDate.getDate("jrx_sdate") != null) {
            // Dates go out as 14-digit yyyyMMddHHmmss text in the server's default time zone.
            infoMap.put("htstartdate", this.formatToCompactDateTime(eachDate.getDate("jrx_sdate")));
        }
        //合同终止时间
        if (eachDate.getDate("jrx_edate") != null) {
            infoMap.put("htenddate", this.formatToCompactDateTime(eachDate.getDate("jrx_edate")));
        }
        //合同签订时间
        if (eachDate.get("jrx_signdate") != null) {
            infoMap.put("htqstime", this.formatToCompactDateTime(eachDate.getDate("jrx_signdate")));
        }
        //结算方式
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_settlementtype"))) {
            infoMap.put("billingtype", this.convertSettlement(eachDate.getString("jrx_settlementtype")));
        }
        //金额币种
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_currency"))) {
            infoMap.put("jinecurrency", this.convertCurrency(eachDate.getString("jrx_currency")));
        }
        //含税
        if (eachDate.get("jrx_cstax") != null) {
            // Amounts are sent as the stored BigDecimal, with no scaling or rounding.
            infoMap.put("htjine", eachDate.getBigDecimal("jrx_cstax"));
        }
        //不含税
        if (eachDate.get("jrx_csnotax") != null) {
            infoMap.put("notaxhtjine", eachDate.getBigDecimal("jrx_csnotax"));
        }
        // Each selected tax-rate record's taxrate is rounded to 2 places HALF_UP and appended with
        // a trailing comma, so a rate of 13 gives "13.00,".
        if (eachDate.getDynamicObjectCollection("jrx_moneytaxrate") != null) {
            StringBuilder builder = new StringBuilder();
            DynamicObjectCollection taxrates = eachDate.getDynamicObjectCollection("jrx_moneytaxrate");
            for (DynamicObject taxrate : taxrates) {
                DynamicObject object = taxrate.getDynamicObject("fbasedataid");
                BigDecimal rate = object.getBigDecimal("taxrate");
                BigDecimal rounded = rate.setScale(2, RoundingMode.HALF_UP);
                String taxname = rounded.toString();
                builder.append(taxname).append(",");
            }
            // taxrate is sent only when exactly one rate is selected. The trailing comma is cut
            // and the text parsed back, so "13.00," becomes 13.00. With two or more rates, or
            // none, no taxrate key is sent.
            if (taxrates.size() == 1) {
                String sbuilder = builder.toString();
                sbuilder = sbuilder.substring(0, sbuilder.length() - 1);

                BigDecimal num = new BigDecimal(sbuilder);
                infoMap.put("taxrate", num);
            }
        }
        // getBigDecimal is checked against null before the tax sum is copied.
        if (eachDate.getBigDecimal("jrx_taxsum") != null) {
            infoMap.put("addedtaxprice", eachDate.getBigDecimal("jrx_taxsum"));
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_sellcategory"))) {
            infoMap.put("selljnwtype", eachDate.getString("jrx_sellcategory"));
        }

        // Payment times are joined with no separator, so "A" and "B" become "AB".
        // jiesuanconditions is always sent and is "" when no row has a value.
        StringBuilder builder = new StringBuilder();
        DynamicObjectCollection payments = eachDate.getDynamicObjectCollection("jrx_payment");
        if (payments.size() > 0) {
            for (DynamicObject payment : payments) {
                String timeofpay = payment.getString("jrx_timeofpayment");
                if (StringUtils.isNotEmpty(timeofpay)) {
                    builder.append(timeofpay);
                }
            }
        }

        infoMap.put("jiesuanconditions", builder.toString());

        //标段
        ArrayList<Object> childList = new ArrayList<>();
        if (sourceBill != null) {
            // Sourcing fields come from the sourcing bill, not the contract, and use the same
            // only-when-non-empty rule.
            if (StringUtils.isNotEmpty(sourceBill.getString("jrx_procuremethod"))) {
                infoMap.put("sourcingcgfs", sourceBill.getString("jrx_procuremethod"));
            }
            if (StringUtils.isNotEmpty(sourceBill.getString("jrx_gkyq"))) {
                infoMap.put("sourcingcgxs", sourceBill.getString("jrx_gkyq"));
            }
            if (StringUtils.isNotEmpty(sourceBill.getString("jrx_fadingzbsx"))) {
                infoMap.put("fadingzbsx", sourceBill.getString("jrx_fadingzbsx"));
            }
            if (StringUtils.isNotEmpty(sourceBill.getString("jrx_purtype"))) {
                // convertCaigou sends "4" for both C and D, and "" for a letter it does not list.
                infoMap.put("caigoufenlei", this.convertCaigou(sourceBill.getString("jrx_purtype")));
            }


            // One HETONGSUBJECT row per price item on the sourcing bill, with the item's pk as
            // rowguid and the contract pk as contractelementguid.
            DynamicObjectCollection priceItems = sourceBill.getDynamicObjectCollection("jrx_pritems");
            if (priceItems != null && priceItems.size() > 0) {
                for (DynamicObject priceItem : priceItems) {
                    HashMap<Object, Object> priceMap = new HashMap<>();
                    priceMap.put("dataType", "HETONGSUBJECT");
                    priceMap.put("isadd", "1");
                    priceMap.put("rowguid", priceItem.getPkValue().toString());

                    if (StringUtils.isNotEmpty(priceItem.getString("jrx_infobiaoduanno"))) {
                        priceMap.put("biaoduanno", priceItem.getString("jrx_infobiaoduanno"));
                    }
                    if (StringUtils.isNotEmpty(priceItem.getString("jrx_biaoduanname"))) {
                        priceMap.put("biaoduanname", priceItem.getString("jrx_biaoduanname"));
                    }
                    if (StringUtils.isNotEmpty(priceItem.getString("jrx_applyguid"))) {
                        priceMap.put("applyguid", priceItem.getString("jrx_applyguid"));
                    }
                    // The filter uses the whole jrx_purreq text as the billno. The query runs once
                    // per price item, so every section row carries the same applyno and applyname
                    // when a requisition matches.
                    if (StringUtils.isNotEmpty(sourceBill.getString("jrx_purreq"))) {
                        QFilter qFilter2 = new QFilter("billno", "=", sourceBill.getString("jrx_purreq"));
                        DynamicObject purReq = BusinessDataServiceHelper.loadSingle("jrx_purreqbill", qFilter2.toArray());
                        if (purReq != null) {
                            priceMap.put("applyno", purReq.getString("billno"));
                            priceMap.put("applyname", purReq.getString("jrx_purreqbillname"));
                        }
                    }
                    if (StringUtils.isNotEmpty(priceItem.getString("jrx_prlineitemguid"))) {
                        priceMap.put("prlineitemguid", priceItem.getString("jrx_prlineitemguid"));
                    }
                    // The pk is put as its own object here, while rowguid fields use toString.
                    priceMap.put("contractelementguid", eachDate.getPkValue());
                    if (StringUtils.isNotEmpty(priceItem.getString("jrx_shoubiaonum"))) {
                        priceMap.put("shoubiaonum", priceItem.getString("jrx_shoubiaonum"));
                    }
                    if (priceItem.getBigDecimal("jrx_unshoubiaounitprice") != null) {
                        priceMap.put("shoubiaounitpricenotax", priceItem.getBigDecimal("jrx_unshoubiaounitprice"));
                    }
                    if (priceItem.getBigDecimal("jrx_unshoubiaoprice") != null) {
                        priceMap.put("shoubiaopricenotax", priceItem.getBigDecimal("jrx_unshoubiaoprice"));
                    }
                    if (priceItem.getBigDecimal("jrx_shoubiaounitprice") != null) {
                        priceMap.put("shoubiaounitprice", priceItem.getBigDecimal("jrx_shoubiaounitprice"));
                    }
                    if (priceItem.getBigDecimal("jrx_shoubiaoprice") != null) {
                        priceMap.put("shoubiaoprice", priceItem.getBigDecimal("jrx_shoubiaoprice"));
                    }
                    if (priceItem.getBigDecimal("jrx_shuilv") != null) {
                        priceMap.put("signtaxrate", priceItem.getBigDecimal("jrx_shuilv"));
                    }

                    childList.add(priceMap);
                }
            }
        }
        //履约地点
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_placeofperformance"))) {
            infoMap.put("performanceaddress", eachDate.getString("jrx_placeofperformance"));
        }
        // The applicant code and name come from the bill's creator. The applicant unit comes from
        // the first row of the creator's entryentity: its department name is looked up in
        // jrx_demandunit by name.
        DynamicObject creator = eachDate.getDynamicObject("creator");
        if (creator != null) {
            infoMap.put("sbr_code", creator.getString("number"));
            infoMap.put("sbr_name", creator.getString("name"));
            DynamicObjectCollection entryentity = creator.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                DynamicObject orgdpt = entryentity.get(0).getDynamicObject("dpt");
                if (orgdpt != null && StringUtils.isNotEmpty(orgdpt.getString("name"))) {
                    QFilter qFilter2 = new QFilter("name", "=", orgdpt.getString("name"));
                    DynamicObject unit = BusinessDataServiceHelper.loadSingle("jrx_demandunit", qFilter2.toArray());
                    if (unit != null) {
                        infoMap.put("sbr_unitguid", unit.getString("number"));
                        infoMap.put("sbr_unitname", unit.getString("name"));

                        // Three-way choice of fixed company codes. A matching account number wins
                        // first, whatever the unit is. Otherwise unit number "0155022" selects the
                        // second pair, and every other unit the third.
                        if ("comic-sk".equals(accountNumber)) {
                            infoMap.put("sbrcompanyguid", "0172");
                            infoMap.put("sbrcompanyname", "示范一号单位");
                        } else if ("0155022".equals(unit.getString("number"))) {
                            infoMap.put("sbrcompanyguid", "0155022");
                            infoMap.put("sbrcompanyname", "示范二号单位");
                        } else {
                            infoMap.put("sbrcompanyguid", "0155");
                            infoMap.put("sbrcompanyname", "示范三号单位");
                        }
                    }
                }
            }
        }
        //是否有质保金
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_shifouzhibaojin"))) {
            if ("A".equals(eachDate.getString("jrx_shifouzhibaojin"))) {
                infoMap.put("zhibaojin", "1");
            } else {
                infoMap.put("zhibaojin", "0");
            }
        }
        if (eachDate.getBigDecimal("jrx_zhibaojinbili") != null) {
            // The stored ratio is scaled to a percentage: 0.05 × 100 gives 5.00.
            infoMap.put("zhibaojinratio", eachDate.getBigDecimal("jrx_zhibaojinbili").multiply(new BigDecimal(100)));
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_zhibaojintiaokuan"))) {
            infoMap.put("zhibaotiaokuan", eachDate.getString("jrx_zhibaojintiaokuan"));
        }
        // The warranty period is sent only when both the start and end dates are set.
        if (eachDate.getDate("jrx_wsdate") != null && eachDate.getDate("jrx_wedate") != null) {
            LocalDateTime localDateTime = eachDate.getDate("jrx_wsdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime localDateTime2 = eachDate.getDate("jrx_wedate").toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            int starttime = localDateTime.getYear() * 12 + localDateTime.getMonthValue();
            int endtime = localDateTime2.getYear() * 12 + localDateTime2.getMonthValue();
            // Calendar months, in the system zone, are subtracted including the year. For example,
            // a start in March and an end in July of the same year give 4, and November to the
            // next February gives 3.
            int time = endtime - starttime;
            infoMap.put("zhibaoqi", time);
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_contractchange"))) {
            if ("A".equals(eachDate.getString("jrx_contractchange"))) {
                infoMap.put("isbg", "1");
            } else {
                infoMap.put("isbg", "0");
            }
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_supplementaryagreeme"))) {
            if ("A".equals(eachDate.getString("jrx_supplementaryagreeme"))) {
                infoMap.put("buchongxieyi", "1");
            } else {
                infoMap.put("buchongxieyi", "0");
            }
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_primarynum"))) {
            infoMap.put("prehtno", eachDate.getString("jrx_primarynum"));
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_primaryname"))) {
            infoMap.put("yuanhetongname", eachDate.getString("jrx_primaryname"));
        }
        if (StringUtils.isNotEmpty(eachDate.getString("jrx_procurement"))) {
            // convertPlatform maps A, B and C to "1", "2" and "3"; any other letter gives "".
            infoMap.put("dzcgplatform", this.convertPlatform(eachDate.getString("jrx_procurement")));
        }

        if (StringUtils.isNotEmpty(eachDate.getString("jrx_exclusive"))) {
            if ("A".equals(eachDate.getString("jrx_exclusive"))) {
                infoMap.put("dujiacaigou", "1");
            } else {
                infoMap.put("dujiacaigou", "0");
            }
        }

        if (StringUtils.isNotEmpty(eachDate.getString("jrx_agency"))) {
            if ("A".equals(eachDate.getString("jrx_agency"))) {
                infoMap.put("dailicaigou", "1");
            } else {
                infoMap.put("dailicaigou", "0");
            }
        }

        if (StringUtils.isNotEmpty(eachDate.getString("jrx_centralized"))) {
            // convertMode sends "1" for A, B and E, "2" for C and "3" for D.
            infoMap.put("centralizecgtype", this.convertMode(eachDate.getString("jrx_centralized")));
        }

        //合同对方信息
        DynamicObjectCollection oppositeEntries = eachDate.getDynamicObjectCollection("jrx_oppositentry");
        if (oppositeEntries != null && oppositeEntries.size() > 0) {
            for (DynamicObject oppositeEntry : oppositeEntries) {
                HashMap<Object, Object> oppositeMap = new HashMap<>();
                oppositeMap.put("dataType", "HETONGELEMENT");
                oppositeMap.put("isadd", "1");
                oppositeMap.put("rowguid", eachDate.getPkValue().toString());
                DynamicObject org = eachDate.getDynamicObject("org");
                if (org != null) {
                    String orgName = org.getString("name");
                    QFilter qFilter2 = new QFilter("name", "=", orgName);
                    DynamicObject unit = BusinessDataServiceHelper.loadSingle("jrx_demandunit", qFilter2.toArray());
                    if (unit != null) {
                        // The same three-way choice as the applicant company, but keyed on the
                        // unit found by the org's name. When no demand unit has that name, the row
                        // gets no buyer unit fields.
                        if ("comic-sk".equals(accountNumber)) {
                            oppositeMap.put("buyunitname", "示范一号单位");
                            oppositeMap.put("buyunitguid", "EXAMPLETAXID00001");
                            oppositeMap.put("buyunitcodetype", "3");
                            oppositeMap.put("buynsrsbh", "EXAMPLETAXID00001");
                        } else if ("0155022".equals(unit.getString("number"))) {
                            oppositeMap.put("buyunitname", "示范二号单位");
                            oppositeMap.put("buyunitguid", "EXAMPLETAXID00002");
                            oppositeMap.put("buyunitcodetype", "3");
                            oppositeMap.put("buynsrsbh", "EXAMPLETAXID00002");
                        } else {
                            oppositeMap.put("buyunitname", "示范三号单位");
                            oppositeMap.put("buyunitguid", "EXAMPLETAXID00003");
                            oppositeMap.put("buyunitcodetype", "3");
                            oppositeMap.put("buynsrsbh", "EXAMPLETAXID00003");
                        }
                    }
                }

                // Buyer contact number, name and phone come from the creator. buylianxirenouguid
                // repeats the department-name lookup used for the applicant unit.
                if (creator != null) {
                    oppositeMap.put("buylianxiren", creator.getString("number"));
                    oppositeMap.put("buylianxirenname", creator.getString("name"));
                    oppositeMap.put("buytelephone", creator.getString("phone"));
                    DynamicObjectCollection entryentity = creator.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObject orgdpt = entryentity.get(0).getDynamicObject("dpt");
                        if (orgdpt != null && StringUtils.isNotEmpty(orgdpt.getString("name"))) {
                            QFilter qFilter2 = new QFilter("name", "=", orgdpt.getString("name"));
                            DynamicObject unit = BusinessDataServiceHelper.loadSingle("jrx_demandunit", qFilter2.toArray());
                            if (unit != null) {
                                oppositeMap.put("buylianxirenouguid", unit.getString("number"));
                            }
                        }
                    }
                }
                // Seller name comes from the item-class record, and the seller guid and tax number
                // both come from jrx_tongcode, with code type "3". When the item class is empty,
                // the row gets no seller fields.
                String jczltype = oppositeEntry.getString("jrx_jczltype");
                if (StringUtils.isNotEmpty("jczltype")) {
                    DynamicObject itemClass = oppositeEntry.getDynamicObject("jrx_itemclassfield");
                    if (itemClass != null) {
                        if ("bd_customer".equals(jczltype)) {
                            oppositeMap.put("sellunitname", itemClass.getString("name"));
                            oppositeMap.put("sellunitguid", oppositeEntry.getString("jrx_tongcode"));
                            oppositeMap.put("sellunitcodetype", "3");
                            oppositeMap.put("sellnsrsbh", oppositeEntry.getString("jrx_tongcode"));
                        } else if ("bd_supplier".equals(jczltype)) {
                            oppositeMap.put("sellunitname", itemClass.getString("name"));
                            oppositeMap.put("sellunitguid", oppositeEntry.getString("jrx_tongcode"));
                            oppositeMap.put("sellunitcodetype", "3");
                            oppositeMap.put("sellnsrsbh", oppositeEntry.getString("jrx_tongcode"));
                        } else {
                            oppositeMap.put("sellunitname", itemClass.getString("name"));
                            oppositeMap.put("sellunitguid", oppositeEntry.getString("jrx_tongcode"));
                            oppositeMap.put("sellunitcodetype", "3");
                            oppositeMap.put("sellnsrsbh", oppositeEntry.getString("jrx_tongcode"));
                        }
                    }
                }
                // Opposite-party contact and phone are optional and copied only when non-empty.
                if (StringUtils.isNotEmpty(oppositeEntry.getString("jrx_dflinkman"))) {
                    oppositeMap.put("selllianxirenname", oppositeEntry.getString("jrx_dflinkman"));
                }
                if (StringUtils.isNotEmpty(oppositeEntry.getString("jrx_dfphone"))) {
                    oppositeMap.put("selltelephone", oppositeEntry.getString("jrx_dfphone"));
                }
                childList.add(oppositeMap);
            }
        }

        //附件集合
        if (list != null && list.size() > 0) {
            for (Map<String, String> attachment : list) {
                HashMap<Object, Object> attachMap = new HashMap<>();
                attachMap.put("dataType", "FILELIST");// 数据类型 附件标识
                attachMap.put("attachguid", attachment.get("fileguid"));
                attachMap.put("attachname", attachment.get("filename"));
                attachMap.put("clientguid", eachDate.getPkValue());
                attachMap.put("clienttype", "HT003");
                String filename = attachment.get("filename");
                // The content type comes from the text after the last dot: "spec.pdf" gives
                // "application/pdf". lastDotIndex > 0 means a name with no dot, or one whose only
                // dot is first as in ".pdf", gets no contenttype key.
                int lastDotIndex = filename.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    String type = filename.substring(lastDotIndex + 1);
                    attachMap.put("contenttype", "application/" + type);
                } else {
                    System.out.println("没有扩展名");
                    log.info("附件类型_没有扩展名");
                }
                childList.add(attachMap);
            }
        }


        // Requisition rows are added only when the source bill was found and issource is not "A".
        if (!"A".equals(issource) && sourceBill != null) {
            // The sourcing bill's purchase type picks the requisition entity: "C" reads the asset
            // requisition, "E" adds no rows, and any other value reads the general requisition.
            String purtype = sourceBill.getString("jrx_purtype");
            //根据原采购申请单号判断
            String purreq = sourceBill.getString("jrx_purreq");
            //多个采购申请单号以,分隔，取第一个
            String[] split = purreq.split(",");
            QFilter qFilter2 = new QFilter("billno", "=", split[0]);
            // The general requisition's own jrx_purtype then picks its entries: A materials, B
            // services, C materials followed by services, D works.
            if(!"C".equals(purtype) &&!"E".equals(purtype) ) {
                DynamicObject purReqBill = BusinessDataServiceHelper.loadSingle("jrx_purreqbill", qFilter2.toArray());
                if (purReqBill != null) {
                    String type = purReqBill.getString("jrx_purtype");
                    // Each material row adds a HETONGPURCHASEREQ and a HETONGPRLINEITEM map that
                    // share the row's pk as rowguid, both with caigoutype "4".
                    if ("A".equals(type)) {
                        // 存货
                        DynamicObjectCollection materialentity = purReqBill.getDynamicObjectCollection("jrx_materialentity");
                        for (DynamicObject eachMaterialentity : materialentity) {
                            HashMap<Object, Object> reqMap = new HashMap<>();
                            HashMap<Object, Object> lineMap = new HashMap<>();
                            //采购申请单
                            reqMap.put("dataType", "HETONGPURCHASEREQ");
                            reqMap.put("isadd", "1");
                            reqMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                            // The row's tender flag is passed as stored, not converted to "1" or
                            // "0".
                            reqMap.put("isyuzhaobiao", eachMaterialentity.getString("jrx_wzzhaobiao"));
                            String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
                            if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                                if (fwxiaomucaigou.equals("A")) {
                                    reqMap.put("iswuzicaigou", "1");
                                    //项目编号
                                    DynamicObject materialpj = eachMaterialentity.getDynamicObject("jrx_materialpj");
                                    if (materialpj != null) {
                                        reqMap.put("projectno", materialpj.getString("number"));
                                        reqMap.put("projectname", materialpj.getString("name"));
                                    }
                                } else {
                                    reqMap.put("iswuzicaigou", "0");
                                }
                            }
                            reqMap.put("caigoutype", "4");
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))) {
                                reqMap.put("businesssector", eachMaterialentity.getString("jrx_combofield4"));
                            }
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))) {
                                reqMap.put("platformname", eachMaterialentity.getString("jrx_platform"));
                            }
                            if (StringUtils.isNotEmpty(purReqBill.getString("jrx_testone"))) {
                                reqMap.put("yewutypecode", purReqBill.getString("jrx_testone"));
                            }

                            //采购申请子表集合
                            lineMap.put("dataType", "HETONGPRLINEITEM");
                            lineMap.put("isadd", "1");
                            lineMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                            lineMap.put("caigoutype", "4");
                            // With a standard material, isproduct is "1" and its number fills both
                            // product codes. Without one, isproduct is "0" and the virtual code
                            // and material name are sent instead.
                            DynamicObject standardmaterial = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
                            if (standardmaterial != null) {
                                lineMap.put("isproduct", "1");
                                lineMap.put("productcode", standardmaterial.getString("number"));
                                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                                if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_materialname"))) {
                                    lineMap.put("productname", eachMaterialentity.getString("jrx_materialname"));
                                }
                                if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))) {
                                    lineMap.put("yqproductname", eachMaterialentity.getString("jrx_model"));
                                }
                            } else {
                                lineMap.put("isproduct", "0");
                                lineMap.put("vitualproductcode", eachMaterialentity.getString("jrx_vitualproductcode"));
                                lineMap.put("vitualproductcodetext", eachMaterialentity.getString("jrx_materialname"));
                            }

                            if (eachMaterialentity.getDynamicObject("jrx_sypinglei") != null) {
                                lineMap.put("productcommodityguid", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                                lineMap.put("productcommodity", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
                            }
                            if (eachMaterialentity.getBigDecimal("jrx_qty") != null) {
                                lineMap.put("caigounum", eachMaterialentity.getBigDecimal("jrx_qty"));
                            }
                            // num is put even when the quantity is null, and then serialization
                            // leaves it out. caigounum is only put when the quantity is set.
                            lineMap.put("num", eachMaterialentity.getBigDecimal("jrx_qty"));

                            DynamicObject measure = eachMaterialentity.getDynamicObject("jrx_measureunit");
                            if (measure != null) {
                                lineMap.put("jiliangunit", measure.getString("number"));
                            }
                            // An empty jrx_finishtime on the requisition leaves the delivery date out.
                            lineMap.put("jiaohuodate", this.formatToDateTimeString(purReqBill.getDate("jrx_finishtime")));
                            childList.add(reqMap);
                            childList.add(lineMap);
                        }
                    }
                    // Service rows follow the material mapping with service field names and
                    // caigoutype "2"; the project comes from jrx_serverpj.
                    if ("B".equals(type)) {
                        // 服务
                        DynamicObjectCollection serverentity = purReqBill.getDynamicObjectCollection("jrx_serverentity");

                        for (DynamicObject eachServerentity : serverentity) {
                            HashMap<Object, Object> reqMap = new HashMap<>();
                            HashMap<Object, Object> lineMap = new HashMap<>();
                            //采购申请单
                            reqMap.put("dataType", "HETONGPURCHASEREQ");
                            reqMap.put("isadd", "1");
                            reqMap.put("rowguid", eachServerentity.getPkValue().toString());
                            reqMap.put("isyuzhaobiao", eachServerentity.getString("jrx_fwzhaobiao"));
                            String fwxiaomucaigou = eachServerentity.getString("jrx_fwxiaomucaigou");
                            if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                                if (fwxiaomucaigou.equals("A")) {
                                    reqMap.put("iswuzicaigou", "1");
                                    //项目编号
                                    DynamicObject serverpj = eachServerentity.getDynamicObject("jrx_serverpj");
                                    if (serverpj != null) {
                                        reqMap.put("projectno", serverpj.getString("number"));
                                        reqMap.put("projectname", serverpj.getString("name"));
                                    }
                                } else {
                                    reqMap.put("iswuzicaigou", "0");
                                }
                            }
                            reqMap.put("caigoutype", "2");
                            if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_platformnum"))) {
                                reqMap.put("platformname", eachServerentity.getString("jrx_platformnum"));
                            }
                            if (StringUtils.isNotEmpty(purReqBill.getString("jrx_testone"))) {
                                reqMap.put("yewutypecode", purReqBill.getString("jrx_testone"));
                            }
                            if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_combofield5"))) {
                                reqMap.put("businesssector", eachServerentity.getString("jrx_combofield5"));
                            }
                            //采购申请子表集合
                            lineMap.put("dataType", "HETONGPRLINEITEM");
                            lineMap.put("isadd", "1");
                            lineMap.put("rowguid", eachServerentity.getPkValue().toString());
                            lineMap.put("caigoutype", "2");
                            DynamicObject standardmaterial = eachServerentity.getDynamicObject("jrx_standardmaterial");
                            if (standardmaterial != null) {
                                lineMap.put("isproduct", "1");
                                lineMap.put("productcode", standardmaterial.getString("number"));
                                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                                if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_reqservertxt"))) {
                                    lineMap.put("productname", eachServerentity.getString("jrx_reqservertxt"));
                                }
                                if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_model1"))) {
                                    lineMap.put("yqproductname", eachServerentity.getString("jrx_model1"));
                                }
                            } else {
                                lineMap.put("isproduct", "0");
                                lineMap.put("vitualproductcode", eachServerentity.getString("jrx_vitualcode"));
                                lineMap.put("vitualproductcodetext", eachServerentity.getString("jrx_reqservertxt"));
                            }

                            // As with materials, num is put unconditionally and caigounum only
                            // when jrx_qty1 is set.
                            lineMap.put("num", eachServerentity.getBigDecimal("jrx_qty1"));

                            DynamicObject measure = eachServerentity.getDynamicObject("jrx_measureunit1");
                            if (measure != null) {
                                lineMap.put("jiliangunit", measure.getString("number"));
                            }
                            if (eachServerentity.getDynamicObject("jrx_samplecategory") != null) {
                                lineMap.put("productcommodityguid", eachServerentity.getDynamicObject("jrx_samplecategory").getString("number"));
                                lineMap.put("productcommodity", eachServerentity.getDynamicObject("jrx_samplecategory").getString("name"));
                            }

                            if (eachServerentity.getBigDecimal("jrx_qty1") != null) {
                                lineMap.put("caigounum", eachServerentity.getBigDecimal("jrx_qty1"));
                            }

                            lineMap.put("jiaohuodate", this.formatToDateTimeString(purReqBill.getDate("jrx_finishtime")));
                            childList.add(reqMap);
                            childList.add(lineMap);
                        }
                    }
                    // Mixed requisitions add every material pair first, then every service pair,
                    // each using the same field mapping as the A and B branches.
                    if ("C".equals(type)) {
                        //混合
                        DynamicObjectCollection materialentity = purReqBill.getDynamicObjectCollection("jrx_materialentity");
                        for (DynamicObject eachMaterialentity : materialentity) {
                            HashMap<Object, Object> reqMap = new HashMap<>();
                            HashMap<Object, Object> lineMap = new HashMap<>();
                            //采购申请单
                            reqMap.put("dataType", "HETONGPURCHASEREQ");
                            reqMap.put("isadd", "1");
                            reqMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                            reqMap.put("isyuzhaobiao", eachMaterialentity.getString("jrx_wzzhaobiao"));
                            String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
                            if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                                if (fwxiaomucaigou.equals("A")) {
                                    reqMap.put("iswuzicaigou", "1");
                                    //项目编号
                                    DynamicObject materialpj = eachMaterialentity.getDynamicObject("jrx_materialpj");
                                    if (materialpj != null) {
                                        reqMap.put("projectno", materialpj.getString("number"));
                                        reqMap.put("projectname", materialpj.getString("name"));
                                    }
                                } else {
                                    reqMap.put("iswuzicaigou", "0");
                                }
                            }
                            reqMap.put("caigoutype", "4");
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))) {
                                reqMap.put("businesssector", eachMaterialentity.getString("jrx_combofield4"));
                            }
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))) {
                                reqMap.put("platformname", eachMaterialentity.getString("jrx_platform"));
                            }
                            if (StringUtils.isNotEmpty(purReqBill.getString("jrx_testone"))) {
                                reqMap.put("yewutypecode", purReqBill.getString("jrx_testone"));
                            }

                            //采购申请子表集合
                            lineMap.put("dataType", "HETONGPRLINEITEM");
                            lineMap.put("isadd", "1");
                            lineMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                            lineMap.put("caigoutype", "4");
                            DynamicObject standardmaterial = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
                            if (standardmaterial != null) {
                                lineMap.put("isproduct", "1");
                                lineMap.put("productcode", standardmaterial.getString("number"));
                                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                                if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_materialname"))) {
                                    lineMap.put("productname", eachMaterialentity.getString("jrx_materialname"));
                                }
                                if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))) {
                                    lineMap.put("yqproductname", eachMaterialentity.getString("jrx_model"));
                                }
                            } else {
                                lineMap.put("isproduct", "0");
                                lineMap.put("vitualproductcode", eachMaterialentity.getString("jrx_vitualproductcode"));
                                lineMap.put("vitualproductcodetext", eachMaterialentity.getString("jrx_materialname"));
                            }

                            if (eachMaterialentity.getDynamicObject("jrx_sypinglei") != null) {
                                lineMap.put("productcommodityguid", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                                lineMap.put("productcommodity", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
                            }
                            if (eachMaterialentity.getBigDecimal("jrx_qty") != null) {
                                lineMap.put("caigounum", eachMaterialentity.getBigDecimal("jrx_qty"));
                            }
                            lineMap.put("num", eachMaterialentity.getBigDecimal("jrx_qty"));

                            DynamicObject measure = eachMaterialentity.getDynamicObject("jrx_measureunit");
                            if (measure != null) {
                                lineMap.put("jiliangunit", measure.getString("number"));
                            }
                            lineMap.put("jiaohuodate", this.formatToDateTimeString(purReqBill.getDate("jrx_finishtime")));
                            childList.add(reqMap);
                            childList.add(lineMap);
                        }
                        DynamicObjectCollection serverentity = purReqBill.getDynamicObjectCollection("jrx_serverentity");
                        for (DynamicObject eachServerentity : serverentity) {
                            HashMap<Object, Object> reqMap = new HashMap<>();
                            HashMap<Object, Object> lineMap = new HashMap<>();
                            //采购申请单
                            reqMap.put("dataType", "HETONGPURCHASEREQ");
                            reqMap.put("isadd", "1");
                            reqMap.put("rowguid", eachServerentity.getPkValue().toString());
                            reqMap.put("isyuzhaobiao", eachServerentity.getString("jrx_fwzhaobiao"));
                            String fwxiaomucaigou = eachServerentity.getString("jrx_fwxiaomucaigou");
                            if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                                if (fwxiaomucaigou.equals("A")) {
                                    reqMap.put("iswuzicaigou", "1");
                                    //项目编号
                                    DynamicObject serverpj = eachServerentity.getDynamicObject("jrx_serverpj");
                                    if (serverpj != null) {
                                        reqMap.put("projectno", serverpj.getString("number"));
                                        reqMap.put("projectname", serverpj.getString("name"));
                                    }
                                } else {
                                    reqMap.put("iswuzicaigou", "0");
                                }
                            }
                            reqMap.put("caigoutype", "2");
                            if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_platformnum"))) {
                                reqMap.put("platformname", eachServerentity.getString("jrx_platformnum"));
                            }
                            if (StringUtils.isNotEmpty(purReqBill.getString("jrx_testone"))) {
                                reqMap.put("yewutypecode", purReqBill.getString("jrx_testone"));
                            }
                            if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_combofield5"))) {
                                reqMap.put("businesssector", eachServerentity.getString("jrx_combofield5"));
                            }
                            //采购申请子表集合
                            lineMap.put("dataType", "HETONGPRLINEITEM");
                            lineMap.put("isadd", "1");
                            lineMap.put("rowguid", eachServerentity.getPkValue().toString());
                            lineMap.put("caigoutype", "2");
                            DynamicObject standardmaterial = eachServerentity.getDynamicObject("jrx_standardmaterial");
                            if (standardmaterial != null) {
                                lineMap.put("isproduct", "1");
                                lineMap.put("productcode", standardmaterial.getString("number"));
                                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                                if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_reqservertxt"))) {
                                    lineMap.put("productname", eachServerentity.getString("jrx_reqservertxt"));
                                }
                                if (StringUtils.isNotEmpty(eachServerentity.getString("jrx_model1"))) {
                                    lineMap.put("yqproductname", eachServerentity.getString("jrx_model1"));
                                }
                            } else {
                                lineMap.put("isproduct", "0");
                                lineMap.put("vitualproductcode", eachServerentity.getString("jrx_vitualcode"));
                                lineMap.put("vitualproductcodetext", eachServerentity.getString("jrx_reqservertxt"));
                            }
                            lineMap.put("num", eachServerentity.getBigDecimal("jrx_qty1"));

                            DynamicObject measure = eachServerentity.getDynamicObject("jrx_measureunit1");
                            if (measure != null) {
                                lineMap.put("jiliangunit", measure.getString("number"));
                            }

                            if (eachServerentity.getDynamicObject("jrx_samplecategory") != null) {
                                lineMap.put("productcommodityguid", eachServerentity.getDynamicObject("jrx_samplecategory").getString("number"));
                                lineMap.put("productcommodity", eachServerentity.getDynamicObject("jrx_samplecategory").getString("name"));
                            }
                            if (eachServerentity.getBigDecimal("jrx_qty1") != null) {
                                lineMap.put("caigounum", eachServerentity.getBigDecimal("jrx_qty1"));
                            }

                            lineMap.put("jiaohuodate", this.formatToDateTimeString(purReqBill.getDate("jrx_finishtime")));
                            childList.add(reqMap);
                            childList.add(lineMap);
                        }

                    }
                    // Work rows use the jrx_workentry fields, with caigoutype "3" on both maps of
                    // the pair.
                    if ("D".equals(type)) {
                        // 工程
                        DynamicObjectCollection workentry = purReqBill.getDynamicObjectCollection("jrx_workentry");
                        for (DynamicObject eachWorkEntry : workentry) {
                            HashMap<Object, Object> reqMap = new HashMap<>();
                            HashMap<Object, Object> lineMap = new HashMap<>();
                            //采购申请单
                            reqMap.put("dataType", "HETONGPURCHASEREQ");
                            reqMap.put("isadd", "1");
                            reqMap.put("rowguid", eachWorkEntry.getPkValue().toString());
                            reqMap.put("isyuzhaobiao", eachWorkEntry.getString("jrx_gczhaobiao"));
                            String fwxiaomucaigou = eachWorkEntry.getString("jrx_gcxiaomucaigou");
                            if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                                if (fwxiaomucaigou.equals("A")) {
                                    reqMap.put("iswuzicaigou", "1");
                                    //项目编号
                                    DynamicObject workpj = eachWorkEntry.getDynamicObject("jrx_workpj");
                                    if (workpj != null) {
                                        reqMap.put("projectno", workpj.getString("number"));
                                        reqMap.put("projectname", workpj.getString("name"));
                                    }
                                } else {
                                    reqMap.put("iswuzicaigou", "0");
                                }
                            }
                            reqMap.put("caigoutype", "3");

                            if (StringUtils.isNotEmpty(eachWorkEntry.getString("jrx_section"))) {
                                reqMap.put("businesssector", eachWorkEntry.getString("jrx_section"));
                            }
                            if (StringUtils.isNotEmpty(eachWorkEntry.getString("jrx_platformwork"))) {
                                reqMap.put("platformname", eachWorkEntry.getString("jrx_platformwork"));
                            }
                            if (StringUtils.isNotEmpty(purReqBill.getString("jrx_testone"))) {
                                reqMap.put("yewutypecode", purReqBill.getString("jrx_testone"));
                            }

                            //采购申请子表集合
                            lineMap.put("dataType", "HETONGPRLINEITEM");
                            lineMap.put("isadd", "1");
                            lineMap.put("rowguid", eachWorkEntry.getPkValue().toString());
                            lineMap.put("caigoutype", "3");
                            DynamicObject standardmaterial = eachWorkEntry.getDynamicObject("jrx_workmaterial");
                            if (standardmaterial != null) {
                                lineMap.put("isproduct", "1");
                                lineMap.put("productcode", standardmaterial.getString("number"));
                                lineMap.put("yqproductcode", standardmaterial.getString("number"));
                                if (StringUtils.isNotEmpty(eachWorkEntry.getString("jrx_workname"))) {
                                    lineMap.put("productname", eachWorkEntry.getString("jrx_workname"));
                                }
                                if (StringUtils.isNotEmpty(eachWorkEntry.getString("jrx_workmodel"))) {
                                    lineMap.put("yqproductname", eachWorkEntry.getString("jrx_workmodel"));
                                }
                            } else {
                                lineMap.put("isproduct", "0");
                                lineMap.put("vitualproductcode", eachWorkEntry.getString("jrx_gcvitualcode"));
                                lineMap.put("vitualproductcodetext", eachWorkEntry.getString("jrx_workname"));
                            }

                            if (eachWorkEntry.getDynamicObject("jrx_categorywork") != null) {
                                lineMap.put("productcommodityguid", eachWorkEntry.getDynamicObject("jrx_categorywork").getString("number"));
                                lineMap.put("productcommodity", eachWorkEntry.getDynamicObject("jrx_categorywork").getString("name"));
                            }
                            if (eachWorkEntry.getBigDecimal("jrx_workqty") != null) {
                                lineMap.put("caigounum", eachWorkEntry.getBigDecimal("jrx_workqty"));
                            }
                            lineMap.put("num", eachWorkEntry.getBigDecimal("jrx_workqty"));

                            DynamicObject measure = eachWorkEntry.getDynamicObject("jrx_workmeasure");
                            if (measure != null) {
                                lineMap.put("jiliangunit", measure.getString("number"));
                            }
                            lineMap.put("jiaohuodate", this.formatToDateTimeString(purReqBill.getDate("jrx_finishtime")));
                            childList.add(reqMap);
                            childList.add(lineMap);
                        }
                    }
                }
            }
            // Asset requisitions are looked up by the same first requisition number, in
            // jrx_assetpurreqbill, and their entries are sent as caigoutype "4".
            if ("C".equals(purtype)) {
                DynamicObject assetReqBill = BusinessDataServiceHelper.loadSingle("jrx_assetpurreqbill", qFilter2.toArray());
                if (assetReqBill != null) {
                    DynamicObjectCollection materialentity = assetReqBill.getDynamicObjectCollection("jrx_assetpurreqentry");
                    for (DynamicObject eachMaterialentity : materialentity) {
                        HashMap<Object, Object> reqMap = new HashMap<>();
                        HashMap<Object, Object> lineMap = new HashMap<>();
                        //采购申请单
                        reqMap.put("dataType", "HETONGPURCHASEREQ");
                        reqMap.put("isadd", "1");
                        reqMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                        // Unlike the other branches, the tender flag here is a header field
                        // converted to "1" or "0", and it is the same for every entry.
                        if (StringUtils.isNotEmpty(assetReqBill.getString("jrx_combofield9"))) {
                            if ("A".equals(assetReqBill.getString("jrx_combofield9"))) {
                                reqMap.put("isyuzhaobiao", "1");
                            } else {
                                reqMap.put("isyuzhaobiao", "0");
                            }
                        }

                        String fwxiaomucaigou = eachMaterialentity.getString("jrx_wzxiaomucaigou");
                        if (StringUtils.isNotEmpty(fwxiaomucaigou)) {
                            if (fwxiaomucaigou.equals("A")) {
                                reqMap.put("iswuzicaigou", "1");
                                //项目编号
                                DynamicObject project = assetReqBill.getDynamicObject("jrx_project");
                                if (project != null) {
                                    reqMap.put("projectno", project.getString("number"));
                                    reqMap.put("projectname", project.getString("name"));
                                }
                            } else {
                                reqMap.put("iswuzicaigou", "0");
                            }
                        }
                        reqMap.put("caigoutype", "4");
                        if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_platform"))) {
                            reqMap.put("platformname", eachMaterialentity.getString("jrx_platform"));
                        }
                        // The business type code is read from each entry here, while the other
                        // branches read jrx_testone from the requisition header.
                        if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_testone"))) {
                            reqMap.put("yewutypecode", eachMaterialentity.getString("jrx_testone"));
                        }

                        if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_combofield4"))) {
                            reqMap.put("businesssector", eachMaterialentity.getString("jrx_combofield4"));
                        }

                        //采购申请子表集合
                        lineMap.put("dataType", "HETONGPRLINEITEM");
                        lineMap.put("isadd", "1");
                        lineMap.put("rowguid", eachMaterialentity.getPkValue().toString());
                        lineMap.put("caigoutype", "4");
                        DynamicObject standardmaterial = eachMaterialentity.getDynamicObject("jrx_baiozunmaterial");
                        if (standardmaterial != null) {
                            lineMap.put("isproduct", "1");
                            lineMap.put("productcode", standardmaterial.getString("number"));
                            lineMap.put("yqproductcode", standardmaterial.getString("number"));
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_assetname"))) {
                                lineMap.put("productname", eachMaterialentity.getString("jrx_assetname"));
                            }
                            if (StringUtils.isNotEmpty(eachMaterialentity.getString("jrx_model"))) {
                                lineMap.put("yqproductname", eachMaterialentity.getString("jrx_model"));
                            }
                        } else {
                            lineMap.put("isproduct", "0");
                            lineMap.put("vitualproductcode", eachMaterialentity.getString("jrx_vitualcode"));
                            lineMap.put("vitualproductcodetext", eachMaterialentity.getString("jrx_assetname"));
                        }

                        if (eachMaterialentity.getDynamicObject("jrx_sypinglei") != null) {
                            lineMap.put("productcommodityguid", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("number"));
                            lineMap.put("productcommodity", eachMaterialentity.getDynamicObject("jrx_sypinglei").getString("name"));
                        }
                        // Both quantity keys are put only when jrx_qty is set.
                        if (eachMaterialentity.getBigDecimal("jrx_qty") != null) {

                            lineMap.put("caigounum", eachMaterialentity.getBigDecimal("jrx_qty"));
                            lineMap.put("num", eachMaterialentity.getBigDecimal("jrx_qty"));
                        }

                        DynamicObject measure = eachMaterialentity.getDynamicObject("jrx_measureunit");
                        if (measure != null) {
                            lineMap.put("jiliangunit", measure.getString("number"));
                        }
                        // The delivery date comes from jrx_datefield; an empty one is left out.
                        lineMap.put("jiaohuodate", this.formatToDateTimeString(assetReqBill.getDate("jrx_datefield")));
                        childList.add(reqMap);
                        childList.add(lineMap);
                    }
                }
            }
        }
        // The child rows hang under the single header map, and the payload carries that one header
        // in its data list.
        infoMap.put("childdata", childList);
        dataList.add(infoMap);
        param.put("data", dataList);
        return param;
    }

    //合同类型
    public String convertType(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "01";
                break;
            case "B":
                value = "02";
                break;
            case "C":
                value = "03";
                break;
            case "D":
                value = "04";
                break;
            case "E":
                value = "05";
                break;
            case "F":
                value = "06";
                break;
            case "G":
                value = "07";
                break;
            case "H":
                value = "08";
                break;
            case "I":
                value = "09";
                break;
            case "J":
                value = "10";
                break;
            case "K":
                value = "11";
                break;
            case "L":
                value = "12";
                break;
            case "M":
                value = "13";
                break;
            case "N":
                value = "14";
                break;
            case "O":
                value = "16";
                break;
            case "P":
                value = "15";
                break;
        }
        return value;
    }

    //采购分类
    public String convertCaigou(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "1";
                break;
            case "B":
                value = "2";
                break;
            case "C":
                value = "4";
                break;
            case "D":
                value = "4";
                break;
            case "E":
                value = "3";
                break;

        }
        return value;
    }

    //电子采购平台
    public String convertPlatform(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "1";
                break;
            case "B":
                value = "2";
                break;
            case "C":
                value = "3";
                break;
        }
        return value;
    }

    //结算方式
    public String convertSettlement(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "01";
                break;
            case "B":
                value = "02";
                break;
            case "C":
                value = "03";
                break;
        }
        return value;
    }

    //集采类型
    public String convertMode(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "1";
                break;
            case "B":
                value = "1";
                break;
            case "C":
                value = "2";
                break;
            case "D":
                value = "3";
                break;
            case "E":
                value = "1";
                break;
        }
        return value;
    }

    //金额币种
    public String convertCurrency(String key) {
        String value = "";
        switch (key) {
            case "A":
                value = "CNY";
                break;
            case "B":
                value = "USD";
                break;
            case "C":
                value = "EUR";
                break;
            case "D":
                value = "JPY";
                break;
            case "E":
                value = "GBP";
                break;
            case "F":
                value = "HKD";
                break;
            case "G":
                value = "7";
                break;

        }
        return value;
    }

    //日期转换
    public String formatToCompactDateTime(Date date) {
        LocalDateTime ldt = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        return ldt.format(formatter);
    }

    //日期格式转换
    public static String formatToDateTimeString(Date currentTime) {
        if (currentTime == null) {
            return null;
        }
        // 使用SimpleDateFormat来格式化Date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // 将格式化后的Date转换为字符串
        return sdf.format(currentTime);
    }

    //获取token
    private static String getToken(CloseableHttpClient client) throws IOException {
        HttpPost httpPostToken = new HttpPost(TOKENURL);
        httpPostToken.setHeader("Connection", "keep-alive");
        httpPostToken.setHeader("Accept", "*/*");
        httpPostToken.setHeader("Accept-Encoding", "utf-8");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", "crrcuploadtoken");
        StringEntity entity = new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        httpPostToken.setEntity(entity);

        // 执行请求获取token
        HttpResponse responseToken = client.execute(httpPostToken);
        // Reading the whole entity into a string consumes it, which lets the same client send the
        // slice requests next.
        String tokenJson = EntityUtils.toString(responseToken.getEntity());
        String token = JSONObject.parseObject(tokenJson).getString("token");
        log.info("附件token" + (StringUtils.isNotEmpty(token) ? "已获取" : "为空"));
        System.out.println("token====" + (StringUtils.isNotEmpty(token) ? "已获取" : "为空"));
        return token;
    }

    //附件切片
    private static void uploadSlice(byte[] sliceData, String filename, int totalSlices, int sliceIndex,
                                    CloseableHttpClient client, String token, Map<String, String> map, List<Map<String, String>> list) throws IOException {
        // 创建multipart构建器
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // 添加切片数据作为二进制流部分
        builder.addBinaryBody("crrcfile", sliceData, ContentType.APPLICATION_OCTET_STREAM,
                URLEncoder.encode(filename + (totalSlices > 1 ? "_" + sliceIndex : ""), "UTF-8"));
        log.info("分片totalSlices" + totalSlices);
        log.info("分片sliceIndex" + sliceIndex);

        // 添加参数部分
        builder.addTextBody("filename", filename, ContentType.create("text/plain", "UTF-8"));
        builder.addTextBody("totalSlices", String.valueOf(totalSlices), ContentType.create("text/plain", "UTF-8"));
        builder.addTextBody("sliceIndex", String.valueOf(sliceIndex), ContentType.create("text/plain", "UTF-8"));

        // 创建HttpPost请求
        HttpPost httpPost = new HttpPost(FILEURL);
        httpPost.setHeader("token", token);
        httpPost.setHeader("Connection", "keep-alive");
        httpPost.setHeader("Accept", "*/*");
        httpPost.setHeader("Accept-Encoding", "utf-8");
        httpPost.setEntity(builder.build());

        // 发送请求
        HttpResponse response = client.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        String responseBody = EntityUtils.toString(response.getEntity());
        log.info("附件响应内容" + responseBody);
        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        log.info("附件响应JSON内容" + jsonObject);
        String fileguid = jsonObject.getString("fileguid");
        log.info("附件fileguid" + fileguid);
        log.info("附件响应状态" + statusCode);
        // attMap is the one map for the whole file. Every slice response that has a fileguid
        // writes it into that map and appends the map to list. The guid check runs before the
        // status check, so a non-200 answer that still has a guid is recorded before the
        // exception.
        if (StringUtils.isNotEmpty(fileguid)) {
            map.put("fileguid", fileguid);
            list.add(map);
        }
        // Any status other than 200 throws with the response body as the message. uploadFile then
        // rewraps that message, ending this attachment's remaining slices.
        if (statusCode == 200) {
            System.out.println("切片上传成功，响应内容: " + responseBody);
        } else {
            System.out.println("切片上传失败: " + statusCode + ", 响应内容: " + responseBody);
            throw new KDBizException(responseBody);
        }
    }

    // 获取远程文件大小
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

    // 从URL分片读取数据
    private static byte[] readSliceFromUrl(String url, long start, int size) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Range", "bytes=" + start + "-" + (start + size - 1));
        connection.connect();
        try (InputStream inputStream = connection.getInputStream()) {
            byte[] sliceData1 = new byte[size];
            int bytesRead = inputStream.read(sliceData1);
            if (bytesRead < size) {
                byte[] actualSlice = new byte[bytesRead];
                System.arraycopy(sliceData1, 0, actualSlice, 0, bytesRead);
                return actualSlice;
            }
            return sliceData1;
        } finally {
            connection.disconnect();
        }
    }

    //本地文件分片
    private static byte[] downloadSlice(FileInputStream fis, int index, int sliceSize,
                                        long fileSize) throws IOException {
        FileChannel channel = fis.getChannel();
        long skipBytes = index * sliceSize;
        if (skipBytes >= fileSize) {
            return new byte[0];
        }
        int actualSliceSize = (int) Math.min(sliceSize, fileSize - skipBytes);
        // The position is set on every call, so a slice does not depend on the stream state left
        // by the previous read.
        channel.position(skipBytes);
        byte[] buffer = new byte[actualSliceSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        int bytesRead = channel.read(byteBuffer);

        // A single read may return fewer bytes than asked; the result is then trimmed to what was
        // read.
        if (bytesRead < actualSliceSize) {
            byte[] actualSlice = new byte[bytesRead];
            System.arraycopy(buffer, 0, actualSlice, 0, bytesRead);
            return actualSlice;
        }
        return buffer;
    }

    //上传附件
    public static void uploadFile(List<Map<String, Object>> attachments, List<Map<String, String>> list) {
        try {
            if (attachments != null && attachments.size() > 0) {
                for (Map<String, Object> attachment : attachments) {
                    Map<String, String> attMap = new HashMap<>();
                    // "url" is only logged. The bytes come from the resource path of the
                    // AttachmentDto found by "attPkId", while "size" sets the slice count and
                    // bounds each read.
                    String fileUrl = attachment.get("url").toString();
                    log.info("附件url" + fileUrl);
                    String filename = attachment.get("name").toString();
                    log.info("附件filename" + filename);
                    attMap.put("filename", filename);
                    long fileSize = Long.parseLong(attachment.get("size").toString());
                    // ceil(size / SLICE_SIZE): 1,048,576 bytes give 1 slice and 1,048,577 bytes
                    // give 2.
                    int totalSlices = (int) Math.ceil((double) fileSize / SLICE_SIZE);
                    AttachmentDto dto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attachment.get("attPkId"));
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    //从金蝶服务器下载
                    FileServiceFactory.getAttachmentFileService().download(dto.getResourcePath(), outputStream, null);
                    InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                    //写入临时文件
                    Path tempFile = Files.createTempFile("temp-", ".tmp");
                    try (OutputStream os = Files.newOutputStream(tempFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }

                    try (FileInputStream fis = new FileInputStream(tempFile.toFile());
                         CloseableHttpClient client = HttpClients.createDefault()) {

                        // One client and one token per attachment, used for all of its slices in
                        // index order.
                        String token = getToken(client);

                        for (int i = 0; i < totalSlices; i++) {
                            byte[] sliceData = downloadSlice(fis, i, SLICE_SIZE, fileSize);
                            uploadSlice(sliceData, filename, totalSlices, i, client, token, attMap, list);
                        }
                    } finally {
                        // Runs whether the upload succeeded or threw, so temp files do not pile
                        // up.
                        Files.deleteIfExists(tempFile);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds a message-center notice that a bill's push failed and must be filed by hand. The
     * title embeds billno in English and simplified Chinese, the traditional Chinese value is set
     * to "", and the content shows desc. The current user is both the sender and the only
     * receiver.
     */
    public void sendMessage(String billno, String desc) {
        MessageInfo message = new MessageInfo();
        // 消息标题
        ILocaleString title = new LocaleString();
        ILocaleString localeTaskName = new LocaleString("合同：" + billno + "推送中车购失败，需手动备案");
        title.setLocaleValue_en("urge to do " + localeTaskName.getLocaleValue_zh_CN());
        title.setLocaleValue_zh_CN("您有《" + localeTaskName.getLocaleValue_zh_CN() + "》待处理！");
        title.setLocaleValue_zh_TW("");
        message.setMessageTitle(title);
        // 消息内容
        ILocaleString content = new LocaleString();
        content.setLocaleValue_en("you need to report this job!");
        content.setLocaleValue_zh_CN("失败原因:" + desc);
        content.setLocaleValue_zh_TW("");
        message.setMessageContent(content);
        // 消息接收人
        ArrayList<Long> receivers = new ArrayList<>();
        receivers.add(RequestContext.get().getCurrUserId());
        message.setUserIds(receivers);
        // 消息类型标签
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue_zh_CN("中车购推送失败，需手动备案");
        message.setMessageTag(tag);
        // 消息发送者
        message.setSenderId(RequestContext.get().getCurrUserId());
        // 消息类型：消息
        message.setType("message");

        StringBuilder notifyType = new StringBuilder();
        // Only the message-center channel is set, so the notice is delivered through no other
        // channel.
        notifyType.append(MessageChannels.MC);
        message.setNotifyType(notifyType.toString());

        // 发送消息
        MessageCenterServiceHelper.sendMessage(message);

    }

}
