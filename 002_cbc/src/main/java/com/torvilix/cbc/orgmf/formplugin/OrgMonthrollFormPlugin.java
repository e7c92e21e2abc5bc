/*
 * Drives a report form: it fills header fields, limits the report org picker, pulls projects into
 * detail grids and rebuilds summary grids. On new data the user's main org fills org, and
 * company() climbs the org tree to set jrx_corporation, which beforeF7Select then uses to limit
 * jrx_reportorg. The introduce and nointroduce operations load class A projects of jrx_reportorg
 * into jrx_entryentitya (with a contract) or jrx_entryentityb (without), then contracted() adds
 * budget income and cost per row. Save and submit group the grids by project ascription into three
 * summary grids, the last built by rollentry(). All state lives in the form's data model.
 */
package com.torvilix.cbc.orgmf.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Registers itself as the before-F7 listener of jrx_reportorg, so beforeF7Select below is the hook
 * the framework calls for that field. The class holds no fields: every method reads and writes the
 * form's data model, so the methods meet only through model values such as org, jrx_corporation,
 * jrx_reportorg and the entry grids.
 */
public class OrgMonthrollFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // After a user picks an org in the org picker, the lambda reruns company() so
        // jrx_corporation follows the new org, then updateView pushes the changed model values to
        // the client. Without this the corporation would keep the value derived from the org set
        // when the bill was created.
        BasedataEdit createorg = (BasedataEdit) this.getControl("org");
        createorg.addAfterF7SelectListener(event -> {
            this.company();
            this.getView().updateView();
        });
        // Only jrx_reportorg gets this listener, so beforeF7Select is reached only for that field;
        // the name check there is a second guard.
        BasedataEdit membername = (BasedataEdit) this.getControl("jrx_reportorg");
        membername.addBeforeF7SelectListener(this);

    }

    /**
     * 新增数据，通过组织,一直向上寻找集团
     */
    private void company() {
        // afterCreateNewData sets org before calling here, and the org F7 listener calls here after
        // a selection. With no org, or no company above it, the corporation stays as it is.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // key is the id whose direct superior is asked for next; each pass of the loop moves it
        // one level up.
        Long key = (Long) org.getPkValue();
        //如果不是集团，则逐级向上查找（最多10级）
        if (!org.getDynamicObject("orgpattern").getString("id").equals("1")) {
            // Each pass writes the superior into jrx_corporation before checking it. Example: org
            // A (pattern 2) has superior B (pattern 3), whose superior C has pattern "1": pass one
            // writes B and moves key to B, pass two writes C and breaks. If ten passes end without
            // reaching a pattern "1" org, the field keeps the tenth superior written.
            for (int i = 0; i < 10; i++) {
                // The service takes a list of ids and answers with a map from each id to its
                // direct superior, so a one-element list is built for the current key on every
                // pass.
                List<Long> orgIds = new ArrayList<Long>();
                orgIds.add(key);
                // 获取组织服务
                IOrgService orgService = ServiceFactory.getService(IOrgService.class);
                //传递 混合模式的id
                Map<Long, Long> orgParentMap = orgService.getDirectSuperiorOrg("01",orgIds);
                // Only the superior's id is written; the read-back below gets the field's
                // DynamicObject so its orgpattern can be checked. When the map has no entry for
                // key, null is written here.
                this.getModel().setValue("jrx_corporation", orgParentMap.get(key));
                this.getView().updateView();
                DynamicObject com = (DynamicObject) this.getModel().getValue("jrx_corporation");
                // A missing superior ends the method with jrx_corporation holding whatever the
                // write above left, so no corporation is found for this org.
                if (com == null) {
                    return;
                }
                // The same pattern test used for the starting org is applied to each superior; a
                // match ends the climb.
                if (com.getDynamicObject("orgpattern").getString("id").equals("1")) {
                    this.getModel().setValue("jrx_corporation", com);
                    break;
                } else {
                    // Not the corporation yet: the next pass asks for this superior's own
                    // superior.
                    key = (Long) com.getPkValue();
                }
            }

        } else {
            // The picked org is itself of pattern "1", so it is its own corporation and no service
            // call is made.
            this.getModel().setValue("jrx_corporation", org);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of jrx_user is handled; every other property change goes no further than
        // the base class.
        String name = e.getProperty().getName();
        //如果修改填报人，则带出填报部门
        if ("jrx_user".equals(name)) {
            // Refreshes jrx_informantorg from the newly chosen user. Clearing jrx_user leaves the
            // department name as it was, because useUserGetDept acts only on a non-null user.
            useUserGetDept();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 当前用户id
        String userID = RequestContext.get().getUserId();
        long detpID = UserServiceHelper.getUserMainOrgId(Long.valueOf(userID));
        // org is set from a bare id; company(), called last, reads it back as a DynamicObject, so
        // this write must come before that call.
        this.getModel().setValue("org", detpID);
        // jrx_user is not written in this method, so a department name appears only when jrx_user
        // already holds a value as new data is created.
        useUserGetDept();
        company();
    }

    private void useUserGetDept() {
        DynamicObject user = (DynamicObject)this.getModel().getValue("jrx_user");
        //填报人
        if (user != null) {
            // The field's object is reloaded in full by primary key and entity type name so its
            // entryentity collection can be read; this costs one data load per call.
            DynamicObject fullUser = BusinessDataServiceHelper.loadSingle(user.getPkValue(), user.getDynamicObjectType().getName());
            // A user with no row in entryentity leaves the department name empty.
            DynamicObjectCollection entryentity = fullUser.getDynamicObjectCollection("entryentity");
            //用户第一个部门为主部门
            DynamicObject dept = entryentity.isEmpty() ? null : entryentity.get(0).getDynamicObject("dpt");
            // The department's name text is stored, not the department object; when there is no
            // first department, null clears the field.
            this.getModel().setValue("jrx_informantorg", dept == null ? null : dept.getString("name"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //操作完成以后
        String key = e.getOperateKey();
        if (key.equals("introduce")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentitya");
            // Rows without a project are removed first. Walking from the last index down keeps the
            // indexes still to be visited valid: with rows 0 to 3 where rows 1 and 2 are empty,
            // deleting 2 then 1 skips nothing, whereas walking upward would shift row 2 into index
            // 1 after deleting 1 and never test it.
            for (int i = entryEntity.size() - 1; i >= 0; i--) {
                if (entryEntity.get(i).get("jrx_projectnumber") == null) {
                    this.getModel().deleteEntryRow("jrx_entryentitya", i);
                }
            }
            // beforeDoOperation cancels introduce when jrx_reportorg is empty, so here the field
            // is expected to hold an org.
            DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_reportorg");//获取组织
            QFilter filter = new QFilter("jrx_org.id", "=", org.getPkValue());
            filter.and("jrx_class", "=", "A");//A项目
            // Selects the class A projects owned by the report org, reading only id, number and
            // name.
            DynamicObjectCollection collection = QueryServiceHelper.query("jrx_projectinfo", "id,number,name", filter.toArray());
            for (DynamicObject dynamicObject : collection) {
                QFilter contractinfo = new QFilter("jrx_projectno.number", "=", dynamicObject.get("number"));
                // One contract is looked up per project by project number. A null result means the
                // project has no contract, and this branch skips it; the nointroduce branch
                // handles exactly those projects.
                DynamicObject query = QueryServiceHelper.queryOne("jrx_contractinfo", "id,number,name,jrx_projectno,jrx_projectno.number,jrx_signdate,jrx_cstax", contractinfo.toArray());
                DynamicObjectCollection contracttax = null;
                //找到合同时
                if (query != null) {
                    //合同税额
                    if (query.get("number")!= null){
                        QFilter infonumber = new QFilter("number", "=", query.get("number"));
                        // The contract is queried again by its number, this time for its tax
                        // entries. The dotted names flatten the rows, so the result holds one row
                        // per tax entry with the rate name aliased jrx_taxrate and the tax sum
                        // aliased jrx_sumtax.
                        contracttax = QueryServiceHelper.query("jrx_contractinfo", "jrx_contracttax.jrx_taxrate.name as jrx_taxrate,jrx_contracttax.jrx_sumtax as jrx_sumtax", infonumber.toArray());
                    }

                    // is stays true unless a row already in the grid carries this contract's
                    // project.
                    boolean is = true;
                    // The view is refreshed and the grid reread on every project, so rows added
                    // for earlier projects in this same loop take part in the duplicate check.
                    this.getView().updateView();
                    //已介入集合
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("jrx_entryentitya");
                    //查找已介入中的【项目编号】是否相同，有则不创建
                    for (DynamicObject ent : entry) {
                        // The contract's jrx_projectno is compared with each row's project id, so
                        // a project already in the grid, whether kept from before or added earlier
                        // in this loop, gets no second row.
                        if (query.get("jrx_projectno").equals(ent.get("jrx_projectnumber.id"))) {
                            is = false;
                            break;
                        }
                    }
                    //如果集合中没有相同的项目，则创建数据
                    if (is) {
                        // row is the index of the new row; every following setValue writes into
                        // it.
                        int row = this.getModel().createNewEntryRow("jrx_entryentitya");
                        //判断合同时间，填写时间、是否为当年时间
                        Date date = query.getDate("jrx_signdate");
                        if (date != null) {
                            // The same sign date goes into both the year and the month field; a
                            // contract without a sign date leaves both empty and falls to the zero
                            // amount below.
                            this.getModel().setValue("jrx_contractyear", date, row);
                            this.getModel().setValue("jrx_contractmonth", date, row);
                        }
                        if (date != null) {
                            // Today and the sign date are both formatted with the shared
                            // CBDUtils.sDate and compared as text, so the contract amount counts
                            // as this year's only when the two formatted strings are equal; the
                            // outcome depends on which date parts that formatter's pattern keeps.
                            SimpleDateFormat sDate = CBDUtils.sDate;
                            Date newdate = new Date();
                            String n = sDate.format(newdate);
                            String l = sDate.format(date);
                            //当年合同年份 与当前年份一致，'本年度合同金额'
                            if (n.equals(l)) {
                                // Matching dates put the contract's jrx_cstax into
                                // jrx_yescontractamount; a mismatch or a missing sign date writes
                                // zero instead.
                                this.getModel().setValue("jrx_yescontractamount", query.getBigDecimal("jrx_cstax"), row);
                            } else {
                                this.getModel().setValue("jrx_yescontractamount", new BigDecimal(BigInteger.ZERO), row);
                            }
                        } else {
                            this.getModel().setValue("jrx_yescontractamount", new BigDecimal(BigInteger.ZERO), row);
                        }
                        //合同税率
                        String tax = null;
                        // The tax rate names are joined with commas in the order the query
                        // returned them. Example: two tax rows named r1 and r2 give "r1,r2"; one
                        // row gives "r1"; no rows leave tax null, which clears jrx_taxrates.
                        for (DynamicObject contra : contracttax) {
                            if (tax == null) {
                                tax = contra.getString("jrx_taxrate");
                            } else {
                                tax = tax + "," + contra.getString("jrx_taxrate");
                            }
                        }
                        this.getModel().setValue("jrx_taxrates", tax, row);

                        //合同含税金额/弹框字段
                        BigDecimal amt = new BigDecimal(BigInteger.ZERO);
                        // jrx_contractamt is the sum of jrx_sumtax over the same tax rows,
                        // starting from zero. Example: tax sums 100 and 50 give 150; no tax rows
                        // give zero.
                        for (DynamicObject contra : contracttax) {
                            amt = amt.add(contra.getBigDecimal("jrx_sumtax"));
                        }
                        this.getModel().setValue("jrx_contractamt", amt, row);
                        // Contract number and name are copied from the contract that queryOne
                        // found for this project.
                        this.getModel().setValue("jrx_contractno", query.get("number"), row);
                        this.getModel().setValue("jrx_contractname", query.get("name"), row);
                        // The project id written here is what the duplicate check reads through
                        // jrx_projectnumber.id on later passes and what contracted() reads through
                        // jrx_projectnumber.
                        this.getModel().setValue("jrx_projectnumber", query.get("jrx_projectno"), row);

                        //调用申请表
                        QFilter invoiceapply = new QFilter("jrx_projectnumbers", "=", query.get("jrx_projectno.number"));
                        // Invoice applications are matched on both the project number and the
                        // contract number, so applications for another contract of the same
                        // project are not counted.
                        invoiceapply.and("jrx_contractnubers", "=", query.get("number"));
                        // The dotted field flattens each application into one row per entry line,
                        // each with its application date and amount.
                        DynamicObjectCollection objectCollection = QueryServiceHelper.query("jrx_invoiceapply", "jrx_applicationdate,jrx_entryentity.jrx_moneys as jrx_moneys", invoiceapply.toArray());
                        // With no matching application lines, jrx_yearinvoiceamt and
                        // jrx_yesrevenue are not written and keep the new row's initial values.
                        if (objectCollection.size() > 0) {
                            BigDecimal moneys = new BigDecimal(BigInteger.ZERO);

                            BigDecimal newmoneys = new BigDecimal(BigInteger.ZERO);//本年开票金额
                            Date newdate = new Date();
                            for (DynamicObject inv : objectCollection) {
                                // moneys sums every line; newmoneys adds only lines whose
                                // application date formats to the same text as today. Example:
                                // lines of 30 (matching) and 20 (other date) give 50 and 30. A
                                // line with no date counts in moneys only.
                                moneys = moneys.add(inv.getBigDecimal("jrx_moneys"));
                                Date applicat = inv.getDate("jrx_applicationdate");
                                if (applicat != null) {
                                    SimpleDateFormat sDate = CBDUtils.sDate;
                                    String n = sDate.format(newdate);
                                    String l = sDate.format(applicat);
                                    if (n.equals(l)) {
                                        newmoneys = newmoneys.add(inv.getBigDecimal("jrx_moneys"));
                                    }
                                }
                            }
                            // The total goes to jrx_yearinvoiceamt and the part with a matching
                            // date to jrx_yesrevenue.
                            this.getModel().setValue("jrx_yearinvoiceamt", moneys, row);
                            this.getModel().setValue("jrx_yesrevenue", newmoneys, row);
                        }
                    }
                }
                // Runs once per project inside the loop and recomputes income and cost for every
                // row of the grid each time; the values that remain are those of the last pass,
                // which covers all rows added by then.
                contracted("jrx_entryentitya", "jrx_projectnumber");
            }
        } else if (key.equals("nointroduce")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentityb");
            // Same backward deletion as for the first grid, here for rows with no jrx_peojectno.
            for (int i = entryEntity.size() - 1; i >= 0; i--) {
                if (entryEntity.get(i).get("jrx_peojectno") == null) {
                    this.getModel().deleteEntryRow("jrx_entryentityb", i);
                }
            }
            // Refreshes the view after the deletions and before the report org is read.
            this.getView().updateView();
            DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_reportorg");//获取组织
            QFilter filter = new QFilter("jrx_org.id", "=", org.getPkValue());
            filter.and("jrx_class", "=", "A");//A项目
            // Same project selection as the introduce branch: class A projects of the report org.
            DynamicObjectCollection collection = QueryServiceHelper.query("jrx_projectinfo", "id,number,name", filter.toArray());
            for (DynamicObject dynamicObject : collection) {
                QFilter contractinfo = new QFilter("jrx_projectno.number", "=", dynamicObject.get("number"));
                // The selected fields serve only the null test; a project is added to this grid
                // only when queryOne finds no contract for it.
                DynamicObject query = QueryServiceHelper.queryOne("jrx_contractinfo", "number,name,jrx_projectno,jrx_projectno.number,jrx_signdate,jrx_cstax", contractinfo.toArray());
                if (query == null) {//没有找到合同
                    boolean is = true;
                    this.getView().updateView();
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("jrx_entryentityb");
                    //查找未介入中的【项目编号】是否相同，有则不创建
                    for (DynamicObject ent : entry) {
                        // The project id from the project query is compared with each row's
                        // project id, so a project already in the grid is not added again.
                        if (dynamicObject.get("id").equals(ent.get("jrx_peojectno.id"))) {
                            is = false;
                            break;
                        }
                    }
                    //如果集合中没有相同的项目，则创建数据
                    if (is) {
                        int row = this.getModel().createNewEntryRow("jrx_entryentityb");
                        // Only the project is filled; all other fields of the new row are left as
                        // created, and contracted() then fills jrx_noincome and jrx_nocost.
                        this.getModel().setValue("jrx_peojectno", dynamicObject.get("id"), row);
                    }
                }
                // As in the introduce branch, every row is recomputed once per project.
                contracted("jrx_entryentityb", "jrx_peojectno");
            }

        }
    }

    /**
     * 根据项目计算成本
     * 收入 科目编码为01  非委外成本：06差旅费、10职工薪酬、13其他业务支出
     * entryentity 集合名称    number  项目编号字段名称
     */
    public void contracted(String entryentity, String number) {
        // entryentity names the grid and number the project field of its rows, so one method
        // serves both grid A and grid B.
        DynamicObjectCollection conts = this.getModel().getEntryEntity(entryentity);
        // row follows con's position in the collection and is used as the model row index, so both
        // must keep the same order.
        int row = 0;
        for (DynamicObject con : conts) {
            // Each row must have a project: the deletions in afterDoOperation remove rows without
            // one before this runs. The project's number is matched against jrx_projectno of the
            // project approvals.
            QFilter filter = new QFilter("jrx_projectno", "=", con.getDynamicObject(number).get("number"));
            // Only approvals flagged jrx_newest take part.
            filter.and("jrx_newest", "=", true);//最新
            String field="jrx_projectbudget,jrx_subject,jrx_total";
            // Every matching approval is loaded with its budget entries, and all of them add into
            // the same two totals.
            DynamicObject[] pros = BusinessDataServiceHelper.load("jrx_projectapproval", field, filter.toArray());
            //收入
            BigDecimal income = new BigDecimal(BigInteger.ZERO);
            //非委外成本
            BigDecimal cost = new BigDecimal(BigInteger.ZERO);
            for (DynamicObject pro : pros) {
                DynamicObjectCollection budget = pro.getDynamicObjectCollection("jrx_projectbudget");
                for (DynamicObject bud : budget) {
                    //判断是否科目为空
                    if (bud.get("jrx_subject") != null) {
                        // Subject number 01 adds to income; 06, 10 and 13 add to cost; other
                        // numbers are ignored. Example: budget rows 01:100, 06:20, 10:30 and 02:5
                        // give income 100 and cost 50.
                        if (bud.get("jrx_subject.number").equals("01")) {
                            income = income.add(bud.getBigDecimal("jrx_total"));
                        }
                        if (bud.get("jrx_subject.number").equals("06") || bud.get("jrx_subject.number").equals("10") ||
                                bud.get("jrx_subject.number").equals("13")) {
                            cost = cost.add(bud.getBigDecimal("jrx_total"));
                        }
                    }
                }
            }

            // Grid A receives the sums in jrx_yesincome and jrx_yescost; any other grid name
            // writes jrx_noincome and jrx_nocost.
            if (entryentity.equals("jrx_entryentitya")) {
                this.getModel().setValue("jrx_yesincome", income, row);
                this.getModel().setValue("jrx_yescost", cost, row);
            } else {
                this.getModel().setValue("jrx_noincome", income, row);
                this.getModel().setValue("jrx_nocost", cost, row);
            }

            // Advances to the next model row together with the next collection element.
            row++;
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event's source is cast to FormOperate to read the operation key.
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        // The two fetching operations need a report org, because afterDoOperation reads it for
        // both keys; setCancel stops the operation when it is empty and the user sees the error
        // notification.
        if (key.equals("introduce") || key.equals("nointroduce")) {
            //汇报部门
            DynamicObject reporg = (DynamicObject) this.getModel().getValue("jrx_reportorg");
            if (reporg == null) {
                this.getView().showErrorNotification("当前汇报部门为空！");
                e.setCancel(true);
            }
        } else if (key.equals("save") || key.equals("submit")) {


            // On save or submit, jrx_advconapcount is rebuilt from grid A: one summary row per
            // project ascription, holding the sums of the N1 to N4 amounts of the grid A rows
            // sharing that ascription.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("jrx_entryentitya");
            // The summary grid is cleared first, so each save starts from empty and totals from an
            // earlier save are not added twice.
            this.getModel().deleteEntryData("jrx_advconapcount");
            //根據項目歸屬字段
            for (DynamicObject entry : entryEntity) {
                //判断字段是否存在
                DynamicObjectCollection advconapcount = this.getModel().getEntryEntity("jrx_advconapcount");

                // The summary grid is reread for each entry so rows created for earlier entries
                // are found.
                boolean is = true;
                // i counts summary rows passed. On a match the loop breaks before i++, so i is the
                // matched row's index; with no match i ends at the row count and is not used.
                // Example: summary ascriptions [X, Y] and an entry with Y break with i = 1.
                int i = 0;
                for (DynamicObject adv : advconapcount) {
                    // A null ascription on either side never matches, so each entry whose project
                    // has no ascription gets a summary row of its own.
                    if (entry.get("jrx_projectnumber.jrx_ascription.id") != null && adv.get("jrx_ascription.id") != null) {
                        if (entry.get("jrx_projectnumber.jrx_ascription.id").equals(adv.get("jrx_ascription.id"))) {
                            is = false;
                            break;
                        }
                    }
                    i++;
                }
                if (is) {
                    // A first-seen ascription gets a new row seeded with this entry's amounts.
                    int row = this.getModel().createNewEntryRow("jrx_advconapcount");
                    this.getModel().setValue("jrx_ascription", entry.get("jrx_projectnumber.jrx_ascription.id"), row);
                    this.getModel().setValue("jrx_n1countsign", entry.getBigDecimal("jrx_n1contractamt"), row);
                    this.getModel().setValue("jrx_n1countincome", entry.getBigDecimal("jrx_n1incomeamt"), row);
                    this.getModel().setValue("jrx_n1countreturned", entry.getBigDecimal("jrx_n1backamt"), row);
                    this.getModel().setValue("jrx_n2countsign", entry.getBigDecimal("jrx_n2contractamt"), row);
                    this.getModel().setValue("jrx_n2countincome", entry.getBigDecimal("jrx_n2incomeamt"), row);
                    this.getModel().setValue("jrx_n2countreturned", entry.getBigDecimal("jrx_n2backamt"), row);
                    this.getModel().setValue("jrx_n3countsign", entry.getBigDecimal("jrx_n3contractamt"), row);
                    this.getModel().setValue("jrx_n3countincome", entry.getBigDecimal("jrx_n3incomeamt"), row);
                    this.getModel().setValue("jrx_n3countreturned", entry.getBigDecimal("jrx_n3backamt"), row);
                    this.getModel().setValue("jrx_n4countsign", entry.getBigDecimal("jrx_n4contractamt"), row);
                    this.getModel().setValue("jrx_n4countincome", entry.getBigDecimal("jrx_n4incomeamt"), row);
                    this.getModel().setValue("jrx_n4countreturned", entry.getBigDecimal("jrx_n4backamt"), row);
                    this.getView().updateView();
                } else {
                    // A repeat ascription adds this entry's amounts onto the stored row i.
                    // Example: stored jrx_n1countsign 100 and entry jrx_n1contractamt 40 give 140.
                    BigDecimal n1countsign = (BigDecimal) this.getModel().getValue("jrx_n1countsign", i);
                    BigDecimal n1countincome = (BigDecimal) this.getModel().getValue("jrx_n1countincome", i);
                    BigDecimal n1countreturned = (BigDecimal) this.getModel().getValue("jrx_n1countreturned", i);
                    BigDecimal n2countsign = (BigDecimal) this.getModel().getValue("jrx_n2countsign", i);
                    BigDecimal n2countincome = (BigDecimal) this.getModel().getValue("jrx_n2countincome", i);
                    BigDecimal n2countreturned = (BigDecimal) this.getModel().getValue("jrx_n2countreturned", i);
                    BigDecimal n3countsign = (BigDecimal) this.getModel().getValue("jrx_n3countsign", i);
                    BigDecimal n3countincome = (BigDecimal) this.getModel().getValue("jrx_n3countincome", i);
                    BigDecimal n3countreturned = (BigDecimal) this.getModel().getValue("jrx_n3countreturned", i);
                    BigDecimal n4countsign = (BigDecimal) this.getModel().getValue("jrx_n4countsign", i);
                    BigDecimal n4countincome = (BigDecimal) this.getModel().getValue("jrx_n4countincome", i);
                    BigDecimal n4countreturned = (BigDecimal) this.getModel().getValue("jrx_n4countreturned", i);
                    this.getModel().setValue("jrx_n1countsign", n1countsign.add(entry.getBigDecimal("jrx_n1contractamt")), i);
                    this.getModel().setValue("jrx_n1countincome", n1countincome.add(entry.getBigDecimal("jrx_n1incomeamt")), i);
                    this.getModel().setValue("jrx_n1countreturned", n1countreturned.add(entry.getBigDecimal("jrx_n1backamt")), i);
                    this.getModel().setValue("jrx_n2countsign", n2countsign.add(entry.getBigDecimal("jrx_n2contractamt")), i);
                    this.getModel().setValue("jrx_n2countincome", n2countincome.add(entry.getBigDecimal("jrx_n2incomeamt")), i);
                    this.getModel().setValue("jrx_n2countreturned", n2countreturned.add(entry.getBigDecimal("jrx_n2backamt")), i);
                    this.getModel().setValue("jrx_n3countsign", n3countsign.add(entry.getBigDecimal("jrx_n3contractamt")), i);
                    this.getModel().setValue("jrx_n3countincome", n3countincome.add(entry.getBigDecimal("jrx_n3incomeamt")), i);
                    this.getModel().setValue("jrx_n3countreturned", n3countreturned.add(entry.getBigDecimal("jrx_n3backamt")), i);
                    this.getModel().setValue("jrx_n4countsign", n4countsign.add(entry.getBigDecimal("jrx_n4contractamt")), i);
                    this.getModel().setValue("jrx_n4countincome", n4countincome.add(entry.getBigDecimal("jrx_n4incomeamt")), i);
                    this.getModel().setValue("jrx_n4countreturned", n4countreturned.add(entry.getBigDecimal("jrx_n4backamt")), i);
                    this.getView().updateView();
                }
            }


            // jrx_notsigncount is rebuilt the same way from grid B, keyed by the project's
            // ascription stored in jrx_ascriptionb, with the agency amount fields as the source.
            DynamicObjectCollection entryEntityb = this.getModel().getEntryEntity("jrx_entryentityb");
            this.getModel().deleteEntryData("jrx_notsigncount");
            //根據項目歸屬字段
            for (DynamicObject entry : entryEntityb) {
                //判断字段是否存在
                DynamicObjectCollection advconapcount = this.getModel().getEntryEntity("jrx_notsigncount");

                // As above, i ends at the index of the matched summary row.
                boolean is = true;
                int i = 0;
                for (DynamicObject adv : advconapcount) {
                    // Entries with no ascription never merge and each get their own row.
                    if (entry.get("jrx_peojectno.jrx_ascription.id") != null && adv.get("jrx_ascriptionb.id") != null) {
                        if (entry.get("jrx_peojectno.jrx_ascription.id").equals(adv.get("jrx_ascriptionb.id"))) {
                            is = false;
                            break;
                        }
                    }
                    i++;
                }
                if (is) {
                    // New ascription: a row seeded from this entry's agency amounts.
                    int row = this.getModel().createNewEntryRow("jrx_notsigncount");
                    this.getModel().setValue("jrx_ascriptionb", entry.get("jrx_peojectno.jrx_ascription.id"), row);
                    this.getModel().setValue("jrx_notn1countsign", entry.getBigDecimal("jrx_agencyn1contractamt"), row);
                    this.getModel().setValue("jrx_notn1countincome", entry.getBigDecimal("jrx_agencyn1incomeamt"), row);
                    this.getModel().setValue("jrx_notn1countreturned", entry.getBigDecimal("jrx_agencyn1backamt"), row);
                    this.getModel().setValue("jrx_notn2countsign", entry.getBigDecimal("jrx_agencyn2contractamt"), row);
                    this.getModel().setValue("jrx_notn2countincome", entry.getBigDecimal("jrx_agencyn2incomeamt"), row);
                    this.getModel().setValue("jrx_notn2countreturned", entry.getBigDecimal("jrx_agencyn2backamt"), row);
                    this.getModel().setValue("jrx_notn3countsign", entry.getBigDecimal("jrx_agencyn3contractamt"), row);
                    this.getModel().setValue("jrx_notn3countincome", entry.getBigDecimal("jrx_agencyn3incomeamt"), row);
                    this.getModel().setValue("jrx_notn3countreturned", entry.getBigDecimal("jrx_agencyn3backamt"), row);
                    this.getModel().setValue("jrx_notn4countsign", entry.getBigDecimal("jrx_agencyn4contractamt"), row);
                    this.getModel().setValue("jrx_notn4countincome", entry.getBigDecimal("jrx_agencyn4incomeamt"), row);
                    this.getModel().setValue("jrx_notn4countreturned", entry.getBigDecimal("jrx_agencyn4backamt"), row);
                    this.getView().updateView();
                } else {
                    // Repeat ascription: each stored amount at row i is increased by the matching
                    // agency amount of this entry.
                    BigDecimal n1countsign = (BigDecimal) this.getModel().getValue("jrx_notn1countsign", i);
                    BigDecimal n1countincome = (BigDecimal) this.getModel().getValue("jrx_notn1countincome", i);
                    BigDecimal n1countreturned = (BigDecimal) this.getModel().getValue("jrx_notn1countreturned", i);
                    BigDecimal n2countsign = (BigDecimal) this.getModel().getValue("jrx_notn2countsign", i);
                    BigDecimal n2countincome = (BigDecimal) this.getModel().getValue("jrx_notn2countincome", i);
                    BigDecimal n2countreturned = (BigDecimal) this.getModel().getValue("jrx_notn2countreturned", i);
                    BigDecimal n3countsign = (BigDecimal) this.getModel().getValue("jrx_notn3countsign", i);
                    BigDecimal n3countincome = (BigDecimal) this.getModel().getValue("jrx_notn3countincome", i);
                    BigDecimal n3countreturned = (BigDecimal) this.getModel().getValue("jrx_notn3countreturned", i);
                    BigDecimal n4countsign = (BigDecimal) this.getModel().getValue("jrx_notn4countsign", i);
                    BigDecimal n4countincome = (BigDecimal) this.getModel().getValue("jrx_notn4countincome", i);
                    BigDecimal n4countreturned = (BigDecimal) this.getModel().getValue("jrx_notn4countreturned", i);
                    this.getModel().setValue("jrx_notn1countsign", n1countsign.add(entry.getBigDecimal("jrx_agencyn1contractamt")), i);
                    this.getModel().setValue("jrx_notn1countincome", n1countincome.add(entry.getBigDecimal("jrx_agencyn1incomeamt")), i);
                    this.getModel().setValue("jrx_notn1countreturned", n1countreturned.add(entry.getBigDecimal("jrx_agencyn1backamt")), i);
                    this.getModel().setValue("jrx_notn2countsign", n2countsign.add(entry.getBigDecimal("jrx_agencyn2contractamt")), i);
                    this.getModel().setValue("jrx_notn2countincome", n2countincome.add(entry.getBigDecimal("jrx_agencyn2incomeamt")), i);
                    this.getModel().setValue("jrx_notn2countreturned", n2countreturned.add(entry.getBigDecimal("jrx_agencyn2backamt")), i);
                    this.getModel().setValue("jrx_notn3countsign", n3countsign.add(entry.getBigDecimal("jrx_agencyn3contractamt")), i);
                    this.getModel().setValue("jrx_notn3countincome", n3countincome.add(entry.getBigDecimal("jrx_agencyn3incomeamt")), i);
                    this.getModel().setValue("jrx_notn3countreturned", n3countreturned.add(entry.getBigDecimal("jrx_agencyn3backamt")), i);
                    this.getModel().setValue("jrx_notn4countsign", n4countsign.add(entry.getBigDecimal("jrx_agencyn4contractamt")), i);
                    this.getModel().setValue("jrx_notn4countincome", n4countincome.add(entry.getBigDecimal("jrx_agencyn4incomeamt")), i);
                    this.getModel().setValue("jrx_notn4countreturned", n4countreturned.add(entry.getBigDecimal("jrx_agencyn4backamt")), i);
                    this.getView().updateView();
                }
            }

            //合计保存后
            this.rollentry();

        }

    }

    /**
     * The stored tax rate text of a summary row joined with a merged row's text by a comma, as a
     * contract's rates are joined; an empty side is left out.
     */
    private static String joinTaxRate(Object stored, String taxrate) {
        // Examples: stored "r1" and taxrate "r2" give "r1,r2"; stored null or empty gives taxrate
        // as is, even when that is null; stored "r1" with taxrate null gives "r1". stored is taken
        // as Object and turned into text with toString.
        if (stored == null || stored.toString().isEmpty()) {
            return taxrate;
        }
        return taxrate == null ? stored.toString() : stored + "," + taxrate;
    }

    /**
     * 合计明细
     */
    private void rollentry() {
        //已介入合计明细
        DynamicObjectCollection yesentry = this.getModel().getEntryEntity("jrx_entryentitya");
        // The combined grid is cleared once, here; grids B and C are then merged into the rows
        // created from grid A, so all three sources share one row per key.
        this.getModel().deleteEntryData("jrx_rollcollectent");
        // First pass: grid A rows, keyed by the ascription of jrx_projectnumber.
        for (DynamicObject ent : yesentry) {
            //判断字段是否存在
            DynamicObjectCollection advconapcount = this.getModel().getEntryEntity("jrx_rollcollectent");

            boolean is = true;
            // i ends at the index of the matched combined row, because the break skips i++.
            int i = 0;
            for (DynamicObject adv : advconapcount) {
                // When either ascription id is null, no match is possible and the entry gets a new
                // row.
                if (ent.get("jrx_projectnumber.jrx_ascription.id") != null && adv.get("jrx_rollascription.id") != null) {
                    if (ent.get("jrx_projectnumber.jrx_ascription.id").equals(adv.get("jrx_rollascription.id"))) {
                        is = false;
                        break;
                    }
                }
                i++;
            }
            IDataModel model = this.getModel();
            if (is) {
                // A new key gets a row seeded with this entry's values: contract amount, tax rate
                // text, income, cost, invoice, order, contract and revenue amounts, then the N1 to
                // N4 blocks and the sum fields.
                int row = this.getModel().createNewEntryRow("jrx_rollcollectent");
                model.setValue("jrx_rollascription", ent.get("jrx_projectnumber.jrx_ascription.id"), row);
                model.setValue("jrx_rollcontractamt", ent.getBigDecimal("jrx_contractamt"), row);
                // The tax rate text is copied; later rows with the same key join theirs onto it
                // through joinTaxRate.
                model.setValue("jrx_rolltaxrate", ent.getString("jrx_taxrates"), row);
                model.setValue("jrx_rollincome", ent.getBigDecimal("jrx_yesincome"), row);
                model.setValue("jrx_rollmarket", ent.getBigDecimal("jrx_yescost"), row);
                model.setValue("jrx_rollinvoice", ent.getBigDecimal("jrx_yesinvoice"), row);
                model.setValue("jrx_rollorderform", ent.getBigDecimal("jrx_yesorderform"), row);
                model.setValue("jrx_rollcontractamount", ent.getBigDecimal("jrx_yescontractamount"), row);
                model.setValue("jrx_rollrevenue", ent.getBigDecimal("jrx_yesrevenue"), row);
                model.setValue("jrx_rollreturnedmoney", ent.getBigDecimal("jrx_yesreturnedmoney"), row);
                model.setValue("jrx_rolln1countsign", ent.getBigDecimal("jrx_n1contractamt"), row);
                model.setValue("jrx_rolln1countincome", ent.getBigDecimal("jrx_n1incomeamt"), row);
                model.setValue("jrx_rolln1countreturned", ent.getBigDecimal("jrx_n1backamt"), row);
                model.setValue("jrx_rolln1outsourcing", ent.getBigDecimal("jrx_yesn1outsourcing"), row);
                model.setValue("jrx_rolln1epiboly", ent.getBigDecimal("jrx_yesn1epiboly"), row);
                model.setValue("jrx_rolln2countsign", ent.getBigDecimal("jrx_n2contractamt"), row);
                model.setValue("jrx_rolln2countincome", ent.getBigDecimal("jrx_n2incomeamt"), row);
                model.setValue("jrx_rolln2countreturned", ent.getBigDecimal("jrx_n2backamt"), row);
                model.setValue("jrx_rolln2outsourcing", ent.getBigDecimal("jrx_yesn2outsourcing"), row);
                model.setValue("jrx_rolln2epiboly", ent.getBigDecimal("jrx_yesn2epiboly"), row);
                model.setValue("jrx_rolln3countsign", ent.getBigDecimal("jrx_n3contractamt"), row);
                model.setValue("jrx_rolln3countincome", ent.getBigDecimal("jrx_n3incomeamt"), row);
                model.setValue("jrx_rolln3countreturned", ent.getBigDecimal("jrx_n3backamt"), row);
                model.setValue("jrx_rolln3outsourcing", ent.getBigDecimal("jrx_yesn3outsourcing"), row);
                model.setValue("jrx_rolln3epiboly", ent.getBigDecimal("jrx_yesn3epiboly"), row);
                model.setValue("jrx_rolln4countsign", ent.getBigDecimal("jrx_n4contractamt"), row);
                model.setValue("jrx_rolln4countincome", ent.getBigDecimal("jrx_n4incomeamt"), row);
                model.setValue("jrx_rolln4countreturned", ent.getBigDecimal("jrx_n4backamt"), row);
                model.setValue("jrx_rolln4outsourcing", ent.getBigDecimal("jrx_yesn4outsourcing"), row);
                model.setValue("jrx_rolln4epiboly", ent.getBigDecimal("jrx_yesn4epiboly"), row);
                model.setValue("jrx_rollsumcontract", ent.getBigDecimal("jrx_yessumcontract"), row);
                model.setValue("jrx_rollsumincome", ent.getBigDecimal("jrx_yessumincome"), row);
                model.setValue("jrx_rollsumreturned", ent.getBigDecimal("jrx_yessumreturned"), row);
                this.getView().updateView();
            } else {
                // A repeat ascription adds every amount onto the stored row at index i. The tax
                // rate text is joined to the stored text with a comma.
                BigDecimal rollcontractamt = (BigDecimal) this.getModel().getValue("jrx_rollcontractamt", i);
                // The tax rate is read as Object since it may be empty; joinTaxRate handles the
                // empty case.
                Object rolltaxrate = this.getModel().getValue("jrx_rolltaxrate", i);
                BigDecimal rollincome = (BigDecimal) this.getModel().getValue("jrx_rollincome", i);
                BigDecimal rollmarket = (BigDecimal) this.getModel().getValue("jrx_rollmarket", i);
                BigDecimal rollinvoice = (BigDecimal) this.getModel().getValue("jrx_rollinvoice", i);
                BigDecimal rollorderform = (BigDecimal) this.getModel().getValue("jrx_rollorderform", i);
                BigDecimal rollcontractamount = (BigDecimal) this.getModel().getValue("jrx_rollcontractamount", i);
                BigDecimal rollrevenue = (BigDecimal) this.getModel().getValue("jrx_rollrevenue", i);
                BigDecimal rollreturnedmoney = (BigDecimal) this.getModel().getValue("jrx_rollreturnedmoney", i);
                BigDecimal rolln1countsign = (BigDecimal) this.getModel().getValue("jrx_rolln1countsign", i);
                BigDecimal rolln1countincome = (BigDecimal) this.getModel().getValue("jrx_rolln1countincome", i);
                BigDecimal rolln1countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln1countreturned", i);
                BigDecimal rolln1outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln1outsourcing", i);
                BigDecimal rolln1epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln1epiboly", i);
                BigDecimal rolln2countsign = (BigDecimal) this.getModel().getValue("jrx_rolln2countsign", i);
                BigDecimal rolln2countincome = (BigDecimal) this.getModel().getValue("jrx_rolln2countincome", i);
                BigDecimal rolln2countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln2countreturned", i);
                BigDecimal rolln2outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln2outsourcing", i);
                BigDecimal rolln2epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln2epiboly", i);
                BigDecimal rolln3countsign = (BigDecimal) this.getModel().getValue("jrx_rolln3countsign", i);
                BigDecimal rolln3countincome = (BigDecimal) this.getModel().getValue("jrx_rolln3countincome", i);
                BigDecimal rolln3countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln3countreturned", i);
                BigDecimal rolln3outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln3outsourcing", i);
                BigDecimal rolln3epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln3epiboly", i);
                BigDecimal rolln4countsign = (BigDecimal) this.getModel().getValue("jrx_rolln4countsign", i);
                BigDecimal rolln4countincome = (BigDecimal) this.getModel().getValue("jrx_rolln4countincome", i);
                BigDecimal rolln4countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln4countreturned", i);
                BigDecimal rolln4outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln4outsourcing", i);
                BigDecimal rolln4epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln4epiboly", i);
                BigDecimal rollsumcontract = (BigDecimal) this.getModel().getValue("jrx_rollsumcontract", i);
                BigDecimal rollsumincome = (BigDecimal) this.getModel().getValue("jrx_rollsumincome", i);
                BigDecimal rollsumreturned = (BigDecimal) this.getModel().getValue("jrx_rollsumreturned", i);
                model.setValue("jrx_rollcontractamt", rollcontractamt.add(ent.getBigDecimal("jrx_contractamt")), i);
                // Example: a stored "r1" joined with this entry's "r2" becomes "r1,r2".
                model.setValue("jrx_rolltaxrate", joinTaxRate(rolltaxrate, ent.getString("jrx_taxrates")), i);
                model.setValue("jrx_rollincome", rollincome.add(ent.getBigDecimal("jrx_yesincome")), i);
                model.setValue("jrx_rollmarket", rollmarket.add(ent.getBigDecimal("jrx_yescost")), i);
                model.setValue("jrx_rollinvoice", rollinvoice.add(ent.getBigDecimal("jrx_yesinvoice")), i);
                model.setValue("jrx_rollorderform", rollorderform.add(ent.getBigDecimal("jrx_yesorderform")), i);
                model.setValue("jrx_rollcontractamount", rollcontractamount.add(ent.getBigDecimal("jrx_yescontractamount")), i);
                model.setValue("jrx_rollrevenue", rollrevenue.add(ent.getBigDecimal("jrx_yesrevenue")), i);
                model.setValue("jrx_rollreturnedmoney", rollreturnedmoney.add(ent.getBigDecimal("jrx_yesreturnedmoney")), i);
                model.setValue("jrx_rolln1countsign", rolln1countsign.add(ent.getBigDecimal("jrx_n1contractamt")), i);
                model.setValue("jrx_rolln1countincome", rolln1countincome.add(ent.getBigDecimal("jrx_n1incomeamt")), i);
                model.setValue("jrx_rolln1countreturned", rolln1countreturned.add(ent.getBigDecimal("jrx_n1backamt")), i);
                model.setValue("jrx_rolln1outsourcing", rolln1outsourcing.add(ent.getBigDecimal("jrx_yesn1outsourcing")), i);
                model.setValue("jrx_rolln1epiboly", rolln1epiboly.add(ent.getBigDecimal("jrx_yesn1epiboly")), i);
                model.setValue("jrx_rolln2countsign", rolln2countsign.add(ent.getBigDecimal("jrx_n2contractamt")), i);
                model.setValue("jrx_rolln2countincome", rolln2countincome.add(ent.getBigDecimal("jrx_n2incomeamt")), i);
                model.setValue("jrx_rolln2countreturned", rolln2countreturned.add(ent.getBigDecimal("jrx_n2backamt")), i);
                model.setValue("jrx_rolln2outsourcing", rolln2outsourcing.add(ent.getBigDecimal("jrx_yesn2outsourcing")), i);
                model.setValue("jrx_rolln2epiboly", rolln2epiboly.add(ent.getBigDecimal("jrx_yesn2epiboly")), i);
                model.setValue("jrx_rolln3countsign", rolln3countsign.add(ent.getBigDecimal("jrx_n3contractamt")), i);
                model.setValue("jrx_rolln3countincome", rolln3countincome.add(ent.getBigDecimal("jrx_n3incomeamt")), i);
                model.setValue("jrx_rolln3countreturned", rolln3countreturned.add(ent.getBigDecimal("jrx_n3backamt")), i);
                model.setValue("jrx_rolln3outsourcing", rolln3outsourcing.add(ent.getBigDecimal("jrx_yesn3outsourcing")), i);
                model.setValue("jrx_rolln3epiboly", rolln3epiboly.add(ent.getBigDecimal("jrx_yesn3epiboly")), i);
                model.setValue("jrx_rolln4countsign", rolln4countsign.add(ent.getBigDecimal("jrx_n4contractamt")), i);
                model.setValue("jrx_rolln4countincome", rolln4countincome.add(ent.getBigDecimal("jrx_n4incomeamt")), i);
                model.setValue("jrx_rolln4countreturned", rolln4countreturned.add(ent.getBigDecimal("jrx_n4backamt")), i);
                model.setValue("jrx_rolln4outsourcing", rolln4outsourcing.add(ent.getBigDecimal("jrx_yesn4outsourcing")), i);
                model.setValue("jrx_rolln4epiboly", rolln4epiboly.add(ent.getBigDecimal("jrx_yesn4epiboly")), i);
                model.setValue("jrx_rollsumcontract", rollsumcontract.add(ent.getBigDecimal("jrx_yessumcontract")), i);
                model.setValue("jrx_rollsumincome", rollsumincome.add(ent.getBigDecimal("jrx_yessumincome")), i);
                model.setValue("jrx_rollsumreturned", rollsumreturned.add(ent.getBigDecimal("jrx_yessumreturned")), i);
                this.getView().updateView();
            }
        }


        //未介入合计
        DynamicObjectCollection noentry = this.getModel().getEntryEntity("jrx_entryentityb");
        // Second pass: grid B rows, keyed by the ascription of jrx_peojectno. The grid is not
        // cleared again, so a grid B row whose ascription matches a row created from grid A adds
        // onto that row. Example: grid A creates row 0 for ascription X with income 100; a grid B
        // row for X with jrx_noincome 30 makes it 130.
        for (DynamicObject ent : noentry) {
            //判断字段是否存在
            DynamicObjectCollection advconapcount = this.getModel().getEntryEntity("jrx_rollcollectent");

            boolean is = true;
            // i is the matched row index after the break.
            int i = 0;
            for (DynamicObject adv : advconapcount) {
                // A null ascription on either side gives a new row.
                if (ent.get("jrx_peojectno.jrx_ascription.id") != null && adv.get("jrx_rollascription.id") != null) {
                    if (ent.get("jrx_peojectno.jrx_ascription.id").equals(adv.get("jrx_rollascription.id"))) {
                        is = false;
                        break;
                    }
                }
                i++;
            }

            IDataModel model = this.getModel();

            if (is) {
                int row = this.getModel().createNewEntryRow("jrx_rollcollectent");
                // Grid B's sources are its agency, no and non fields, written into the same
                // combined fields that grid A fills.
                model.setValue("jrx_rollascription", ent.get("jrx_peojectno.jrx_ascription.id"), row);
                model.setValue("jrx_rollcontractamt", ent.getBigDecimal("jrx_agencycontractamt"), row);
                model.setValue("jrx_rolltaxrate", ent.getString("jrx_notaxrate"), row);
                model.setValue("jrx_rollincome", ent.getBigDecimal("jrx_noincome"), row);
                model.setValue("jrx_rollmarket", ent.getBigDecimal("jrx_nocost"), row);
                model.setValue("jrx_rollinvoice", ent.getBigDecimal("jrx_noinvoice"), row);
                model.setValue("jrx_rollorderform", ent.getBigDecimal("jrx_noorderform"), row);
                model.setValue("jrx_rollcontractamount", ent.getBigDecimal("jrx_nocontractamount"), row);
                model.setValue("jrx_rollrevenue", ent.getBigDecimal("jrx_norevenue"), row);
                model.setValue("jrx_rollreturnedmoney", ent.getBigDecimal("jrx_noreturnedmoney"), row);
                model.setValue("jrx_rolln1countsign", ent.getBigDecimal("jrx_agencyn1contractamt"), row);
                model.setValue("jrx_rolln1countincome", ent.getBigDecimal("jrx_agencyn1incomeamt"), row);
                model.setValue("jrx_rolln1countreturned", ent.getBigDecimal("jrx_agencyn1backamt"), row);
                model.setValue("jrx_rolln1outsourcing", ent.getBigDecimal("jrx_non1outsourcing"), row);
                model.setValue("jrx_rolln1epiboly", ent.getBigDecimal("jrx_non1epiboly"), row);
                model.setValue("jrx_rolln2countsign", ent.getBigDecimal("jrx_agencyn2contractamt"), row);
                model.setValue("jrx_rolln2countincome", ent.getBigDecimal("jrx_agencyn2incomeamt"), row);
                model.setValue("jrx_rolln2countreturned", ent.getBigDecimal("jrx_agencyn2backamt"), row);
                model.setValue("jrx_rolln2outsourcing", ent.getBigDecimal("jrx_non2outsourcing"), row);
                model.setValue("jrx_rolln2epiboly", ent.getBigDecimal("jrx_non2epiboly"), row);
                model.setValue("jrx_rolln3countsign", ent.getBigDecimal("jrx_agencyn3contractamt"), row);
                model.setValue("jrx_rolln3countincome", ent.getBigDecimal("jrx_agencyn3incomeamt"), row);
                model.setValue("jrx_rolln3countreturned", ent.getBigDecimal("jrx_agencyn3backamt"), row);
                model.setValue("jrx_rolln3outsourcing", ent.getBigDecimal("jrx_non3outsourcing"), row);
                model.setValue("jrx_rolln3epiboly", ent.getBigDecimal("jrx_non3epiboly"), row);
                model.setValue("jrx_rolln4countsign", ent.getBigDecimal("jrx_agencyn4contractamt"), row);
                model.setValue("jrx_rolln4countincome", ent.getBigDecimal("jrx_agencyn4incomeamt"), row);
                model.setValue("jrx_rolln4countreturned", ent.getBigDecimal("jrx_agencyn4backamt"), row);
                model.setValue("jrx_rolln4outsourcing", ent.getBigDecimal("jrx_non4outsourcing"), row);
                model.setValue("jrx_rolln4epiboly", ent.getBigDecimal("jrx_non4epiboly"), row);
                model.setValue("jrx_rollsumcontract", ent.getBigDecimal("jrx_nosumcontract"), row);
                model.setValue("jrx_rollsumincome", ent.getBigDecimal("jrx_nosumincome"), row);
                model.setValue("jrx_rollsumreturned", ent.getBigDecimal("jrx_nosumreturned"), row);
                this.getView().updateView();
            } else {
                // The stored values at row i are read before the sums are written.
                BigDecimal rollcontractamt = (BigDecimal) this.getModel().getValue("jrx_rollcontractamt", i);
                Object rolltaxrate = this.getModel().getValue("jrx_rolltaxrate", i);
                BigDecimal rollincome = (BigDecimal) this.getModel().getValue("jrx_rollincome", i);
                BigDecimal rollmarket = (BigDecimal) this.getModel().getValue("jrx_rollmarket", i);
                BigDecimal rollinvoice = (BigDecimal) this.getModel().getValue("jrx_rollinvoice", i);
                BigDecimal rollorderform = (BigDecimal) this.getModel().getValue("jrx_rollorderform", i);
                BigDecimal rollcontractamount = (BigDecimal) this.getModel().getValue("jrx_rollcontractamount", i);
                BigDecimal rollrevenue = (BigDecimal) this.getModel().getValue("jrx_rollrevenue", i);
                BigDecimal rollreturnedmoney = (BigDecimal) this.getModel().getValue("jrx_rollreturnedmoney", i);
                BigDecimal rolln1countsign = (BigDecimal) this.getModel().getValue("jrx_rolln1countsign", i);
                BigDecimal rolln1countincome = (BigDecimal) this.getModel().getValue("jrx_rolln1countincome", i);
                BigDecimal rolln1countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln1countreturned", i);
                BigDecimal rolln1outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln1outsourcing", i);
                BigDecimal rolln1epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln1epiboly", i);
                BigDecimal rolln2countsign = (BigDecimal) this.getModel().getValue("jrx_rolln2countsign", i);
                BigDecimal rolln2countincome = (BigDecimal) this.getModel().getValue("jrx_rolln2countincome", i);
                BigDecimal rolln2countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln2countreturned", i);
                BigDecimal rolln2outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln2outsourcing", i);
                BigDecimal rolln2epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln2epiboly", i);
                BigDecimal rolln3countsign = (BigDecimal) this.getModel().getValue("jrx_rolln3countsign", i);
                BigDecimal rolln3countincome = (BigDecimal) this.getModel().getValue("jrx_rolln3countincome", i);
                BigDecimal rolln3countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln3countreturned", i);
                BigDecimal rolln3outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln3outsourcing", i);
                BigDecimal rolln3epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln3epiboly", i);
                BigDecimal rolln4countsign = (BigDecimal) this.getModel().getValue("jrx_rolln4countsign", i);
                BigDecimal rolln4countincome = (BigDecimal) this.getModel().getValue("jrx_rolln4countincome", i);
                BigDecimal rolln4countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln4countreturned", i);
                BigDecimal rolln4outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln4outsourcing", i);
                BigDecimal rolln4epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln4epiboly", i);
                BigDecimal rollsumcontract = (BigDecimal) this.getModel().getValue("jrx_rollsumcontract", i);
                BigDecimal rollsumincome = (BigDecimal) this.getModel().getValue("jrx_rollsumincome", i);
                BigDecimal rollsumreturned = (BigDecimal) this.getModel().getValue("jrx_rollsumreturned", i);
                model.setValue("jrx_rollcontractamt", rollcontractamt.add(ent.getBigDecimal("jrx_agencycontractamt")), i);
                // The text of grid B's jrx_notaxrate is joined onto the stored tax rate text.
                model.setValue("jrx_rolltaxrate", joinTaxRate(rolltaxrate, ent.getString("jrx_notaxrate")), i);
                model.setValue("jrx_rollincome", rollincome.add(ent.getBigDecimal("jrx_noincome")), i);
                model.setValue("jrx_rollmarket", rollmarket.add(ent.getBigDecimal("jrx_nocost")), i);
                model.setValue("jrx_rollinvoice", rollinvoice.add(ent.getBigDecimal("jrx_noinvoice")), i);
                model.setValue("jrx_rollorderform", rollorderform.add(ent.getBigDecimal("jrx_noorderform")), i);
                model.setValue("jrx_rollcontractamount", rollcontractamount.add(ent.getBigDecimal("jrx_nocontractamount")), i);
                model.setValue("jrx_rollrevenue", rollrevenue.add(ent.getBigDecimal("jrx_norevenue")), i);
                model.setValue("jrx_rollreturnedmoney", rollreturnedmoney.add(ent.getBigDecimal("jrx_noreturnedmoney")), i);
                model.setValue("jrx_rolln1countsign", rolln1countsign.add(ent.getBigDecimal("jrx_agencyn1contractamt")), i);
                model.setValue("jrx_rolln1countincome", rolln1countincome.add(ent.getBigDecimal("jrx_agencyn1incomeamt")), i);
                model.setValue("jrx_rolln1countreturned", rolln1countreturned.add(ent.getBigDecimal("jrx_agencyn1backamt")), i);
                model.setValue("jrx_rolln1outsourcing", rolln1outsourcing.add(ent.getBigDecimal("jrx_non1outsourcing")), i);
                model.setValue("jrx_rolln1epiboly", rolln1epiboly.add(ent.getBigDecimal("jrx_non1epiboly")), i);
                model.setValue("jrx_rolln2countsign", rolln2countsign.add(ent.getBigDecimal("jrx_agencyn2contractamt")), i);
                model.setValue("jrx_rolln2countincome", rolln2countincome.add(ent.getBigDecimal("jrx_agencyn2incomeamt")), i);
                model.setValue("jrx_rolln2countreturned", rolln2countreturned.add(ent.getBigDecimal("jrx_agencyn2backamt")), i);
                model.setValue("jrx_rolln2outsourcing", rolln2outsourcing.add(ent.getBigDecimal("jrx_non2outsourcing")), i);
                model.setValue("jrx_rolln2epiboly", rolln2epiboly.add(ent.getBigDecimal("jrx_non2epiboly")), i);
                model.setValue("jrx_rolln3countsign", rolln3countsign.add(ent.getBigDecimal("jrx_agencyn3contractamt")), i);
                model.setValue("jrx_rolln3countincome", rolln3countincome.add(ent.getBigDecimal("jrx_agencyn3incomeamt")), i);
                model.setValue("jrx_rolln3countreturned", rolln3countreturned.add(ent.getBigDecimal("jrx_agencyn3backamt")), i);
                model.setValue("jrx_rolln3outsourcing", rolln3outsourcing.add(ent.getBigDecimal("jrx_non3outsourcing")), i);
                model.setValue("jrx_rolln3epiboly", rolln3epiboly.add(ent.getBigDecimal("jrx_non3epiboly")), i);
                model.setValue("jrx_rolln4countsign", rolln4countsign.add(ent.getBigDecimal("jrx_agencyn4contractamt")), i);
                model.setValue("jrx_rolln4countincome", rolln4countincome.add(ent.getBigDecimal("jrx_agencyn4incomeamt")), i);
                model.setValue("jrx_rolln4countreturned", rolln4countreturned.add(ent.getBigDecimal("jrx_agencyn4backamt")), i);
                model.setValue("jrx_rolln4outsourcing", rolln4outsourcing.add(ent.getBigDecimal("jrx_non4outsourcing")), i);
                model.setValue("jrx_rolln4epiboly", rolln4epiboly.add(ent.getBigDecimal("jrx_non4epiboly")), i);
                model.setValue("jrx_rollsumcontract", rollsumcontract.add(ent.getBigDecimal("jrx_nosumcontract")), i);
                model.setValue("jrx_rollsumincome", rollsumincome.add(ent.getBigDecimal("jrx_nosumincome")), i);
                model.setValue("jrx_rollsumreturned", rollsumreturned.add(ent.getBigDecimal("jrx_nosumreturned")), i);
                this.getView().updateView();
            }
        }


        //尾货合计表体
        DynamicObjectCollection tailentry = this.getModel().getEntryEntity("jrx_entryentityc");
        // Third pass: grid C rows are keyed by the id of jrx_tailproduct, compared against the
        // same jrx_rollascription id used for ascriptions, so a tail product id equal to a stored
        // ascription id adds onto that row.
        for (DynamicObject ent : tailentry) {
            //判断字段是否存在
            DynamicObjectCollection advconapcount = this.getModel().getEntryEntity("jrx_rollcollectent");

            boolean is = true;
            // As before, i is the matched row index.
            int i = 0;
            for (DynamicObject adv : advconapcount) {
                if (ent.get("jrx_tailproduct.id") != null && adv.get("jrx_rollascription.id") != null) {
                    if (ent.get("jrx_tailproduct.id").equals(adv.get("jrx_rollascription.id"))) {
                        is = false;
                        break;
                    }
                }
                i++;
            }

            IDataModel model = this.getModel();

            if (is) {
                int row = this.getModel().createNewEntryRow("jrx_rollcollectent");
                // The tail product id is written into jrx_rollascription, the key field shared by
                // all three passes.
                model.setValue("jrx_rollascription", ent.get("jrx_tailproduct.id"), row);
                // Grid C's sources are its track and tail fields, whose names are used as they
                // stand.
                model.setValue("jrx_rollcontractamt", ent.getBigDecimal("jrx_trackecontractamt"), row);
                model.setValue("jrx_rolltaxrate", ent.getString("jrx_tailtaxrate"), row);
                model.setValue("jrx_rollincome", ent.getBigDecimal("jrx_tailincome"), row);
                model.setValue("jrx_rollmarket", ent.getBigDecimal("jrx_tailcost"), row);
                model.setValue("jrx_rollinvoice", ent.getBigDecimal("jrx_tailinvoice"),row);
                model.setValue("jrx_rollorderform", ent.getBigDecimal("jrx_tailorderform"), row);
                model.setValue("jrx_rollcontractamount", ent.getBigDecimal("jrx_tailcontractamount"), row);
                model.setValue("jrx_rollrevenue", ent.getBigDecimal("jrx_tailrevenue"), row);
                model.setValue("jrx_rollreturnedmoney", ent.getBigDecimal("jrx_tailreturnedmoney"), row);
                model.setValue("jrx_rolln1countsign", ent.getBigDecimal("jrx_tracken1contractamt"), row);
                model.setValue("jrx_rolln1countincome", ent.getBigDecimal("jrx_tracken1incomeamt"), row);
                model.setValue("jrx_rolln1countreturned", ent.getBigDecimal("jrx_tracken1backamt"), row);
                model.setValue("jrx_rolln1outsourcing", ent.getBigDecimal("jrx_tailn1outsourcing"), row);
                model.setValue("jrx_rolln1epiboly", ent.getBigDecimal("jrx_tailn1epiboly"), row);
                model.setValue("jrx_rolln2countsign", ent.getBigDecimal("jrx_tracken2contractamt"), row);
                model.setValue("jrx_rolln2countincome", ent.getBigDecimal("jrx_tracken2incomeamt"), row);
                model.setValue("jrx_rolln2countreturned", ent.getBigDecimal("jrx_tracken2backamt"), row);
                model.setValue("jrx_rolln2outsourcing", ent.getBigDecimal("jrx_tailn2outsourcing"), row);
                model.setValue("jrx_rolln2epiboly", ent.getBigDecimal("jrx_tailn2epiboly"), row);
                model.setValue("jrx_rolln3countsign", ent.getBigDecimal("jrx_trackern3contractamt"), row);
                model.setValue("jrx_rolln3countincome", ent.getBigDecimal("jrx_tracken3incomeamt"), row);
                model.setValue("jrx_rolln3countreturned", ent.getBigDecimal("jrx_trackernn3backamt"), row);
                model.setValue("jrx_rolln3outsourcing", ent.getBigDecimal("jrx_tailn3outsourcing"), row);
                model.setValue("jrx_rolln3epiboly", ent.getBigDecimal("jrx_tailn3epiboly"), row);
                model.setValue("jrx_rolln4countsign", ent.getBigDecimal("jrx_trackern4contractamt"), row);
                model.setValue("jrx_rolln4countincome", ent.getBigDecimal("jrx_tracken4incomeamt"), row);
                model.setValue("jrx_rolln4countreturned", ent.getBigDecimal("jrx_trackernn4backamt"), row);
                model.setValue("jrx_rolln4outsourcing", ent.getBigDecimal("jrx_tailn4outsourcing"), row);
                model.setValue("jrx_rolln4epiboly", ent.getBigDecimal("jrx_tailn4epiboly"), row);
                model.setValue("jrx_rollsumcontract", ent.getBigDecimal("jrx_tailsumcontract"), row);
                model.setValue("jrx_rollsumincome", ent.getBigDecimal("jrx_tailsumincome"), row);
                model.setValue("jrx_rollsumreturned", ent.getBigDecimal("jrx_tailsumreturned"), row);
                this.getView().updateView();
            } else {
                BigDecimal rollcontractamt = (BigDecimal) this.getModel().getValue("jrx_rollcontractamt", i);
                // Tax rate read as Object so joinTaxRate can handle an empty stored value.
                Object rolltaxrate = this.getModel().getValue("jrx_rolltaxrate", i);
                BigDecimal rollincome = (BigDecimal) this.getModel().getValue("jrx_rollincome", i);
                BigDecimal rollmarket = (BigDecimal) this.getModel().getValue("jrx_rollmarket", i);
                BigDecimal rollinvoice = (BigDecimal) this.getModel().getValue("jrx_rollinvoice", i);
                BigDecimal rollorderform = (BigDecimal) this.getModel().getValue("jrx_rollorderform", i);
                BigDecimal rollcontractamount = (BigDecimal) this.getModel().getValue("jrx_rollcontractamount", i);
                BigDecimal rollrevenue = (BigDecimal) this.getModel().getValue("jrx_rollrevenue", i);
                BigDecimal rollreturnedmoney = (BigDecimal) this.getModel().getValue("jrx_rollreturnedmoney", i);
                BigDecimal rolln1countsign = (BigDecimal) this.getModel().getValue("jrx_rolln1countsign", i);
                BigDecimal rolln1countincome = (BigDecimal) this.getModel().getValue("jrx_rolln1countincome", i);
                BigDecimal rolln1countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln1countreturned", i);
                BigDecimal rolln1outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln1outsourcing", i);
                BigDecimal rolln1epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln1epiboly", i);
                BigDecimal rolln2countsign = (BigDecimal) this.getModel().getValue("jrx_rolln2countsign", i);
                BigDecimal rolln2countincome = (BigDecimal) this.getModel().getValue("jrx_rolln2countincome", i);
                BigDecimal rolln2countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln2countreturned", i);
                BigDecimal rolln2outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln2outsourcing", i);
                BigDecimal rolln2epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln2epiboly", i);
                BigDecimal rolln3countsign = (BigDecimal) this.getModel().getValue("jrx_rolln3countsign", i);
                BigDecimal rolln3countincome = (BigDecimal) this.getModel().getValue("jrx_rolln3countincome", i);
                BigDecimal rolln3countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln3countreturned", i);
                BigDecimal rolln3outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln3outsourcing", i);
                BigDecimal rolln3epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln3epiboly", i);
                BigDecimal rolln4countsign = (BigDecimal) this.getModel().getValue("jrx_rolln4countsign", i);
                BigDecimal rolln4countincome = (BigDecimal) this.getModel().getValue("jrx_rolln4countincome", i);
                BigDecimal rolln4countreturned = (BigDecimal) this.getModel().getValue("jrx_rolln4countreturned", i);
                BigDecimal rolln4outsourcing = (BigDecimal) this.getModel().getValue("jrx_rolln4outsourcing", i);
                BigDecimal rolln4epiboly = (BigDecimal) this.getModel().getValue("jrx_rolln4epiboly", i);
                BigDecimal rollsumcontract = (BigDecimal) this.getModel().getValue("jrx_rollsumcontract", i);
                BigDecimal rollsumincome = (BigDecimal) this.getModel().getValue("jrx_rollsumincome", i);
                BigDecimal rollsumreturned = (BigDecimal) this.getModel().getValue("jrx_rollsumreturned", i);
                model.setValue("jrx_rollcontractamt", rollcontractamt.add(ent.getBigDecimal("jrx_trackecontractamt")), i);
                // The tail tax rate text is joined onto the stored text with a comma.
                model.setValue("jrx_rolltaxrate", joinTaxRate(rolltaxrate, ent.getString("jrx_tailtaxrate")), i);
                model.setValue("jrx_rollincome", rollincome.add(ent.getBigDecimal("jrx_tailincome")), i);
                model.setValue("jrx_rollmarket", rollmarket.add(ent.getBigDecimal("jrx_tailcost")), i);
                model.setValue("jrx_rollinvoice", rollinvoice.add(ent.getBigDecimal("jrx_tailinvoice")), i);
                model.setValue("jrx_rollorderform", rollorderform.add(ent.getBigDecimal("jrx_tailorderform")), i);
                model.setValue("jrx_rollcontractamount", rollcontractamount.add(ent.getBigDecimal("jrx_tailcontractamount")), i);
                model.setValue("jrx_rollrevenue", rollrevenue.add(ent.getBigDecimal("jrx_tailrevenue")), i);
                model.setValue("jrx_rollreturnedmoney", rollreturnedmoney.add(ent.getBigDecimal("jrx_tailreturnedmoney")), i);
                model.setValue("jrx_rolln1countsign", rolln1countsign.add(ent.getBigDecimal("jrx_tracken1contractamt")), i);
                model.setValue("jrx_rolln1countincome", rolln1countincome.add(ent.getBigDecimal("jrx_tracken1incomeamt")), i);
                model.setValue("jrx_rolln1countreturned", rolln1countreturned.add(ent.getBigDecimal("jrx_tracken1backamt")), i);
                model.setValue("jrx_rolln1outsourcing", rolln1outsourcing.add(ent.getBigDecimal("jrx_tailn1outsourcing")), i);
                model.setValue("jrx_rolln1epiboly", rolln1epiboly.add(ent.getBigDecimal("jrx_tailn1epiboly")), i);
                model.setValue("jrx_rolln2countsign", rolln2countsign.add(ent.getBigDecimal("jrx_tracken2contractamt")), i);
                model.setValue("jrx_rolln2countincome", rolln2countincome.add(ent.getBigDecimal("jrx_tracken2incomeamt")), i);
                model.setValue("jrx_rolln2countreturned", rolln2countreturned.add(ent.getBigDecimal("jrx_tracken2backamt")), i);
                model.setValue("jrx_rolln2outsourcing", rolln2outsourcing.add(ent.getBigDecimal("jrx_tailn2outsourcing")), i);
                model.setValue("jrx_rolln2epiboly", rolln2epiboly.add(ent.getBigDecimal("jrx_tailn2epiboly")), i);
                model.setValue("jrx_rolln3countsign", rolln3countsign.add(ent.getBigDecimal("jrx_trackern3contractamt")), i);
                model.setValue("jrx_rolln3countincome", rolln3countincome.add(ent.getBigDecimal("jrx_tracken3incomeamt")), i);
                model.setValue("jrx_rolln3countreturned", rolln3countreturned.add(ent.getBigDecimal("jrx_trackernn3backamt")), i);
                model.setValue("jrx_rolln3outsourcing", rolln3outsourcing.add(ent.getBigDecimal("jrx_tailn3outsourcing")), i);
                model.setValue("jrx_rolln3epiboly", rolln3epiboly.add(ent.getBigDecimal("jrx_tailn3epiboly")), i);
                model.setValue("jrx_rolln4countsign", rolln4countsign.add(ent.getBigDecimal("jrx_trackern4contractamt")), i);
                model.setValue("jrx_rolln4countincome", rolln4countincome.add(ent.getBigDecimal("jrx_tracken4incomeamt")), i);
                model.setValue("jrx_rolln4countreturned", rolln4countreturned.add(ent.getBigDecimal("jrx_trackernn4backamt")), i);
                model.setValue("jrx_rolln4outsourcing", rolln4outsourcing.add(ent.getBigDecimal("jrx_tailn4outsourcing")), i);
                model.setValue("jrx_rolln4epiboly", rolln4epiboly.add(ent.getBigDecimal("jrx_tailn4epiboly")), i);
                model.setValue("jrx_rollsumcontract", rollsumcontract.add(ent.getBigDecimal("jrx_tailsumcontract")), i);
                model.setValue("jrx_rollsumincome", rollsumincome.add(ent.getBigDecimal("jrx_tailsumincome")), i);
                model.setValue("jrx_rollsumreturned", rollsumreturned.add(ent.getBigDecimal("jrx_tailsumreturned")), i);
                this.getView().updateView();
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name tells which picker is opening; only jrx_reportorg is registered with
        // this listener.
        String name = e.getProperty().getName();
        if (name.equals("jrx_reportorg")) {
            // jrx_corporation, set by company(), is the root of the allowed orgs; its id is put
            // into a one-element list for the service.
            DynamicObject org = (DynamicObject) this.getModel().getValue("jrx_corporation");
            List<Long> orgid = new ArrayList<>();
            orgid.add(org.getLong("id"));
            // The arguments 1L and true are passed as they stand; the returned ids are the
            // subordinate orgs of the corporation.
            List<Long> allOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgid, true);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // The list filter becomes an "in" filter on those ids, so the report org picker shows
            // only orgs from that list.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allOrgs.toArray()));
        }
    }
}
