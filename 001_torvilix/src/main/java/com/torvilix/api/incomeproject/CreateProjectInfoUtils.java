/*
 * Builds the records that follow an approved project: a ledger in jrx_projectinfo, a team in
 * jrx_projectteam and a two-level WBS tree in jrx_wbs, for three kinds of source bill told apart
 * by entity name (jrx_projectapproval, jrx_investproject and jrx_researchproject).
 * CreateProjectInfo is the only public method; it saves the ledger, and only when that save
 * succeeds does it pass the source bill on to createProjectTeamInfo. Every path through
 * createProjectTeamInfo ends in a call to createProjectWBSInfo. The team and WBS steps find the
 * saved ledger again through its jrx_projectid field, which CreateProjectInfo fills with the
 * source bill's key, so the ledger has to be stored before they run. Records are matched to a
 * project by its number, so an existing ledger stops the whole chain, an existing IT team or IT
 * WBS skips that step, and jrx_investproject teams and WBS nodes are reloaded and rewritten.
 */
package com.torvilix.api.incomeproject;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no fields; the three methods share data only through their arguments and the records they
 * read and save.
 */
public class CreateProjectInfoUtils extends AbstractOperationServicePlugIn {
    /**
     * 创建项目信息
     */
    public void CreateProjectInfo(String pkValue, DynamicObject obj,String entiyName ){
        // Takes the bill key pkValue, the source bill obj and its entity name; entiyName picks one
        // of three field mappings, and any other name leaves only the common fields set before the
        // ledger is saved. The list collects the ledger so the save operation below receives an
        // array.
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        // The bill behind pkValue is always loaded as jrx_projectapproval, whatever entiyName is,
        // and its project number is the guard for the whole chain.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkValue, "jrx_projectapproval");
        Object projectno = loadSingle.get("jrx_projectno");
        QFilter proinfo = new QFilter("number", "=", projectno);
        DynamicObject info = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "number", proinfo.toArray());
        // A ledger already carrying that number ends the method at once, so no ledger, team or WBS
        // is written on a rerun for the same project.
        if(info != null){
            return;
        }
        //生成项目信息台账
        DynamicObject projectinfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectinfo");
        // These defaults go on the new object; in the jrx_investproject branch they are lost when
        // an existing ledger replaces it.
        projectinfo.set("creator",obj.getDynamicObject("creator").getPkValue());
        projectinfo.set("status","C");
        projectinfo.set("enable","1");
        // createProjectTeamInfo and createProjectWBSInfo look the ledger up by jrx_projectid equal
        // to the bill's key, so this link is what lets them find the ledger saved below.
        projectinfo.set("jrx_projectid",obj.getPkValue());
        //项目信息台账字段赋值
        if("jrx_investproject".equals(entiyName)){  //研发项目
            // Reloads obj and looks for a ledger already numbered with its jrx_project; when one
            // exists that ledger is updated in place instead of a new one being created, and it
            // keeps its own creator, status and jrx_projectid.
            DynamicObject loadSingles = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entiyName);
            QFilter filter = new QFilter("number", "=", loadSingles.getString("jrx_project"));
            DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectinfo", "id,number", filter.toArray());
            if(queryOne != null){
                DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_projectinfo");
                projectinfo = single;
            }
            projectinfo.set("number",obj.getString("jrx_project"));
            projectinfo.set("name",obj.getString("jrx_prjname"));
            projectinfo.set("jrx_class","C");  //研发类
            projectinfo.set("jrx_createorg",obj.getDynamicObject("org"));
            projectinfo.set("createorg",obj.getDynamicObject("org"));
            // jrx_org takes the organisation's key while jrx_createorg and createorg take the
            // whole object.
            projectinfo.set("jrx_org",obj.getDynamicObject("org").getPkValue());  //所属组织
            // Version and leader come from loadSingle, the jrx_projectapproval bill loaded by
            // pkValue, not from obj.
            projectinfo.set("jrx_versions",loadSingle.get("jrx_versions")); //项目版本
            projectinfo.set("jrx_budgety",obj.get("jrx_budgety"));  //是否有预算
            projectinfo.set("jrx_user",loadSingle.getDynamicObject("jrx_projectleader"));
        }else if("jrx_projectapproval".equals(entiyName)){ //IT项目（含硬件采购）
            projectinfo.set("jrx_applytime",obj.getDate("jrx_applytime"));  //申请时间
            projectinfo.set("number",obj.getString("jrx_projectno"));
            projectinfo.set("name",obj.getString("jrx_projectname"));
            projectinfo.set("jrx_class","A");  //IT类
            projectinfo.set("jrx_org",obj.getDynamicObject("jrx_createorg").getPkValue());  //所属组织
            projectinfo.set("jrx_user",obj.getDynamicObject("jrx_projectdirector").getPkValue());  //负责人
            projectinfo.set("jrx_phone",obj.getString("jrx_customertel"));  //负责人电话
            projectinfo.set("jrx_clientname",obj.getString("jrx_clientname")); //客户名称
            projectinfo.set("jrx_societycreditcode",obj.get("jrx_societycreditcode")); //统一社会信用码
            projectinfo.set("jrx_ascription",obj.getDynamicObject("jrx_ascription")); //业务归属部门
            projectinfo.set("jrx_markettype",obj.get("jrx_markettype")); //市场类型
            projectinfo.set("jrx_survey",obj.get("jrx_survey"));  //项目简介
            projectinfo.set("jrx_amount",obj.get("jrx_amount"));  //合同金额
            obj.getDynamicObject("jrx_createorg").getPkValue();
            projectinfo.set("jrx_createorg",obj.getDynamicObject("jrx_createorg"));
            projectinfo.set("createorg",obj.getDynamicObject("jrx_createorg"));
            projectinfo.set("jrx_projectlevel",obj.get("jrx_projectlevel"));  //项目等级
            // The manager is set only when the bill has one, so a missing manager leaves the
            // ledger's own value untouched.
            if(obj.getDynamicObject("jrx_manager") != null){
                projectinfo.set("jrx_manager",obj.getDynamicObject("jrx_manager")); //项目经理
            }
            projectinfo.set("jrx_versions",obj.get("jrx_versions"));  //项目版本
            projectinfo.set("jrx_outsourcing",obj.get("jrx_outsourcing"));  //是否采购转为IT项目
            projectinfo.set("jrx_contractdate",obj.getDate("jrx_contractdate"));  //合同签署日期
            projectinfo.set("jrx_completionrate",obj.get("jrx_completionrate"));
            projectinfo.set("jrx_implementationdays",obj.get("jrx_implementationdays"));
            projectinfo.set("jrx_developmentdays",obj.get("jrx_developmentdays"));
            // The query flattens the approval's jrx_projectbudget entries into one row per entry,
            // carrying the subject's name and that entry's total.
            QFilter proval = new QFilter("id", "=", obj.getPkValue());
            DynamicObjectCollection query = QueryServiceHelper.query("jrx_projectapproval", "jrx_projectbudget.jrx_subject.name as jrx_subject,jrx_projectbudget.jrx_total as jrx_total", proval.toArray());
            // Each row's subject name is compared with fixed names to pick the ledger amount
            // field; rows with no subject or an unmatched name are ignored, and when two rows
            // share a subject the later row's total overwrites the earlier one.
            for(DynamicObject dynamicObject : query){
                if(dynamicObject.get("jrx_subject") != null){
                    if(dynamicObject.get("jrx_subject").equals("销售收入")){   //市场收入
                        projectinfo.set("jrx_market",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("产品收入")){ //产品收入
                        projectinfo.set("jrx_product",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("商品收入")){ //商品收入
                        projectinfo.set("jrx_commodity",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("服务收入")){ //服务收入
                        projectinfo.set("jrx_serve",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("其他收入")){ //其他收入
                        projectinfo.set("jrx_other",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("商品成本（含外购材料）")){ //商品成本
                        projectinfo.set("jrx_commoditycost",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("外包成本")){ //外包成本
                        projectinfo.set("jrx_epiboly",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("其他成本")){ //其他成本
                        projectinfo.set("jrx_othercost",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("固定费用")){ //固定费用
                        projectinfo.set("jrx_immobilization",dynamicObject.getBigDecimal("jrx_total"));
                    } else if(dynamicObject.get("jrx_subject").equals("变动费用")){ //变动费用
                        projectinfo.set("jrx_variation",dynamicObject.getBigDecimal("jrx_total"));
                    }
                }
            }
            // Cost, margin and margin rate are copied as the bill holds them; nothing here derives
            // them from the budget amounts read above.
            projectinfo.set("jrx_itemcost",obj.getBigDecimal("jrx_itemcost"));  //项目成本
            projectinfo.set("jrx_grossmargin",obj.getBigDecimal("jrx_grossmargin")); //项目毛利
            projectinfo.set("jrx_grossmarginrate",obj.getBigDecimal("jrx_grossmarginrate")); //项目毛利率

            // Only IT ledgers are given a phase here; the other branches leave it unset.
            projectinfo.set("jrx_phase","执行");
            //复制立项的任务计划分录
            DynamicObjectCollection query2 = QueryServiceHelper.query("jrx_projectapproval", "jrx_taskplan.jrx_stagedefinition as jrx_stagedefinition,jrx_taskplan.jrx_taskcontent as jrx_taskcontent," +
                    "jrx_taskplan.jrx_majorjob as jrx_majorjob,jrx_taskplan.jrx_starting as jrx_starting,jrx_taskplan.jrx_ending as jrx_ending,jrx_taskplan.jrx_sum as jrx_sum", proval.toArray());
            // Each task plan row of the approval becomes a new row on the ledger's
            // jrx_infotaskplan entry, appended after any rows the ledger already holds.
            DynamicObjectCollection infotaskplan = projectinfo.getDynamicObjectCollection("jrx_infotaskplan");
            for(DynamicObject dynamicObject : query2){
                DynamicObject taskplan = infotaskplan.addNew();
                taskplan.set("jrx_stagedefinition",dynamicObject.get("jrx_stagedefinition")); //阶段定义
                taskplan.set("jrx_taskcontent",dynamicObject.get("jrx_taskcontent")); //任务内容
                taskplan.set("jrx_majorjob",dynamicObject.get("jrx_majorjob")); //主要工作
                taskplan.set("jrx_starting",dynamicObject.getDate("jrx_starting")); //开始时间
                taskplan.set("jrx_ending",dynamicObject.getDate("jrx_ending")); //结束时间
                taskplan.set("jrx_sum",dynamicObject.getBigDecimal("jrx_sum"));   //费用
            }
        }else if("jrx_researchproject".equals(entiyName)){  //科研项目
            // A research project supplies number, name, organisation and leader from its own bill;
            // its class is B.
            projectinfo.set("number",obj.getString("jrx_prono"));   //项目编号
            projectinfo.set("jrx_org",obj.getDynamicObject("jrx_createorg").getPkValue());  //所属组织
            projectinfo.set("name",obj.getString("jrx_name"));  //名称
            projectinfo.set("jrx_class","B");  //科研类
            projectinfo.set("jrx_user",obj.getDynamicObject("jrx_projectleader").getPkValue());  //负责人
            BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entiyName);

            projectinfo.set("jrx_createorg",obj.getDynamicObject("jrx_createorg"));
            projectinfo.set("createorg",obj.getDynamicObject("jrx_createorg"));

        }

        // Every branch ends with the project state set to A, including a reused jrx_investproject
        // ledger.
        projectinfo.set("jrx_projectstate","A"); //项目状态
        dynamicObjectList.add(projectinfo);

        // Runs the save operation for jrx_projectinfo; if it reports failure the method returns
        // without building a team or WBS, so those steps only run for a stored ledger.
        if(!OperationServiceHelper.executeOperate("save", "jrx_projectinfo", dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create()).isSuccess()){
            return;
        }
        //新增项目团队信息
        createProjectTeamInfo(new DynamicObject[]{obj});
    }


    /**
     * 创建项目团队信息
     *
     */
    private void createProjectTeamInfo(DynamicObject[] entities) {
        // Builds one jrx_projectteam per bill with one team row listing the project's members,
        // saves them together and then passes the same bills to createProjectWBSInfo. proMap
        // caches ledgers by project number across the loop; a bill of any other type still gets a
        // team carrying only the common fields below.
        List<DynamicObject> list = new ArrayList<>();
        Map<String, DynamicObject> proMap = new HashMap<>();
        for (DynamicObject pro : entities) {
            // The bill's entity type name selects the branch, matching the entity names used by
            // CreateProjectInfo.
            String name = pro.getDataEntityType().getName();
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_projectteam");
            if ("jrx_projectapproval".equals(name)) {  //IT类（含硬件采购）
                Object no = pro.get("jrx_projectno");
                // An existing team for this IT project number stops team building: the WBS step
                // runs and the method returns, which also skips saving teams collected for earlier
                // bills in entities.
                QFilter filter = new QFilter("jrx_project.number", "=", no);
                DynamicObject load = BusinessDataServiceHelper.loadSingle("jrx_projectteam", "id", filter.toArray());
                if(load != null){
                    createProjectWBSInfo(entities);
                    return;
                }
                dataInfo.set("jrx_createorg",pro.get("jrx_createorg"));
                dataInfo.toString();
                // On a cache miss the ledger is found by jrx_projectid, the key CreateProjectInfo
                // stored; if none is found the team is saved without a project link.
                if(proMap.containsKey(pro.getString("jrx_projectno"))){
                    dataInfo.set("jrx_project", proMap.get(pro.getString("jrx_projectno")));
                }else{
                    QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_project",queryOne);
                        proMap.put(pro.getString("jrx_projectno"),queryOne);
                    }
                }

                // One team row is built from the bill's name, director and summary.
                DynamicObjectCollection teamentity = dataInfo.getDynamicObjectCollection("jrx_teamentity");
                DynamicObject team = teamentity.addNew();
                team.set("jrx_teamname",pro.get("jrx_projectname"));
                team.set("jrx_leader",pro.get("jrx_projectdirector"));
                team.set("jrx_remarks",pro.get("jrx_survey"));

                // Every project member row of the bill becomes one sub-member row with user,
                // remark, role and job type copied one to one.
                DynamicObjectCollection projectmember = pro.getDynamicObjectCollection("jrx_projectmember");
                DynamicObjectCollection submemberentity = team.getDynamicObjectCollection("jrx_submemberentity");
                for(DynamicObject member : projectmember){
                    DynamicObject submember = submemberentity.addNew();
                    submember.set("jrx_user",member.get("jrx_membername"));
                    submember.set("jrx_subremark",member.get("jrx_contentresult"));
                    submember.set("jrx_role",member.get("jrx_memberrole"));
                    submember.set("jrx_type",member.get("jrx_jobtype"));
                }

            } else if ("jrx_investproject".equals(name)) {   //研发项目
                // The ledger found here is set on the new team object, but that is dropped if an
                // existing team is loaded below, which keeps its own link.
                if(proMap.containsKey(pro.getString("jrx_project"))){
                    dataInfo.set("jrx_project", proMap.get(pro.getString("jrx_project")));
                }else{
                    QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_project",queryOne);
                        proMap.put(pro.getString("jrx_project"),queryOne);
                    }
                }
                // An existing team for the same project number is reloaded so a rerun updates it
                // instead of adding a second team.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "jrx_investproject");
                QFilter filter = new QFilter("jrx_project.number", "=", loadSingle.getString("jrx_project"));
                DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_projectteam", "id,number", filter.toArray());
                if(queryOne != null){
                    DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_projectteam");
                    dataInfo = single;
                }
                dataInfo.set("jrx_createorg",pro.get("org"));
                DynamicObjectCollection teamentity = dataInfo.getDynamicObjectCollection("jrx_teamentity");
                // Clearing the rows means a rerun leaves exactly one team row whose only member is
                // the project leader, replacing any members added before.
                teamentity.clear();
                DynamicObject team = teamentity.addNew();
                team.set("jrx_teamname",loadSingle.get("jrx_prjname"));
                team.set("jrx_leader",loadSingle.get("jrx_projectleader"));

                team.toString();
                DynamicObjectCollection submemberentity = team.getDynamicObjectCollection("jrx_submemberentity");
                DynamicObject submember = submemberentity.addNew();
                submember.set("jrx_user",loadSingle.get("jrx_projectleader"));

            } else if ("jrx_researchproject".equals(name)) {   //科研项目
                // Research projects follow the same cache-then-jrx_projectid lookup for the ledger
                // as the other branches.
                if(proMap.containsKey(pro.getString("jrx_prono"))){
                    dataInfo.set("jrx_project", proMap.get(pro.getString("jrx_prono")));
                }else{
                    QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_project",queryOne);
                        proMap.put(pro.getString("jrx_prono"),queryOne);
                    }
                }
                dataInfo.set("jrx_createorg", pro.get("jrx_createorg"));
                // The full research bill is loaded by id so that its name, principal and member
                // entries are available.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pro.get("id"), "jrx_researchproject");
                DynamicObjectCollection teamentity = dataInfo.getDynamicObjectCollection("jrx_teamentity");
                DynamicObject team = teamentity.addNew();
                team.set("jrx_teamname",loadSingle.get("jrx_name"));  //名称
                //按姓名查找负责人用户
                QFilter filters = new QFilter("name", "=", loadSingle.get("jrx_rprincipal"));
                // jrx_rprincipal holds a person's name, not a user, so the leader is found by
                // matching bos_user names; with no match the team row has no leader.
                DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "id", filters.toArray());
                if(queryOne != null){
                    team.set("jrx_leader",queryOne.get("id"));   //负责人
                }

                DynamicObjectCollection projectmember = loadSingle.getDynamicObjectCollection("jrx_researchmember");
                DynamicObjectCollection submemberentity = team.getDynamicObjectCollection("jrx_submemberentity");
                for(DynamicObject member : projectmember){
                    DynamicObject submember = submemberentity.addNew();
                    // Members are matched to users by name the same way; an unmatched name still
                    // yields a sub-member row with its task division but no user.
                    QFilter filter = new QFilter("name", "=", member.get("jrx_username"));
                    DynamicObject one = QueryServiceHelper.queryOne("bos_user", "id", filter.toArray());
                    if(one != null){
                        submember.set("jrx_user",one.get("id"));
                    }
                    submember.set("jrx_subremark",member.get("jrx_taskdivision"));
                }
            }
            // These apply to every type: the audit person is the bill's auditor and the audit time
            // is its auditdate.
            dataInfo.set("status", "C");
            // Creation time and creator are copied from the bill rather than taken from now or the
            // current user.
            dataInfo.set("createtime", pro.get("createtime"));
            dataInfo.set("creator", pro.get("creator"));
            dataInfo.set("jrx_audit",pro.getDynamicObject("auditor"));
            dataInfo.set("jrx_auditime",pro.getDate("auditdate"));
            list.add(dataInfo);
        }
        // Teams go through the save operation together only when at least one was built; an empty
        // entities array saves nothing but still reaches the WBS step.
        if(!list.isEmpty()){
            SaveServiceHelper.saveOperate("save", "jrx_projectteam", list.toArray(new DynamicObject[0]), OperateOption.create());
        }
        // The WBS is built for the same bills after their teams are saved.
        createProjectWBSInfo(entities);
    }

    /**
     * 创建项目WBS
     *
     */
    private void createProjectWBSInfo(DynamicObject[] entities) {
        // Builds a WBS tree for each bill: a level-1 root numbered with the project number and one
        // level-2 leaf per plan or milestone row, each leaf pointing at the root through parent
        // and at the ledger through jrx_projectno. Roots are saved before their leaves, and leaves
        // are saved one at a time as they are built.
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject pro : entities) {
            String name = pro.getDataEntityType().getName();
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
            // proMap is made fresh for each bill, so it is empty at each lookup below and only
            // carries the ledger found for this bill on to its leaves.
            Map<String, DynamicObject> proMap = new HashMap<>();
            if ("jrx_projectapproval".equals(name)) {   //it项目
                // The approval is reloaded so that its task plan entry and other fields are read
                // from the stored bill.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "jrx_projectapproval");
                Object prno = approval.get("jrx_projectno");
                QFilter filter = new QFilter("jrx_projectno.number", "=", prno);
                DynamicObject[] load = BusinessDataServiceHelper.load("jrx_wbs", "jrx_projectno,parent", filter.toArray());
                // Any WBS node already tied to this project number ends the method, so later bills
                // in entities are not processed either.
                if(load.length > 0){
                    return;
                }
                if(proMap.containsKey(approval.getString("jrx_projectno"))){
                    dataInfo.set("jrx_projectno", proMap.get(approval.getString("jrx_projectno")));
                }else{
                    QFilter filters = new QFilter("jrx_projectid", "=", approval.getPkValue());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_projectno",queryOne);
                        proMap.put(approval.getString("jrx_projectno"),queryOne);
                    }
                }

                // Scans the task plan for the root's date range: the first row seeds both dates,
                // and later rows replace beginDate when CBDUtils.dateCompareTo(rowStart,
                // beginDate) is true and endDate when CBDUtils.dateCompareTo(endDate, rowEnd) is
                // true. With no rows both stay null and the root has no dates.
                Date beginDate = null;
                Date endDate = null;
                DynamicObjectCollection taskplan = approval.getDynamicObjectCollection("jrx_taskplan");
                for(int i=0; i<taskplan.size(); i++){
                    DynamicObject dynamicObject =taskplan.get(i);
                    if(i == 0){
                        beginDate = dynamicObject.getDate("jrx_starting");
                        endDate = dynamicObject.getDate("jrx_ending");
                    }else{
                        if(CBDUtils.dateCompareTo(dynamicObject.getDate("jrx_starting"), beginDate)){
                            beginDate = dynamicObject.getDate("jrx_starting");
                        }
                        if(CBDUtils.dateCompareTo(endDate, dynamicObject.getDate("jrx_ending"))){
                            endDate = dynamicObject.getDate("jrx_ending");
                        }
                    }
                }

                // The root's number, longnumber and fullname are the project number and name
                // themselves, which leaves use as prefixes.
                dataInfo.set("number",approval.getString("jrx_projectno"));   //项目编号
                dataInfo.set("name",approval.getString("jrx_projectname"));
                if(approval.getDynamicObject("jrx_manager") != null){
                    dataInfo.set("jrx_projectmanager",approval.getDynamicObject("jrx_manager"));
                }

                dataInfo.set("longnumber",approval.getString("jrx_projectno"));
                dataInfo.set("fullname",approval.getString("jrx_projectname"));
                dataInfo.set("status","C");
                dataInfo.set("level","1"); //等级
                dataInfo.set("jrx_org",approval.get("org"));
                // The root's amount is the approval's jrx_returnedmoney, while each leaf takes its
                // own plan row's cost.
                dataInfo.set("jrx_amount",approval.get("jrx_returnedmoney"));  //本期成本回款
                dataInfo.set("jrx_startdate",beginDate);
                dataInfo.set("jrx_stopdate",endDate);
                dataInfo.set("jrx_day","0"); //执行总天数
                dataInfo.set("jrx_leader",approval.get("jrx_projectdirector"));
                dataInfo.set("isleaf",false);
                dataInfo.set("enable","1");
                dataInfo.set("createtime",new Date());
                dataInfo.set("creator",approval.get("creator"));
                dataInfo.set("jrx_taskstatus","A");
                dataInfo.set("jrx_projectsrc","A");
                dataInfo.set("jrx_auditdate",approval.get("auditdate"));
                // The auditor recorded is the user running this request, not the bill's auditor
                // that the team step copies.
                dataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                dataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                list.add(dataInfo);
                DynamicObject[] caoll = new DynamicObject[] {dataInfo};
                // The root is stored on its own before any leaf is built, so that each leaf's
                // parent refers to a saved node.
                SaveServiceHelper.save(caoll);
                //创建子WBS
                for(int i=0; i<taskplan.size(); i++){
                    DynamicObject dynamicObject =taskplan.get(i);
                    DynamicObject sondataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
                    // Leaf numbers are the project number, a hyphen and the 1-based row index
                    // padded to three digits: with project number P, row 0 gives P-001, row 9
                    // gives P-010, row 99 gives P-100, and from row 999 on the index is unpadded,
                    // as in P-1000.
                    Integer no = i + 1;
                    if(no.toString().length() == 1){
                        sondataInfo.set("number",approval.getString("jrx_projectno") + "-" + "00" + no);
                    }else if(no.toString().length() == 2){
                        sondataInfo.set("number",approval.getString("jrx_projectno") + "-" + "0" + no);
                    }else{
                        sondataInfo.set("number",approval.getString("jrx_projectno") + "-" + no);
                    }
                    sondataInfo.set("name",dynamicObject.getString("jrx_stagedefinition"));
                    sondataInfo.set("status","C");
                    sondataInfo.set("isleaf",true);
                    // longnumber joins the project number and the leaf number with a dot, as in
                    // P.P-001, and fullname joins the root name and the stage name the same way.
                    sondataInfo.set("longnumber",approval.getString("jrx_projectno") + "." + sondataInfo.getString("number"));
                    sondataInfo.set("fullname",dataInfo.getString("name") + "." + dynamicObject.getString("jrx_stagedefinition"));
                    sondataInfo.set("level","2");
                    sondataInfo.set("jrx_org",approval.get("org"));
                    if(approval.getDynamicObject("jrx_manager") != null){
                        sondataInfo.set("jrx_projectmanager",approval.getDynamicObject("jrx_manager"));
                    }
                    sondataInfo.set("jrx_leader",approval.get("jrx_projectdirector"));
                    // Each leaf points at the in-memory root saved above, making the tree two
                    // levels deep.
                    sondataInfo.set("parent",dataInfo);
                    sondataInfo.set("jrx_amount",dynamicObject.get("jrx_sum"));
                    sondataInfo.set("jrx_startdate",dynamicObject.getDate("jrx_starting"));
                    sondataInfo.set("jrx_stopdate",dynamicObject.getDate("jrx_ending"));
                    sondataInfo.set("jrx_day","0"); //执行总天数
                    sondataInfo.set("enable","1");
                    sondataInfo.set("createtime",approval.get("createtime"));
                    sondataInfo.set("creator",approval.get("creator"));
                    sondataInfo.set("jrx_taskstatus","A");
                    sondataInfo.set("jrx_projectsrc","A");
                    // Leaves take the ledger cached for this bill; when the lookup found none this
                    // is null and the leaf has no ledger.
                    sondataInfo.set("jrx_projectno",proMap.get(pro.getString("jrx_projectno")));
                    sondataInfo.set("jrx_auditdate",approval.get("auditdate"));
                    sondataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                    sondataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                    list.add(sondataInfo);
                    DynamicObject[] cll = new DynamicObject[] {sondataInfo};
                    SaveServiceHelper.save(cll);
                }
            } else if ("jrx_researchproject".equals(name)) {   // 科研项目
                // The research branch has no existing-WBS check, so each run adds a root and
                // leaves.
                if(proMap.containsKey(pro.getString("jrx_prono"))){
                    dataInfo.set("jrx_prono", proMap.get(pro.getString("jrx_prono")));
                }else{
                    // The key is compared as a string here, while the other branches pass it
                    // unchanged.
                    QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue().toString());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_projectno",queryOne);
                        proMap.put(pro.getString("jrx_prono"),queryOne);
                    }
                }
                // The research bill is reloaded for its name, dates, leader and milestone entry.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "jrx_researchproject");
                dataInfo.set("number",pro.getString("jrx_prono"));   //项目编号
                dataInfo.set("name",loadSingle.getString("jrx_name"));
                dataInfo.set("longnumber",pro.getString("jrx_prono"));
                dataInfo.set("fullname",loadSingle.getString("jrx_name"));
                dataInfo.set("status","C");
                dataInfo.set("level","1"); //等级
                dataInfo.set("jrx_org",pro.get("jrx_createorg"));
                // Research roots start with an amount of zero instead of a value from the bill.
                dataInfo.set("jrx_amount","0");  //本期成本回款
                dataInfo.set("jrx_emphasis",loadSingle.get("jrx_emphasis"));   //是否维护重点任务计划
                dataInfo.set("jrx_projectsrc","B");
                // Sets jrx_projectno to the ledger cached by the lookup above, or null when none
                // was found.
                dataInfo.set("jrx_projectno",proMap.get(pro.getString("jrx_prono")));
                dataInfo.set("jrx_startdate",loadSingle.get("jrx_prostarting"));   //开始日期
                dataInfo.set("jrx_stopdate",loadSingle.get("jrx_proending"));  //结束日期
                // The leader is stored as the key of the bill's jrx_projectleader.
                dataInfo.set("jrx_leader",loadSingle.getDynamicObject("jrx_projectleader").getPkValue());
                dataInfo.set("isleaf",false);
                dataInfo.set("enable","1");
                dataInfo.set("createtime",new Date());
                dataInfo.set("creator",pro.get("creator"));
                dataInfo.set("jrx_taskstatus","A");
                dataInfo.set("jrx_auditdate",pro.get("auditdate"));
                dataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                dataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                list.add(dataInfo);
                // Here the root goes through the save operation together with everything collected
                // in list so far, which for a single bill is only this root.
                SaveServiceHelper.saveOperate("save", "jrx_wbs", list.toArray(new DynamicObject[0]), OperateOption.create());
                DynamicObjectCollection scientificmilestone = loadSingle.getDynamicObjectCollection("jrx_scientificmilestone");
                //创建子WBS
                for(int i=0; i<scientificmilestone.size(); i++){
                    // Each row of jrx_scientificmilestone becomes one leaf, numbered with the same
                    // three-digit padding rule as IT leaves but from the research bill's
                    // jrx_prono.
                    DynamicObject dynamicObject =scientificmilestone.get(i);
                    DynamicObject sondataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
                    Integer no = i + 1;
                    if(no.toString().length() == 1){
                        sondataInfo.set("number",loadSingle.getString("jrx_prono") + "-" + "00" + no);
                    }else if(no.toString().length() == 2){
                        sondataInfo.set("number",loadSingle.getString("jrx_prono") + "-" + "0" + no);
                    }else{
                        sondataInfo.set("number",loadSingle.getString("jrx_prono") + "-" + no);
                    }
                    sondataInfo.set("name",dynamicObject.getString("jrx_stagedefinition"));
                    sondataInfo.set("status","C");
                    sondataInfo.set("isleaf",true);
                    sondataInfo.set("longnumber",loadSingle.getString("jrx_prono") + "." + sondataInfo.getString("number"));
                    sondataInfo.set("fullname",dataInfo.getString("name") + "." + dynamicObject.getString("jrx_stagedefinition"));
                    sondataInfo.set("level","2");
                    sondataInfo.set("jrx_org",loadSingle.get("jrx_createorg"));
                    // The leaf copies the root's emphasis flag as a boolean read from the research
                    // bill.
                    sondataInfo.set("jrx_emphasis",loadSingle.getBoolean("jrx_emphasis"));
                    sondataInfo.set("parent",dataInfo);
                    // The milestone's task content becomes the leaf's main work.
                    sondataInfo.set("jrx_majorwork",dynamicObject.get("jrx_taskcontent"));  //主要工作
                    sondataInfo.set("jrx_startdate",dynamicObject.getDate("jrx_starting"));
                    sondataInfo.set("jrx_stopdate",dynamicObject.getDate("jrx_ending"));
                    sondataInfo.set("enable","1");
                    sondataInfo.set("createtime",loadSingle.get("createtime"));
                    sondataInfo.set("creator",loadSingle.get("creator"));
                    sondataInfo.set("jrx_taskstatus","A");
                    sondataInfo.set("jrx_projectsrc","B");
                    sondataInfo.set("jrx_projectno",proMap.get(pro.getString("jrx_prono")));
                    sondataInfo.set("jrx_auditdate",loadSingle.get("auditdate"));
                    sondataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                    sondataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                    list.add(sondataInfo);
                    DynamicObject[] cll = new DynamicObject[] {sondataInfo};
                    // Each research leaf is saved alone right after it is built.
                    SaveServiceHelper.save(cll);
                }
            } else if("jrx_investproject".equals(name)){

                // For a jrx_investproject the tree is rebuilt in place: nodes without progress are
                // removed, then the root and leaves are matched by number or name and updated, or
                // created when no match is found.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), name);

                //先删除没有任务进度的WBS
               QFilter wbs = new QFilter("jrx_projectno.number", "=", pro.get("jrx_project"));
                // Collects every WBS node tied to this project number and then the task progress
                // bills that point at any of them.
                DynamicObject[] load = BusinessDataServiceHelper.load("jrx_wbs", "id,jrx_projectno", wbs.toArray());
                List<Long> lists = new ArrayList<Long>();
                DynamicObjectCollection taskprogress = null;
                if(load.length > 0){
                    for(DynamicObject id : load){
                        lists.add(id.getLong("id"));
                    }
                    QFilter filter = new QFilter("jrx_wbs.id", "in", lists);
                     taskprogress =   QueryServiceHelper.query("jrx_taskprogress", "id,billno,jrx_wbs", filter.toArray());

                }
                List<String> wbsid = new ArrayList<String>();
                // When progress exists, every node of the project is deleted except the root,
                // whose number equals the project number, and the nodes named by a progress bill,
                // so nodes with recorded progress survive a rebuild.
                if(taskprogress != null &&  taskprogress.size() > 0){
                    for(DynamicObject task : taskprogress){
                        wbsid.add(task.getString("jrx_wbs"));
                    }
                    QFilter deletewbs = new QFilter("jrx_projectno.number", "=", pro.get("jrx_project"));
                    deletewbs.and("number", "!=", pro.get("jrx_project"));
                    deletewbs.and("id", "not in", wbsid);
                    DeleteServiceHelper.delete("jrx_wbs",deletewbs.toArray());
                }
                // With no progress at all every node of the project, root included, is deleted and
                // the whole tree is created anew.
                if(taskprogress == null || taskprogress.size() == 0){
                    DeleteServiceHelper.delete("jrx_wbs",new QFilter("jrx_projectno.number", "=", pro.get("jrx_project")).toArray());
                }else{
                    //已存在则加载原WBS
                    QFilter oldwbs = new QFilter("jrx_projectno.number", "=", approval.get("jrx_project"));
                    // With progress the surviving root is found by project number and project name
                    // and reused; if the bill's name no longer matches the root's, this finds
                    // nothing.
                    oldwbs.and("name", "=", approval.get("jrx_prjname"));
                    DynamicObject olddata = BusinessDataServiceHelper.loadSingle("jrx_wbs", "id", oldwbs.toArray());

                    if(olddata != null){
                        dataInfo = BusinessDataServiceHelper.loadSingle(olddata.get("id"),"jrx_wbs");
                    }
                }

                // The ledger link is cached under the bill's jrx_project number so the leaves
                // below can reuse it.
                if(proMap.containsKey(pro.getString("jrx_project"))){
                    dataInfo.set("jrx_projectno", proMap.get(pro.getString("jrx_project")));
                }else{
                    QFilter filters = new QFilter("jrx_projectid", "=", pro.getPkValue());
                    DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("jrx_projectinfo", "id", filters.toArray());
                    if (queryOne != null){
                        dataInfo.set("jrx_projectno",queryOne);
                        proMap.put(pro.getString("jrx_project"),queryOne);
                    }
                }

                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "jrx_investproject");
                // One filter on number serves two queries: a WBS root numbered with the project
                // number, which then replaces dataInfo even when the name lookup above missed, and
                // the ledger with that number.
                QFilter filter = new QFilter("number", "=", loadSingle.getString("jrx_project"));
                DynamicObject queryOne = QueryServiceHelper.queryOne("jrx_wbs", "id,number", filter.toArray());
                DynamicObject info = QueryServiceHelper.queryOne("jrx_projectinfo", "id,number", filter.toArray());
                if(queryOne != null){
                    DynamicObject single = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "jrx_wbs");
                    dataInfo = single;
                }
                // Root fields are rewritten on every run, whether the root is new or reloaded.
                dataInfo.set("number",pro.getString("jrx_project"));   //项目编号
                dataInfo.set("name",loadSingle.getString("jrx_prjname"));
                dataInfo.set("longnumber", pro.getString("jrx_project"));
                dataInfo.set("fullname",loadSingle.getString("jrx_prjname"));
                dataInfo.set("status","C");
                dataInfo.set("level","1"); //等级
                dataInfo.set("jrx_org",loadSingle.get("org"));
                dataInfo.set("jrx_emphasis",loadSingle.get("jrx_emphasis"));   //是否维护重点任务计划
                dataInfo.set("jrx_projectsrc","C");  //研发项目
                // Replacing dataInfo above drops the link set on the new object; info sets the
                // ledger again whenever one with this number exists.
                if(info != null){
                    dataInfo.set("jrx_projectno", info.get("id"));
                }
                dataInfo.set("jrx_startdate",loadSingle.get("jrx_predictstarttime"));
                dataInfo.set("jrx_stopdate",loadSingle.get("jrx_predictcolatime"));
                // The root's leader is the creator of the jrx_investproject bill.
                dataInfo.set("jrx_leader",loadSingle.get("creator"));
                dataInfo.set("isleaf",false);
                dataInfo.set("enable","1");
                dataInfo.set("createtime",new Date());
                dataInfo.set("creator",pro.get("creator"));
                dataInfo.set("jrx_taskstatus","A");
                dataInfo.set("jrx_auditdate",pro.get("auditdate"));
                dataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                dataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                list.add(dataInfo);
                DynamicObject[] caoll = new DynamicObject[] {dataInfo};
                // The root is stored before its leaves so a new leaf's parent refers to a saved
                // node.
                SaveServiceHelper.save(caoll);
                //创建子WBS
                boolean emphasis = loadSingle.getBoolean("jrx_emphasis");
                // The emphasis flag picks jrx_milestone, whose fields are jrx_definitionphase,
                // jrx_starttime and jrx_endtime, or jrx_nomilestone with the matching jrx_no
                // fields; each choice below follows the same flag.
                DynamicObjectCollection milestone = null;
                if(emphasis){
                    milestone = loadSingle.getDynamicObjectCollection("jrx_milestone");
                }else{
                    milestone = loadSingle.getDynamicObjectCollection("jrx_nomilestone");
                }
                for(int i=0; i<milestone.size(); i++){
                    DynamicObject dynamicObject =milestone.get(i);
                    DynamicObject sondataInfo = null;
                    String numberno = loadSingle.getString("jrx_numberno");
                    boolean is = false;
                    if (!StringUtils.isEmpty(numberno)){
                        QFilter qFilter = new QFilter("billno", "=", numberno);
                        DynamicObject olddata = QueryServiceHelper.queryOne(loadSingle.getDataEntityType().getName(), "id,billno,jrx_emphasis", qFilter.toArray());
                        if(olddata != null){
                            if(olddata.getBoolean("jrx_emphasis") != loadSingle.getBoolean("jrx_emphasis")){
                                is = true;
                            }
                        }
                    }

                    // An existing leaf is matched by project number, phase name and emphasis flag,
                    // so a leaf whose phase was renamed is not found and a new one is built.
                    QFilter oldwbs = new QFilter("jrx_projectno.number", "=", approval.get("jrx_project"));
                    if(emphasis){
                        oldwbs.and("name", "=", dynamicObject.get("jrx_definitionphase"));
                    }else{
                        oldwbs.and("name", "=", dynamicObject.get("jrx_nodefinitionphase"));
                    }
                    oldwbs.and("jrx_emphasis", "=", emphasis);
                    //判断wbs是否存在 存在就更新 不存在则新建

                    DynamicObject olddata = BusinessDataServiceHelper.loadSingle("jrx_wbs", "id", oldwbs.toArray());

                    // A matched leaf is reloaded and overwritten but keeps its task status,
                    // progress flag and parent; only a new leaf gets status A, progress flag 1 and
                    // the root as parent.
                    if(olddata != null){
                        sondataInfo = BusinessDataServiceHelper.loadSingle(olddata.get("id"),"jrx_wbs");
                    }else {
                        sondataInfo = BusinessDataServiceHelper.newDynamicObject("jrx_wbs");
                        sondataInfo.set("jrx_taskstatus","A");
                        sondataInfo.set("jrx_canprogress", "1");  //是否进行进度计划
                        sondataInfo.set("parent",dataInfo);
                    }

                    // With emphasis the index is prefixed with ZD: project R and row 0 give
                    // R-ZD-001 instead of R-001, with the same padding rule. A reused leaf is
                    // renumbered to its current row position.
                    Integer no = i + 1;
                    if(emphasis){
                        if(no.toString().length() == 1){
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + "ZD" + "-" + "00" + no);
                        }else if(no.toString().length() == 2){
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + "ZD" + "-" + "0" + no);
                        }else{
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + "ZD" + "-" + no);
                        }
                    }else{
                        if(no.toString().length() == 1){
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + "00" + no);
                        }else if(no.toString().length() == 2){
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + "0" + no);
                        }else{
                            sondataInfo.set("number",loadSingle.getString("jrx_project") + "-" + no);
                        }
                    }

                    if(emphasis){
                        sondataInfo.set("name",dynamicObject.getString("jrx_definitionphase"));
                    }else{
                        sondataInfo.set("name",dynamicObject.getString("jrx_nodefinitionphase"));
                    }
                    sondataInfo.set("status","C");
                    sondataInfo.set("isleaf",true);
                    // longnumber joins the project number and the leaf number with a dot, as in
                    // R.R-ZD-001.
                    sondataInfo.set("longnumber",loadSingle.getString("jrx_project") + "." + sondataInfo.getString("number"));
                    if(emphasis){
                        sondataInfo.set("fullname",dataInfo.getString("name") + "." + dynamicObject.getString("jrx_definitionphase"));
                    }else{
                        sondataInfo.set("fullname",dataInfo.getString("name") + "." + dynamicObject.getString("jrx_nodefinitionphase"));
                    }

                    sondataInfo.set("level","2");
                    sondataInfo.set("jrx_org",loadSingle.get("org"));
                    // The leaf's emphasis flag is the bill's, which is also the flag used to match
                    // existing leaves above.
                    sondataInfo.set("jrx_emphasis",loadSingle.getBoolean("jrx_emphasis"));

                    if(emphasis){
                        sondataInfo.set("jrx_startdate",dynamicObject.getDate("jrx_starttime"));
                    }else{
                        sondataInfo.set("jrx_startdate",dynamicObject.getDate("jrx_nostarttime"));
                    }
                    if(emphasis){
                        sondataInfo.set("jrx_stopdate",dynamicObject.getDate("jrx_endtime"));
                    }else{
                        sondataInfo.set("jrx_stopdate",dynamicObject.getDate("jrx_noendtime"));
                    }
                    sondataInfo.set("enable","1");
                    sondataInfo.set("createtime",loadSingle.get("createtime"));
                    sondataInfo.set("creator",loadSingle.get("creator"));
                    sondataInfo.set("jrx_projectsrc","C");
                    // As for the root, the ledger whose number equals jrx_project is set only when
                    // one exists.
                    if(info != null){
                        sondataInfo.set("jrx_projectno",info.get("id"));
                    }
                    // As for the root, the audit date comes from the bill and the auditor is the
                    // current request user.
                    sondataInfo.set("jrx_auditdate",loadSingle.get("auditdate"));
                    sondataInfo.set("jrx_auditor", RequestContext.get().getUserId());
                    list.add(sondataInfo);
                    DynamicObject[] cll = new DynamicObject[] {sondataInfo};
                    // Each leaf, new or reloaded, is saved alone right after it is filled.
                    SaveServiceHelper.save(cll);
                }
            }
        }
    }

}
