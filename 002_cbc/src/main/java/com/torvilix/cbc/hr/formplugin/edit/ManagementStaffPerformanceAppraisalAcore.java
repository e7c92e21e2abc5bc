/*
 * Drives a managerial-staff performance appraisal form. It pre-fills who is appraised, loads
 * scoring criteria into three score tables, keeps entered scores within each row's limits, and
 * derives a final score with a coefficient and grade. On new data, the logged-in user's department
 * rows and an optional org code from the caller fill jrx_applyorg. That department's number (13 to
 * 16, or any other) then picks which criteria set and weight headings the work-performance and
 * key-behaviour tables receive. After binding, show parameters decide which scoring fields are
 * mandatory and whether the manager score columns are visible. Every field change runs
 * propertyChanged, which clamps scores, recomputes the net bonus row and recalculates total,
 * coefficient and grade.
 */
package com.torvilix.cbc.hr.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 干部绩效考核
 */
public class ManagementStaffPerformanceAppraisalAcore extends AbstractFormPlugin{
    /**
     * Fills a freshly created form. Order matters here: jrx_applyorg must be settled before
     * tabEntry_works and tabEntry_action run, because both read it to choose which criteria set to
     * load.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The user id from the request context is used to load the full bos_user record, whose
        // entryentity rows carry a department (dpt) and a position for each assignment.
        String userId = RequestContext.get().getUserId();
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        getModel().setValue("jrx_usernumber", loadSingle.get("number"));
        DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
        // Each department row overwrites jrx_applyorg and jrx_position, so with several rows the
        // last one decides both. With no rows, none of jrx_usertested, jrx_applyorg or
        // jrx_position is set by this loop.
        for (DynamicObject dynamicObject : obj_dept) {
            getModel().setValue("jrx_usertested", loadSingle);
            DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
            getModel().setValue("jrx_applyorg", Obj_dept);
            getModel().setValue("jrx_position", dynamicObject.get("position"));
        }
        // An org show parameter, when present, overrides the department taken from the user. For a
        // value such as "X,Y" only "X" is looked up by number in bos_org. When a match exists its
        // id replaces the department set above; an unknown code leaves the user's department in
        // place.
        String org = (String)this.getView().getFormShowParameter().getCustomParam("org");
        if (!StringUtils.isEmpty(org)){
            // 按传入的第一个组织编码查询组织
            String[] split = org.split(",");
            QFilter filter = new QFilter("number", "=", split[0]);
            DynamicObject bos_org = QueryServiceHelper.queryOne("bos_org","id,number",filter.toArray());
            if (bos_org!=null){
                getModel().setValue("jrx_applyorg",bos_org.get("id"));
            }
        }
        // The first two calls rebuild their tables from the department and nature fields.
        // tabEntry_other only relabels rows that its entry already holds.
        tabEntry_works();
        tabEntry_action();
        tabEntry_other();
        // 备注信息
        getModel().setValue("jrx_backups",
                "(1)对工作业绩的考评各部门应结合被考评人填报的工作计划及重点工作完成情况进行考评;" +
                        "员工自评分仅作为考核评分人评分参考，不计考核成绩，评分最终取整数（按四舍五入）\n" +
                        "(2)关键行为指标根据员工日常执行情况酌情进行评分。");
        // Both period dates are emptied after the tables are built, whatever defaults the form
        // metadata defines, so the period has to be chosen on the form.
        getModel().setValue("jrx_sdate", null);
        getModel().setValue("jrx_edate", null);
    }

    /**
     * 干部工作业绩
     */
    private void tabEntry_works() {
        // Clearing first means every call, including the ones from propertyChanged, replaces all
        // rows. Any scores already typed into this table are discarded.
        getModel().deleteEntryData("jrx_works_entryentity");
        getModel().getEntryEntity("jrx_works_entryentity");
        // Routing by department number: 13 and 15 read jrx_infrastructure and use works14inf, and
        // 14 and 16 read jrx_networksecurity and use works15net. A null department or any other
        // number gets the fixed four-row set in the else branch.
        DynamicObject applyorg = (DynamicObject)getModel().getValue("jrx_applyorg");
        String[] yaosu=null;
        String[] evaluation=null;
        int[] scores=null;
        if (applyorg!=null && "13".equals(applyorg.get("number"))){
            // 按基础建设与运营的部门性质加载
            String infrastructure = (String)getModel().getValue("jrx_infrastructure");
            Map<String, Object> tabEntry14 = works14inf(infrastructure);
            yaosu=(String[])tabEntry14.get("yaosu");
            evaluation=(String[])tabEntry14.get("evaluation");
            scores=(int[])tabEntry14.get("scores");
        } else if (applyorg!=null && "14".equals(applyorg.get("number"))){
            // 按网络安全的部门性质加载
            String networksecurity = (String)getModel().getValue("jrx_networksecurity");
            Map<String, Object> tabEntry15 = works15net(networksecurity);
            yaosu=(String[])tabEntry15.get("yaosu");
            evaluation=(String[])tabEntry15.get("evaluation");
            scores=(int[])tabEntry15.get("scores");
        } else if (applyorg!=null && "15".equals(applyorg.get("number"))){
            // 按基础建设与运营的部门性质加载
            String infrastructure = (String)getModel().getValue("jrx_infrastructure");
            Map<String, Object> tabEntry14 = works14inf(infrastructure);
            yaosu=(String[])tabEntry14.get("yaosu");
            evaluation=(String[])tabEntry14.get("evaluation");
            scores=(int[])tabEntry14.get("scores");
        } else if (applyorg!=null && "16".equals(applyorg.get("number"))){
            // 按网络安全的部门性质加载
            String networksecurity = (String)getModel().getValue("jrx_networksecurity");
            Map<String, Object> tabEntry15 = works15net(networksecurity);
            yaosu=(String[])tabEntry15.get("yaosu");
            evaluation=(String[])tabEntry15.get("evaluation");
            scores=(int[])tabEntry15.get("scores");
        }else {
            /**  其它部门------------------------------------------------------------------------------------------*/
            yaosu=new String[]{"日常岗位职责履行情况","重点及专项工作完成情况","工作量","工作质量"};
            evaluation=new String[]{"根据工作职责的日常履行及落实情况进行评分:有效落实(18-20分)﹑较好落实(15-17分)、基本落实(11-14分)、落实不好或未落实(0-10分)",
                    "根据重点及专项工作任务完成情况进行评分:完成出色、超出预期(18-20分)、完成较好，达到预期(15-17分)、基本完成、接近预期(11-14分)、完成较差、低于预期(0-10分)",
                    "根据承担工作量进行评分:饱满(18-20分)、较饱满(15-17分)、基本饱满(11-14分)、欠饱满（0-10分)",
                    "根据工作完成质量进行评分:能够独立开展工作,工作完成质量高,能够高效达成目标( 18-20分)、工作完成质量较好,基本不出错(15-17分)、工作完成质量一般或基本合格,偶尔出错(11-14分)、工作质量较差或交付不合格,经常出错(0-10分)"};
            // Four criteria at 20 points each total 80, which matches the 80% heading set just
            // below. Together with the four 5-point rows from tabEntry_action, the form totals 100
            // points.
            scores=new int[]{20,20, 20,20};
            // 动态显示考评项目 工作业绩(80%)
            Map<String,Object> advconap=new HashMap<>();
            Map<String,Object>  advconap1=new HashMap<>();
            advconap.put("zh_CN","工作业绩(80%)");
            advconap1.put("text",advconap);
            this.getView().updateControlMetadata("advconap", advconap1);
        }
        // The number of rows follows scores. If the chosen nature field is empty or not A to D,
        // the helper returns a zero-length scores array and null text arrays. The loop then
        // creates no rows and the heading keeps its previous text.
        for (int i = 0; i < scores.length; i++) {
            // Each new row receives its element name, its description and its maximum score in
            // jrx_work_socores. propertyChanged later reads that maximum as the upper bound for
            // the head, manager and self scores of the same row.
            int row = getModel().createNewEntryRow("jrx_works_entryentity");
            getModel().setValue("jrx_works_elements",yaosu[i],row);
            getModel().setValue("jrx_works_des",evaluation[i],row);
            getModel().setValue("jrx_work_socores",scores[i],row);
        }
    }
    /**
     * Maps an infrastructure nature code A to D to the criteria names, descriptions, per-row
     * maximum scores and heading text for the work table, returned under the keys yaosu,
     * evaluation and scores. Totals per code: A is 35+25=60, B is 30+10+30=70, C is 30+30=60 and D
     * is 30+25+25=80, each matching its heading percentage.
     */
    private Map<String,Object> works14inf(String infrastructure){
        HashMap<String, Object> map = new HashMap<>();
        String[] yaosu=null;
        String[] evaluation=null;
        // Starts as an empty array rather than null. For an unmatched code, the caller's loop over
        // scores.length then runs zero times instead of dereferencing null.
        int[] scores=new int[0];
        String text=null;
        if ("A".equals(infrastructure)){
            yaosu=new String[]{"工作计划和目标完成情况","工作质量"};
            evaluation= new String[]{
                    "时间管理意识高，执行力强，高效完成即定工作计划或目标，有力推动部门工作(29-35分)，\r\n" +
                            "时间管理意识较高，执行力较强，及时按要求完成即定工作计划或目标，较好带动团队工作(22-28分)，\r\n" +
                            "能够制定清晰、明确的个人工作计划，多数能按要求完成即定工作目标(15-21分)，\r\n" +
                            "基本能按要求完成即定工作计划或目标，偶有延误情况(8-14分)，\r\n" +
                            "经常不能按要求完成即定工作计划，在时间、数量上完不成规定工作目标(0-7分)",
                    "工作质量始终超越岗位职责或工作任务的常规标准要求(21-25分)，\r\n" +
                            "工作质量经常超出岗位职责或工作任务的常规标准要求(16-20分)，\r\n" +
                            "工作质量经常维持或偶尔超出岗位职责或工作任务的常规标准要求(11-15分)，\r\n" +
                            "有些工作质量达不到岗位职竞或工作任务的常规标准要求(6-10分)，\r\n" +
                            "多数工作质量达不到岗位职责或工作任务的常规标准要求(0-5分)"};
            scores=new int[]{35,25};
            text="工作业绩(60%)";
        }else if ("B".equals(infrastructure)){
            yaosu=new String[]{"日常工作","日常考勤","运维事件管理"};
            evaluation=new String[]{
                    "及时响应客户需求，未接到客户投诉(投诉一次减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "服务态度是否端正(投诉一次减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "周报提交是否准确及时(每个错误点减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "在规定时间内完成工作(1-10分)","考勤记录，全勤记10分，迟到1次扣减2分(1-10分)",
                    "事件是否都记录在案遗漏一项事件扣减1分，累计减，减完为止(1-10分)，\r\n" +
                            "日常报表/单据是否填写规范，每个错误点减1分，累计减，减完为止(1-10分)，\r\n" +
                            "服务月报提交是否准确及时，每个错误点减1分，累计减，扣完为止(1-10分)"};
            scores=new int[]{30,10,30};
            text="工作业绩(70%)";
        }else if ("C".equals(infrastructure)){
            yaosu=new String[]{"项目计划的指定及达成情况","工作质量"};
            evaluation=new String[]{"项目计划制定清晰，可管理、可跟踪，项目目标均按计划实现，并获得客户高度认可(25-30分)，\r\n" +
                    "项目计划制定清晰，能够跟踪监控，多数项目目标按计划实现，为公司孴得效益(19-24分)，\r\n" +
                    "项目计划制定基本清晰，基本具有指导性，项目目标基本能顺利实现(13-24分)，\r\n" +
                    "项目计划制定基本可行，任务不明确，指导性不强，项目目标多数不能顺利实现(7-12分)，\r\n" +
                    "项目计划制定比较粗糙，任务不清晰，不具有指导性，项目目标不能实现(0-6分)",
                    "工作质量始终超越岗位职责或工作任务的常规标准要求(25-30分)，\r\n" +
                            "工作质量经常超出岗位职责或工作任务的常规标准要求(19-24分)，\r\n" +
                            "工作质量经常维持或偶尔超出岗位职责或工作任务的常规标准要求(13-24分)，\r\n" +
                            "有些工作质量达不到岗位职竞或工作任务的常规标准要求(7-12分)，\r\n" +
                            "多数工作质量达不到岗位职责或工作任务的常规标准要求(0-6分)"};
            scores=new int[]{30,30};
            text="工作业绩(60%)";
        }else if ("D".equals(infrastructure)){
            yaosu=new String[]{"落实岗位职责情况","工作量","工作"};
            evaluation=new String[]{"根据负责的工作职责是否能按要求执行情况酌情评分(0-10分)，\r\n" +
                    "根据是否始终履行岗位职责情况酌情评分(0-10分)，\r\n" +
                    "对职责范围内工作的执行情况是否进行有效地监督、监察和指导落实情况酌情评分(0-10分)",
                    "根据承担工作量：饱满(21-25)、较饱满(16-20)、基本饱满(11-15)和欠饱满(0-10)情况酌情评分",
                    "经常不能按照目标完成工作，遇到困难束手无策，工作质量不高，经常犯错(0-5分)\r\n" +
                            "基本能按目标完成工作，但工作质量一般，出错较少，在上级或他人的帮助下能提出改进措施(6-15分)\r\n" +
                            "工作质量软高，出错频次软少，执行中遇到团难能够与上级沟通，并积极制订应对方案，能够独立处理按目标完成工作(16-20分)\r\n" +
                            "完全能够独立完成职责范围工作，并经常出色完成，质量高，基本不出错(21-25分)"};
            scores=new int[]{30,25,25};
            text="工作业绩(80%)";
        }
        // The heading is rewritten only when one of the four codes matched; otherwise the work
        // area keeps whatever heading it showed before.
        if (!StringUtils.isEmpty(text)){
            Map<String,Object> advconap=new HashMap<>();
            Map<String,Object> advconap1=new HashMap<>();
            advconap.put("zh_CN",text);
            advconap1.put("text",advconap);
            this.getView().updateControlMetadata("advconap", advconap1);
        }
        // The three arrays are index-aligned: entry i of each one describes the same table row,
        // and the caller relies on this when filling row i.
        map.put("yaosu", yaosu);
        map.put("evaluation", evaluation);
        map.put("scores", scores);
        return map;
    }
    /**
     * Same shape as works14inf, but keyed by the network-security nature. It uses the same
     * criteria sets in a different letter order: A matches infrastructure A (35+25=60), B matches
     * infrastructure C (30+30=60), C matches infrastructure D (30+25+25=80) and D matches
     * infrastructure B (30+10+30=70).
     */
    private Map<String,Object> works15net(String networksecurity){
        HashMap<String, Object> map = new HashMap<>();
        String[] yaosu=null;
        String[] evaluation=null;
        int[] scores=new int[0];
        String text=null;
        if ("A".equals(networksecurity)){
            yaosu=new String[]{"工作计划和目标完成情况","工作质量"};
            evaluation= new String[]{
                    "时间管理意识高，执行力强，高效完成即定工作计划或目标，有力推动部门工作(29-35分)，\r\n" +
                            "时间管理意识较高，执行力较强，及时按要求完成即定工作计划或目标，较好带动团队工作(22-28分)，\r\n" +
                            "能够制定清晰、明确的个人工作计划，多数能按要求完成即定工作目标(15-21分)，\r\n" +
                            "基本能按要求完成即定工作计划或目标，偶有延误情况(8-14分)，\r\n" +
                            "经常不能按要求完成即定工作计划，在时间、数量上完不成规定工作目标(0-7分)",
                    "工作质量始终超越岗位职责或工作任务的常规标准要求(21-25分)，\r\n" +
                            "工作质量经常超出岗位职责或工作任务的常规标准要求(16-20分)，\r\n" +
                            "工作质量经常维持或偶尔超出岗位职责或工作任务的常规标准要求(11-15分)，\r\n" +
                            "有些工作质量达不到岗位职竞或工作任务的常规标准要求(6-10分)，\r\n" +
                            "多数工作质量达不到岗位职责或工作任务的常规标准要求(0-5分)"};
            scores=new int[]{35,25};
            text="工作业绩(60%)";
        }else if ("B".equals(networksecurity)){
            yaosu=new String[]{"项目计划的指定及达成情况","工作质量"};
            evaluation=new String[]{"项目计划制定清晰，可管理、可跟踪，项目目标均按计划实现，并获得客户高度认可(25-30分)，\r\n" +
                    "项目计划制定清晰，能够跟踪监控，多数项目目标按计划实现，为公司孴得效益(19-24分)，\r\n" +
                    "项目计划制定基本清晰，基本具有指导性，项目目标基本能顺利实现(13-24分)，\r\n" +
                    "项目计划制定基本可行，任务不明确，指导性不强，项目目标多数不能顺利实现(7-12分)，\r\n" +
                    "项目计划制定比较粗糙，任务不清晰，不具有指导性，项目目标不能实现(0-6分)",
                    "工作质量始终超越岗位职责或工作任务的常规标准要求(25-30分)，\r\n" +
                            "工作质量经常超出岗位职责或工作任务的常规标准要求(19-24分)，\r\n" +
                            "工作质量经常维持或偶尔超出岗位职责或工作任务的常规标准要求(13-24分)，\r\n" +
                            "有些工作质量达不到岗位职竞或工作任务的常规标准要求(7-12分)，\r\n" +
                            "多数工作质量达不到岗位职责或工作任务的常规标准要求(0-6分)"};
            scores=new int[]{30,30};
            text="工作业绩(60%)";
        }else if ("C".equals(networksecurity)){
            yaosu=new String[]{"落实岗位职责情况","工作量","工作"};
            evaluation=new String[]{"根据负责的工作职责是否能按要求执行情况酌情评分(0-10分)，\r\n" +
                    "根据是否始终履行岗位职责情况酌情评分(0-10分)，\r\n" +
                    "对职责范围内工作的执行情况是否进行有效地监督、监察和指导落实情况酌情评分(0-10分)",
                    "根据承担工作量：饱满(21-25)、较饱满(16-20)、基本饱满(11-15)和欠饱满(0-10)情况酌情评分",
                    "经常不能按照目标完成工作，遇到困难束手无策，工作质量不高，经常犯错(0-5分)\r\n" +
                            "基本能按目标完成工作，但工作质量一般，出错较少，在上级或他人的帮助下能提出改进措施(6-15分)\r\n" +
                            "工作质量软高，出错频次软少，执行中遇到团难能够与上级沟通，并积极制订应对方案，能够独立处理按目标完成工作(16-20分)\r\n" +
                            "完全能够独立完成职责范围工作，并经常出色完成，质量高，基本不出错(21-25分)"};
            scores=new int[]{30,25,25};
            text="工作业绩(80%)";
        }else if ("D".equals(networksecurity)){
            yaosu=new String[]{"日常工作","日常考勤","运维事件管理"};
            evaluation=new String[]{
                    "及时响应客户需求，未接到客户投诉(投诉一次减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "服务态度是否端正(投诉一次减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "周报提交是否准确及时(每个错误点减1分，累计减，减完为止。)(1-10分)，\r\n" +
                            "在规定时间内完成工作(1-10分)","考勤记录，全勤记10分，迟到1次扣减2分(1-10分)",
                    "事件是否都记录在案遗漏一项事件扣减1分，累计减，减完为止(1-10分)，\r\n" +
                            "日常报表/单据是否填写规范，每个错误点减1分，累计减，减完为止(1-10分)，\r\n" +
                            "服务月报提交是否准确及时，每个错误点减1分，累计减，扣完为止(1-10分)"};
            scores=new int[]{30,10,30};
            text="工作业绩(70%)";
        }
        // As in works14inf, the work heading changes only for a matched code and goes to the
        // control keyed advconap.
        if (!StringUtils.isEmpty(text)){
            Map<String,Object> advconap=new HashMap<>();
            Map<String,Object> advconap1=new HashMap<>();
            advconap.put("zh_CN",text);
            advconap1.put("text",advconap);
            this.getView().updateControlMetadata("advconap", advconap1);
        }
        // The returned arrays stay index-aligned, and scores is never null, so the caller's row
        // loop can always read its length.
        map.put("yaosu", yaosu);
        map.put("evaluation", evaluation);
        map.put("scores", scores);
        return map;
    }

    /**
     * 干部关键行为
     */
    private void tabEntry_action() {
        // Rebuilds the key-behaviour table the same way tabEntry_works rebuilds the work table.
        // All previous rows and any scores entered in them are dropped before new rows are
        // created.
        getModel().deleteEntryData("jrx_action_entryentity");
        getModel().getEntryEntity("jrx_action_entryentity");
        DynamicObject applyorg = (DynamicObject)getModel().getValue("jrx_applyorg");
        String[] yaosu=null;
        String[] evaluation=null;
        int[] scores=null;
        // Uses the same department routing as tabEntry_works: 13 and 15 go through action14inf
        // with jrx_infrastructure, and 14 and 16 go through action15net with jrx_networksecurity.
        if (applyorg!=null && "13".equals(applyorg.get("number"))){
            // 根据运营性质取值
            String infrastructure = (String)getModel().getValue("jrx_infrastructure");
            Map<String,Object> map = action14inf(infrastructure);
            yaosu=(String[])map.get("yaosu");
            evaluation=(String[])map.get("evaluation");
            scores=(int[])map.get("scores");
        }else if (applyorg!=null && "14".equals(applyorg.get("number"))){
            String networksecurity = (String) getModel().getValue("jrx_networksecurity");
            Map<String,Object> map = action15net(networksecurity);
            yaosu=(String[])map.get("yaosu");
            evaluation=(String[])map.get("evaluation");
            scores=(int[])map.get("scores");
        }else if (applyorg!=null && "15".equals(applyorg.get("number"))){
            // 根据运营性质取值
            String infrastructure = (String)getModel().getValue("jrx_infrastructure");
            Map<String,Object> map = action14inf(infrastructure);
            yaosu=(String[])map.get("yaosu");
            evaluation=(String[])map.get("evaluation");
            scores=(int[])map.get("scores");
        } else if (applyorg!=null && "16".equals(applyorg.get("number"))){
            // 根据网络安全性质取值
            String networksecurity = (String) getModel().getValue("jrx_networksecurity");
            Map<String,Object> map = action15net(networksecurity);
            yaosu=(String[])map.get("yaosu");
            evaluation=(String[])map.get("evaluation");
            scores=(int[])map.get("scores");
        }else {
            /**
             * 其它部门
             */
            yaosu=new String[]{"遵守制度","计划执行","学习创新","沟通协作"};
            evaluation=new String[]{"遵守公司考勤休假，员工行为规范，企业文化等各项基本管理制度，严守劳动纪律，无违纪违规违法行为。",
                    "坚持目标导向，能够制定详细周密完善的工作计划并有效执行，能够结合工作实际对计划进行不断优化调整，确保达成工作目标。",
                    "注重专业知识学习，不断总结并积累经验，学习能力强，持续提升业务能力及专业技能，具有创新意识创新思维，能够创造性地研究问题解决问题。",
                    "沟通协作能力强，能够淮确理解和传达上级意图，能够从公司利益出发，做到换位思考，经常主动与他人进行有效配合。"};
            // Four 5-point rows total 20, the complement of the 80-point default work set, so a
            // department outside 13 to 16 is scored out of 100.
            scores=new int[]{5,5, 5,5};
            Map<String, Object> advconap=new HashMap<>();
            Map<String, Object> advconap1=new HashMap<>();
            advconap.put("zh_CN","关键行为(20%)");
            advconap1.put("text",advconap);
            // This area's heading lives on the control keyed jrx_advconap, not on advconap as the
            // work table's heading does.
            this.getView().updateControlMetadata("jrx_advconap", advconap1);
        }
        // Rows get their maximum in jrx_action_socores, which propertyChanged uses to cap head,
        // manager and self scores. An unmatched nature code yields an empty scores array, so no
        // rows are created.
        for (int i = 0; i < scores.length; i++) {
            int row = getModel().createNewEntryRow("jrx_action_entryentity");
            getModel().setValue("jrx_action_elements",yaosu[i],row);
            getModel().setValue("jrx_action_des",evaluation[i],row);
            getModel().setValue("jrx_action_socores",scores[i],row);
        }
    }

    /**
     * Key-behaviour counterpart of works14inf for the infrastructure nature. Each code's total
     * complements its work total to 100: A is 10+10+10+3+3+4=40 beside work 60, B is 20+10=30
     * beside 70, C is 10+10+10+5+5=40 beside 60, and D is 10+10=20 beside 80.
     */
    private Map<String,Object> action14inf(String infrastructure){
        HashMap<String, Object> map = new HashMap<>();
        String[] yaosu=null;
        String[] evaluation=null;
        // Empty rather than null, so an unmatched or empty code produces a table with no rows
        // instead of a failure in the caller's loop.
        int[] scores=new int[0];
        String text=null;
        if ("A".equals(infrastructure)){
            yaosu= new String[]{"专业知识", "学习创新", "沟通能力", "遵章守纪", "团队合作", "工作积极性"};
            evaluation=new String[]{"具有丰富的专业知识，并能充分发挥圆满充成任务，为公司做出显著贡献(9-10分)，\r\n" +
                    "具有相当的专业知识，并能运用到实际工作中，顺利完成工作任务(7-8分)，\r\n" +
                    "专业知识基本满足工作要求，并有一定经验(5-6分)、专业知识不足，影响工作进晟(3-4分)，\r\n" +
                    "缺乏专业知识，不能满足工作要求(0-2分)","工作中能不断提出新想法、新措施，善于学习，锐意求新，有良好的创新精神(9-10分)，\r\n" +
                    "工作中能够努力学习，提出新想法、新措施与新的工作方法并有创新意识(7-8分)，\r\n" +
                    "能够学习新业务或知识，但思想不够开阔，较少提出新思路、新措施或新的工作方法(5-6分)，\r\n" +
                    "业务学习存在应付现象，按部就班，很少捉出新思路、新措施或新的工作方法(3-4分)，\r\n" +
                    "因循守旧、墨守成规，不愿投入精力学习新的业务知识，缺乏创新精神(0-2分)",
                    "具有出色的语言表达能力，能够进行深入的交流，有较强的说服力和感召力(9-10分)，\r\n" +
                            "语言和书面表达能力较强，能够抓住重点与他人进行清晰的思想交流，易于使对方理解(7-8分)，\r\n" +
                            "语言和书面基本上能抓住要点，表达尚清晰，倾听时基本能理解对方意思(5-6分)，\r\n" +
                            "思路经常不明晰，语言和书面有时不能抓住要点，有时需反怎沟通(3-4分)，\r\n" +
                            "思路不明晰，语言和书面不能表达自已的意思，倾听时不能理解对方意思(0-2分)",
                    "自觉遵守公司各项规章制度，组织纪伟性较(2-3分)、\r\n" +
                            "对公司各项规章制度执行不严，偶有违规违纪现象，纪律性和自觉性较弱(1-2分)、\r\n" +
                            "不能认真遵守公司各项规章制度，经常出现违规违纪现象，纪律性和自觉性差(0-1分)",
                    "乐意与人协作沟通，善于协调团队关系，顺利协助完成团队任务(2-3分)、\r\n" +
                            "基本与同事友好相处，能够给同事提供一般协助(1-2分)、\r\n" +
                            "工作中快乏合作意识，团队合作的态度或方式欠佳，不与他人沟通或交换信息(0-1分)",
                    "工作中能主动思考问题并提出解决办法或改进措施，积极承担力所能及的临时工作；出勤情况较好(3-4分)，\r\n" +
                            "能够自觉完成本职工作，对交办的工作基本上能够承担并完成，不需提醒；基本遵守出勤制度(2-3分)，\r\n" +
                            "按部就班履行职责，对交办的工作有拖延现象，有时需他人督促；偶有违反出勤制度的情况(1-2分)，\r\n" +
                            "工作完全被动执行，对工作中的问题视而不见，需要不断督促；时有违反出勤制度的情况(0-1分)"};
            scores=new int[]{10,10,10,3,3,4};
            text="关键行为(40%)";
        }else if ("B".equals(infrastructure)){
            yaosu=new String[]{"关键行为","上级考评"};
            evaluation=new String[]{"积极主动配合同本完成工作(1-5分)，\r\n" +
                    "运维手册、知识库是否及时更新(1-5分)，\r\n" +
                    "熟悉系统，了解相关业务知识(1-5分)，\r\n" +
                    "本件自主解决率自主解决率≥85%计5分，85%计3分(1-5分)",
                    "工作完成情况(1-5分)，\r\n" +
                            "工作态度(1-5分)"};
            scores=new int[]{20,10};
            text="关键行为(30%)";
        }else if ("C".equals(infrastructure)){
            yaosu=new String[]{"专业能力", "团队领导", "沟通能力", "责任心", "合作意识"};
            evaluation=new String[]{"专业知识丰富，技术精通，对问题有预见性，对复杂问题能深入分析原因，并独创性地解决(9-10分)，\r\n" +
                    "具有一定的专业知识，并能运用到实际工作中，能及时处理较复杂的问题，顺利实现项目目标(7-8分)，\r\n" +
                    "专业知识基本满足工作要求，并有一定经验，能有效解决项目实施过程中的一般性问题(5-6分)，\r\n" +
                    "专业知识有些不足，多数技术问题需要得到帮助和指导才能解决，少部分问题可独立解决(3-4分)，\r\n" +
                    "缺乏专业知识，不能满足项目任务要求，不能及时解决项目实施中出现的技术问题(0-2分)",
                    "团队组织管理能力优秀，能从帮助他人成长的角度出发，鼓励他人积极上进，并快速成长(9-10分)，\r\n" +
                            "团队组织管理能力较强，人员统筹安排合理，能针对不同人员给予有效激励和鼓舞，促进员工成长(7-8分)，\r\n" +
                            "团队组织管理能力较好，人员统筹安排合理，能够激励项目成员并给予必要的工作指导(5-6分)，\r\n" +
                            "团队组织管理能力一般，人员统筹安排基本合理，较少给予项目成员工作指导，激励效果不明显(3-4分)，\r\n" +
                            "团队组织管理能力较差，人员统筹安排不合理，不能给予项目成员工作指导，影响士气和干劲(0-2分)",
                    "具有出色的语言表达能力，能够进行深入的交流，有较强的说服力和感召力(9-10分)，\r\n" +
                            "语言和书面表达能力较强，能够抓住重点与他人进行清晰的思想交流，易于使对方理解(7-8分)，\r\n" +
                            "语言和书面基本上能抓住要点，表达尚清晰，倾听时基本能理解对方意思(5-6分)，\r\n" +
                            "思路经常不明晰，语言和书面有时不能抓住要点，有时需反怎沟通(3-4分)，\r\n" +
                            "思路不明晰，语言和书面不能表达自已的意思，倾听时不能理解对方意思(0-2分)",
                    "责任心强，能圆满充成任务，可以放心交待工作，勇于承担自己的工作失误责任，维护团队利益(4-5分)，\r\n" +
                            "有责任心，能顺利完成任务，可以放心交待工作，乐意承担工作失误责任，不损伤团队利益(3-4分)，\r\n" +
                            "责任心尚可，能如期完成任务，交待工作时偶尔需要一些提醒，不推诿责任和损伤团队利益(2-3分)，\r\n" +
                            "责任心不强，对自己的工作奇任有推诿现象，偶尔会因自己的工作给团队利益逆成损失(1-2分)，\r\n" +
                            "责任心不足，交待工作时让人不大放心，不愿意承担责任，为完成自己的任务不顾公司的整体利益(0-1分)",
                    "善于协调团队关系，主动、自发地出色完成团队工作(4-5分)，\r\n" +
                            "乐意与人协作沟通，顺利协助完成团队任务(3-4分)，\r\n" +
                            "基本与同事友好相处，能够给同事提供一般协助(2-3分)，\r\n" +
                            "团队合作精神不足，团队合作的态度或方式欠佳(1-2分)，\r\n" +
                            "工作中缺乏合作意识，不与他人沟通或交换信息，对团队目标有抵触情绪(0-1分)"};
            scores=new int[]{10,10,10,5,5};
            text="关键行为(40%)";
        }else if ("D".equals(infrastructure)){
            yaosu=new String[]{"工作能力","沟通与协助"};
            evaluation=new String[]{"对本职工作不熟悉，业务能力较差，主动学习较差，离岗位工作要求有一定差距(0-4分)，\r\n" +
                    "工作熟悉程度和业务能力一般，但能努力设法提高自己，不断改进工作，基本能满足岗位工作要求(5-6分)，\r\n" +
                    "对本职工作较热悉，业务能力较强，能胜任岗位工作要求，工作经验较丰富，具备一定的业务技术和技巧，工作效率较高(7-8分)，\r\n" +
                    "非常熟悉本职工作，业务能力强，能较好的胜任岗位工作要求，并能根据客观情况的变化，灵活有效地处理问题，工作效率高(9-10分)",
                    "工作作风不扎实，以自我为中心，缺乏与他人交流、沟通，需要上级督导才能够配合他人工作(0-4分)，\r\n" +
                            "基本能够与上级进行交流，沟通，有针对性地改善自己工作，并愿为他人提供帮助与支持(5-6分)，\r\n" +
                            "沟通协调能力较强，能够从他人或其它部门的角度出发考虑问题，并配合、协助完成工作(7-8分)，\r\n" +
                            "沟通协作能力强，能够准确地理解和传达上级的意图，从公司利益出发，经常主动与他人进行有效的配合(9-10分)"};
            scores=new int[]{10,10};
            text="关键行为(20%)";
        }
        // The behaviour heading is updated only when a code matched, and it targets jrx_advconap.
        if (!StringUtils.isEmpty(text)){
            Map<String, Object> advconap=new HashMap<>();
            Map<String, Object> advconap1=new HashMap<>();
            advconap.put("zh_CN",text);
            advconap1.put("text",advconap);
            this.getView().updateControlMetadata("jrx_advconap", advconap1);
        }
        map.put("yaosu",yaosu);
        map.put("evaluation",evaluation);
        map.put("scores",scores);
        return map;
    }
    /**
     * Network-security counterpart of action14inf, keeping the same letter pairing as works15net
     * so each code still totals 100. A is 40 beside work 60, B is 10+10+10+5+5=40 beside 60, C is
     * 10+10=20 beside 80, and D is 20+10=30 beside 70.
     */
    private Map<String,Object>action15net(String networksecurity){
        HashMap<String, Object> map = new HashMap<>();
        String[] yaosu=null;
        String[] evaluation=null;
        int[] scores=new int[0];
        String text=null;
        if ("A".equals(networksecurity)){
            yaosu= new String[]{"专业知识", "学习创新", "沟通能力", "遵章守纪", "团队合作", "工作积极性"};
            evaluation=new String[]{"具有丰富的专业知识，并能充分发挥圆满充成任务，为公司做出显著贡献(9-10分)，\r\n" +
                    "具有相当的专业知识，并能运用到实际工作中，顺利完成工作任务(7-8分)，\r\n" +
                    "专业知识基本满足工作要求，并有一定经验(5-6分)、专业知识不足，影响工作进晟(3-4分)，\r\n" +
                    "缺乏专业知识，不能满足工作要求(0-2分)","工作中能不断提出新想法、新措施，善于学习，锐意求新，有良好的创新精神(9-10分)，\r\n" +
                    "工作中能够努力学习，提出新想法、新措施与新的工作方法并有创新意识(7-8分)，\r\n" +
                    "能够学习新业务或知识，但思想不够开阔，较少提出新思路、新措施或新的工作方法(5-6分)，\r\n" +
                    "业务学习存在应付现象，按部就班，很少捉出新思路、新措施或新的工作方法(3-4分)，\r\n" +
                    "因循守旧、墨守成规，不愿投入精力学习新的业务知识，缺乏创新精神(0-2分)",
                    "具有出色的语言表达能力，能够进行深入的交流，有较强的说服力和感召力(9-10分)，\r\n" +
                            "语言和书面表达能力较强，能够抓住重点与他人进行清晰的思想交流，易于使对方理解(7-8分)，\r\n" +
                            "语言和书面基本上能抓住要点，表达尚清晰，倾听时基本能理解对方意思(5-6分)，\r\n" +
                            "思路经常不明晰，语言和书面有时不能抓住要点，有时需反怎沟通(3-4分)，\r\n" +
                            "思路不明晰，语言和书面不能表达自已的意思，倾听时不能理解对方意思(0-2分)",
                    "自觉遵守公司各项规章制度，组织纪伟性较(2-3分)、\r\n" +
                            "对公司各项规章制度执行不严，偶有违规违纪现象，纪律性和自觉性较弱(1-2分)、\r\n" +
                            "不能认真遵守公司各项规章制度，经常出现违规违纪现象，纪律性和自觉性差(0-1分)",
                    "乐意与人协作沟通，善于协调团队关系，顺利协助完成团队任务(2-3分)、\r\n" +
                            "基本与同事友好相处，能够给同事提供一般协助(1-2分)、\r\n" +
                            "工作中快乏合作意识，团队合作的态度或方式欠佳，不与他人沟通或交换信息(0-1分)",
                    "工作中能主动思考问题并提出解决办法或改进措施，积极承担力所能及的临时工作；出勤情况较好(3-4分)，\r\n" +
                            "能够自觉完成本职工作，对交办的工作基本上能够承担并完成，不需提醒；基本遵守出勤制度(2-3分)，\r\n" +
                            "按部就班履行职责，对交办的工作有拖延现象，有时需他人督促；偶有违反出勤制度的情况(1-2分)，\r\n" +
                            "工作完全被动执行，对工作中的问题视而不见，需要不断督促；时有违反出勤制度的情况(0-1分)"};
            scores=new int[]{10,10,10,3,3,4};
            text="关键行为(40%)";
        }else if ("B".equals(networksecurity)){
            yaosu=new String[]{"专业能力", "团队领导", "沟通能力", "责任心", "合作意识"};
            evaluation=new String[]{"专业知识丰富，技术精通，对问题有预见性，对复杂问题能深入分析原因，并独创性地解决(9-10分)，\r\n" +
                    "具有一定的专业知识，并能运用到实际工作中，能及时处理较复杂的问题，顺利实现项目目标(7-8分)，\r\n" +
                    "专业知识基本满足工作要求，并有一定经验，能有效解决项目实施过程中的一般性问题(5-6分)，\r\n" +
                    "专业知识有些不足，多数技术问题需要得到帮助和指导才能解决，少部分问题可独立解决(3-4分)，\r\n" +
                    "缺乏专业知识，不能满足项目任务要求，不能及时解决项目实施中出现的技术问题(0-2分)",
                    "团队组织管理能力优秀，能从帮助他人成长的角度出发，鼓励他人积极上进，并快速成长(9-10分)，\r\n" +
                            "团队组织管理能力较强，人员统筹安排合理，能针对不同人员给予有效激励和鼓舞，促进员工成长(7-8分)，\r\n" +
                            "团队组织管理能力较好，人员统筹安排合理，能够激励项目成员并给予必要的工作指导(5-6分)，\r\n" +
                            "团队组织管理能力一般，人员统筹安排基本合理，较少给予项目成员工作指导，激励效果不明显(3-4分)，\r\n" +
                            "团队组织管理能力较差，人员统筹安排不合理，不能给予项目成员工作指导，影响士气和干劲(0-2分)",
                    "具有出色的语言表达能力，能够进行深入的交流，有较强的说服力和感召力(9-10分)，\r\n" +
                            "语言和书面表达能力较强，能够抓住重点与他人进行清晰的思想交流，易于使对方理解(7-8分)，\r\n" +
                            "语言和书面基本上能抓住要点，表达尚清晰，倾听时基本能理解对方意思(5-6分)，\r\n" +
                            "思路经常不明晰，语言和书面有时不能抓住要点，有时需反怎沟通(3-4分)，\r\n" +
                            "思路不明晰，语言和书面不能表达自已的意思，倾听时不能理解对方意思(0-2分)",
                    "责任心强，能圆满充成任务，可以放心交待工作，勇于承担自己的工作失误责任，维护团队利益(4-5分)，\r\n" +
                            "有责任心，能顺利完成任务，可以放心交待工作，乐意承担工作失误责任，不损伤团队利益(3-4分)，\r\n" +
                            "责任心尚可，能如期完成任务，交待工作时偶尔需要一些提醒，不推诿责任和损伤团队利益(2-3分)，\r\n" +
                            "责任心不强，对自己的工作奇任有推诿现象，偶尔会因自己的工作给团队利益逆成损失(1-2分)，\r\n" +
                            "责任心不足，交待工作时让人不大放心，不愿意承担责任，为完成自己的任务不顾公司的整体利益(0-1分)",
                    "善于协调团队关系，主动、自发地出色完成团队工作(4-5分)，\r\n" +
                            "乐意与人协作沟通，顺利协助完成团队任务(3-4分)，\r\n" +
                            "基本与同事友好相处，能够给同事提供一般协助(2-3分)，\r\n" +
                            "团队合作精神不足，团队合作的态度或方式欠佳(1-2分)，\r\n" +
                            "工作中缺乏合作意识，不与他人沟通或交换信息，对团队目标有抵触情绪(0-1分)"};
            scores=new int[]{10,10,10,5,5};
            text="关键行为(40%)";
        }else if ("C".equals(networksecurity)){
            yaosu=new String[]{"工作能力","沟通与协助"};
            evaluation=new String[]{"对本职工作不熟悉，业务能力较差，主动学习较差，离岗位工作要求有一定差距(0-4分)，\r\n" +
                    "工作熟悉程度和业务能力一般，但能努力设法提高自己，不断改进工作，基本能满足岗位工作要求(5-6分)，\r\n" +
                    "对本职工作较热悉，业务能力较强，能胜任岗位工作要求，工作经验较丰富，具备一定的业务技术和技巧，工作效率较高(7-8分)，\r\n" +
                    "非常熟悉本职工作，业务能力强，能较好的胜任岗位工作要求，并能根据客观情况的变化，灵活有效地处理问题，工作效率高(9-10分)",
                    "工作作风不扎实，以自我为中心，缺乏与他人交流、沟通，需要上级督导才能够配合他人工作(0-4分)，\r\n" +
                            "基本能够与上级进行交流，沟通，有针对性地改善自己工作，并愿为他人提供帮助与支持(5-6分)，\r\n" +
                            "沟通协调能力较强，能够从他人或其它部门的角度出发考虑问题，并配合、协助完成工作(7-8分)，\r\n" +
                            "沟通协作能力强，能够准确地理解和传达上级的意图，从公司利益出发，经常主动与他人进行有效的配合(9-10分)"};
            scores=new int[]{10,10};
            text="关键行为(20%)";
        }else if ("D".equals(networksecurity)){
            yaosu=new String[]{"关键行为","上级考评"};
            evaluation=new String[]{"积极主动配合同本完成工作(1-5分)，\r\n" +
                    "运维手册、知识库是否及时更新(1-5分)，\r\n" +
                    "熟悉系统，了解相关业务知识(1-5分)，\r\n" +
                    "本件自主解决率自主解决率≥85%计5分，85%计3分(1-5分)",
                    "工作完成情况(1-5分)，\r\n" +
                            "工作态度(1-5分)"};
            scores=new int[]{20,10};
            text="关键行为(30%)";
        }
        // The heading changes only when one of the four codes matched.
        if (!StringUtils.isEmpty(text)){
            Map<String, Object> advconap=new HashMap<>();
            Map<String, Object> advconap1=new HashMap<>();
            advconap.put("zh_CN",text);
            advconap1.put("text",advconap);
            this.getView().updateControlMetadata("jrx_advconap", advconap1);
        }
        map.put("yaosu",yaosu);
        map.put("evaluation",evaluation);
        map.put("scores",scores);
        return map;
    }
    /**
     * Labels the fixed rows of the bonus/deduction table: row 0 is the bonus capped at 5, row 1
     * the deduction capped at 100, and row 2 the computed net. It creates no rows and walks
     * whatever rows the entry already holds. With fewer than three rows only those get labels;
     * with more than three, the index runs past the three-element arrays and throws.
     */
    private void tabEntry_other() {
        DynamicObjectCollection works = getModel().getEntryEntity("jrx_other_entryentity");
        String[] yaosu=new String[]{"加分","减分","其它加/减分项实际得分"};
        String[] evaluation=new String[]{"参加社会公益为公司赢得荣誉﹑获得评优评先奖励等，可酌情予以加分，每次1-2分，但加分最高不得超过5分",
                "出现责任事故、重大投诉、专项工作考核扣分项等，应予以减分，每次扣减1-3分",""};
        // Row 2 gets 0 as its maximum. In propertyChanged a maximum of 0 disables the upper check,
        // and row 2 is excluded from range checks anyway.
        int[] scores=new int[]{5,100,0};
        int i=0;
        // i advances once per row, so row n is paired with entry n of each array. The values are
        // set directly on the row objects of the collection returned by the model.
        for (DynamicObject obj:works) {
            obj.set("jrx_other_elements",yaosu[i]);
            obj.set("jrx_other_des",evaluation[i]);
            obj.set("jrx_other_socores",scores[i++]);
        }
        // 第三行为计算结果，锁定其全部字段
        EntryGrid control =(EntryGrid)this.getControl("jrx_other_entryentity");
        List<FieldEdit> fieldEdits = control.getFieldEdits();
        for (FieldEdit fieldEdit:fieldEdits){
            String fieldKey = fieldEdit.getFieldKey();
            getView().setEnable(false,2,fieldKey);
        }


    }
    /**
     * Runs once data is bound to the view, so both the show parameters and the saved or defaulted
     * department are available for deciding requirements and visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the exact text "principal" makes the department head's bonus/deduction score and
        // the comment mandatory; any other value, or none, makes them optional. The flag is set on
        // both the edit control and its underlying property.
        String principal = (String)this.getView().getFormShowParameter().getCustomParam("principal");
        if (!StringUtils.isEmpty(principal) && principal.equals("principal")){
            DecimalEdit headers = (DecimalEdit)this.getView().getControl("jrx_other_headers");
            headers.setMustInput(true);
            DecimalProp hea = (DecimalProp)headers.getProperty();
            hea.setMustInput(true);
            // 评语
            TextEdit headercomment = (TextEdit)this.getView().getControl("jrx_headercomment");
            headercomment.setMustInput(true);
            TextProp comment = (TextProp)headercomment.getProperty();
            comment.setMustInput(true);
        }else {
            // 加减分与评语设为非必填
            DecimalEdit headers = (DecimalEdit)this.getView().getControl("jrx_other_headers");
            headers.setMustInput(false);
            DecimalProp hea = (DecimalProp)headers.getProperty();
            hea.setMustInput(false);
            // 评语
            TextEdit headercomment = (TextEdit)this.getView().getControl("jrx_headercomment");
            headercomment.setMustInput(false);
            TextProp comment = (TextProp)headercomment.getProperty();
            comment.setMustInput(false);
        }
        // manager() sets the requirement of the manager columns before their visibility is decided
        // below.
        manager();
        // Manager columns are shown only for department number 13. When no department is bound,
        // their visibility is left as it was.
        DynamicObject applyorg = (DynamicObject)getModel().getValue("jrx_applyorg");
        if (applyorg!=null) {
            String number = applyorg.getString("number");
            if (StringUtils.isNotEmpty(number) && number.equals("13")) {
                this.getView().setVisible(true, "jrx_works_manager", "jrx_action_manager", "jrx_other_manager");
            } else {
                this.getView().setVisible(false, "jrx_works_manager", "jrx_action_manager", "jrx_other_manager");
            }
        }
    }
    /**
     * Makes the manager work and behaviour score columns mandatory only when the manager show
     * parameter is exactly "manager" and the department number is 13. In every other case both are
     * optional. jrx_other_manager is not touched here.
     */
    private void manager() {
        String manager = (String)this.getView().getFormShowParameter().getCustomParam("manager");
        DynamicObject applyorg = (DynamicObject) getModel().getValue("jrx_applyorg");
        if (!StringUtils.isEmpty(manager) && manager.equals("manager") && applyorg!=null && "13".equals(applyorg.get("number"))){
            DecimalEdit works = (DecimalEdit) this.getView().getControl("jrx_works_manager");
            works.setMustInput(true);
            DecimalProp work = (DecimalProp) works.getProperty();
            work.setMustInput(true);

            DecimalEdit action = (DecimalEdit) this.getView().getControl("jrx_action_manager");
            action.setMustInput(true);
            DecimalProp act = (DecimalProp) action.getProperty();
            act.setMustInput(true);
        }else {
            DecimalEdit works = (DecimalEdit)this.getView().getControl("jrx_works_manager");
            works.setMustInput(false);
            DecimalProp work = (DecimalProp)works.getProperty();
            work.setMustInput(false);

            DecimalEdit action = (DecimalEdit)this.getView().getControl("jrx_action_manager");
            action.setMustInput(false);
            DecimalProp act = (DecimalProp) action.getProperty();
            act.setMustInput(false);
        }
    }

    /**
     * Handles every field change. The branches below react by field name, but the net bonus row
     * and the final score at the end are recomputed after any change, whatever the field was.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (name.equals("jrx_applyorg")){
            // 仅编码为13的部门显示上级评分列
            DynamicObject applyorg = (DynamicObject) getModel().getValue("jrx_applyorg");
            // Clearing the department leaves the manager columns' visibility unchanged.
            if (applyorg!=null) {
                String number = applyorg.getString("number");
                if (StringUtils.isNotEmpty(number) && number.equals("13")) {
                    this.getView().setVisible(true, "jrx_works_manager", "jrx_action_manager", "jrx_other_manager");
                } else {
                    this.getView().setVisible(false, "jrx_works_manager", "jrx_action_manager", "jrx_other_manager");
                }
            }
        }
        //修改工作业绩、关键行为的表体
        if ("jrx_applyorg".equals(name) || "jrx_infrastructure".equals(name) || "jrx_networksecurity".equals(name)){
            // Changing the department or either nature code rebuilds both criteria tables. That
            // wipes all work and behaviour scores entered so far, and it also refreshes both
            // weight headings.
            tabEntry_works();
            tabEntry_action();
        }

        if ("jrx_usertested".equals(name)){
            DynamicObject user = (DynamicObject) getModel().getValue("jrx_usertested");
            if (user!=null){
                // Fetches the selected user's bos_user record by id to read its department rows.
                // As in afterCreateNewData, the last row decides department and position.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(user.get("id"), "bos_user");
                DynamicObjectCollection obj_dept = loadSingle.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : obj_dept) {
                    getModel().setValue("jrx_usertested", loadSingle);
                    DynamicObject Obj_dept = dynamicObject.getDynamicObject("dpt");
                    getModel().setValue("jrx_applyorg", Obj_dept);
                    getModel().setValue("jrx_position", dynamicObject.get("position"));
                }
            }
        }else if ("jrx_sdate".equals(name) || "jrx_edate".equals(name)){
            // Both date keys and the message that the end time must be later than the start time
            // are handed to the shared helper.
            CBDUtils.beginDateAndEndDateCompare(getModel(), getView(), "jrx_sdate", "jrx_edate", "结束时间必须大于开始时间");
        }else if (name.equals("jrx_works_headers") || "jrx_works_manager".equals(name)){
            // Range check for the head and manager work scores. changeSet[0] is taken as the
            // changed cell, and its row index selects the matching maximum in jrx_work_socores.
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                if (newValue!=null){
                    // The value is read through its text form with Integer.parseInt, so the text
                    // has to be a plain integer.
                    int newvalue = Integer.parseInt(newValue.toString());
                    // A negative entry is reset to 0 in the same column and row, and a
                    // notification says scores below the standard are not allowed.
                    if (newvalue<0){
                        if (name.equals("jrx_works_headers")){
                            getModel().setValue("jrx_works_headers",0,row);
                        }else if ("jrx_works_manager".equals(name)){
                            getModel().setValue("jrx_works_manager",0,row);
                        }
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_work_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        // An entry above the row maximum is reset to that maximum: with a maximum
                        // of 20, entering 25 leaves 20. A missing or zero maximum leaves manfen at
                        // 0, which turns the upper check off.
                        if (newvalue>manfen && manfen!=0){
                            if (name.equals("jrx_works_headers")){
                                getModel().setValue("jrx_works_headers",getModel().getValue("jrx_work_socores",row),row);
                            }else if ("jrx_works_manager".equals(name)){
                                getModel().setValue("jrx_works_manager",getModel().getValue("jrx_work_socores",row),row);
                            }
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }else if (name.equals("jrx_work_selfeva")){
            // Same 0-to-maximum bounds for the self-evaluation column of the work table, again
            // read from jrx_work_socores on the changed row.
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                if (newValue!=null){
                    int newvalue = Integer.parseInt(newValue.toString());
                    if (newvalue<0){
                        getModel().setValue("jrx_work_selfeva",0,row);
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_work_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        if (newvalue>manfen && manfen!=0){
                            getModel().setValue("jrx_work_selfeva",getModel().getValue("jrx_work_socores",row),row);
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }else if (name.equals("jrx_action_headers") || "jrx_action_manager".equals(name)){
            // Same clamping for the key-behaviour table, bounded by jrx_action_socores. For
            // example, a row with maximum 3 turns an entry of 5 into 3, and an entry of -1 into 0.
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                if (newValue!=null){
                    int newvalue = Integer.parseInt(newValue.toString());
                    if (newvalue<0){
                        if (name.equals("jrx_action_headers")){
                            getModel().setValue("jrx_action_headers",0,row);
                        }else if ("jrx_action_manager".equals(name)){
                            getModel().setValue("jrx_action_manager",0,row);
                        }
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_action_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        if (newvalue>manfen && manfen!=0){
                            if (name.equals("jrx_action_headers")){
                                getModel().setValue("jrx_action_headers",getModel().getValue("jrx_action_socores",row),row);
                            }else if ("jrx_action_manager".equals(name)){
                                getModel().setValue("jrx_action_manager",getModel().getValue("jrx_action_socores",row),row);
                            }
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }else if (name.equals("jrx_action_selfeva")){
            // Self-evaluation of the behaviour table gets the same bounds, with the row's
            // jrx_action_socores as the ceiling.
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                if (newValue!=null){
                    int newvalue = Integer.parseInt(newValue.toString());
                    if (newvalue<0){
                        getModel().setValue("jrx_action_selfeva",0,row);
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_action_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        if (newvalue>manfen && manfen!=0){
                            getModel().setValue("jrx_action_selfeva",getModel().getValue("jrx_action_socores",row),row);
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }else if (name.equals("jrx_other_selfeva")){
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                // Row 2 is skipped because it holds the computed net, which this method writes
                // itself further down. Row 0 caps at 5, so a bonus of 7 becomes 5; row 1 caps at
                // 100.
                if (newValue!=null && row!=2){
                    int newvalue = Integer.parseInt(newValue.toString());
                    if (newvalue<0){
                        getModel().setValue("jrx_other_selfeva",0,row);
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_other_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        if (newvalue>manfen && manfen!=0){
                            getModel().setValue("jrx_other_selfeva",getModel().getValue("jrx_other_socores",row),row);
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }else if (name.equals("jrx_other_headers") || "jrx_other_manager".equals(name)){
            if (changeSet.length>0){
                Object newValue = changeSet[0].getNewValue();
                int row = changeSet[0].getRowIndex();
                // Head and manager bonus/deduction scores follow the same rule. Row 2 is again
                // excluded, and rows 0 and 1 are capped at 5 and 100 respectively.
                if (newValue!=null && row!=2){
                    int newvalue = Integer.parseInt(newValue.toString());
                    if (newvalue<0){
                        if (name.equals("jrx_other_headers")){
                            getModel().setValue("jrx_other_headers",0,row);
                        }else if ("jrx_other_manager".equals(name)){
                            getModel().setValue("jrx_other_manager",0,row);
                        }
                        this.getView().showErrorNotification("不允许低于评分标准的分值");
                    }else {
                        Object manscoreobj = getModel().getValue("jrx_other_socores",row);
                        int manfen=0;
                        if (manscoreobj!=null){
                            manfen = Integer.parseInt(manscoreobj.toString());
                        }
                        if (newvalue>manfen && manfen!=0){
                            if (name.equals("jrx_other_headers")){
                                getModel().setValue("jrx_other_headers",getModel().getValue("jrx_other_socores",row),row);
                            }else if ("jrx_other_manager".equals(name)){
                                getModel().setValue("jrx_other_manager",getModel().getValue("jrx_other_socores",row),row);
                            }
                            this.getView().showErrorNotification("不允许超出评分标准的分值");
                        }
                    }
                }
            }
        }
        // 其它加/减分项实际得分（第三行）= 加分（第一行）- 减分（第二行）
        int jiafen_self=0;
        // For each column, row 2 is set to row 0 minus row 1, with empty cells counting as 0.
        // Example: a bonus of 3 and a deduction of 2 give a net of 1; an empty bonus and a
        // deduction of 4 give -4.
        int jiafen_header=0;
        int jiafen_manager=0;
        // Each value is checked for null and then cast straight to int, which relies on these
        // fields holding Integer values.
        Object value = getModel().getValue("jrx_other_selfeva", 0);
        if (value!=null){
            jiafen_self += (int) getModel().getValue("jrx_other_selfeva",0);
        }
        value = getModel().getValue("jrx_other_headers", 0);
        if (value!=null){
            jiafen_header +=(int) getModel().getValue("jrx_other_headers",0);
        }
        value = getModel().getValue("jrx_other_manager", 0);
        if (value!=null){
            jiafen_manager += (int)getModel().getValue("jrx_other_manager", 0);
        }

        value = getModel().getValue("jrx_other_selfeva", 1);
        if (value!=null){
            jiafen_self-=(int) getModel().getValue("jrx_other_selfeva",1);
        }
        value = getModel().getValue("jrx_other_headers", 1);
        if (value!=null){
            jiafen_header -= (int) getModel().getValue("jrx_other_headers", 1);
        }
        value = getModel().getValue("jrx_other_manager", 1);
        if (value!=null){
            jiafen_manager-=(int) getModel().getValue("jrx_other_manager", 1);
        }
        // All three columns are rewritten on every change, so row 2 always reflects the current
        // rows 0 and 1, even after an unrelated field changes.
        getModel().setValue("jrx_other_selfeva",jiafen_self,2);
        getModel().setValue("jrx_other_headers", jiafen_header,2);
        getModel().setValue("jrx_other_manager", jiafen_manager,2);



        /**
         * 部门最终得分： 工作业绩部门负责人评分合计 +关键行为数部门考评分合计+其他加减分项数部门考评实际得分
         */
        EntryGrid works = (EntryGrid)this.getView().getControl("jrx_works_entryentity");
        // The final score uses only the department head columns. It is the sum of
        // jrx_works_headers over the work grid, plus the sum of jrx_action_headers over the
        // behaviour grid, plus the head's net bonus. Example: 70 + 18 + 3 = 91.
        BigDecimal sumscore_head = works.getSum("jrx_works_headers");

        EntryGrid action = (EntryGrid)this.getView().getControl("jrx_action_entryentity");
        BigDecimal sumscore_head_action = action.getSum("jrx_action_headers");

        BigDecimal add = sumscore_head.add(sumscore_head_action).add(new BigDecimal(jiafen_header));
        getModel().setValue("jrx_lastscore2",add);

        // BigDecimal.compareTo returns -1, 0 or 1, so ==1 means strictly greater and !=-1 means
        // greater or equal. The bands are: above 95 gives 1.1 and 优秀, above 90 gives 1.05 and 良好,
        // 80 or more gives 1 and 合格, 70 or more gives 0.9 and 基本合格, anything else gives 0.8 and
        // 不合格. Exactly 95 lands in 良好, exactly 90 in 合格, and the example total 91 gets 1.05.
        if (add.compareTo(new BigDecimal(95))==1){
            getModel().setValue("jrx_coefficient",1.1);
            getModel().setValue("jrx_grade","优秀");
        }else  if (add.compareTo(new BigDecimal(90))==1){
            getModel().setValue("jrx_coefficient",1.05);
            getModel().setValue("jrx_grade","良好");
        }else if (add.compareTo(new BigDecimal(80))!=-1){
            getModel().setValue("jrx_coefficient",1);
            getModel().setValue("jrx_grade","合格");
        }else if (add.compareTo(new BigDecimal(70))!=-1){
            getModel().setValue("jrx_coefficient",0.9);
            getModel().setValue("jrx_grade","基本合格");
        }else {
            getModel().setValue("jrx_coefficient",0.8);
            getModel().setValue("jrx_grade","不合格");
        }

    }


}
