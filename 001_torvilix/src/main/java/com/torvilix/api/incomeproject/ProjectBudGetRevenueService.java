/*
 * Exposes a POST endpoint that merges incoming budget lines into the approval record found by the
 * request's sourcefid. Each line is matched by subject name against the approval's budget rows: a
 * matching row is updated, and an unmatched name gets a new row. A subject account record is
 * created and saved first when no account has that name. Totals of four specially named lines are
 * copied onto approval header fields, and the approval is saved. backInfo then copies row totals
 * and header figures to the project info record whose number equals the approval's project number.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.NotNull;

@ApiController(value = "crrc",desc = "项目预算收入类接口")
public class ProjectBudGetRevenueService {

    /**
     * Used only in excute's catch block, to record a failure with its stack trace.
     */
    private static final Log logger= LogFactory.getLog(ProjectBudGetRevenueService.class);

    /**
     * Every outcome is wrapped in CustomApiResult.success. Callers must read "code" in the
     * returned object ("200" or "500"). An empty sourcefid returns "500".
     */
    @ApiPostMapping(value = "/projectbudgetrevenue",desc = "项目预算收入类接口")
    public CustomApiResult<@ApiResponseBody("ret") JSONObject> excute(@Valid @ApiRequestBody("项目预算收入类接口") @NotNull ProjectBudGetRevenueModel maps){
        // Starts as failure; the success values are written only after the approval save and
        // backInfo both return without throwing.
        JSONObject returnObj = new JSONObject();
        returnObj.put("code","500");
        returnObj.put("desc","接收失败");
        try {
            // map indexes the approval's existing budget rows by subject name; map2 keeps the last
            // incoming entry for each subject, so a later duplicate replaces an earlier one when
            // header totals are read.
            Map<String,DynamicObject> map = new HashMap<>();
            Map<String,ProjectBudGetRevenueEntry> map2= new HashMap<>();

            //源FID
            String sourcefid = maps.getSourcefid();

            //项目预算收入类入口数据
            ArrayList<ProjectBudGetRevenueEntry> projectBudGetRevenueEntry = maps.getProjectBudGetRevenueEntry();
            if(StringUtils.isNotEmpty(sourcefid)){
                //筛选项目审批列表里面的数据和映射字段
                QFilter qFilter = new QFilter("jrx_sourcefid", "=",sourcefid);
                // The approval is loaded with its budget entry collection, so rows can be edited
                // or appended in place and saved together with the header.
                DynamicObject projectapproval = BusinessDataServiceHelper.loadSingle("jrx_projectapproval", qFilter.toArray());
                if(projectapproval!=null){
                    DynamicObjectCollection projectbudget = projectapproval.getDynamicObjectCollection("jrx_projectbudget");
                    // If two stored rows share a subject name, the later one replaces the earlier
                    // in map, so only the later one can be updated by a matching incoming entry.
                    for(DynamicObject budget:projectbudget){
                        String subName = budget.getDynamicObject("jrx_subject").get("name").toString();
                        if(StringUtils.isNotEmpty(subName)){
                            map.put(subName,budget);
                        }
                    }

                    // A null entry list is treated as empty; the approval is then still saved and
                    // backInfo still runs.
                    for(ProjectBudGetRevenueEntry eachEntry:projectBudGetRevenueEntry==null ? new ArrayList<ProjectBudGetRevenueEntry>() : projectBudGetRevenueEntry){
                        String subject = eachEntry.getSubject();
                        // Entries with an empty subject are skipped entirely and never reach map2.
                        if(StringUtils.isNotEmpty(subject)){
                            // 获取分录对象
                            if(map.containsKey(subject)){
                                DynamicObject dynamicObject = map.get(subject);
                                // 根据映射关系，将接口参数设置到已有的分录对象中
                                QFilter qFilter2 = new QFilter("name", "=",subject);
                                // The account is looked up by name so that jrx_subject is set to
                                // the account record itself; if no account has that name, the
                                // matched row is left unchanged.
                                DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());

                                if(fundaccounts!=null){
                                    dynamicObject.set("jrx_level",eachEntry.getLevel());
                                    dynamicObject.set("jrx_subject",fundaccounts);
                                    dynamicObject.set("jrx_salescost",eachEntry.getSalescost());
                                    dynamicObject.set("jrx_developcost",eachEntry.getDevelopcost());
                                    dynamicObject.set("jrx_implementcost",eachEntry.getImplementcost());
                                    dynamicObject.set("jrx_total",eachEntry.getTotal());
                                    dynamicObject.set("jrx_budgetstatement",eachEntry.getBudgetstatement());
                                }

                            }else{
                                // The new row is appended to the collection owned by
                                // projectapproval, so it is persisted by the approval save further
                                // down.
                                DynamicObject addNew = projectbudget.addNew();
                                // 根据映射关系，将接口参数设置到新创建的分录对象中
                                QFilter qFilter2 = new QFilter("name", "=", subject );
                                DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                if(fundaccounts!=null){
                                    addNew.set("jrx_level",eachEntry.getLevel());
                                    addNew.set("jrx_subject",fundaccounts);
                                    addNew.set("jrx_salescost",eachEntry.getSalescost());
                                    addNew.set("jrx_developcost",eachEntry.getDevelopcost());
                                    addNew.set("jrx_implementcost",eachEntry.getImplementcost());
                                    addNew.set("jrx_total",eachEntry.getTotal());
                                    addNew.set("jrx_budgetstatement",eachEntry.getBudgetstatement());
                                }else{
                                    // No account has this name, so one is built and saved on its
                                    // own, before the approval, so that the new row can reference
                                    // it.
                                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts");
                                    newDynamicObject.set("name",subject);
                                    // The number is "1-" followed by five random digits not in use, e.g. "1-00042".
                                    newDynamicObject.set("number",ScientificProjectBudGetService.newNumber("1"));
                                    newDynamicObject.set("jrx_type","2");
                                    newDynamicObject.set("enable","1");
                                    SaveServiceHelper.save(new DynamicObject[] {newDynamicObject});

                                    addNew.set("jrx_level",eachEntry.getLevel());
                                    addNew.set("jrx_subject",newDynamicObject);
                                    addNew.set("jrx_salescost",eachEntry.getSalescost());
                                    addNew.set("jrx_developcost",eachEntry.getDevelopcost());
                                    addNew.set("jrx_implementcost",eachEntry.getImplementcost());
                                    addNew.set("jrx_total",eachEntry.getTotal());
                                    addNew.set("jrx_budgetstatement",eachEntry.getBudgetstatement());
                                }
                            }
                            // Recorded even when a matched row was left unchanged for lack of an
                            // account, so its total can still reach the header fields.
                            map2.put(subject,eachEntry);
                        }
                    }
                    // Four fixed subject names feed approval header fields; for example, an entry
                    // with subject 项目收入 and total 500 sets jrx_projectincome to 500. A subject
                    // that is absent leaves its field as it was.
                    if(map2.containsKey("项目收入")){
                        projectapproval.set("jrx_projectincome",map2.get("项目收入").getTotal());
                    }
                    if(map2.containsKey("项目成本")){
                        projectapproval.set("jrx_itemcost",map2.get("项目成本").getTotal());
                    }
                    if(map2.containsKey("项目毛利")){
                        projectapproval.set("jrx_grossmargin",map2.get("项目毛利").getTotal());
                    }
                    if(map2.containsKey("项目毛利率")){
                        projectapproval.set("jrx_grossmarginrate",map2.get("项目毛利率").getTotal());
                    }
                }
                map.clear();
                map2.clear();
                // One call persists the header together with its updated and newly added budget
                // rows.
                SaveServiceHelper.save(new DynamicObject[] {projectapproval});
                // Must follow the save, because backInfo reads the budget rows back from storage
                // by the approval's primary key; calling it earlier would read the old totals.
                this.backInfo(projectapproval);
                returnObj.put("code","200");
                returnObj.put("desc","接收成功");
            }
        }catch (Exception e){
            returnObj.put("code","500");
            returnObj.put("desc","接收失败");
            logger.error(e.getMessage(), e);
        }
        return CustomApiResult.success(returnObj);
    }

    /**
     * Copies budget figures from a saved approval to the project info record whose number equals
     * the approval's jrx_projectno, and does nothing if no such record is found. Row totals come
     * from a fresh query; header figures are read from the object passed in.
     */
    public void backInfo(DynamicObject approval){
        //获取项目审批单里面的项目编号
        Object projectno = approval.get("jrx_projectno");
        QFilter proinfo = new QFilter("number", "=", projectno);
        DynamicObject info = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", proinfo.toArray());
        DynamicObject projectinfo = null;
        if(info!=null){
            try {
                projectinfo=info;
                //获取预算金额栏
                QFilter proval = new QFilter("id", "=",approval.getPkValue());
                // The query flattens the approval into one result row per budget entry, with the
                // subject name and total aliased as jrx_subject and jrx_total.
                DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval",
                        "jrx_projectbudget.jrx_subject.name as jrx_subject,jrx_projectbudget.jrx_total as jrx_total",
                        proval.toArray());
                for (DynamicObject dynamicObject : query) {
                    if(dynamicObject.get("jrx_subject")!=null){
                        // Ten fixed subject names map to ten project info fields. Rows with any
                        // other name are ignored, and if a name appears twice, the last row read
                        // wins.
                        if(dynamicObject.get("jrx_subject").equals("销售收入")){
                            projectinfo.set("jrx_market",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("产品收入")){
                            projectinfo.set("jrx_product",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("商品收入")){
                            projectinfo.set("jrx_commodity",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("服务收入")){
                            projectinfo.set("jrx_serve",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("其他收入")){
                            projectinfo.set("jrx_other",dynamicObject.getBigDecimal("jrx_total"));
                        } else if(dynamicObject.get("jrx_subject").equals("商品成本（含外购材料）")){
                            projectinfo.set("jrx_commoditycost",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("外包成本")){
                            projectinfo.set("jrx_epiboly",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("其他成本")){
                            projectinfo.set("jrx_othercost",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("固定费用")){
                            projectinfo.set("jrx_immobilization",dynamicObject.getBigDecimal("jrx_total"));
                        }else if(dynamicObject.get("jrx_subject").equals("变动费用")){
                            projectinfo.set("jrx_variation",dynamicObject.getBigDecimal("jrx_total"));
                        }
                    }
                }
                //项目成本
                if(approval.getBigDecimal("jrx_itemcost")!=null){
                    projectinfo.set("jrx_itemcost",approval.getBigDecimal("jrx_itemcost"));
                }
                //项目毛利
                if(approval.getBigDecimal("jrx_grossmargin")!=null){
                    projectinfo.set("jrx_grossmargin",approval.getBigDecimal("jrx_grossmargin"));
                }
                //项目毛利率
                if(approval.getBigDecimal("jrx_grossmarginrate")!=null){
                    projectinfo.set("jrx_grossmarginrate",approval.getBigDecimal("jrx_grossmarginrate"));
                }
            }catch (Exception e){
                // Any failure while filling the record is rethrown carrying only its message, and
                // the method ends before the record is saved.
                throw new KDBizException(e.getMessage());
            }
        }
        // projectinfo is set only when info was found, so the save runs only in that case.
        if(projectinfo!=null){
            SaveServiceHelper.save(new DynamicObject[] {projectinfo});
        }
    }
}
