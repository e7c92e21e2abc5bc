/*
 * Runs the edit form of an authorization-commission application. The commission category
 * (jrx_warrantsort) controls which field holds the authorized person, the explanation text, and
 * the department and job fields, which are filled from user records. On save or submit, the form
 * checks that at least one of four approval flags is set. It then gives a new bill a daily serial
 * number, using a per-day counter record under a distributed lock. Attachment upload and leader
 * countersign open other forms, and closedCallBack writes their results back by action id "addatt"
 * or "user".
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

/**
 * @Description: 授权委托申请单
 */
public class AuthorizecommissionFormplugin extends AbstractFormPlugin {


    /**
     * Fires after the record is bound to the view. Category "B" shows the single-user field and
     * makes it required. Any other value, null included, shows the multi-select field and makes it
     * required instead. propertyChanged repeats this switch whenever the category is edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //按委托类别切换授权委托人字段的显示和必填
        Object warrantsort = this.getModel().getValue("jrx_warrantsort");
        if ("B".equals(warrantsort)) {
            this.getView().setVisible(true, new String[]{"jrx_authorizedperson"});
            this.getView().setVisible(false, new String[]{"jrx_authorizedpersons"});
            UserEdit plan = ((UserEdit) this.getView().getControl("jrx_authorizedperson"));
            plan.setMustInput(true);
            MulBasedataEdit plans = ((MulBasedataEdit) this.getView().getControl("jrx_authorizedpersons"));
            plans.setMustInput(false);
        } else {
            this.getView().setVisible(true, new String[]{"jrx_authorizedpersons"});
            this.getView().setVisible(false, new String[]{"jrx_authorizedperson"});
            UserEdit plan = ((UserEdit) this.getView().getControl("jrx_authorizedperson"));
            plan.setMustInput(false);
            MulBasedataEdit plans = ((MulBasedataEdit) this.getView().getControl("jrx_authorizedpersons"));
            plans.setMustInput(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // At creation, only category "B" gets the two-copy explanation text. The one-copy "A" text
        // is set only in propertyChanged.
        Object warrantsort = this.getModel().getValue("jrx_warrantsort");
        if (warrantsort != null) {
            if (warrantsort.equals("B")) {
                StringBuilder allMessage = new StringBuilder();
                allMessage.append("1.未经书面同意，被授权委托人无权就授权委托事项转委托他人。");
                allMessage.append("\r\n");
                allMessage.append("2.授权委托书涂改无效。");
                allMessage.append("\r\n");
                allMessage.append("3.本授权委托书一式两份，一份交申请人，一份由风险控制部编号归档。");
                this.getModel().setValue("jrx_explain", allMessage.toString());
            }
        }

        //获取拟定
        String id = Objects.toString(this.getView().getFormShowParameter().getCustomParam("id"), null);
        // Only set when the bidding list opened this form with a bidding id as its custom parameter "id".
        if (!Objects.equals(id, null)) {
            // A matching bidding record presets category "B", the area code, the authorized person
            // (its creator) and the counterpart unit (its client). Department and job then come
            // from the creator's user record. No match leaves the new bill untouched.
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject databid = QueryServiceHelper.queryOne("jrx_bidding", "creator,jrx_client", filter.toArray());
            if (databid != null) {
                this.getModel().setValue("jrx_warrantsort", "B");
                this.getModel().setValue("jrx_warrantarea", "06");
                this.getModel().setValue("jrx_authorizedperson", databid.get("creator"));
                this.getModel().setValue("jrx_counterpartunit", databid.get("jrx_client"));
                DynamicObject fullUser = BusinessDataServiceHelper.loadSingle(databid.get("creator"), "bos_user");
                DynamicObjectCollection deptEntry = fullUser.getDynamicObjectCollection("entryentity");
                // Only the first row of the user's entryentity is read. An empty entry sets both
                // department and job to null.
                DynamicObject dept = deptEntry.isEmpty() ? null : deptEntry.get(0).getDynamicObject("dpt");
                String position = deptEntry.isEmpty() ? null : deptEntry.get(0).getString("position");
                this.getModel().setValue("jrx_apdpt", dept == null ? null : dept.get("name"));
                this.getModel().setValue("jrx_apjob", position);
            }
        }
    }

    /**
     * The key checks below are separate if blocks, not one chain. jrx_authorizedpersons and
     * jrx_warrantsort each have two blocks, which run in the order written.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();//获取当前操作控件标识
        if ("jrx_noneed".equals(key)) {//不需要，全不
            // Ticking "not needed" clears the three approval flags. Unticking it leaves them as
            // they are, so the save check in beforeDoOperation decides the outcome.
            boolean noneedValue = (boolean) e.getChangeSet()[0].getNewValue();
            if (noneedValue) {
                this.getModel().setValue("jrx_director", false);
                this.getModel().setValue("jrx_committee", false);
                this.getModel().setValue("jrx_official", false);
            }
        } else if ("jrx_authorizedperson".equals(key)) {
            //授权委托人选择，自动赋值岗位和部门
            DynamicObject newUser = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the user (new value null) keeps the previous department and job.
            if (newUser != null) {
                DynamicObject fullUser = BusinessDataServiceHelper.loadSingle(newUser.getPkValue(), "bos_user");
                DynamicObjectCollection deptEntry = fullUser.getDynamicObjectCollection("entryentity");
                DynamicObject dept = deptEntry.isEmpty() ? null : deptEntry.get(0).getDynamicObject("dpt");
                String position = deptEntry.isEmpty() ? null : deptEntry.get(0).getString("position");
                this.getModel().setValue("jrx_apdpt", dept == null ? null : dept.get("name"));
                this.getModel().setValue("jrx_apjob", position);
            }
        }
        if("jrx_applyuser".equals(key)){
            // Changing the applicant blanks the phone, so no number is left over from the previous
            // applicant.
            this.getModel().setValue("jrx_phone",null);
        }

        if ("jrx_authorizedpersons".equals(key)) {
            //被授权人岗位赋值
            DynamicObjectCollection authorizedpersons = (DynamicObjectCollection) this.getModel().getValue("jrx_authorizedpersons");
            if(authorizedpersons!=null){
                String post = null;
                for (int i=0;i< authorizedpersons.size();i++) {
                    DynamicObject dynamicObject = authorizedpersons.get(i);
                    DynamicObject user = (DynamicObject) dynamicObject.get(1);
                    if(user.getString("jrx_post")!=null&&!"".equals(user.getString("jrx_post"))){
                        if(post==null){
                            post = user.getString("jrx_post");
                        }else{
                            post = post+";"+user.getString("jrx_post");
                        }
                    }
                }
                this.getModel().setValue("jrx_apjob",post);
            }
        }

        // Sets the explanation to the one-copy text for "A" or the two-copy text for "B". Any
        // other category leaves the current text in place.
        if ("jrx_warrantsort".equals(key)) {
            Object warrantsort = this.getModel().getValue("jrx_warrantsort");
            if ("A".equals(warrantsort)) {
                StringBuilder allMessage = new StringBuilder();
                allMessage.append("1.未经书面同意，被授权委托人无权就授权委托事项转委托他人。");
                allMessage.append("\r\n");
                allMessage.append("2.授权委托书涂改无效。");
                allMessage.append("\r\n");
                allMessage.append("3.本授权委托书一式一份，由风险控制部编号归档。");
                this.getModel().setValue("jrx_explain", allMessage.toString());
            }
            if ("B".equals(warrantsort)) {
                StringBuilder allMessage = new StringBuilder();
                allMessage.append("1.未经书面同意，被授权委托人无权就授权委托事项转委托他人。");
                allMessage.append("\r\n");
                allMessage.append("2.授权委托书涂改无效。");
                allMessage.append("\r\n");
                allMessage.append("3.本授权委托书一式两份，一份交申请人，一份由风险控制部编号归档。");
                this.getModel().setValue("jrx_explain", allMessage.toString());
            }
        }
        if("jrx_authorizedpersons".equals(key)){
            // Collects the first-row department name of each selected person into a set.
            // Duplicates collapse, and the joined order follows set iteration, not selection
            // order. For example, two people in department P and one in Q give "P,Q" or "Q,P".
            // People with no department row are skipped.
            HashSet<String> hashSet = new HashSet<>();
            StringBuilder DptStr = new StringBuilder();
            MulBasedataDynamicObjectCollection personInfo = (MulBasedataDynamicObjectCollection) this.getModel().getValue("jrx_authorizedpersons");
            if(personInfo.size() > 0){
                for(DynamicObject info:personInfo){
                    DynamicObject dynamicObject = info.getDynamicObject("fbasedataid");
                    DynamicObjectCollection dptCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (dptCollection.isEmpty()) {
                        continue;
                    }
                    DynamicObject dpt = dptCollection.get(0).getDynamicObject("dpt");
                    // 获取部门名称
                    String dptName = dpt.getString("name");
                    hashSet.add(dptName);
                }
                if(hashSet.size()>0){
                    for(String i:hashSet){
                        DptStr.append(i);
                        DptStr.append(",");
                    }
                }
                // Drops the trailing comma left by the loop. The string is empty only when no
                // chosen person has a department row, and the department is then cleared.
                String substring = DptStr.length() == 0 ? null : DptStr.substring(0, DptStr.length() - 1);
                this.getModel().setValue("jrx_apdpt",substring);
            }else{
                // An empty selection clears the department.
                this.getModel().setValue("jrx_apdpt",null);
            }
        }

        // Swapping the category swaps which person field is visible and required. It also clears
        // the now hidden field, plus the derived job and department, so no values from the other
        // mode remain.
        if ("jrx_warrantsort".equals(key)) {
            Object warrantsort = this.getModel().getValue("jrx_warrantsort");
            if ("B".equals(warrantsort)) {
                this.getView().setVisible(true, new String[]{"jrx_authorizedperson"});
                this.getView().setVisible(false, new String[]{"jrx_authorizedpersons"});
                UserEdit plan = ((UserEdit) this.getView().getControl("jrx_authorizedperson"));
                plan.setMustInput(true);
                MulBasedataEdit plans = ((MulBasedataEdit) this.getView().getControl("jrx_authorizedpersons"));
                plans.setMustInput(false);
                this.getModel().setValue("jrx_authorizedpersons",null);
                this.getModel().setValue("jrx_apjob",null);
                this.getModel().setValue("jrx_apdpt",null);
                this.getModel().setValue("jrx_apdpt",null);
            } else {
                this.getView().setVisible(true, new String[]{"jrx_authorizedpersons"});
                this.getView().setVisible(false, new String[]{"jrx_authorizedperson"});
                UserEdit plan = ((UserEdit) this.getView().getControl("jrx_authorizedperson"));
                plan.setMustInput(false);
                MulBasedataEdit plans = ((MulBasedataEdit) this.getView().getControl("jrx_authorizedpersons"));
                plans.setMustInput(true);
                this.getModel().setValue("jrx_authorizedperson",null);
                this.getModel().setValue("jrx_apjob",null);
                this.getModel().setValue("jrx_apdpt",null);
            }
        }


        // Acts only when the form was opened with custom parameter "legal" set to "legal". Outside
        // that mode, the countersign flag changes nothing here.
        if ("jrx_leadersign".equals(key)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object legal = parameter.getCustomParam("legal");
            if ("legal".equals(legal)) {
                boolean leadersign = (boolean) this.getModel().getValue("jrx_leadersign");
                if (leadersign) {
                    // Finds the workflow model by its process key, then the person participants
                    // configured for the countersign task in that model. If the model is missing,
                    // nothing happens.
                    QFilter filterwf = new QFilter("key", "=", "Proc_jrx_authorizecommission_audit_1");
                    DynamicObject model = QueryServiceHelper.queryOne("wf_model", "id", filterwf.toArray());
                    if (model != null) {
                        QFilter filters = new QFilter("activityname", "=", "相关公司领导会签");
                        filters.and("property", "=", "allowlistor");
                        filters.and("type", "=", "person");
                        filters.and("taskactivityid", "=", "Proc_jrx_authorizecommission_audit_1_YunzhijiaTask11");
                        filters.and("modelid", "=", model.get("id"));
                        DynamicObjectCollection participantmodel = QueryServiceHelper.query("wf_participantmodel", "activityname,property,value", filters.toArray());
                        List<String> lists = new ArrayList<>();
                        for (DynamicObject par : participantmodel) {
                            String value = par.getString("value");
                            // Each participant value holds comma-separated user ids, so "1,2" adds
                            // "1" and "2". Repeated ids stay in the list, which only feeds the
                            // "in" filter.
                            String[] split = value.split(",");
                            for (String sp : split) {
                                lists.add(sp);
                            }
                        }
                        // With no configured participant, only a notification is shown, and
                        // jrx_departmentspeople keeps its previous value.
                        if (lists.size() == 0) {
                            this.getView().showSuccessNotification("尚未配置参与人!");
                            return;
                        }
                        // Opens a user list limited to the configured ids, in a 1000 by 600
                        // window. The rows chosen there arrive in closedCallBack under action id
                        // "user".
                        ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bos_user", true, 0, true);
                        StyleCss styleCss = new StyleCss();
                        styleCss.setWidth("1000");
                        styleCss.setHeight("600");
                        createShowListForm.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
                        createShowListForm.getOpenStyle().setInlineStyleCss(styleCss);
                        createShowListForm.setCaption("选择相关部门领导审批人员");
                        createShowListForm.setCloseCallBack(new CloseCallBack(this, "user"));
                        createShowListForm.setFormId("bos_listf7");
                        this.getView().showForm(createShowListForm);
                    }
                } else {
                    // Unticking the countersign flag clears the chosen leaders.
                    this.getModel().setValue("jrx_departmentspeople", null);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            boolean jrx_noneed = (boolean) this.getModel().getValue("jrx_noneed");
            boolean jrx_director = (boolean) this.getModel().getValue("jrx_director");
            boolean jrx_committee = (boolean) this.getModel().getValue("jrx_committee");
            boolean jrx_official = (boolean) this.getModel().getValue("jrx_official");
            // At least one of the four flags must be true. For example, all four false blocks both
            // save and submit.
            if (!jrx_noneed && !jrx_director && !jrx_committee && !jrx_official) {
                String errorMessage = new String("【需要董事会】" + "\r\n" + "【需要党委会】" + "\r\n" + "【需要办公会】" + "\r\n" + "【不需要】字段不能都为否，不允许保存、提交");
                throw new KDBizException(errorMessage);
            }

            //开始生成生成流水号
            String billno = this.getModel().getValue("billno") == null ? "" :
                    this.getModel().getValue("billno").toString();
            // Only a bill without a number gets one, so saving again keeps the existing number.
            if ("".equals(billno)) {
                Date nowDate = new Date();
                //生成年月日
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                String dateStr = format.format(nowDate);
                QFilter filterQuery = new QFilter("jrx_nowdatetxt", "=", dateStr);
                // The lock is named per day. Concurrent saves on the same day therefore run the
                // read, increment and save of the counter one at a time, so two bills never read
                // the same value. The finally block releases it even when an exception is thrown,
                // including the limit one.
                DLock lock = DLock.create("jrx_authorizecommisnodata_" + dateStr);
                lock.lock();
                try {
                DynamicObject noData = BusinessDataServiceHelper.loadSingle("jrx_authorizecommisnodata", "id,value", new QFilter[]{filterQuery});
                // The first bill of the day creates the counter with value "1" and receives number
                // -001.
                if (noData == null) {//查询结果为空
                    //当天尚无流水号记录，新建一条
                    DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("jrx_authorizecommisnodata");
                    newData.set("value", "1");
                    newData.set("jrx_nowdatetxt", dateStr);
                    newData.set("createtime", nowDate);
                    int num = 1;//流水号递增数字
                    StringBuilder billnoNew = new StringBuilder("SQWTS");
                    billnoNew.append("-").append(dateStr).append("-");
                    //递增数字格式化输出
                    billnoNew.append(String.format("%03d", num));
                    this.getModel().setValue("billno", billnoNew);
                    //保存流水号记录
                    SaveServiceHelper.save(new DynamicObject[]{newData});
                } else {
                    //流水号递增
                    String value = noData.getString("value");
                    // The stored text is compared with "999", so one day allows numbers 001
                    // through 999. The next save that day fails with this message.
                    if ("999".equals(value)) {
                        throw new KDBizException("流水号已到最大号，请联系管理员！");
                    }
                    int num = Integer.parseInt(value);
                    num++;
                    noData.set("value", num);
                    //利用递增的数字，重新组装流水号
                    StringBuilder billnoNew = new StringBuilder("SQWTS");
                    billnoNew.append("-").append(dateStr).append("-");
                    billnoNew.append(String.format("%03d", num));
                    this.getModel().setValue("billno", billnoNew);
                    //直接修改数据
                    SaveServiceHelper.save(new DynamicObject[]{noData});
                }
                } finally {
                    lock.unlock();
                }
            }
        } else if ("attupload".equals(key)) {
            //附件上传
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if (pkValue == 0) {
                args.setCancel(true);
                this.getView().showErrorNotification("请先保存单据！");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the upload form modally. Its result comes back to closedCallBack with action
            // id "addatt".
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("jrx_attuploadaccredit");
            showParameter.setCloseCallBack(new CloseCallBack(this, "addatt"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The upload form returns a map with "choice", which selects the target panel, and "att",
        // a list of attachment maps with url and name.
        if (StringUtils.equals("addatt", e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object choice = returnData.get("choice");


                List<Map<String, Object>> att = (List<Map<String, Object>>) returnData.get("att");
                for (Map<String, Object> map : att) {
                    String url = (String) map.get("url");
                    String name = (String) map.get("name");
                    // Files still held in the temporary file cache are copied to permanent
                    // attachment storage, and the map's url is replaced by the stored path. Every
                    // entry is stamped with the current user and the time in epoch milliseconds.
                    if (url.contains("configKey=redis.serversForCache&id=tempfile")) {
                        url = uploadTempfile(url, name);
                        map.put("url", url);
                    }
                    map.put("creator", UserServiceHelper.getCurrentUserId());
                    map.put("modifytime", new Date().getTime());
                }

                Object pkValue = this.getModel().getDataEntity().getPkValue();

                // Choice "A" uploads to the main attachment panel and choice "B" to
                // jrx_attachmentpanelap. Any other choice uploads nothing, although temporary
                // files were already stored.
                if ("A".equals(choice)) {
                    AttachmentServiceHelper.upload("jrx_authorizecommission", pkValue, "attachmentpanel", att);
                    this.getView().updateView();
                } else if ("B".equals(choice)) {
                    AttachmentServiceHelper.upload("jrx_authorizecommission", pkValue, "jrx_attachmentpanelap", att);
                    this.getView().updateView();
                }
            }
        } else if (StringUtils.equals("user", e.getActionId())) {
            // Each selected row's user is loaded and its id collected. The array of ids then
            // becomes the multi-value jrx_departmentspeople. A null return, as when the list is
            // closed without confirming, clears the field.
            ListSelectedRowCollection select = (ListSelectedRowCollection) e.getReturnData();
            if (select != null) {
                List<String> list = new ArrayList<>();
                for (ListSelectedRow listRow : select) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingle(listRow.getPrimaryKeyValue(), "bos_user");
                    list.add(user.getString("id"));
                }
                this.getModel().setValue("jrx_departmentspeople", list.toArray());
            } else {
                this.getModel().setValue("jrx_departmentspeople", null);
            }
        }

    }

    /**
     * Reads the cached temporary file as a stream and builds an attachment path from tenant id,
     * account id, a 32-character random hex id (a UUID with dashes removed) and the file name. It
     * uploads the stream under that path and returns the value the file service gives back. The
     * stream is closed in finally, and close errors are ignored.
     */
    private String uploadTempfile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        try {

        FileService service = FileServiceFactory.getAttachmentFileService();
        FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-", "");

        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);

        FileItem fileItem = new FileItem(name, pathParam, in);
        return service.upload(fileItem);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * A standalone entry point that prints the message the save check throws. None of the form's
     * handlers call it.
     */
    public static void main(String[] args) {
        String errorMessage = new String("【需要董事会】" + "\r\n" + "【需要党委会】" + "\r\n" + "【需要办公会】" + "\r\n" + "【不需要】字段不能都为否，不允许保存、提交");
        System.out.println(errorMessage);
    }
}
