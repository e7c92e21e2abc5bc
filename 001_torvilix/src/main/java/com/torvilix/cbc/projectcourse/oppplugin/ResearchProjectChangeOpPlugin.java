/*
 * Pushes each audited project change bill onto the jrx_projectcontracttask record whose
 * jrx_project matches the bill's project, after the audit transaction. For every bill with such a
 * record, a ticked stop flag disables the jrx_projectinfo record and saves it at once. A ticked
 * budget flag copies new funding totals and entry amounts onto the task record. The task records
 * are collected and saved together in one call at the end, and onPreparePropertys supplies the
 * bill fields read here.
 */
package com.torvilix.cbc.projectcourse.oppplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResearchProjectChangeOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        String key = e.getOperationKey();
        if ("audit".equals(key)) {
            // Collects the jrx_projectid value of each bill's project info, which serves as the
            // primary keys of jrx_researchproject records.
            List<String> projectid = new ArrayList<>();
            for (DynamicObject dynamicObject : data) {
                DynamicObject projectinfo = dynamicObject.getDynamicObject("jrx_projectinfo");
                projectid.add(projectinfo.getString("jrx_projectid"));
            }
            // The new empty object only supplies the jrx_researchproject entity type that load
            // needs; the loaded records are then indexed by primary key string.
            DynamicObject newdyo = BusinessDataServiceHelper.newDynamicObject("jrx_researchproject");
            Object[] load = BusinessDataServiceHelper.load(projectid.toArray(), newdyo.getDataEntityType());
            List<DynamicObject> projectinfos = new ArrayList<>();
            Map<String, DynamicObject> map = new HashMap<>();
            for (Object object : load) {
                DynamicObject pro = (DynamicObject) object;
                map.put(pro.getPkValue().toString(), pro);
            }
            for (DynamicObject dynamicObject : data) {
                DynamicObject projectinfo = dynamicObject.getDynamicObject("jrx_projectinfo");
                projectid.add(projectinfo.getString("jrx_projectid"));
                String pkid = projectinfo.getString("jrx_projectid");
                QFilter filter = new QFilter("jrx_project.id", "=", projectinfo.getString("jrx_projectid"));
                // Fetches only id and billno to learn whether a task record exists for this
                // project; bills with none are skipped entirely, the stop flag included.
                DynamicObject projectcontracttask = BusinessDataServiceHelper.loadSingle("jrx_projectcontracttask", "id,billno", filter.toArray());
                if (projectcontracttask != null) {
                    // Reloads the full task record by primary key so every field is present when
                    // it is changed and saved.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(projectcontracttask.getPkValue(), "jrx_projectcontracttask");
                    boolean isstop = dynamicObject.getBoolean("jrx_isstopproject");
//                    查看是否勾选终止项目
                    if (isstop) {
                        // The project info record is reloaded and saved on its own, apart from the
                        // batch save at the end.
                        DynamicObject projectda = BusinessDataServiceHelper.loadSingle(projectinfo.getPkValue().toString(), "jrx_projectinfo");
                        projectda.set("enable", "0");
                        SaveServiceHelper.save(new DynamicObject[]{projectda});
                    }
                    boolean isbudget = dynamicObject.getBoolean("jrx_isbudget");
                    if (isbudget) {
                        BigDecimal obj_newsleffunded = (BigDecimal) dynamicObject.get("jrx_newsleffunded");
                        BigDecimal obj_newresearchbudget = (BigDecimal) dynamicObject.get("jrx_newresearchbudget");
                        BigDecimal obj_sleffunded = (BigDecimal) dynamicObject.get("jrx_sleffunded");
                        BigDecimal obj_researchbudget = (BigDecimal) dynamicObject.get("jrx_researchbudget");
                        // A new amount replaces the stored one only when it differs and is
                        // non-zero, so zero means no change: with old 100, new 0 keeps 100 and new
                        // 120 writes 120. BigDecimal.equals also compares scale, so 100.0 against
                        // 100.00 counts as different and is written.
                        if (!obj_newsleffunded.equals(obj_sleffunded)) {
                            if (obj_newsleffunded.compareTo(BigDecimal.ZERO) != 0) {
                                project.set("jrx_sleffunded", obj_newsleffunded);
                            }
                        }
                        if (!obj_newresearchbudget.equals(obj_researchbudget)) {
                            if (obj_newresearchbudget.compareTo(BigDecimal.ZERO) != 0) {
                                project.set("jrx_researchbudget", obj_newresearchbudget);
                            }
                        }

                        DynamicObjectCollection odplanCollection = dynamicObject.getDynamicObjectCollection("jrx_entryentity");
                        DynamicObjectCollection plancoll = project.getDynamicObjectCollection("jrx_expenditure");
                        // Indexes bill entries by jrx_sourceentryid, the id of the task
                        // expenditure row each came from; if two entries share a source id the
                        // later one wins.
                        Map<String, DynamicObject> ysMap = new HashMap<>();
                        for (DynamicObject planObj : odplanCollection) {
                            ysMap.put(planObj.get("jrx_sourceentryid").toString(), planObj);
                        }
                        // Only expenditure rows with a matching bill entry get the new budget
                        // values; the rest keep theirs.
                        for (DynamicObject expenditure : plancoll) {
                            DynamicObject expend = ysMap.get(expenditure.getPkValue().toString());
                            if (expend != null) {
                                expenditure.set("jrx_sfbudget", expend.get("jrx_sfbudgetnew"));
                                expenditure.set("jrx_edtotal", expend.get("jrx_newedtotal"));
                            }
                        }

                        DynamicObjectCollection researchentry = project.getDynamicObjectCollection("jrx_rdexpenseentry");
                        DynamicObjectCollection billresearchentry = dynamicObject.getDynamicObjectCollection("jrx_researchentry");
                        // Matches each research expense row against every bill row whose
                        // jrx_researchentrysourseid equals its id; if several match, the last
                        // one's amount stays.
                        for (DynamicObject item : researchentry) {
                            String itemid = item.getString("id");
                            for (DynamicObject billitem : billresearchentry) {
                                String billitemid = billitem.getString("jrx_researchentrysourseid");
                                if (billitemid.equals(itemid)) {
                                    item.set("jrx_yfamount", billitem.get("jrx_changeresbudget"));
                                }
                            }
                        }

                        // Same matching for asset expense rows, using jrx_scienceentrysourseid and
                        // the changed science budget.
                        DynamicObjectCollection scienceentry = project.getDynamicObjectCollection("jrx_assetexpendentry");
                        DynamicObjectCollection billscienceentry = dynamicObject.getDynamicObjectCollection("jrx_scienceentry");
                        for (DynamicObject item : scienceentry) {
                            String itemid = item.getString("id");
                            for (DynamicObject billitem : billscienceentry) {
                                String billitemid = billitem.getString("jrx_scienceentrysourseid");
                                if (billitemid.equals(itemid)) {
                                    item.set("jrx_kyamount", billitem.get("jrx_changesciencebudget"));
                                }
                            }
                        }
                    }
                    // Added whether or not the budget flag is set, so a record touched only by the
                    // stop flag is saved unchanged.
                    projectinfos.add(project);
                }
            }
            SaveServiceHelper.save(projectinfos.toArray(new DynamicObject[0]));
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Lists the bill fields, and entry fields as entry.field paths, that
        // endOperationTransaction reads, so they are loaded on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_projectinfo");
        fieldKeys.add("jrx_isbudget");
        fieldKeys.add("jrx_expendituresub");
        fieldKeys.add("jrx_sfbudgetnew");
        fieldKeys.add("jrx_sourceentryid");
        fieldKeys.add("jrx_entryentity");
        fieldKeys.add("jrx_newedtotal");
        fieldKeys.add("jrx_newsfbsclae");
        fieldKeys.add("jrx_newhlascale");
        fieldKeys.add("jrx_isstopproject");

        fieldKeys.add("jrx_researchentry.jrx_researchentrysourseid");
        fieldKeys.add("jrx_researchentry.jrx_changeresbudget");

        fieldKeys.add("jrx_scienceentry.jrx_scienceentrysourseid");
        fieldKeys.add("jrx_scienceentry.jrx_changesciencebudget");


        fieldKeys.add("jrx_newsleffunded");
        fieldKeys.add("jrx_newresearchbudget");
    }
}
