/*
 * Receives scientific research projects over the open API and upserts them into two platform
 * entities. excute looks up a jrx_researchproject by the caller's sourcefid. It then hands either
 * the found record (state 0) or a fresh one (state 1) to fz, which translates codes, resolves org
 * and user numbers, truncates long texts, saves, and calls generate. generate reloads that saved
 * record and writes a matching jrx_projectinfo keyed by the contract number. All three steps
 * report through the single returnObj, which ends with code 200 only when every step returned, and
 * with 500 plus the exception text otherwise.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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

@ApiController(value = "crrc", desc = "科研类项目接口")
public class ScientificProjectService {
    private static final Log logger = LogFactory.getLog(ScientificProjectService.class);


    /**
     * Every outcome, failure included, is wrapped with CustomApiResult.success, so callers must
     * read code inside the returned JSON, not the result status, to learn whether the save
     * happened.
     */
    @ApiPostMapping(value = "/scientificprojec", desc = "科研类项目接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(@Valid @ApiRequestBody("科研类项") @NotNull ScientificProjectModel map) {

        JSONObject returnObj = new JSONObject();
        try {
            // Upsert lookup by the caller's id; loadSingle returns null when no record matches,
            // and that null selects the create path below.
            QFilter qFilter2 = new QFilter("jrx_sourcefid", "=", map.getSourcefid());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("jrx_researchproject", qFilter2.toArray());
            if (dynamicObject != null) {
                // State 0 tells fz the record already exists, so its stored billno is kept.
                fz(map, returnObj, dynamicObject, 0);
            } else {
                DynamicObject jrx_researchproject = BusinessDataServiceHelper.newDynamicObject("jrx_researchproject");
                fz(map, returnObj, jrx_researchproject, 1);
            }

        } catch (Exception e) {
            // Any exception thrown by fz or generate ends up here; code 200 is never set in that
            // case because fz puts it only as its last step.
            logger.info(new StringBuilder("科研类项目接口").append(e.toString()).toString());

            returnObj.put("code", "500");

            returnObj.put("message", new StringBuilder("接收失败").append(e.getMessage()).toString());
        }
        return CustomApiResult.success(returnObj);
    }


    /**
     * state 1 marks a newly created object that needs a bill number. Every mapped field is written
     * onto the given object, which is then saved, and only after that does generate run, so that
     * it can read the persisted record.
     */
    public void fz(ScientificProjectModel map, JSONObject returnObj, DynamicObject dynamicObject, int state) {
        if (state == 1) {
            // The number comes from the jrx_researchproject coding rule evaluated against this
            // object; the third argument is passed as null.
            String newNum = CodeRuleServiceHelper.getNumber("jrx_researchproject", dynamicObject, null);
            dynamicObject.set("billno", newNum);
        }
        dynamicObject.set("jrx_sourcefid", map.getSourcefid());
        //时间
        dynamicObject.set("jrx_researchtime", map.getResearchtime());
        //单据状态
        String billstatus = map.getBillstatus();
        // Each check is an independent equals, so at most one matches: "2202" sets C, while "2203"
        // sets nothing and the earlier status stays.
        if (StringUtils.isNotEmpty(billstatus)) {
            //接收方待提交2201,提交2205审批驳回2202作废2210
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
        //申请组织
        String createorg = map.getCreateorg();
        // The organisation is matched by its number, and the whole bos_org object is linked; when
        // no org matches, jrx_createorg keeps its previous value.
        if (StringUtils.isNotEmpty(createorg)) {
            QFilter qFilter = new QFilter("number", "=", createorg);
            DynamicObject orgDynamic = BusinessDataServiceHelper.loadSingle("bos_org", qFilter.toArray());
            if (orgDynamic != null) {
                dynamicObject.set("jrx_createorg", orgDynamic);
            }

        }


        dynamicObject.set("jrx_name", map.getName());
        dynamicObject.set("jrx_abbreviation", map.getAbbreviation());

        dynamicObject.set("jrx_secrecylevel", "0");
        //经费性质，按名称映射为1至4
        String fundsource = map.getFundsource();
        // Exact string match only: for example, the company-level name stores "3", and a name with
        // a trailing space stores nothing.
        if (StringUtils.isNotEmpty(fundsource)) {
            if (fundsource.equals("国家级科研项目")) {
                dynamicObject.set("jrx_fundsource", "1");
            }
            if (fundsource.equals("中车级科研项目")) {
                dynamicObject.set("jrx_fundsource", "2");
            }
            if (fundsource.equals("公司级科研项目")) {
                dynamicObject.set("jrx_fundsource", "3");
            }
            if (fundsource.equals("其他科研项目")) {
                dynamicObject.set("jrx_fundsource", "4");
            }
        }
        //参与情况
        String participation = map.getParticipation();
        if (StringUtils.isNotEmpty(participation)) {
            //牵头A、参与B
            if (participation.equals("牵头")) {
                dynamicObject.set("jrx_participation", "A");
            }
            if (participation.equals("参与")) {
                dynamicObject.set("jrx_participation", "B");
            }
        }

        //项目负责人
        String projectleader = map.getProjectleader();
        // The leader is resolved by user number the same way; a miss leaves jrx_projectleader as
        // it was, and generate then skips jrx_user.
        if (StringUtils.isNotEmpty(projectleader)) {
            QFilter qFilter = new QFilter("number", "=", projectleader);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("jrx_projectleader", productline);
            }
        }
        //联系电话
        dynamicObject.set("jrx_priphone", map.getPriphone());
        //申报单位负责人
        dynamicObject.set("jrx_orgprincipal", map.getOrgprincipal());
        //合同开始时间
        dynamicObject.set("jrx_prostarting", map.getProstarting());
        //合同结束时间
        dynamicObject.set("jrx_proending", map.getProending());
        //计划年度
        dynamicObject.set("jrx_projectcycle", map.getProjectcycle());
        //制作预算
        dynamicObject.set("jrx_researchbudget", map.getResearchbudget());
        //已获得资助
        dynamicObject.set("jrx_sleffunded", map.getSleffunded());

        // parseBoolean never throws: null or "yes" both give false.
        dynamicObject.set("jrx_emphasis", Boolean.parseBoolean(map.getEmphasis()));

        // For a 300-character guide, jrx_situation_tag keeps all 300 characters and jrx_situation
        // gets characters 0 to 254; a guide of exactly 255 characters goes whole into both.
        if (StringUtils.isNotEmpty(map.getGuide())) {
            dynamicObject.set("jrx_situation_tag", map.getGuide());
            if (map.getGuide().length() > 255) {
                dynamicObject.set("jrx_situation", map.getGuide().substring(0, 255));
            } else {
                dynamicObject.set("jrx_situation", map.getGuide());
            }
        }


        // The same full-text and 255-character split repeats for the target, the content method,
        // the plan target and the work basis fields.
        if (StringUtils.isNotEmpty(map.getTargetindex())) {
            dynamicObject.set("jrx_goalindex_tag", map.getTargetindex());
            if (map.getTargetindex().length() > 255) {
                dynamicObject.set("jrx_goalindex", map.getTargetindex().substring(0, 255));
            } else {
                dynamicObject.set("jrx_goalindex", map.getTargetindex());
            }
        }

        if (StringUtils.isNotEmpty(map.getContentskillway())) {
            dynamicObject.set("jrx_contentmethod_tag", map.getContentskillway());
            if (map.getContentskillway().length() > 255) {
                dynamicObject.set("jrx_contentmethod", map.getContentskillway().substring(0, 255));
            } else {
                dynamicObject.set("jrx_contentmethod", map.getContentskillway());
            }
        }


        if (StringUtils.isNotEmpty(map.getPlantarget())) {
            dynamicObject.set("jrx_contenttarget_tag", map.getPlantarget());
            if (map.getPlantarget().length() > 255) {
                dynamicObject.set("jrx_contenttarget", map.getPlantarget().substring(0, 255));
            } else {
                dynamicObject.set("jrx_contenttarget", map.getPlantarget());
            }
        }

        if (StringUtils.isNotEmpty(map.getWorkbase())) {
            dynamicObject.set("jrx_basisexplain_tag", map.getWorkbase());
            if (map.getWorkbase().length() > 255) {
                dynamicObject.set("jrx_basisexplain", map.getWorkbase().substring(0, 255));
            } else {
                dynamicObject.set("jrx_basisexplain", map.getWorkbase());
            }

        }


        dynamicObject.set("jrx_cooperator", map.getCooperator());

        dynamicObject.set("jrx_reportingtime", map.getReportingtime());

        dynamicObject.set("jrx_prono", map.getProno());

        dynamicObject.set("jrx_remark", map.getRemark());

        dynamicObject.set("jrx_submission", map.getSubmission());

        Double nyear = map.getNyear();
        Double n1year = map.getN1year();
        Double n2year = map.getN2year();
        Double n3year = map.getN3year();
        // The four yearly values are logged before writing, and a missing one prints as null.
        logger.info(nyear + "-----" + n1year + "-----" + n2year + " -----" + n3year);
        dynamicObject.set("jrx_nyear", map.getNyear());
        dynamicObject.set("jrx_n1year", map.getN1year());
        dynamicObject.set("jrx_n2year", map.getN2year());
        dynamicObject.set("jrx_n3year", map.getN3year());

        // Unlike the org and leader lookups, an empty creator explicitly clears the field to null,
        // while a non-empty number with no matching user leaves the previous creator in place.
        String creator = map.getCreator();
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
        // This save has to come before generate, because generate reloads the project by sourcefid
        // and reads jrx_prono, jrx_createorg and jrx_projectleader from storage.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        generate(map.getSourcefid());
        // These keys are set only after both saves in generate have returned.
        returnObj.put("code", "200");
        returnObj.put("desc", "接收成功");
    }


    /**
     * Mirrors the saved research project into jrx_projectinfo: the record whose number equals
     * jrx_prono is loaded for update, otherwise a new one is created.
     */
    public void generate(String sid) {
        List<DynamicObject> list = new ArrayList<>();
        QFilter qFilter = new QFilter("jrx_sourcefid", "=", sid);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("jrx_researchproject", qFilter.toArray());

        DynamicObject projectinfo = null;
        QFilter filter = new QFilter("number", "=", obj.getString("jrx_prono"));
        // queryOne fetches only the id to test whether the record exists; loadSingle then loads
        // the full record by that id for editing.
        DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo", "id", filter.toArray());
        if (queryOne != null) {
            DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_projectinfo");
            projectinfo = single;
        } else {
            projectinfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectinfo");
        }

        if (obj.getString("jrx_prono") != null) {
            projectinfo.set("number", obj.getString("jrx_prono"));
        }
        if (obj.getDynamicObject("jrx_createorg") != null) {
            projectinfo.set("jrx_createorg", obj.getDynamicObject("jrx_createorg"));
            projectinfo.set("createorg", obj.getDynamicObject("jrx_createorg"));
            // jrx_org stores the organisation's primary key value, while createorg and
            // jrx_createorg hold the org object itself.
            projectinfo.set("jrx_org", obj.getDynamicObject("jrx_createorg").getPkValue());
        }
        if (obj.getString("jrx_name") != null) {
            projectinfo.set("name", obj.getString("jrx_name"));
        }

        // These fixed markers are written on every pass, so they overwrite whatever an existing
        // project info held before.
        projectinfo.set("jrx_class", "B");
        projectinfo.set("status", "C");
        projectinfo.set("enable", "1");

        if (obj.getDynamicObject("jrx_projectleader") != null) {
            projectinfo.set("jrx_user", obj.getDynamicObject("jrx_projectleader").getPkValue());
        }
        projectinfo.set("jrx_projectstate", "A");
        list.add(projectinfo);

        DynamicObject[] array = list.stream().toArray(DynamicObject[]::new);
        SaveServiceHelper.save(array);
        // The first save gives a new record its primary key; masterid is then pointed at that key
        // and saved again, so afterwards masterid equals the record's own id.
        projectinfo.set("masterid", projectinfo.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{projectinfo});
    }
}
