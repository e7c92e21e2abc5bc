/*
 * Receives an income project request, writes it into a jrx_projectapproval bill, and then builds
 * or refreshes a jrx_projectinfo record from that saved bill. excute picks the approval by the
 * request's source id and calls fz with state 1 for a new bill or 0 for an existing one. fz maps
 * request values onto the bill, turning text labels and codes into stored option values and record
 * numbers into referenced records, then saves it. CreateProjectInfo runs only after that save,
 * because it queries the approval's budget and task plan entries back by primary key and matches
 * the info record by project number. A single JSON object passed down from excute carries the
 * reply: fz adds code 200 as its last step, and excute's catch adds code 500 when any step throws.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;
import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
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
 * Registers the class as an OpenAPI controller; excute is its only mapped endpoint, and fz and
 * CreateProjectInfo are reached through it.
 */
@ApiController(value = "crrc", desc = "收入类项目接口")
public class IncomeProjectService {
    private static final Log logger = LogFactory.getLog(IncomeProjectService.class);
    @ApiPostMapping(value = "/incomeproject", desc = "收入类项目接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(@Valid @ApiRequestBody("收入类项目") @NotNull IncomeProjectModel map) {

        // Shared reply object: fz writes the success keys and the catch below writes the failure
        // keys. Because fz puts its keys only as its very last step, a failure anywhere earlier
        // leaves just the 500 keys.
        JSONObject returnObj = new JSONObject();
        try {
            SimpleDateFormat sdfDateTime = CBDUtils.sdfDateTime;
            //判断是否存在上游id
            QFilter qFilter2 = new QFilter("jrx_sourcefid", "=", map.getSourcefid());
            // The sender's source id is the upsert key. A jrx_projectapproval with the same
            // jrx_sourcefid is loaded and overwritten with state 0; otherwise a blank bill is
            // created and filled with state 1.
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle("jrx_projectapproval", qFilter2.toArray());
            if (dynamicObject != null) {
                //有上游id则修改
                 fz(map, returnObj, dynamicObject, 0);
            } else {
                //无上游id则新增
                DynamicObject jrx_projectapproval = BusinessDataServiceHelper.newDynamicObject("jrx_projectapproval");
                // State 1 tells fz to draw a bill number from the code rule before it fills the
                // fields.
                fz(map, returnObj, jrx_projectapproval, 1);
            }
        }catch (Exception e){
            // Exceptions from the lookups, from either save, or from CreateProjectInfo (which
            // rethrows as KDBizException) all end here. The approval may already have been saved
            // by then, since fz saves it before building the project info record.
            returnObj.put("code", "500");
            returnObj.put("message", "接收失败" + e.getMessage() + "");
            logger.error("收入类项目接口t" + e.getMessage(), e);
        }
        return CustomApiResult.success(returnObj);
    }

            /**
             * @Description: 赋值
             */

    public void fz(IncomeProjectModel map, JSONObject returnObj, DynamicObject dynamicObject, int state) {

        //新增时按编码规则生成单号
        if (state == 1) {
            // Only the create path gets a new number, produced by the code rule evaluated against
            // the new object; an update keeps the billno the bill already had.
            String newNum = CodeRuleServiceHelper.getNumber("jrx_researchproject", dynamicObject, null);
            dynamicObject.set("billno", newNum);
        }

        // Every field below is written on both paths, so on an update the request overwrites the
        // stored value. Plain fields take the request value as it is, including null.
        dynamicObject.set("jrx_sourcefid", map.getSourcefid());
        String billstatus = map.getBillstatus();
        // Status codes map to letters: 2201 to A, 2205 to B, 2202 to C and 2210 to D. Any other
        // code, or an empty one, writes nothing, so a new bill keeps its default status and an
        // update keeps its old one. For example, 2205 on an update sets B whatever the bill held
        // before.
        if (StringUtils.isNotEmpty(billstatus)) {
            if (billstatus.equals("2201")) {
                dynamicObject.set("billstatus","A");
            }
            if (billstatus.equals("2205")) {
                dynamicObject.set("billstatus","B");
            }
            if (billstatus.equals("2202")) {
                dynamicObject.set("billstatus","C");
            }
            if (billstatus.equals("2210")) {
                dynamicObject.set("billstatus","D");
            }
        }
        //申请时间
        dynamicObject.set("jrx_applytime", map.getApplytime());
        //创建组织
        String createorg = map.getCreateorg();
        // An empty org number clears the field, while a number that finds no bos_org record leaves
        // the field untouched. An update that sends an unknown org number therefore keeps the
        // previously stored org.
        if (StringUtils.isNotEmpty(createorg)) {
            QFilter qFilter = new QFilter("number", "=", createorg);
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", qFilter.toArray());
            if (org != null) {
                dynamicObject.set("jrx_createorg", org);
            }

        }else {
            dynamicObject.set("jrx_createorg", null);
        }
        //迭代版本号
        dynamicObject.set("jrx_versions", map.getVersions());
        // The project number also becomes the lookup key and the number field of the info record
        // in CreateProjectInfo. Changing it on an update makes that method look for, or create, a
        // different info record.
        dynamicObject.set("jrx_projectno", map.getProjectno());
        dynamicObject.set("jrx_projectname", map.getProjectname());
        // Unlike the org lookup, the bidding reference is cleared both when the number is empty
        // and when no jrx_bidding bill matches it by billno. After this block the field is
        // therefore either the matched bill or null.
        String bidding = map.getBidding();
        if (StringUtils.isNotEmpty(bidding)) {
            QFilter qFilter = new QFilter("billno", "=", bidding);
            DynamicObject biddingDynamic = BusinessDataServiceHelper.loadSingle("jrx_bidding", qFilter.toArray());
            if (biddingDynamic != null) {
                dynamicObject.set("jrx_bidding", biddingDynamic);
            }else {
                dynamicObject.set("jrx_bidding", null);
            }
        }else {
            dynamicObject.set("jrx_bidding", null);
        }
        //标包名称
        dynamicObject.set("jrx_bidname", map.getBidname());
        //投标价格
        dynamicObject.set("jrx_taxprice", map.getTaxprice());
        dynamicObject.set("jrx_clientname", map.getClientname());
        //社会信用代码
        dynamicObject.set("jrx_societycreditcode", map.getSocietycreditcode());
        // Three client type labels map to A, B and C; an unmatched or empty label leaves the field
        // as it was.
        String clienttype = map.getClienttype();
        if (StringUtils.isNotEmpty(clienttype)) {
            if ("中央企业".equals(clienttype)) {
                dynamicObject.set("jrx_clienttype","A");
            }
            if ("地方企业".equals(clienttype)) {
                dynamicObject.set("jrx_clienttype","B");
            }
            if ("其他".equals(clienttype)) {
                dynamicObject.set("jrx_clienttype","C");
            }
        }
        //项目级别
        dynamicObject.set("jrx_projectlevel", map.getProjectlevel());
        //含税金额
        dynamicObject.set("jrx_amount", map.getAmount());
        // Six market type labels are recognised: the first two become in and out, and the other
        // four become A to D in order. Any other text leaves the stored market type unchanged, and
        // CreateProjectInfo later copies this code rather than the label.
        String markettype = map.getMarkettype();
        if (StringUtils.isNotEmpty(markettype)) {
            if (markettype.equals("集团内")) {
                dynamicObject.set("jrx_markettype","in");
            }
            if (markettype.equals("集团外")) {
                dynamicObject.set("jrx_markettype","out");
            }
            if (markettype.equals("国内其他市场")) {
                dynamicObject.set("jrx_markettype","A");
            }
            if (markettype.equals("中车股份内部企业")) {
                dynamicObject.set("jrx_markettype","B");
            }
            if (markettype.equals("中车集团所属企业")) {
                dynamicObject.set("jrx_markettype","C");
            }
            if (markettype.equals("合营及联营企业")) {
                dynamicObject.set("jrx_markettype","D");
            }
        }
        //归属
        String ascription = map.getAscription();
        // The product line is looked up by number in jrx_productline with the same rule as the
        // org: an empty number clears the field, an unmatched one keeps the current value.
        if (StringUtils.isNotEmpty(ascription)) {
            QFilter qFilter = new QFilter("number", "=", ascription);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("jrx_productline", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("jrx_ascription", productline);
            }
        } else {
            dynamicObject.set("jrx_ascription", null);
        }
        // These five values are copied straight from the request, with no conversion or lookup.
        dynamicObject.set("jrx_contacts", map.getContacts());
        dynamicObject.set("jrx_customertel", map.getCustomertel());
        dynamicObject.set("jrx_internalcollaboratio", map.getInternalcollaboratio());
        dynamicObject.set("crrc_isassertservice", map.getIsassertservice());
        dynamicObject.set("jrx_survey", map.getSurvey());
        //项目负责人
        String projectdirector = map.getProjectdirector();
        // Director, manager, creator and auditor each resolve a user number against bos_user with
        // the same rule: empty clears, unmatched keeps. The local named productline holds a user
        // record here.
        if (StringUtils.isNotEmpty(projectdirector)) {
            QFilter qFilter = new QFilter("number", "=", projectdirector);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("jrx_projectdirector", productline);
            }
        } else {
            dynamicObject.set("jrx_projectdirector", null);
        }

        // The manager has its own lookup, so a request that names the same user number for
        // director and manager simply loads that user twice.
        String manager = map.getManager();
        if (StringUtils.isNotEmpty(manager)) {
            QFilter qFilter = new QFilter("number", "=", manager);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("jrx_manager", productline);
            }
        } else {
            dynamicObject.set("jrx_manager", null);
        }
        //合同签订日期
        dynamicObject.set("jrx_contractdate", map.getContractdate());
        //外包
        dynamicObject.set("jrx_outsourcing", map.getOutsourcing());
        //研发天数
        dynamicObject.set("jrx_developmentdays", map.getDevelopmentdays());
        //实施天数
        dynamicObject.set("jrx_implementationdays", map.getImplementationdays());
        //回款
        dynamicObject.set("jrx_returnedmoney", map.getReturnedmoney());
        //编号排序
        dynamicObject.set("jrx_numberno", map.getNumberno());
        //项目收入
        dynamicObject.set("jrx_projectincome", map.getProjectincome());
        //项目成本
        dynamicObject.set("jrx_itemcost", map.getItemcost());
        //毛利额
        dynamicObject.set("jrx_grossmargin", map.getGrossmargin());
        //毛利率
        dynamicObject.set("jrx_grossmarginrate", map.getGrossmarginrate());
        //创建人
        String creator = map.getCreator();
        // creator and auditor are set from the user numbers in the request, and createtime and
        // auditdate below are likewise written exactly as sent.
        if (StringUtils.isNotEmpty(creator)) {
            QFilter qFilter = new QFilter("number", "=", creator);
            DynamicObject productline = BusinessDataServiceHelper.loadSingle("bos_user", qFilter.toArray());
            if (productline != null) {
                dynamicObject.set("creator", productline);
            }
        } else {
            dynamicObject.set("creator", null);
        }
        //创建时间
        dynamicObject.set("createtime", map.getCreatetime());
        //审核人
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

        //审核日期
        dynamicObject.set("auditdate", map.getAuditdate());
        // The approval must be saved before CreateProjectInfo runs. That method reads the budget
        // and task plan entries back from the database by the approval's primary key, and the
        // entries set on this object are stored only by this save.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        //保存之后根据审批单 生成项目信息单
        CreateProjectInfo(dynamicObject);
        // The success keys are written only after both records have been saved. If
        // CreateProjectInfo throws, control jumps to the catch in excute and these lines never
        // run.
        returnObj.put("code", "200");
        returnObj.put("desc", "接收成功");
    }
    /**
     * Builds or refreshes the jrx_projectinfo record that matches the saved approval. The match
     * compares the approval's jrx_projectno with the info record's number: no match creates a new
     * record, and a match loads the record and overwrites it. Both branches copy the same header
     * fields and budget totals, and they differ only in how task plan rows are handled. Any
     * exception is rethrown as KDBizException.
     */
    private void CreateProjectInfo(DynamicObject projectapproval){
        //生成项目信息单
        Object projectno = projectapproval.get("jrx_projectno");
        // The key here is the project number, not the source id. Two approvals with different
        // source ids but the same project number both write into one info record, and the later
        // call wins.
        QFilter proinfo = new QFilter("number", "=", projectno);
        DynamicObject info = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", proinfo.toArray());
        DynamicObject projectinfo = null;
        try {
            // New record branch: the defaults and all copied values start from a blank object.
            if (info == null) {
                projectinfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectinfo");
                // The approval's creator, resolved earlier from bos_user, is passed on by its
                // primary key.
                if (projectapproval.getDynamicObject("creator") != null) {
                    projectinfo.set("creator", projectapproval.getDynamicObject("creator").getPkValue());
                }
                //表单状态
                projectinfo.set("status", "C");
                // status, enable, jrx_class, jrx_phase and jrx_projectstate are fixed constants
                // written on every call. An update therefore resets them, even if they were
                // changed on the info record in the meantime.
                projectinfo.set("enable", "1");
                if (projectapproval != null) {
                    projectinfo.set("jrx_projectid", projectapproval.getPkValue());
                }
                //申请时间
                if (projectapproval.getDate("jrx_applytime") != null) {
                    // Guarded copies run only when the approval field is non-null. On the update
                    // branch, a null on the approval keeps the info record's prior value; for
                    // example, an approval without a contract date leaves the old date here.
                    projectinfo.set("jrx_applytime", projectapproval.getDate("jrx_applytime"));
                }
                //合同编号 编号
                if (projectapproval.getString("jrx_projectno") != null) {
                    projectinfo.set("number", projectapproval.getString("jrx_projectno"));
                }
                //合同名称 名称
                if (projectapproval.getString("jrx_projectname") != null) {
                    projectinfo.set("name", projectapproval.getString("jrx_projectname"));
                }
                //合同分类 分类
                projectinfo.set("jrx_class", "A");
                //创建组织
                if (projectapproval.getDynamicObject("jrx_createorg") != null) {
                    // The approval's creating org is written three ways: its key goes into
                    // jrx_org, and the object itself goes into jrx_createorg and createorg.
                    projectinfo.set("jrx_org", projectapproval.getDynamicObject("jrx_createorg").getPkValue());
                    projectinfo.set("jrx_createorg", projectapproval.getDynamicObject("jrx_createorg"));
                    projectinfo.set("createorg", projectapproval.getDynamicObject("jrx_createorg"));
                }
                //项目负责人
                if (projectapproval.getDynamicObject("jrx_projectdirector") != null) {
                    // The project director goes into jrx_user by key, while the manager below is
                    // copied into jrx_manager as an object.
                    projectinfo.set("jrx_user", projectapproval.getDynamicObject("jrx_projectdirector").getPkValue());
                }
                //联系方式
                if (projectapproval.getString("jrx_customertel") != null) {
                    projectinfo.set("jrx_phone", projectapproval.getString("jrx_customertel"));
                }
                //客户名称
                if (projectapproval.getString("jrx_clientname") != null) {
                    projectinfo.set("jrx_clientname", projectapproval.getString("jrx_clientname"));
                }
                //社会信用代码
                if (projectapproval.get("jrx_societycreditcode") != null) {
                    projectinfo.set("jrx_societycreditcode", projectapproval.get("jrx_societycreditcode"));
                }
                //归属
                if (projectapproval.getDynamicObject("jrx_ascription") != null) {
                    projectinfo.set("jrx_ascription", projectapproval.getDynamicObject("jrx_ascription"));
                }
                //集团内/外
                if (projectapproval.get("jrx_markettype") != null) {
                    projectinfo.set("jrx_markettype", projectapproval.get("jrx_markettype"));
                }
                //是否调研
                if (projectapproval.get("jrx_survey") != null) {
                    projectinfo.set("jrx_survey", projectapproval.get("jrx_survey"));
                }
                // This copy has no null guard, so a null on the approval overwrites the info
                // record's value, unlike the guarded copies around it.
                projectinfo.set("crrc_isassertservice", projectapproval.get("crrc_isassertservice"));
                //含税金额
                if (projectapproval.get("jrx_amount") != null) {
                    projectinfo.set("jrx_amount", projectapproval.get("jrx_amount"));
                }
                //项目级别
                if (projectapproval.get("jrx_projectlevel") != null) {
                    projectinfo.set("jrx_projectlevel", projectapproval.get("jrx_projectlevel"));
                }
                //项目经理
                if (projectapproval.getDynamicObject("jrx_manager") != null) {
                    projectinfo.set("jrx_manager", projectapproval.getDynamicObject("jrx_manager"));
                }
                //迭代版本号
                if (projectapproval.get("jrx_versions") != null) {
                    projectinfo.set("jrx_versions", projectapproval.get("jrx_versions"));
                }
                //外包
                if (projectapproval.get("jrx_outsourcing") != null) {
                    projectinfo.set("jrx_outsourcing", projectapproval.get("jrx_outsourcing"));
                }
                //合同签订日期
                if (projectapproval.getDate("jrx_contractdate") != null) {
                    projectinfo.set("jrx_contractdate", projectapproval.getDate("jrx_contractdate"));
                }
                //项目完成率
                if (projectapproval.get("jrx_completionrate") != null) {
                    // fz never writes jrx_completionrate, so this copies whatever value the
                    // approval record already carried in that field.
                    projectinfo.set("jrx_completionrate", projectapproval.get("jrx_completionrate"));
                }
                //实施天数
                if (projectapproval.get("jrx_implementationdays") != null) {
                    projectinfo.set("jrx_implementationdays", projectapproval.get("jrx_implementationdays"));
                }
                //研发天数
                if (projectapproval.get("jrx_developmentdays") != null) {
                    projectinfo.set("jrx_developmentdays", projectapproval.get("jrx_developmentdays"));
                }
                // A filter on the approval's primary key, reused by both entry queries below. It
                // reads stored data, which is why fz saves the approval first.
                QFilter proval = new QFilter("id", "=", projectapproval.getPkValue());

                // Each result row is one budget entry, flattened to its subject's name and its
                // total. Ten subject names map to ten info fields; a name outside that list, or a
                // null subject, is skipped. If two entries share a subject, the later row
                // overwrites the earlier total: rows for 服务收入 with 200 and then 50 leave jrx_serve
                // at 50. Matching uses the exact string, full-width parentheses included.
                DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval", "jrx_projectbudget.jrx_subject.name as jrx_subject,jrx_projectbudget.jrx_total as jrx_total", proval.toArray());
                for (DynamicObject dynamicObject : query) {
                    if (dynamicObject.get("jrx_subject") != null) {
                        if (dynamicObject.get("jrx_subject").equals("销售收入")) {
                            projectinfo.set("jrx_market", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("产品收入")) {
                            projectinfo.set("jrx_product", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("商品收入")) {
                            projectinfo.set("jrx_commodity", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("服务收入")) {
                            projectinfo.set("jrx_serve", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("其他收入")) {
                            projectinfo.set("jrx_other", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("商品成本（含外购材料）")) {
                            projectinfo.set("jrx_commoditycost", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("外包成本")) {
                            projectinfo.set("jrx_epiboly", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("其他成本")) {
                            projectinfo.set("jrx_othercost", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("固定费用")) {
                            projectinfo.set("jrx_immobilization", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("变动费用")) {
                            projectinfo.set("jrx_variation", dynamicObject.getBigDecimal("jrx_total"));
                        }
                    }
                }
                //项目成本
                if (projectapproval.getBigDecimal("jrx_itemcost") != null) {
                    // Cost, gross margin and margin rate are copied from the approval's stored
                    // fields, as sent in the request; no total is recomputed from the budget rows
                    // above.
                    projectinfo.set("jrx_itemcost", projectapproval.getBigDecimal("jrx_itemcost"));
                }
                //毛利额
                if (projectapproval.getBigDecimal("jrx_grossmargin") != null) {
                    projectinfo.set("jrx_grossmargin", projectapproval.getBigDecimal("jrx_grossmargin"));
                }
                //毛利率
                if (projectapproval.getBigDecimal("jrx_grossmarginrate") != null) {
                    projectinfo.set("jrx_grossmarginrate", projectapproval.getBigDecimal("jrx_grossmarginrate"));
                }
                //阶段
                projectinfo.set("jrx_phase", "执行");

                //根据项目查询子分录 然后带过来
                DynamicObjectCollection query2 = QueryServiceHelper.query("jrx_projectapproval", "jrx_taskplan.jrx_stagedefinition as jrx_stagedefinition,jrx_taskplan.jrx_taskcontent as jrx_taskcontent,jrx_taskplan.jrx_majorjob as jrx_majorjob,jrx_taskplan.jrx_starting as jrx_starting,jrx_taskplan.jrx_ending as jrx_ending,jrx_taskplan.jrx_sum as jrx_sum", proval.toArray());
                // On this branch the collection belongs to a blank object, so one row is appended
                // per approval task plan entry, in query order, with dates and sum read through
                // typed getters.
                DynamicObjectCollection infotaskplan = projectinfo.getDynamicObjectCollection("jrx_infotaskplan");
                for (DynamicObject dynamicObject : query2) {
                    DynamicObject taskplan = infotaskplan.addNew();
                    taskplan.set("jrx_stagedefinition", dynamicObject.get("jrx_stagedefinition"));
                    taskplan.set("jrx_taskcontent", dynamicObject.get("jrx_taskcontent"));
                    taskplan.set("jrx_majorjob", dynamicObject.get("jrx_majorjob"));
                    taskplan.set("jrx_starting", dynamicObject.getDate("jrx_starting"));
                    taskplan.set("jrx_ending", dynamicObject.getDate("jrx_ending"));
                    taskplan.set("jrx_sum", dynamicObject.getBigDecimal("jrx_sum"));
                }
                // Project state A is set after the rows on both branches.
                projectinfo.set("jrx_projectstate", "A");
            } else {

                // Update branch: the loaded info record is changed in place. Header copying
                // repeats the new branch field by field, so a mapping change has to be made in
                // both branches.
                projectinfo = info;
                if (projectapproval.getDynamicObject("creator") != null) {
                    projectinfo.set("creator", projectapproval.getDynamicObject("creator").getPkValue());
                }
                //表单状态
                projectinfo.set("status", "C");
                projectinfo.set("enable", "1");
                if (projectapproval != null) {
                    projectinfo.set("jrx_projectid", projectapproval.getPkValue());
                }
                //申请时间
                if (projectapproval.getDate("jrx_applytime") != null) {
                    projectinfo.set("jrx_applytime", projectapproval.getDate("jrx_applytime"));
                }
                //合同编号 编号
                if (projectapproval.getString("jrx_projectno") != null) {
                    projectinfo.set("number", projectapproval.getString("jrx_projectno"));
                }
                //合同名称 名称
                if (projectapproval.getString("jrx_projectname") != null) {
                    projectinfo.set("name", projectapproval.getString("jrx_projectname"));
                }
                //合同分类 分类
                projectinfo.set("jrx_class", "A");
                //创建组织
                if (projectapproval.getDynamicObject("jrx_createorg") != null) {
                    projectinfo.set("jrx_org", projectapproval.getDynamicObject("jrx_createorg").getPkValue());
                    projectinfo.set("jrx_createorg", projectapproval.getDynamicObject("jrx_createorg"));
                    projectinfo.set("createorg", projectapproval.getDynamicObject("jrx_createorg"));
                }
                //项目负责人
                if (projectapproval.getDynamicObject("jrx_projectdirector") != null) {
                    projectinfo.set("jrx_user", projectapproval.getDynamicObject("jrx_projectdirector").getPkValue());
                }
                //联系方式
                if (projectapproval.getString("jrx_customertel") != null) {
                    projectinfo.set("jrx_phone", projectapproval.getString("jrx_customertel"));
                }
                //客户名称
                if (projectapproval.getString("jrx_clientname") != null) {
                    projectinfo.set("jrx_clientname", projectapproval.getString("jrx_clientname"));
                }
                //社会信用代码
                if (projectapproval.get("jrx_societycreditcode") != null) {
                    projectinfo.set("jrx_societycreditcode", projectapproval.get("jrx_societycreditcode"));
                }
                //归属
                if (projectapproval.getDynamicObject("jrx_ascription") != null) {
                    projectinfo.set("jrx_ascription", projectapproval.getDynamicObject("jrx_ascription"));
                }
                //集团内/外
                if (projectapproval.get("jrx_markettype") != null) {
                    projectinfo.set("jrx_markettype", projectapproval.get("jrx_markettype"));
                }
                //是否调研
                if (projectapproval.get("jrx_survey") != null) {
                    projectinfo.set("jrx_survey", projectapproval.get("jrx_survey"));
                }
                projectinfo.set("crrc_isassertservice", projectapproval.get("crrc_isassertservice"));
                //含税金额
                if (projectapproval.get("jrx_amount") != null) {
                    projectinfo.set("jrx_amount", projectapproval.get("jrx_amount"));
                }
                //项目级别
                if (projectapproval.get("jrx_projectlevel") != null) {
                    projectinfo.set("jrx_projectlevel", projectapproval.get("jrx_projectlevel"));
                }
                //项目经理
                if (projectapproval.getDynamicObject("jrx_manager") != null) {
                    projectinfo.set("jrx_manager", projectapproval.getDynamicObject("jrx_manager"));
                }
                //迭代版本号
                if (projectapproval.get("jrx_versions") != null) {
                    projectinfo.set("jrx_versions", projectapproval.get("jrx_versions"));
                }
                //外包
                if (projectapproval.get("jrx_outsourcing") != null) {
                    projectinfo.set("jrx_outsourcing", projectapproval.get("jrx_outsourcing"));
                }
                //合同签订日期
                if (projectapproval.getDate("jrx_contractdate") != null) {
                    projectinfo.set("jrx_contractdate", projectapproval.getDate("jrx_contractdate"));
                }
                //项目完成率
                if (projectapproval.get("jrx_completionrate") != null) {
                    projectinfo.set("jrx_completionrate", projectapproval.get("jrx_completionrate"));
                }
                //实施天数
                if (projectapproval.get("jrx_implementationdays") != null) {
                    projectinfo.set("jrx_implementationdays", projectapproval.get("jrx_implementationdays"));
                }
                //研发天数
                if (projectapproval.get("jrx_developmentdays") != null) {
                    projectinfo.set("jrx_developmentdays", projectapproval.get("jrx_developmentdays"));
                }
                QFilter proval = new QFilter("id", "=", projectapproval.getPkValue());

                // This is the same budget mapping as the new branch. A budget field whose subject
                // no longer appears on the approval keeps its old value, because nothing clears
                // these fields first.
                DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval", "jrx_projectbudget.jrx_subject.name as jrx_subject,jrx_projectbudget.jrx_total as jrx_total", proval.toArray());
                for (DynamicObject dynamicObject : query) {
                    if (dynamicObject.get("jrx_subject") != null) {
                        if (dynamicObject.get("jrx_subject").equals("销售收入")) {
                            projectinfo.set("jrx_market", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("产品收入")) {
                            projectinfo.set("jrx_product", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("商品收入")) {
                            projectinfo.set("jrx_commodity", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("服务收入")) {
                            projectinfo.set("jrx_serve", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("其他收入")) {
                            projectinfo.set("jrx_other", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("商品成本（含外购材料）")) {
                            projectinfo.set("jrx_commoditycost", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("外包成本")) {
                            projectinfo.set("jrx_epiboly", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("其他成本")) {
                            projectinfo.set("jrx_othercost", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("固定费用")) {
                            projectinfo.set("jrx_immobilization", dynamicObject.getBigDecimal("jrx_total"));
                        } else if (dynamicObject.get("jrx_subject").equals("变动费用")) {
                            projectinfo.set("jrx_variation", dynamicObject.getBigDecimal("jrx_total"));
                        }
                    }
                }
                //项目成本
                if (projectapproval.getBigDecimal("jrx_itemcost") != null) {
                    projectinfo.set("jrx_itemcost", projectapproval.getBigDecimal("jrx_itemcost"));
                }
                //毛利额
                if (projectapproval.getBigDecimal("jrx_grossmargin") != null) {
                    projectinfo.set("jrx_grossmargin", projectapproval.getBigDecimal("jrx_grossmargin"));
                }
                //毛利率
                if (projectapproval.getBigDecimal("jrx_grossmarginrate") != null) {
                    projectinfo.set("jrx_grossmarginrate", projectapproval.getBigDecimal("jrx_grossmarginrate"));
                }
                //阶段
                projectinfo.set("jrx_phase", "执行");

                //根据项目查询子分录 然后带过来
                DynamicObjectCollection query2 = QueryServiceHelper.query("jrx_projectapproval", "jrx_taskplan.jrx_stagedefinition as jrx_stagedefinition,jrx_taskplan.jrx_taskcontent as jrx_taskcontent,jrx_taskplan.jrx_majorjob as jrx_majorjob,jrx_taskplan.jrx_starting as jrx_starting,jrx_taskplan.jrx_ending as jrx_ending,jrx_taskplan.jrx_sum as jrx_sum", proval.toArray());
                // Task plan rows replace the loaded bill's collection. Any rows it already held are
                // removed first.
                DynamicObjectCollection infotaskplan = projectinfo.getDynamicObjectCollection("jrx_infotaskplan");
                infotaskplan.clear();
                // Without the clear above, every resend of the same project would append another
                // copy of each task row.
                for (DynamicObject dynamicObject : query2) {
                    DynamicObject taskplan = infotaskplan.addNew();
                    taskplan.set("jrx_stagedefinition", dynamicObject.get("jrx_stagedefinition"));
                    taskplan.set("jrx_taskcontent", dynamicObject.get("jrx_taskcontent"));
                    taskplan.set("jrx_majorjob", dynamicObject.get("jrx_majorjob"));
                    taskplan.set("jrx_starting", dynamicObject.getDate("jrx_starting"));
                    taskplan.set("jrx_ending", dynamicObject.getDate("jrx_ending"));
                    taskplan.set("jrx_sum", dynamicObject.getBigDecimal("jrx_sum"));
                }
                // The update branch ends the same way as the new branch, by setting the project
                // state after the task rows.
                projectinfo.set("jrx_projectstate", "A");
            }
            // The first save persists the record so that it has a primary key; masterid is then
            // set to that key, and a second save stores it. If the first save yields key 1001,
            // masterid becomes 1001. On the update branch the loaded record already has its key,
            // so masterid is rewritten with the same value.
            SaveServiceHelper.save(new DynamicObject[]{projectinfo});
            projectinfo.set("masterid", projectinfo.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{projectinfo});
        }catch (Exception e){
            // Only the message is passed into the new KDBizException. excute's catch then turns it
            // into the 500 reply.
            throw new KDBizException(e.getMessage());
        }
    }
}
