/*
 * Checks and applies an approved project change form. On the audit operation,
 * beforeExecuteOperationTransaction validates the new task plan of every form flagged as a
 * schedule change and cancels the whole operation on the first bad row. endOperationTransaction
 * then writes the approved changes into four places: the jrx_projectapproval record named by the
 * linked project info's jrx_projectid, that jrx_projectinfo record itself, its project team, and
 * matching jrx_wbs tasks. onPreparePropertys names the fields both handlers read from the form, so
 * that they are loaded on the operation's data entities.
 */
package com.torvilix.cbc.projectcourse.oppplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Desc: 项目变更审批单
 */
public class ProjectApprovalChangeOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Runs before the transaction, so setting cancel here keeps endOperationTransaction from
     * applying any form in the batch. Only forms with jrx_ischange are checked, and each new plan
     * row needs both dates filled, since compareTo is called on them.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if ("audit".equals(key)) {

            for (DynamicObject data : entities) {
                boolean ischange = data.getBoolean("jrx_ischange");

                if (ischange) {
                    DynamicObjectCollection taskplannew = data.getDynamicObjectCollection("jrx_taskplannew");
                    for (DynamicObject task : taskplannew
                    ) {
                        Date start = task.getDate("jrx_starting");
                        Date ending = task.getDate("jrx_endingnew");
                        //结束时间大于开始时间
                        int i = start.compareTo(ending);
                        // Date.compareTo yields exactly 1 only when the start is later than the
                        // end, so an equal start and end passes; a start on day 10 with an end on
                        // day 9 cancels.
                        if (i == 1) {
                            e.setCancel(true);
                            e.setCancelMessage("变更项目计划结束时间必须大于等于计划开始时间!");
                            // Returning stops at the first failure: later rows and later forms are
                            // not checked, and the message reports only this one.
                            return;
                        }
                    }
                    // 结束时间大于当前日期
                    if (taskplannew.size() > 1) {
                        // With two or more rows, the latest end is found by a linear scan that
                        // replaces maxDate whenever the next row ends later. Ends of day 5, day 8
                        // and day 7 give day 8, and the form is cancelled if that is before the
                        // current moment. An empty plan skips this check.
                        Date maxDate = taskplannew.get(0).getDate("jrx_endingnew");
                        for (int i = 0; i < taskplannew.size() - 1; i++) {
                            Date date2 = maxDate;
                            Date date3 = taskplannew.get(i + 1).getDate("jrx_endingnew");
                            int j = date2.compareTo(date3);
                            if (j == -1) {
                                maxDate = taskplannew.get(i + 1).getDate("jrx_endingnew");
                            }
                        }
                        int j = maxDate.compareTo(new Date());
                        if (j == -1) {
                            e.setCancel(true);
                            e.setCancelMessage("变更项目计划结束时间必须大于等于当前时间!");
                            return;
                        }
                    } else if (taskplannew.size() == 1) {
                        // A single row is compared to the current moment directly, with the same
                        // outcome as the scan above.
                        int j = taskplannew.get(0).getDate("jrx_endingnew").compareTo(new java.util.Date());
                        if (j == -1) {
                            e.setCancel(true);
                            e.setCancelMessage("变更项目计划结束时间必须大于等于当前时间!");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies each audited form after the operation's transaction work and ignores other
     * operations. Project records are batch-loaded once, updated per form and saved together at
     * the end, while wbs tasks are saved as they change.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        String key = e.getOperationKey();
        if ("audit".equals(key)) {
            // jrx_projectid on the linked project info serves as the primary key of the
            // jrx_projectapproval records loaded below.
            List<String> projectid = new ArrayList<>();
            for (DynamicObject dynamicObject:data){
                DynamicObject projectinfo = dynamicObject.getDynamicObject("jrx_projectinfo");
                projectid.add(projectinfo.getString("jrx_projectid"));
            }

            // The blank object is created only to obtain the jrx_projectapproval entity type
            // needed by the batch load.
            DynamicObject newdyo = BusinessDataServiceHelper.newDynamicObject("jrx_projectapproval");
            Object[] load = BusinessDataServiceHelper.load(projectid.toArray(), newdyo.getDataEntityType());
            List<DynamicObject> projectinfos = new ArrayList<>();
            List<DynamicObject> teams = new ArrayList<>();
            List<DynamicObject> projects = new ArrayList<>();

            Map<String,DynamicObject> map = new HashMap<>();

            // Keyed by primary key as a string, so each form finds its project by jrx_projectid; a
            // form whose id matches no record gets null.
            for (Object object:load){
                DynamicObject pro = (DynamicObject) object;
                map.put(pro.getPkValue().toString(),pro);
            }

            for (DynamicObject dynamicObject : data) {
                DynamicObject projectinfo = dynamicObject.getDynamicObject("jrx_projectinfo");
                projectid.add(projectinfo.getString("jrx_projectid"));
                String string = projectinfo.getString("jrx_projectid");
                DynamicObject project = map.get(string);
                // The project info is loaded as a separate full record by its primary key; this
                // copy receives the phase, date, plan and cost updates and is saved in the final
                // batch.
                DynamicObject projectda = BusinessDataServiceHelper.loadSingle(projectinfo.getPkValue().toString(), "jrx_projectinfo");

                //变更实施终验时间
                boolean jrxModifyfinaldate = dynamicObject.getBoolean("jrx_modifyfinaldate");
                if(jrxModifyfinaldate){
                    projectda.set("jrx_finaldate",dynamicObject.get("jrx_finaldatenew"));
                }

                if (dynamicObject.getBoolean("jrx_isstoppage")) {
                    projectda.set("jrx_phase", "暂停");
                }
                // When both pause and stop are set, the stop phase is what remains, because it is
                // assigned after the pause one.
                if (dynamicObject.getBoolean("jrx_isstop")) {
                    projectda.set("jrx_phase", "终止");
                }
                if (dynamicObject.getBoolean("jrx_isstoppage") && dynamicObject.getBoolean("jrx_isstop")) {
                    projectda.set("jrx_phase", "终止");
                }

                boolean ischange = dynamicObject.getBoolean("jrx_ischange");
                boolean isstoppage = dynamicObject.getBoolean("jrx_isstoppage");
                boolean isstop = dynamicObject.getBoolean("jrx_isstop");
                // A paused or stopped project's info record is disabled by setting enable to 0.
                if (isstoppage || isstop) {
                    projectda.set("enable", "0");
                }
                // A schedule change replaces the project's jrx_taskplan rows wholesale; clearing
                // first means the saved plan holds exactly the form's new rows.
                if(ischange) {
                    DynamicObjectCollection odplanCollection = dynamicObject.getDynamicObjectCollection("jrx_taskplannew");
                    DynamicObjectCollection plancoll = project.getDynamicObjectCollection("jrx_taskplan");
                    plancoll.clear();

                    // The top-level wbs task is the one whose number equals the project info's
                    // number within the same project.
                    QFilter filter3 = new QFilter("number", "=", projectinfo.getString("number"));
                    QFilter filter4 = new QFilter("jrx_projectno.id", "=", projectinfo.getPkValue());

                    // 查询顶级的实际时间
                    DynamicObject topwbs = BusinessDataServiceHelper.loadSingle("jrx_wbs", "id,jrx_stopdate", new QFilter[]{filter3, filter4});
                    DynamicObjectCollection proejcttaskplan = projectda.getDynamicObjectCollection("jrx_infotaskplan");

                    for (DynamicObject planObj : odplanCollection) {
                        // Each new plan row is copied field by field; the start comes from
                        // jrx_starting, while the other values come from the new-suffixed fields.
                        DynamicObject planNew = plancoll.addNew();
                        planNew.set("jrx_stagedefinition", planObj.get("jrx_stagedefinitionnew"));
                        planNew.set("jrx_taskcontent", planObj.get("jrx_taskcontentnew"));
                        planNew.set("jrx_majorjob", planObj.get("jrx_majorjobnew"));
                        planNew.set("jrx_starting", planObj.get("jrx_starting"));
                        planNew.set("jrx_ending", planObj.get("jrx_endingnew"));
                        planNew.set("jrx_sum", planObj.get("jrx_sumnew"));

                        QFilter filter1 = new QFilter("name", "=", planObj.get("jrx_taskcontentnew"));
                        QFilter filter2 = new QFilter("jrx_projectno.id", "=", projectinfo.getPkValue());

                        // 查询与计划任务内容同名的wbs任务
                        DynamicObject wbs = BusinessDataServiceHelper.loadSingle("jrx_wbs", "id,jrx_stopdate", new QFilter[]{filter1, filter2});
                        // A matching wbs task takes the row's new end as its stop date and is
                        // saved at once, one save per matching row.
                        if (wbs != null) {
                            wbs.set("jrx_stopdate", planObj.get("jrx_endingnew"));
                            SaveServiceHelper.save(new DynamicObject[]{wbs});
                        }
                        // 修改实际时间
                        if (topwbs != null && (topwbs.getDate("jrx_stopdate") == null || topwbs.getDate("jrx_stopdate").compareTo(planObj.getDate("jrx_endingnew")) < 0)) {
                            topwbs.set("jrx_stopdate", planObj.getDate("jrx_endingnew"));
                        }

                        // 项目基本信息的实际时间
                        for (DynamicObject pplan : proejcttaskplan) {
                            // Project info plan rows whose stage equals this row's stage get its
                            // new end. Both stages must be non-null, and when several form rows
                            // share a stage, the last one processed wins.
                            if (pplan.get("jrx_stagedefinition") != null && planObj.get("jrx_stagedefinitionnew") != null && pplan.getString("jrx_stagedefinition").equals(planObj.get("jrx_stagedefinitionnew"))) {
                                pplan.set("jrx_ending", planObj.get("jrx_endingnew"));
                            }
                        }
                    }

                    if (topwbs != null) {
                        SaveServiceHelper.save(new DynamicObject[]{topwbs});
                    }
                }

                boolean isbudget = dynamicObject.getBoolean("jrx_isbudget");
                if (isbudget) {
                    DynamicObjectCollection projectbudgetCollection = dynamicObject.getDynamicObjectCollection("jrx_projectbudget");
                    DynamicObjectCollection newbudgetcoll = project.getDynamicObjectCollection("jrx_projectbudget");
                    for (DynamicObject tbudget : projectbudgetCollection) {

                        // These header values are copied onto the project info once per budget row
                        // and only when present; with no budget rows they are not copied at all.
                        if (dynamicObject.get("jrx_chgprojectcost") != null) {
                            projectda.set("jrx_itemcost", dynamicObject.get("jrx_chgprojectcost"));
                        }
                        if (dynamicObject.get("jrx_maorinew") != null) {
                            projectda.set("jrx_grossmargin", dynamicObject.get("jrx_maorinew"));
                        }
                        if (dynamicObject.get("jrx_grossmarginnew") != null) {
                            projectda.set("jrx_grossmarginrate", dynamicObject.get("jrx_grossmarginnew"));
                        }
                        DynamicObject subject = tbudget.getDynamicObject("jrx_subject");
                        if (subject != null) {
                            // The subject name picks the project info field that receives the sum
                            // of the row's new sales, develop and implement costs; for example,
                            // 10, 5 and 2 store 17. Unlisted subject names change nothing here.
                            switch (subject.getString("name")) {
                                case "销售收入":
                                    BigDecimal xssr = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_market", xssr);
                                    break;
                                case "服务收入":
                                    BigDecimal fwsr = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_serve", fwsr);
                                    break;
                                case "商品收入":
                                    BigDecimal spsr = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_commodity", spsr);
                                    break;
                                case "产品收入":
                                    BigDecimal cpsr = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_product", cpsr);
                                    break;
                                case "其他收入":
                                    BigDecimal qtsr = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_other", qtsr);
                                    break;
                                case "变动费用":
                                    BigDecimal bdfy = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_variation", bdfy);
                                    break;
                                case "固定费用":
                                    BigDecimal gdfy = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_immobilization", gdfy);
                                    break;
                                case "商品成本（含外购材料）":
                                    BigDecimal spcb = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_commoditycost", spcb);
                                    break;
                                case "外包成本":
                                    BigDecimal wbcb = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_epiboly", wbcb);
                                    break;
                                case "其他成本":
                                    BigDecimal qtcb = tbudget.getBigDecimal("jrx_salescostnew").add(tbudget.getBigDecimal("jrx_developcostnew")).add(tbudget.getBigDecimal("jrx_implementcostnew"));
                                    projectda.set("jrx_othercost", qtcb);
                                    break;
                                default:
                                    break;
                            }
                            // Rows whose three new costs equal the old ones by compareTo leave the
                            // project budget untouched; compareTo ignores scale, so 1.0 equals
                            // 1.00. Otherwise every project budget row with the same subject name
                            // receives the new costs, caption and total.
                            if (tbudget.getBigDecimal("jrx_salescostnew").compareTo(tbudget.getBigDecimal("jrx_salescost")) == 0 && tbudget.getBigDecimal("jrx_developcostnew").compareTo(tbudget.getBigDecimal("jrx_developcost")) == 0 && tbudget.getBigDecimal("jrx_implementcostnew").compareTo(tbudget.getBigDecimal("jrx_implementcost")) == 0) {
                                continue;
                            } else {
                                for (DynamicObject newtbudget : newbudgetcoll
                                ) {
                                    if (newtbudget.getDynamicObject("jrx_subject").getString("name").equals(tbudget.getDynamicObject("jrx_subject").getString("name"))) {
                                        newtbudget.set("jrx_salescost", tbudget.get("jrx_salescostnew"));
                                        newtbudget.set("jrx_developcost", tbudget.get("jrx_developcostnew"));
                                        newtbudget.set("jrx_implementcost", tbudget.get("jrx_implementcostnew"));
                                        newtbudget.set("jrx_caption", tbudget.get("jrx_caption"));
                                        newtbudget.set("jrx_total", tbudget.get("jrx_totalnew"));
                                    }
                                }
                            }
                        }
                    }
                    //更新项目基础数据
                    project.set("jrx_itemcost", dynamicObject.get("jrx_chgprojectcost"));
                    // Unlike the guarded copies to the project info above, these header values are
                    // set on the project even when they are null.
                    project.set("jrx_grossmargin", dynamicObject.get("jrx_maorinew"));
                    project.set("jrx_grossmarginrate", dynamicObject.get("jrx_grossmarginnew"));
                    // jrx_chgproincome is not among the fields requested in onPreparePropertys, so
                    // it is read from a fresh load of the whole change form by its primary key.
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "jrx_projectapprovalchange");
                    project.set("jrx_projectincome", loadSingle.get("jrx_chgproincome"));
                }

                boolean isleader = dynamicObject.getBoolean("jrx_isleader");
                boolean ismanger = dynamicObject.getBoolean("jrx_ismanger");
                // A leader change updates three places: the project's director, the leader on the
                // first entry row of the project team found by project id, and the project info's
                // user.
                if (isleader) {
                    project.set("jrx_projectdirector", dynamicObject.get("jrx_leader"));
                    QFilter projectfilter = new QFilter("jrx_project", "=", projectinfo.getPkValue());
                    DynamicObject projectteam = BusinessDataServiceHelper.loadSingle("jrx_projectteam", "jrx_teamentity.jrx_leader", projectfilter.toArray());
                    if (projectteam != null) {
                        DynamicObjectCollection teamentity = projectteam.getDynamicObjectCollection("jrx_teamentity");
                        // The team is queued for saving only when it has at least one entry row to
                        // update; it is loaded with just the leader field selected.
                        if (!teamentity.isEmpty()) {
                            teamentity.get(0).set("jrx_leader", dynamicObject.get("jrx_leader"));
                            teams.add(projectteam);
                        }
                    }

                    projectda.set("jrx_user", dynamicObject.get("jrx_leader"));


                }
                if (ismanger) {
                    project.set("jrx_manager", dynamicObject.get("jrx_manager"));
                }

                // Every audited form adds its project and project info to the batches, whether or
                // not any flag was set.
                projectinfos.add(project);
                projects.add(projectda);
            }

            // Projects are saved first, then teams only if any were changed, then project info
            // records; wbs tasks were already saved inside the loop.
            SaveServiceHelper.save(projectinfos.toArray(new DynamicObject[0]));
            if (!teams.isEmpty()) {
                SaveServiceHelper.save(teams.toArray(new DynamicObject[0]));
            }
            if (!projects.isEmpty()) {
                SaveServiceHelper.save(projects.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Lists the form fields the two handlers read, both header flags and values and the task plan
     * and budget entry fields, so that the platform loads them onto the operation's data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_projectinfo");
        fieldKeys.add("jrx_isstoppage");
        fieldKeys.add("jrx_isstop");
        fieldKeys.add("jrx_ischange");
        fieldKeys.add("jrx_isbudget");
        fieldKeys.add("jrx_isleader");
        fieldKeys.add("jrx_ismanger");
        fieldKeys.add("jrx_iscontentother");

        fieldKeys.add("jrx_leader");
        fieldKeys.add("jrx_manager");

        fieldKeys.add("jrx_stagedefinitionnew");
        fieldKeys.add("jrx_taskcontentnew");
        fieldKeys.add("jrx_majorjobnew");
        fieldKeys.add("jrx_startingnew");
        fieldKeys.add("jrx_endingnew");
        fieldKeys.add("jrx_sumnew");

        fieldKeys.add("jrx_subject");
        fieldKeys.add("jrx_salescostnew");
        fieldKeys.add("jrx_developcostnew");
        fieldKeys.add("jrx_implementcostnew");
        fieldKeys.add("jrx_totalnew");
        fieldKeys.add("jrx_caption");

        fieldKeys.add("jrx_maorinew");
        fieldKeys.add("jrx_grossmarginnew");
        fieldKeys.add("jrx_chgprojectcost");

        fieldKeys.add("jrx_salescost");
        fieldKeys.add("jrx_developcost");
        fieldKeys.add("jrx_implementcost");

        fieldKeys.add("jrx_taskplannew");
        fieldKeys.add("jrx_starting");

        // 变更实施终验时间
        fieldKeys.add("jrx_modifyfinaldate");
        fieldKeys.add("jrx_finaldatenew");

    }
}
