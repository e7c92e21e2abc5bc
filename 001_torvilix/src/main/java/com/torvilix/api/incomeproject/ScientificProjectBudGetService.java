/*
 * Receives a research-project budget over an open API POST and merges it into an existing
 * jrx_researchproject record found by its source id. The handler loads the project and indexes the
 * rows of five subentry collections by a name or year key. For each incoming entry it then updates
 * the matching row or appends a new one. Expenditure, research and science rows point to
 * jrx_fundaccounts base data found by name; a missing record is created under a fixed parent,
 * numbered by newNumber and saved at once. The project is saved in one call at the end, and the
 * caller gets a JSON code and desc wrapped in a success result.
 */
package com.torvilix.api.incomeproject;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.huawei.shade.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/**
 * The class is exposed through the platform's open API under the "crrc" controller, and excute is
 * its only mapped endpoint.
 */
@ApiController(value = "crrc", desc = "项目预算科研类接口")
public class ScientificProjectBudGetService {
    /**
     * Written to only from the catch block, where it records the exception behind a code 500
     * reply.
     */
    private static final Log logger = LogFactory.getLog(ScientificProjectBudGetService.class);

    /**
     * The class has no instance fields; every request builds its own maps and response object
     * inside excute.
     */
    public ScientificProjectBudGetService(){}

        /**
         * The request body is validated before excute runs. The method returns the same JSON shape
         * on every path and reports failure only through the "code" and "desc" values inside it.
         */
        @ApiPostMapping(value = "/scientificprojectbudget",desc = "项目预算科研类接口")
    public CustomApiResult<@ApiResponseBody(value = "ret") JSONObject> excute(@Valid@ApiRequestBody(value="项目预算科研类接口") @NotNull ScientificProjectBudGetModel maps){
        // The reply starts out as a failure and is switched to success only after the project has
        // been saved, so any early exit reports 500.
        JSONObject returnObj = new JSONObject();
        returnObj.put("code","500");
        returnObj.put("desc","接收失败");
        try {
            // The five lists are read before the project lookup, but they are only walked once a
            // project is found. A null list makes its loop throw, and the catch turns that into
            // code 500.
            ArrayList<FinancialResourcesEntry> financialresourcesentry = maps.getFinancialresourcesentry();
            ArrayList<ScientificProjectBudGetEntry> scientificprojectbudgetentry = maps.getScientificprojectbudgetentry();
            ArrayList<ResearchandDevelopmentEntry> researchanddevelopmententry = maps.getResearchanddevelopmententry();
            ArrayList<ScientificPropertySupportEntry> scientificpropertysupportentry = maps.getScientificpropertysupportentry();
            ArrayList<YearlyBudGetEntry> yearlybudgetentry = maps.getYearlybudgetentry();

            // Each map links a key to an existing subentry row so that incoming entries update
            // that row instead of adding a copy. If two existing rows share a key, the one met
            // later in the collection wins.
            Map<String, DynamicObject> map = new HashMap<>(); //资金来源
            Map<String, DynamicObject> map2 = new HashMap<>(); //支出明细
            Map<String, DynamicObject> map3 = new HashMap<>(); //科研管理业务 子表数据
            Map<String, DynamicObject> map4 = new HashMap<>(); //加大科技投入支持企业业务 子表数据
            Map<String, DynamicObject> map5 = new HashMap<>(); //年度预算数据

            // sourcefid is the only link between the request and a stored project. An empty value
            // skips all work and leaves the 500 reply.
            String sourcefid = maps.getSourcefid(); //获取来源标识
            if(StringUtils.isNotEmpty(sourcefid)) {
                 QFilter qFilter = new QFilter("jrx_sourcefid", "=", sourcefid);
                 // loadSingle returns null when no project has this jrx_sourcefid, and nothing is
                 // then changed.
                 DynamicObject researchproject = BusinessDataServiceHelper.loadSingle("jrx_researchproject", qFilter.toArray()); //按标识查询科研项目
                 if(researchproject != null){ //根据标识查询到数据
                     // These collections belong to the loaded project, so rows changed or added
                     // through them are written by the single save at the end.
                     DynamicObjectCollection moneysourceCollection = researchproject.getDynamicObjectCollection("jrx_moneysource"); //获取资金来源
                     DynamicObjectCollection expenditure = researchproject.getDynamicObjectCollection("jrx_expenditure"); //获取支出明细
                     DynamicObjectCollection researchentry = researchproject.getDynamicObjectCollection("jrx_researchentry"); //获取科研管理业务 子表数据
                     DynamicObjectCollection scienceentry = researchproject.getDynamicObjectCollection("jrx_scienceentry"); //获取加大科技投入支持企业业务 子表数据
                     DynamicObjectCollection yearbudget = researchproject.getDynamicObjectCollection("jrx_yearbudget"); //获取年度预算业务 子表数据

                     //遍历现有表数据 将其放入map
                     for(DynamicObject index : moneysourceCollection){
                         // Funding rows are keyed by the plain text of jrx_fundssubject. A null
                         // field value makes toString throw, which ends the request with 500.
                         String fsubName = index.get("jrx_fundssubject").toString(); //获取资金来源
                         if(StringUtils.isNotEmpty(fsubName))
                             map.put(fsubName,index); //放入map集合
                     }
                     for(DynamicObject index : expenditure){
                         // Expenditure, research and science rows are keyed by the name of the
                         // base data they reference, not by the row itself. A row with no
                         // reference makes getDynamicObject return null, and the chained get
                         // throws.
                         String esubName = index.getDynamicObject("jrx_expendituresub").get("name").toString(); //获取支出明细
                         if(StringUtils.isNotEmpty(esubName))
                             map2.put(esubName,index);
                     }
                     for(DynamicObject index : researchentry){
                         String rsubName = index.getDynamicObject("jrx_researchname").get("name").toString(); //获取科研管理业务 子表数据
                         if(StringUtils.isNotEmpty(rsubName))
                             map3.put(rsubName,index);
                     }
                     for(DynamicObject index : scienceentry){
                         String ssubName = index.getDynamicObject("jrx_sciencename").get("name").toString(); //获取加大科技投入支持企业业务 子表数据
                         if(StringUtils.isNotEmpty(ssubName))
                             map4.put(ssubName,index);
                     }
                     for(DynamicObject index : yearbudget){
                         // Only the first four characters are used as the key, so they must match
                         // the year string built for incoming entries from getYear() plus 1900. A
                         // value shorter than four characters makes substring throw.
                         String bdYear = index.get("jrx_budgetyear").toString(); //获取年度预算标识 只使用前四个值
                         String yearPrefix = bdYear.substring(0, 4);
                         if(StringUtils.isNotEmpty(yearPrefix)) {
                             map5.put(yearPrefix, index);
                         }
                     }

                     //向新数据 FinancialResourcesEntry 资金来源
                     for(FinancialResourcesEntry eachFinancial : financialresourcesentry){
                         // Funding entries carry plain text and need no base-data lookup. An empty
                         // subject skips the entry.
                         String fundssubject = eachFinancial.getFundssubject();
                         if(StringUtils.isNotEmpty(fundssubject)){
                             // A matching row is overwritten in place, including the subject,
                             // which is rewritten with the same text.
                             if(map.containsKey(fundssubject)){ //更新数据
                                 DynamicObject dynamicObject = map.get(fundssubject);
                                 if(dynamicObject != null){
                                     dynamicObject.set("jrx_fundssubject", eachFinancial.getFundssubject());
                                     dynamicObject.set("jrx_fdsum",eachFinancial.getFdsum());
                                     dynamicObject.set("jrx_scale",eachFinancial.getScale());
                                 }
                             }else {
                                    // The appended row is not put into map, so two incoming
                                    // entries with the same subject each append a row.
                                    DynamicObject addNew = moneysourceCollection.addNew();
                                    addNew.set("jrx_fundssubject", eachFinancial.getFundssubject());
                                    addNew.set("jrx_fdsum",eachFinancial.getFdsum());
                                    addNew.set("jrx_scale",eachFinancial.getScale());
                             }
                         }
                     }

                     //向新数据 ScientificProjectBudGetEntry 支出明细
                     for(ScientificProjectBudGetEntry eachScientific : scientificprojectbudgetentry){
                         // Each expenditure entry, whether updating or adding, resolves its name
                         // to a jrx_fundaccounts record. The two branches repeat the same
                         // lookup-or-create steps, so a change to one must be made in the other.
                         String expendituresub = eachScientific.getExpendituresub();
                         if(StringUtils.isNotEmpty(expendituresub)){
                             if(map2.containsKey(expendituresub)){ //更新数据
                                 DynamicObject dynamicObject = map2.get(expendituresub);
                                 // The base data is looked up by name on every matched row, even
                                 // though the row already references a record with that name.
                                 QFilter qFilter2 = new QFilter("name", "=", expendituresub); //查询是否包含支出明细数据(若有 直接赋值 若无 需要新建基础资料后赋值)
                                 DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                 if(fundaccounts != null)
                                     dynamicObject.set("jrx_expendituresub",fundaccounts); //赋值
                                 else{
                                     /* 新建基础资料数据 */
                                     DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                     // New expenditure base data is filed under the
                                     // jrx_fundaccounts record numbered "37", with a number of its
                                     // own that starts with 100.
                                     QFilter qFilter3 = new QFilter("number", "=", "37");
                                     // If no record has this number, loadSingle returns null and
                                     // the new record is saved with no parent.
                                     DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                     newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                     newDynamicObject.set("name",expendituresub); //名称
                                     // Example: newNumber("100") yields something like
                                     // "100-04217", drawn again while that number is taken.
                                     newDynamicObject.set("number",newNumber("100")); //编号
                                     newDynamicObject.set("jrx_type","2"); //类别
                                     newDynamicObject.set("enable","1");
                                     // The new record is saved here, ahead of and apart from the
                                     // project save, so the row can reference a stored record.
                                     SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                     dynamicObject.set("jrx_expendituresub",newDynamicObject); //赋值字段
                                 }

                                 /* 其他字段赋值 */
                                 dynamicObject.set("jrx_hlappropriation",eachScientific.getHlappropriation());
                                 dynamicObject.set("jrx_hlascale",eachScientific.getHlascale());
                                 dynamicObject.set("jrx_sfbudget",eachScientific.getSfbudget());
                                 dynamicObject.set("jrx_sfbsclae",eachScientific.getSfbsclae());
                                 dynamicObject.set("jrx_edtotal",eachScientific.getEdtotal());
                             } else{ //新增数据
                                 // The row is appended before its reference is resolved. If the
                                 // lookup or save below throws, the request fails with 500 and the
                                 // project is not saved.
                                 DynamicObject addNew = expenditure.addNew();
                                 QFilter qFilter2 = new QFilter("name", "=", expendituresub); //查询是否包含支出明细数据(若有 直接赋值 若无 需要新建基础资料后赋值)
                                 DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                 if(fundaccounts != null)
                                     addNew.set("jrx_expendituresub",fundaccounts); //赋值
                                 else{
                                     /* 新建基础资料数据 */
                                     DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                     QFilter qFilter3 = new QFilter("number", "=", "37");
                                     DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                     newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                     newDynamicObject.set("name",expendituresub); //名称
                                     newDynamicObject.set("number",newNumber("100")); //编号
                                     newDynamicObject.set("jrx_type","2"); //类别
                                     newDynamicObject.set("enable","1");
                                     SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                     addNew.set("jrx_expendituresub",newDynamicObject); //赋值字段
                                 }
                                 /* 其他字段赋值 */
                                 addNew.set("jrx_hlappropriation",eachScientific.getHlappropriation());
                                 addNew.set("jrx_hlascale",eachScientific.getHlascale());
                                 addNew.set("jrx_sfbudget",eachScientific.getSfbudget());
                                 addNew.set("jrx_sfbsclae",eachScientific.getSfbsclae());
                                 addNew.set("jrx_edtotal",eachScientific.getEdtotal());
                             }
                         }
                     }

                     //向新数据 ResearchandDevelopmentEntry 科研管理业务
                     for(ResearchandDevelopmentEntry eachResearchand : researchanddevelopmententry){
                         // Research entries follow the same match, lookup and create steps as
                         // expenditure entries but carry a single amount, jrx_resbudget.
                         String researchname = eachResearchand.getResearchname();
                         if(StringUtils.isNotEmpty(researchname)){
                            if(map3.containsKey(researchname)){ //更新数据
                                DynamicObject dynamicObject = map3.get(researchname);
                                // A name not found in jrx_fundaccounts leads to a new base record
                                // under the parent numbered "29".
                                QFilter qFilter2 = new QFilter("name", "=", researchname); //按名称查询基础资料(若有 直接赋值 若无 需要新建基础资料后赋值)
                                DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                if(fundaccounts != null)
                                    dynamicObject.set("jrx_researchname",fundaccounts); //赋值
                                else{
                                    /* 新建基础资料数据 */
                                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                    // New research base data goes under the record numbered "29".
                                    // Each record created here gets a number of its own that starts with 108.
                                    QFilter qFilter3 = new QFilter("number", "=", "29");
                                    DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                    newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                    newDynamicObject.set("name",researchname); //名称
                                    // Example: newNumber("108") yields a number such as
                                    // "108-00042".
                                    newDynamicObject.set("number",newNumber("108")); //编号
                                    newDynamicObject.set("jrx_type","2"); //类别
                                    newDynamicObject.set("enable","1");
                                    SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                    dynamicObject.set("jrx_researchname",newDynamicObject); //赋值字段
                                }
                                /* 其他字段赋值 */
                                dynamicObject.set("jrx_resbudget",eachResearchand.getResbudget());
                            } else{ //新增数据
                                 // As with funding rows, the new row is not put into map3, so a
                                 // repeated research name in one request appends two rows.
                                 DynamicObject addNew = researchentry.addNew();
                                 QFilter qFilter2 = new QFilter("name", "=", researchname); //按名称查询基础资料(若有 直接赋值 若无 需要新建基础资料后赋值)
                                 DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                 if(fundaccounts != null)
                                     addNew.set("jrx_researchname",fundaccounts); //赋值
                                 else{
                                     /* 新建基础资料数据 */
                                     DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                     // Both branches use the same parent number and number head,
                                     // so research records land in one place whichever branch
                                     // creates them.
                                     QFilter qFilter3 = new QFilter("number", "=", "29");
                                     DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                     newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                     newDynamicObject.set("name",researchname); //名称
                                     newDynamicObject.set("number",newNumber("108")); //编号
                                     newDynamicObject.set("jrx_type","2"); //类别
                                     newDynamicObject.set("enable","1");
                                     SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                     addNew.set("jrx_researchname",newDynamicObject); //赋值字段
                                 }
                                 /* 其他字段赋值 */
                                 addNew.set("jrx_resbudget",eachResearchand.getResbudget());
                             }
                         }
                     }

                     //向新数据 ScientificPropertySupportEntry 加大科技投入支持企业业务
                     for(ScientificPropertySupportEntry eachScientific : scientificpropertysupportentry){
                         // Science entries match the research flow, with jrx_sciencebudget as
                         // their one amount.
                         String sciencename = eachScientific.getSciencename();
                         if(StringUtils.isNotEmpty(sciencename)){
                             // Rows are matched only by the name of their referenced base data. A
                             // renamed base record no longer matches, and a new row is appended.
                             if(map4.containsKey(sciencename)){
                                 DynamicObject dynamicObject = map4.get(sciencename);
                                 QFilter qFilter2 = new QFilter("name", "=", sciencename); //按名称查询基础资料(若有 直接赋值 若无 需要新建基础资料后赋值)
                                 DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                 if(fundaccounts != null)
                                     dynamicObject.set("jrx_sciencename",fundaccounts); //赋值
                                 else{
                                     /* 新建基础资料数据 */
                                     DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                     // New science base data goes under the record numbered "33".
                                     // Each record created here gets a number of its own that starts with 121.
                                     QFilter qFilter3 = new QFilter("number", "=", "33");
                                     // A missing "33" record leaves the new science base record
                                     // without a parent.
                                     DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                     newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                     newDynamicObject.set("name",sciencename); //名称
                                     // Example: newNumber("121") yields a number such as
                                     // "121-93005".
                                     newDynamicObject.set("number",newNumber("121")); //编号
                                     newDynamicObject.set("jrx_type","2"); //类别
                                     newDynamicObject.set("enable","1");
                                     SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                     dynamicObject.set("jrx_sciencename",newDynamicObject); //赋值字段
                                 }
                                 /* 其他字段赋值 */
                                 dynamicObject.set("jrx_sciencebudget",eachScientific.getSciencebudget());
                             } else{
                                 // The appended row is not put into map4, so duplicate science
                                 // names in one request add one row each.
                                 DynamicObject addNew = scienceentry.addNew();
                                 QFilter qFilter2 = new QFilter("name", "=", sciencename); //按名称查询基础资料(若有 直接赋值 若无 需要新建基础资料后赋值)
                                 DynamicObject fundaccounts = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter2.toArray());
                                 if(fundaccounts != null)
                                     addNew.set("jrx_sciencename",fundaccounts); //赋值
                                 else{
                                     /* 新建基础资料数据 */
                                     DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("jrx_fundaccounts"); //初始化基础资料对象
                                     // The parent lookup runs again for each missing name. No
                                     // parent is cached between entries.
                                     QFilter qFilter3 = new QFilter("number", "=", "33");
                                     DynamicObject fundaccountsS = BusinessDataServiceHelper.loadSingle("jrx_fundaccounts", qFilter3.toArray());
                                     newDynamicObject.set("parent",fundaccountsS); //设置上级分类
                                     newDynamicObject.set("name",sciencename); //名称
                                     newDynamicObject.set("number",newNumber("121")); //编号
                                     newDynamicObject.set("jrx_type","2"); //类别
                                     newDynamicObject.set("enable","1");
                                     SaveServiceHelper.save(new DynamicObject[]{newDynamicObject}); //保存新建数据
                                     addNew.set("jrx_sciencename",newDynamicObject); //赋值字段
                                 }
                                 /* 其他字段赋值 */
                                 addNew.set("jrx_sciencebudget",eachScientific.getSciencebudget());
                             }
                         }
                     }

                     //向新数据 YearlyBudGetEntry 年度预算业务
                     for(YearlyBudGetEntry eachYearly : yearlybudgetentry){
                         // getYear counts from 1900, so a budget date in 2024 gives 124 and the
                         // key becomes "2024". A null budget date throws, and unlike the other
                         // loops there is no empty check before matching.
                         String year = (eachYearly.getBudgetyear().getYear() + 1900) + ""; //获取预算年份
                        // Yearly rows are matched by calendar year alone, so any date in the same
                        // year updates the same row.
                        if(map5.containsKey(year)){ //更新数据
                            DynamicObject dynamicObject = map5.get(year);
                            /* 其他字段赋值 */
                            dynamicObject.set("jrx_budgetyear",eachYearly.getBudgetyear());
                            dynamicObject.set("jrx_expensebudget",eachYearly.getExpensebudget());
                            dynamicObject.set("jrx_research",eachYearly.getResearch());
                            dynamicObject.set("jrx_science",eachYearly.getScience());
                            dynamicObject.set("jrx_generateincome",eachYearly.getGenerateincome());
                            dynamicObject.set("jrx_addprofit",eachYearly.getAddprofit());
                        } else{ //新增数据
                            // Only yearly rows are indexed once added, which keeps one row per
                            // year even when the request repeats a year.
                            DynamicObject addNew = yearbudget.addNew(); //新增年度预算业务子表行
                            /* 其他字段赋值 */
                            addNew.set("jrx_budgetyear",eachYearly.getBudgetyear());
                            addNew.set("jrx_expensebudget",eachYearly.getExpensebudget());
                            addNew.set("jrx_research",eachYearly.getResearch());
                            addNew.set("jrx_science",eachYearly.getScience());
                            addNew.set("jrx_generateincome",eachYearly.getGenerateincome());
                            addNew.set("jrx_addprofit",eachYearly.getAddprofit());
                            // Registering the new row lets a later entry for the same year
                            // overwrite it instead of appending a second row.
                            map5.put(year,addNew);
                         }
                     }
                     // The maps are local to this call and are not read after this point.
                     map.clear(); //清理map
                     map2.clear();
                     map3.clear();
                     map4.clear();
                     map5.clear();
                     // One save writes every change made above across all five collections. The
                     // base records created along the way were already saved on their own.
                     SaveServiceHelper.save(new DynamicObject[]{researchproject}); //保存
                     // Code 200 is set only on this path. An empty sourcefid, or no
                     // matching project, keeps code 500.
                     returnObj.put("code","200");
                     // The success code and text are set only after the save returns. An exception
                     // in the save jumps to the catch and keeps 500.
                     returnObj.put("desc","接收成功");
                 }
            }
         } catch (Exception e){ //接收失败
            // Code and desc are set again here because a failure can happen after they were
            // switched to success, for example if building the reply itself fails.
            returnObj.put("code","500");
            returnObj.put("desc","接收失败");
            logger.error("接收失败", e);
         }
        // The outer result is always a success, so callers must read "code" in "ret" to learn
        // whether the budget was stored.
        return CustomApiResult.success(returnObj);
    }

    public void reverseWrite(String sid){
    }

    /**
     * A number no fund account has yet: the head, "-", then five random digits, drawn again while one is in use.
     * ProjectBudGetRevenueService numbers the accounts it creates with it too.
     */
    static String newNumber(String head) {
        // A fresh Random is made on each call. Only the five-digit part is random; the head is
        // passed in by the caller.
        Random random = new Random();
        String no;
        do {
            // nextInt(100000) gives 0 to 99999, and %05d pads it to five digits. Example: head
            // "121" and draw 7 give "121-00007".
            no = head + "-" + String.format("%05d", random.nextInt(100000));
        } while (QueryServiceHelper.exists("jrx_fundaccounts", new QFilter("number", "=", no).toArray()));
        // The number is not reserved when returned. It counts as taken only after the caller saves
        // a record with it.
        return no;
    }

}
