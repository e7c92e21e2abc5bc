/*
 * Creates and saves one sourcing bill of type jrx_purfindsourcebill from a posted
 * ProcurementSourceModel. The method numbers the new bill and copies the header fields. It adds
 * one bidder row per evaluate entry and one award row per award entry, resolving standard material
 * and category by number. It then loads the requisition bill whose billno equals purapply and
 * copies its type, way, org, creator, material rows, service rows and project references onto the
 * new bill. Saving happens last, so an exception at any earlier step leaves nothing saved and
 * becomes a code 500 body.
 */
package com.torvilix.api.prosource;

import com.huawei.shade.com.alibaba.fastjson.JSONObject;
import com.torvilix.api.incomeproject.IncomeProjectService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import javax.validation.Valid;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

@ApiController(value = "dev", desc = "采购寻源接口")
public class ProcurementSourceService {

    private static final Log logger = LogFactory.getLog(IncomeProjectService.class);

    /**
     * Exposed as POST /procurement; the body is validated and bound to ProcurementSourceModel
     * before this method runs.
     */
    @ApiPostMapping(value = "/procurement", desc = "采购寻源接口")
    public CustomApiResult<JSONObject> excute(@Valid @ApiRequestBody("采购寻源") @NotNull ProcurementSourceModel map){
        // Single response object filled with either the success or the failure keys below.
        JSONObject returnObj = new JSONObject();

        try {

            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("jrx_purfindsourcebill");

            // 单据编号
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(object.getDataEntityType().getName(), object, null);
            // The bill number comes from the code rule configured for this entity, so it must be
            // taken before saving and requires a rule to exist for jrx_purfindsourcebill.
            String number = CodeRuleServiceHelper.getNumber(codeRule, object);
            object.set("billno", number);
            // 单据状态
            object.set("billstatus", "A");

            object.set("jrx_purreq", map.getPurapply());
            object.set("jrx_biaoduanno", map.getZclotnum());
            object.set("jrx_sourcename", map.getSourcename());
            object.set("jrx_datefield", map.getOpentime());

            // 参与评标供应商
            DynamicObjectCollection collection = object.getDynamicObjectCollection("jrx_bidentity");
            List<EvaluationResult> list = map.getEvaluate();
            // One bidder row per evaluate entry, in request order; duplicates are not merged.
            for (EvaluationResult evalute : list) {
                DynamicObject dynamicObject = collection.addNew();
                dynamicObject.set("jrx_bidsupname", evalute.getSuppliername());
                dynamicObject.set("jrx_socialcreditcode", evalute.getCreditcode());
            }
            // 选择供应商结果
            object.set("jrx_bidsupselect", map.getSupplieroutcome());

            // 中标信息
            DynamicObjectCollection pritems = object.getDynamicObjectCollection("jrx_pritems");
            List<AwardInformation> list2 = map.getAward();
            for (AwardInformation award : list2) {
                DynamicObject dynamicObject2 = pritems.addNew();
                dynamicObject2.set("jrx_infobiaoduanno", award.getLotnum());
                dynamicObject2.set("jrx_biaoduanname", award.getLotname());
                dynamicObject2.set("jrx_vitualproductcode", award.getVirtualnum());

                // Standard material is matched by its number; with no match the product code is
                // left unset instead of raising an error.
                QFilter qFilter = new QFilter("number", "=", award.getStandardnum());
                DynamicObject single = BusinessDataServiceHelper.loadSingle("jrx_standardmaterial", "id", qFilter.toArray());
                if (single != null) {
                    dynamicObject2.set("jrx_productcode", single);
                }

                dynamicObject2.set("jrx_descriptionmaterial", award.getMaterieldec());
                dynamicObject2.set("jrx_zhongbiaodanweiname", award.getBidname());
                dynamicObject2.set("jrx_shoubiaounitprice", award.getUnittax());
                dynamicObject2.set("jrx_shoubiaonum", award.getAwardqut());
                dynamicObject2.set("jrx_shoubiaoprice", award.getTotaltax());

                QFilter f1 = new QFilter("number", "=", award.getCategorynum());
                // Only id and jrx_names are loaded, which is all the row needs: the reference
                // itself and the display name copied into jrx_productcommodity.
                DynamicObject single1 = BusinessDataServiceHelper.loadSingle("jrx_samplecategory", "id,jrx_names", f1.toArray());
                if (single1 != null) {
                    dynamicObject2.set("jrx_productcommodityguid", single1);
                    dynamicObject2.set("jrx_productcommodity", single1.getString("jrx_names"));
                }
            }

            QFilter f2 = new QFilter("billno", "=", map.getPurapply());
            // If no requisition bill has this billno, object2 is null and the next line throws,
            // which the catch turns into code 500 before anything is saved.
            DynamicObject object2 = BusinessDataServiceHelper.loadSingle("jrx_purreqbill", f2.toArray());
            // 采购类型
            if (StringUtils.isNotEmpty(object2.getString("jrx_purtype"))) {
                object.set("jrx_purtype", object2.getString("jrx_purtype"));
            }
            // 采购方式
            if (object2.getDynamicObject("jrx_purway") != null) {
                object.set("jrx_purway", object2.getDynamicObject("jrx_purway"));
            }
            // 集采项目
            if (StringUtils.isNotEmpty(object2.getString("jrx_pooledprocurement"))) {
                object.set("jrx_pooledprocurement", object2.getString("jrx_pooledprocurement"));
            }
            // 采购层级
            if (StringUtils.isNotEmpty(object2.getString("jrx_procurementlevel"))) {
                // The requisition's procurement level is stored under a differently named field,
                // jrx_typeofpurchase, on the sourcing bill.
                object.set("jrx_typeofpurchase", object2.getString("jrx_procurementlevel"));
            }
            // 组织
            if (object2.getDynamicObject("org") != null) {
                object.set("org", object2.getDynamicObject("org"));
            }
            // 创建人
            if (object2.getDynamicObject("creator") != null) {
                object.set("creator", object2.getDynamicObject("creator"));
            }

            // 材料信息
            DynamicObjectCollection collection2 = object.getDynamicObjectCollection("jrx_materialentity");
            DynamicObjectCollection collection3 = object2.getDynamicObjectCollection("jrx_materialentity");
            if (collection3 != null) {
                for (DynamicObject material : collection3) {
                    // Each requisition material row becomes a new row here; the loop checks the
                    // collection for null before iterating it.
                    DynamicObject dynamicObject = collection2.addNew();
                    dynamicObject.set("jrx_materialname", material.getString("jrx_materialname"));
                    dynamicObject.set("jrx_model", material.getString("jrx_model"));
                    dynamicObject.set("jrx_unit", material.getString("jrx_unit"));
                    // Quantity is truncated to an int, for example 2.7 becomes 2; a null quantity
                    // throws and fails the whole request.
                    dynamicObject.set("jrx_qty", material.getBigDecimal("jrx_qty").intValue());
                    dynamicObject.set("jrx_budgetamount", material.getBigDecimal("jrx_budgetamount"));
                    // Stores the requisition id and the source row id so each copied row can be
                    // traced back to its origin.
                    dynamicObject.set("jrx_mpurreqid", object2.getPkValue());
                    dynamicObject.set("jrx_mentrypurreqid", material.getPkValue());
                }
            }

            // 服务信息
            DynamicObjectCollection collection4 = object.getDynamicObjectCollection("jrx_serverentity");
            DynamicObjectCollection collection5 = object2.getDynamicObjectCollection("jrx_serverentity");
            if (collection5 != null) {
                for (DynamicObject server : collection5) {
                    DynamicObject dynamicObject2 = collection4.addNew();
                    dynamicObject2.set("jrx_busitype", server.getString("jrx_busitype"));
                    dynamicObject2.set("jrx_reqservertxt", server.getString("jrx_reqservertxt"));
                    dynamicObject2.set("jrx_budgetseramount", server.getBigDecimal("jrx_budgetseramount"));
                    // Same back-link as for materials: requisition id plus source service row id.
                    dynamicObject2.set("jrx_spurreqid", object2.getPkValue());
                    dynamicObject2.set("jrx_sentrypurreqid", server.getPkValue());
                }
            }

            if (StringUtils.isNotEmpty(object2.getString("jrx_ismodelpur"))) {
                object.set("jrx_ismodelpur", object2.getString("jrx_ismodelpur"));
            }

            // 项目信息
            DynamicObjectCollection projectentry = object2.getDynamicObjectCollection("jrx_projectentry");
            if (projectentry != null) {
                StringBuilder builder = new StringBuilder();
                BigDecimal decimal = new BigDecimal(BigInteger.ZERO);
                DynamicObjectCollection collection6 = object.getDynamicObjectCollection("jrx_sourcebidprojects");
                // Project rows without jrx_projectinfo are skipped entirely, so their amounts are
                // not added to the total either.
                for (DynamicObject project : projectentry) {
                    DynamicObject projectinfo = project.getDynamicObject("jrx_projectinfo");
                    if (projectinfo != null) {
                        collection6.addNew().set("fbasedataid", projectinfo);
                        if (project.getBigDecimal("jrx_pjamount") != null) {
                            // Running total of project amounts, for example rows of 100 and 250.5
                            // give 350.5; a row with a null amount still adds its project but
                            // contributes nothing.
                            decimal = decimal.add(project.getBigDecimal("jrx_pjamount"));
                        }
                        if (StringUtils.isNotEmpty(projectinfo.getString("name"))) {
                            builder.append(projectinfo.getString("name"));
                        }
                    }
                }
                if (!collection6.isEmpty()) {
                    // Only the first linked project becomes the single bid project reference; the
                    // rest stay in the multi-value collection.
                    object.set("jrx_bidproject", collection6.get(0).getDynamicObject("fbasedataid"));
                }
                // Written whenever the requisition has a project collection, so it is zero when no
                // row carried a project.
                object.set("jrx_itemamount", decimal);
            }

            // 保存单据
            SaveServiceHelper.save(new DynamicObject[]{object});

            returnObj.put("code", "200");
            returnObj.put("RESULT", "成功");
        } catch (Exception e) {
            returnObj.put("code", "500");
            returnObj.put("RESULT", "失败");
            returnObj.put("message", e.getMessage());
        }
        // The wrapper is always success, so callers must read the code field in the body to tell
        // success from failure.
        return CustomApiResult.success(returnObj);
    }

}
