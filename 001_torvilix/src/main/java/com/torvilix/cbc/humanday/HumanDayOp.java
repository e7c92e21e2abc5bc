/*
 * Validates man-day bills (jrx_manday) in an operation plugin: onAddValidators registers one
 * validator, and the platform runs it over the selected bills. On submit, it first flags detail
 * rows whose contract was already fully invoiced before the bill's month. It then lists projects
 * that had revenue vouchers this month for the bill's organization but appear on no man-day bill.
 * For whatever operation runs it, it checks each row's work type against its project and contract.
 * It also compares each employee's days with the month's working-day count from calc.
 * onPreparePropertys asks for the fields these checks read, and the static date helpers supply the
 * month bounds.
 */
package com.torvilix.cbc.humanday;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Operation plugin with no instance fields, so each validation run builds its own formatters,
 * filters and query results.
 */
public class HumanDayOp extends AbstractOperationServicePlugIn {


    /**
     * Registers one anonymous validator whose validate() walks the selected bills; most failed
     * rules add an error to the current bill and move on, so one bill can collect several
     * messages.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {//校验输入
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate(){

                // The operation key only gates the two submit checks; the entry checks and the
                // working-day checks further down run for every key.
                String opkey = getOperateKey(); // 操作标识
                ExtendedDataEntity[] XuanZhonData = this.getDataEntities();
                if ("submit".equals(opkey)){
                    for (ExtendedDataEntity extendedDataEntity : XuanZhonData) {
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

                        // yyyy gives the year, and yyyy-MM gives the month prefix that later gets
                        // "-01" appended to build the first day of the bill's month.
                        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

                        DynamicObjectCollection mandaydetail = dataEntity.getDynamicObjectCollection("jrx_mandaydetail");

                        // The index is kept so the message can show a 1-based row number as i + 1.
                        for (int i=0 ;i < mandaydetail.size() ;i++){
                            DynamicObject contractInfo = mandaydetail.get(i);
                            DynamicObject contractinfo = contractInfo.getDynamicObject("jrx_contractinfo");
                            if (contractinfo != null){
                                BigDecimal sum = new BigDecimal(BigInteger.ZERO);
                                // The bill month plus "-01" gives the month start, e.g. jrx_years
                                // 2023-10-15 becomes 2023-10-01, so only invoices dated before
                                // this month count.
                                String formatx = dateFormat.format(dataEntity.getDate("jrx_years"));
                                java.util.Date date = null;
                                try {
                                    date = sdfDate.parse(formatx + "-01");
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }
                                // Only invoice applications in status C, dated before the month
                                // start and carrying this contract's number are read, and their
                                // jrx_taxmoney values are summed into sum.
                                QFilter filter = new QFilter("billstatus", "=", "C").and("jrx_datefield", "<", date);
                                filter.and("jrx_contractnubers", "=", contractinfo.get("number"));
                                DynamicObjectCollection invoiceapply = QueryServiceHelper.query("jrx_invoiceapply", "id,jrx_taxmoney", filter.toArray());
                                Iterator invoiceIter = invoiceapply.iterator();
                                while (invoiceIter.hasNext()) {
                                    DynamicObject entrysEach = (DynamicObject) invoiceIter.next();
                                    sum = sum.add(entrysEach.getBigDecimal("jrx_taxmoney"));
                                }
                                // The organization number is read after the invoice sum is built,
                                // so the query also runs for the exempt organization; only the
                                // comparison is skipped there.
                                DynamicObject org = dataEntity.getDynamicObject("jrx_org");
                                String num = org.getString("number");
                                if (!"16".equals(num)){//编号为16的组织不做此项校验
                                    // A total equal to or above jrx_cstax is blocked.
                                    if (sum.compareTo(contractinfo.getBigDecimal("jrx_cstax")) >= 0){
                                        StringBuilder msgxx = new StringBuilder().append("人天明细第  ")
                                                .append(i + 1)
                                                .append("行")
                                                .append(contractinfo.getString("number"))
                                                .append("合同在上月已完成100%开票，不允许在该项目填报人天！");
                                        addErrorMessage(extendedDataEntity, msgxx.toString());
                                    }
                                }
                            }
                        }

                /*
                    查找本月收入凭证中属于本组织的项目
                 */
                        DynamicObject jrx_org = dataEntity.getDynamicObject("jrx_org");//组织
                        // The month key, the first day and the last day bound the voucher search
                        // below; the last day comes from getActualMaximum, e.g. 30 for June or 29
                        // for February 2024.
                        String format = dateFormat.format(dataEntity.getDate("jrx_years"));

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(dataEntity.getDate("jrx_years"));
                        calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        Date begin = null;
                        java.util.Date end= calendar.getTime();
                        java.util.Date parse= null;

                        String year = sFormat.format(dataEntity.getDate("jrx_years"));

                        try {
                            begin = sdfDate.parse(format + "-01");
                            parse = sdfDate.parse(year + "-01-01");
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }

          /*
            查询本月收入科目贷方凭证的辅助核算
           */
                        List<Long> arrayList = new ArrayList<>();
                        // Takes vouchers whose bizdate falls in the bill's month and that have a
                        // credit amount on an account numbered 6001…; each result row carries one
                        // entry's assistant group id (assgrp).
                        QFilter filterx = new QFilter("bizdate",">=",begin).and("bizdate","<=",end);
                        filterx.and("entries.account.number","like","6001%").and("entries.creditlocal",">",0);
                        DynamicObjectCollection gl_voucher = QueryServiceHelper.query("gl_voucher","id,entries.assgrp", filterx.toArray());
                        Iterator voucherIter = gl_voucher.iterator();
                        while (voucherIter.hasNext()) {
                            DynamicObject User = (DynamicObject) voucherIter.next();
                            // Each gl_assist_bd row of a group is one dimension: asstype names a
                            // flex field whose valuesource gives the base-data entity, and assval
                            // is the id loaded from it.
                            QFilter mandayfilter = new QFilter("hg","=",User.getLong("entries.assgrp"));
                            DynamicObjectCollection gl_assist_bd = QueryServiceHelper.query("gl_assist_bd","hg,asstype,assval", mandayfilter.toArray());
                            Iterator assistIter = gl_assist_bd.iterator();
                            while (assistIter.hasNext()) {
                                DynamicObject manday = (DynamicObject) assistIter.next();
                                QFilter qFilter = new QFilter("flexfield","=",manday.get("asstype"));
                                DynamicObject jrx_projectinfo = QueryServiceHelper.queryOne("bos_flex_property","valuesource", qFilter.toArray());
                                DynamicObject baseValue = BusinessDataServiceHelper.loadSingle(manday.get("assval"), jrx_projectinfo.getString("valuesource"));
                                // When one dimension of the group is the bill's organization, the
                                // same group is walked again from its start so its project
                                // dimension, if any, is picked up.
                                if (baseValue.getPkValue().equals(jrx_org.getPkValue())){
//判断是否为项目
                                    Iterator assistIter2 = gl_assist_bd.iterator();
                                    while (assistIter2.hasNext()) {
                                        DynamicObject assist_bd = (DynamicObject) assistIter2.next();
                                        QFilter asstype = new QFilter("flexfield","=",assist_bd.get("asstype"));
                                        DynamicObject flex_property = QueryServiceHelper.queryOne("bos_flex_property","valuesource", asstype.toArray());
                                        DynamicObject bdValue = BusinessDataServiceHelper.loadSingle(assist_bd.get("assval"), flex_property.getString("valuesource"));

                                               // Only values whose entity type is jrx_projectinfo
                                               // are collected. Each project id is added once.
                                               if ("jrx_projectinfo".equals(bdValue.getDataEntityType().getName())
                                                       && !arrayList.contains(bdValue.getLong("id"))){
                                                   arrayList.add(bdValue.getLong("id"));
                                               }
                                    }
                                }
                            }
                        }


              /*
                 根据组织查询人天明细
               */
                        String projectname = "";

                        // The reported projects are gathered here: those on this bill's rows, plus
                        // those on every jrx_manday bill of the same organization in status B or
                        // C. That query has no date condition, so a project reported in any month
                        // counts.
                        List<Long> amandaydetailList = new ArrayList<>();
                        Iterator mandaydetailIter = mandaydetail.iterator();
                        while (mandaydetailIter.hasNext()) {
                            DynamicObject mandayx = (DynamicObject) mandaydetailIter.next();
                            if (mandayx.getDynamicObject("jrx_projectnumber")!=null){
                                amandaydetailList.add(mandayx.getDynamicObject("jrx_projectnumber").getLong("id"));
                            }
                        }


                        QFilter mandayfilter = new QFilter("jrx_org.id","=",jrx_org.getPkValue()).and("billstatus","in",new String[]{"B","C"});
                        // Each result row is one detail entry of a matching bill, so a bill with
                        // several entries adds several project ids.
                        DynamicObjectCollection gl_assist_bd = QueryServiceHelper.query("jrx_manday","id,jrx_mandaydetail.jrx_projectnumber", mandayfilter.toArray());
                        Iterator mandayIter = gl_assist_bd.iterator();
                        while (mandayIter.hasNext()) {
                            DynamicObject manday = (DynamicObject) mandayIter.next();
                            amandaydetailList.add(manday.getLong("jrx_mandaydetail.jrx_projectnumber"));
                            }

              /*
                   找出已确认收入但未填报人天的项目
               */
                        Iterator<Long> arrayIter = arrayList.iterator();
                        while (arrayIter.hasNext()) {
                            Long array =  arrayIter.next();
                            if (!amandaydetailList.contains(array)){
                                QFilter qFilter = new QFilter("id","=",array);
                                DynamicObject jrx_projectinfo = QueryServiceHelper.queryOne("jrx_projectinfo","id,number,name", qFilter.toArray());
                                if (jrx_projectinfo != null){
                                    projectname+=jrx_projectinfo.getString("number")+ "  ";
                                }

                            }

                            }

                        if (!StringUtils.isEmpty(projectname)){
                            StringBuilder msgxxxx = new StringBuilder().append(projectname).append("项目本月已确认收入，请补充该项目人天！");
                            addErrorMessage(extendedDataEntity,msgxxxx.toString());
                        }


                    }
                }

                /*
                    校验分录中工作类型与项目编号、合同的填写
                 */
                for (ExtendedDataEntity extendedDataEntity : XuanZhonData) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectCollection mandaydetail = dataEntity.getDynamicObjectCollection("jrx_mandaydetail");
                    Iterator detailIter = mandaydetail.iterator();
                    while (detailIter.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject) detailIter.next();
                        Object seq = dynamicObject.get("seq");
                        DynamicObject jrx_org = dynamicObject.getDynamicObject("jrx_projectnumber");
                        DynamicObject contractInfo = dynamicObject.getDynamicObject("jrx_contractinfo");
                        boolean nocontract = dynamicObject.getBoolean("jrx_nocontract");
                        // A row whose project has class A needs either a contract or the
                        // jrx_nocontract flag. Otherwise it gets an error and continue skips its
                        // work-type checks.
                        if (jrx_org != null) {
                            if ("A".equals(jrx_org.get("jrx_class")) ) {
                                 if (contractInfo == null && !nocontract){
                                    StringBuilder typeofwork = new StringBuilder().append("分录第  ")
                                                                                  .append(seq)
                                                                                  .append("行(无收入合同)必填!");
                                    addErrorMessage(extendedDataEntity, String.format(typeofwork.toString(), extendedDataEntity.getBillNo()));
                                    continue;
                                }
                            }
                        }
                        // Work types A, B and E must have no project, while C and D must have one.
                        // A row with a null or other type passes these checks, and each failing
                        // row gets one error.
                        String typeofwork = (String) dynamicObject.get("jrx_typeofwork");
                        if (typeofwork != null && (typeofwork.equals("A") || typeofwork.equals("B"))) {
                            DynamicObject projectnumber = dynamicObject.getDynamicObject("jrx_projectnumber");
                            if (projectnumber != null) {//此分录中项目编号被填写
                                StringBuilder msgx = new StringBuilder().append("分录第  ").append(seq).append("行不可以选择项目!");
                                addErrorMessage(extendedDataEntity, String.format(msgx.toString(), extendedDataEntity.getBillNo()));
                                continue;
                            }
                        }
                        if (typeofwork != null && (typeofwork.equals("C") || typeofwork.equals("D"))) {
                            DynamicObject projectnumber = dynamicObject.getDynamicObject("jrx_projectnumber");
                            if (projectnumber == null) {//此分录中项目编号为空
                                StringBuilder msgx = new StringBuilder().append("分录第  ").append(seq).append("行项目编号必填!");
                                addErrorMessage(extendedDataEntity, String.format(msgx.toString(), extendedDataEntity.getBillNo()));
                                continue;
                            }
                        }
                        if (typeofwork != null && typeofwork.equals("E")) {
                            DynamicObject projectnumber = dynamicObject.getDynamicObject("jrx_projectnumber");
                            if (projectnumber != null) {//此分录中项目编号被填写
                                StringBuilder msgx = new StringBuilder().append("分录第  ").append(seq).append("行不可以选择项目!");
                                addErrorMessage(extendedDataEntity, String.format(msgx.toString(), extendedDataEntity.getBillNo()));
                            }
                        }
                    }
                    /*
                        每个人当月的人天填报总数不能超过当月的工作日天数
                     */
                    Date years = (Date) dataEntity.get("jrx_years");//单据所属年月
                    String  dateToStringYmdH = DateToStringYmdH(years);
                    //获取月初和月末
                    Date beginDayOfMonth = getBeginDayOfMonth(dateToStringYmdH);
                    Date endDayOfMonth = getEndDayOfMonth(dateToStringYmdH);
                    String startTime = DateToStringYmdH(beginDayOfMonth);
                    String endTime = DateToStringYmdH(endDayOfMonth);
                    // If calc throws, calc stays 0, and any positive day total below is then
                    // reported in full as excess.
                    int calc = 0;
                    try {
                        calc = calc(startTime, endTime);//当月工作日天数
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    //在本张单据判断是否超出当月工作日天数
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("jrx_mandaydetail");
                    // Sums jrx_day per employee number over this bill's rows; e.g. two rows of 10
                    // and 12 days for the same employee give 22.
                    HashMap<String, BigDecimal> hashMap = new HashMap<>();
                    Iterator hashIter = entrys.iterator();
                    while (hashIter.hasNext()) {
                        DynamicObject eachhashMap = (DynamicObject) hashIter.next();
                        DynamicObject username = eachhashMap.getDynamicObject("jrx_username");
                        String projectname  =  (String) username.get("number");
                        boolean containsKey = hashMap.containsKey(projectname);
                   if (containsKey == false){
                               hashMap.put(projectname.toString(),eachhashMap.getBigDecimal("jrx_day"));
                                   }else {
                       BigDecimal danQDate =  hashMap.get(projectname);
                       BigDecimal sumTian = eachhashMap.getBigDecimal("jrx_day");
                       BigDecimal outTime = danQDate.add(sumTian);
                       hashMap.put(projectname.toString(),outTime);
                   }
                    }
                     // Compares each employee's total on this bill alone with the working days,
                     // before other bills are taken into account.
                     if (hashMap.size()>0){//存在数据
                    Iterator<String> keyIter = hashMap.keySet().iterator();
                         while (keyIter.hasNext()){
                             String key = keyIter.next();
                             BigDecimal rentian = hashMap.get(key) ;
                             // compareTo equal to 1 means strictly greater, so a total equal to
                             // the working days passes; e.g. 22 days against 19 working days
                             // reports an excess of 3.
                             if (rentian.compareTo(new BigDecimal(calc)) == 1) {//单据单个人天超过当月工作日天数
                                 BigDecimal subtractTime = rentian.subtract(new BigDecimal(calc));
                                 QFilter qFilterx = new QFilter("number","=",key.toString());
                                 // The employee's display name is taken from the first bos_user
                                 // record with that number.
                                 DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "name", qFilterx.toArray());
                                 StringBuilder msgxxx = new StringBuilder().append("职员  ")
                                         .append(userInfo[0].get("name").toString())
                                         .append("超出总工作日")
                                         .append(subtractTime)
                                         .append("天请修改！");
                                 addErrorMessage(extendedDataEntity,String.format(msgxxx.toString(), extendedDataEntity.getBillNo()));
                             }
                         }
                     }
                    // ix counts rows from 1 for the message; because the check repeats per row, an
                    // employee on several rows gets one error per row.
                    int ix = 0;
                    Iterator entryIter = entrys.iterator();
                    while (entryIter.hasNext()) {
                        DynamicObject entrysEach = (DynamicObject) entryIter.next();
                        ix +=1;
                        DynamicObject User = entrysEach.getDynamicObject("jrx_username");
                        // A row without an employee returns from validate() itself, so the rows
                        // after it and any bills after this one get no further checks.
                        if (User == null) return;
                        // Adds the days this employee has on other B and C bills, from the month
                        // start up to jrx_years, to this bill's total for the same employee, then
                        // compares the sum with calc.
                        BigDecimal queryYearTian = queryYearTian(dataEntity, User.getString("number"));
                        BigDecimal danQDate = hashMap.get(User.getString("number"));
                        BigDecimal sumTian = queryYearTian.add(danQDate);
                        if (sumTian.compareTo(new BigDecimal(calc)) == 1) {//单据单个人天超过当月工作日天数
                            BigDecimal outTime = sumTian.subtract(new BigDecimal(calc));
                            StringBuilder msg = new StringBuilder().append("分录第  ")
                                    .append(ix)
                                    .append(" 行职员人天超出总工作日")
                                    .append(outTime)
                                    .append("天请修改！");
                            addErrorMessage(extendedDataEntity, String.format(msg.toString(), extendedDataEntity.getBillNo()));
                        }
                    }
                }
            }
        });
    }
    /**
     *   统计职员在单据所属月份内已提交、已审核人天单据中的人天合计
     */
    private BigDecimal queryYearTian(DynamicObject dataEntity,String User){
        // Sums the days already entered for one employee on other B and C man-day bills. The range
        // runs from the first of the bill's month up to jrx_years itself.
        Date sqTime = (Date) dataEntity.get("jrx_years");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormater = new SimpleDateFormat("yyyy-MM-dd");
        String start = simpleDateFormater.format(sqTime);
        // The day part is replaced with 01 and the parts are rejoined with hyphens, e.g.
        // 2023-10-15 becomes 2023-10-01 once deleteCharAt drops the trailing hyphen.
        String[] split = start.split("-");
        split[2] = "01";
        StringBuffer stringBuffer = new StringBuffer();

        for (String string : split) {
            stringBuffer.append(string);
            stringBuffer.append("-");
        }
        StringBuffer deleteCharAt = stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        Date startTimes = null;
        try {
            startTimes = simpleDateFormater.parse(deleteCharAt.toString());//月初
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Both bounds go to the filter as yyyy-MM-dd HH:mm:ss strings; the upper bound keeps
        // whatever time of day jrx_years holds.
        String startTimez = simpleDateFormat.format(startTimes);
        String endTime = simpleDateFormat.format(sqTime);
        QFilter qFilter = new QFilter("jrx_years", ">=", startTimez);
        qFilter.and("jrx_years", "<=", endTime);
        qFilter.and("jrx_username.number", "=", User);
        qFilter.and("billstatus", "in", new String[]{"B", "C"});

        DynamicObject[] load = BusinessDataServiceHelper.load("jrx_manday", "id,jrx_username,jrx_username.number,jrx_day", qFilter.toArray());

        BigDecimal count = new BigDecimal("0");
        for (DynamicObject dynamicObject : load) {
            // The bill being validated is skipped by primary key, because the caller adds its days
            // from the in-memory rows instead.
            if (dynamicObject.getPkValue().equals(dataEntity.getPkValue())) continue;
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("jrx_mandaydetail");
            Iterator collIter = dynamicObjectCollection.iterator();
            while (collIter.hasNext()) {
                DynamicObject eachColl = (DynamicObject) collIter.next();
                 DynamicObject zhiyuan = eachColl.getDynamicObject("jrx_username");
                  String zynumber = (String)zhiyuan.get("number");
                  // Only rows for this employee number are added, since a loaded bill can hold
                  // rows for other employees.
                  if (zynumber.equals(User)){
                      count = count.add((BigDecimal) eachColl.get("jrx_day"));
                  }
            }
        }
        return count;
    }

    /**
     * Builds the first and last day of the current system month as yyyy-MM-dd strings under the
     * keys startTime and endTime. Calendar months are zero-based, so the first set subtracts 1;
     * e.g. today 2023-02-10 gives 2023-02-01.
     */
    private HashMap<Object,Object> yearStartAndEnd(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        String startDay = df.format(new Date());// new Date()为获取当前系统时间
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(startDay.substring(0, 4)), Integer.parseInt(startDay.substring(5, 7)) - 1, 1);
        String firstDayOfMonth = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        // Passing the month number without subtracting 1 selects day 1 of the next month, and
        // stepping back one day gives the last day, e.g. 2023-02-28. For December, the lenient
        // calendar rolls into January of the next year, so this yields December 31.
        calendar.set(Integer.parseInt(startDay.substring(0, 4)), Integer.parseInt(startDay.substring(5, 7)), 1);
        calendar.add(Calendar.DATE, -1);
        String lastDayOfMonth = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        System.out.println("最后一天：" + lastDayOfMonth);

        HashMap<Object, Object> datahashMap = new HashMap<>();//建立存储月初月末时间map
        datahashMap.put("startTime",firstDayOfMonth);
        datahashMap.put("endTime",lastDayOfMonth);
        return datahashMap;
    }
    /**
     * 日期格式化为yyyy-MM-dd格式
     * @param date
     * @return
     */
    public  String DateToStringYmdH(Date date) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(date).replace("T", "");
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the header and entry field keys the validator reads to the set loaded for this
        // operation.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("jrx_org");
        fieldKeys.add("seq");
        fieldKeys.add("createtime");
        fieldKeys.add("jrx_username");
        fieldKeys.add("jrx_day");
        fieldKeys.add("jrx_years");
        fieldKeys.add("jrx_mandaydetail");
        fieldKeys.add("jrx_mandaydetail.seq");
        fieldKeys.add("jrx_projectnumber");
        fieldKeys.add("jrx_projectno");
        fieldKeys.add("jrx_contractinfo");
        fieldKeys.add("jrx_typeofwork");
        fieldKeys.add("jrx_projectnumber");
        fieldKeys.add("jrx_nocontract");
    }

    /**
     * xx年xx月的月初
     * @param date yyyy-MM-dd格式的String类型日期，为空时取当前日期
     * @return
     */
    public static java.util.Date getBeginDayOfMonth(String date) {
        LocalDate date2;
        if (date == null) {
            date2 = LocalDate.now();
        } else {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            date2 = LocalDate.parse(date, fmt);
        }
        Calendar calendar = Calendar.getInstance();
        // getMonthValue is 1-based and Calendar months are zero-based, hence the -1. The set keeps
        // the current clock time, which getDayStartTime then clears to 00:00:00.000.
        calendar.set(date2.getYear(), date2.getMonthValue() - 1, 1);
        return getDayStartTime(calendar.getTime());
    }
    /**
     * 获取某个日期的开始时间
     */
    public static Timestamp getDayStartTime(java.util.Date d) {
        Calendar calendar = Calendar.getInstance();
        // With a null date, the calendar stays at the current moment, so the start of today is
        // returned.
        if (null != d) calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(calendar.getTimeInMillis());
    }
    /**
     * xx年xx月的月末
     * @param date yyyy-MM-dd格式的String类型日期，为空时取当前日期
     * @return
     */
    public static java.util.Date getEndDayOfMonth(String date) {
        LocalDate date2;
        if (date == null) {
            date2 = LocalDate.now();
        } else {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            date2 = LocalDate.parse(date, fmt);
        }
        Calendar calendar = Calendar.getInstance();
        int day;
        // Day 1 is set first so getActualMaximum measures the target month; e.g. 2024-02-10 gives
        // 29 and the result 2024-02-29 23:59:59.999.
        calendar.set(date2.getYear(), date2.getMonthValue() - 1, 1);
        day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(date2.getYear(), date2.getMonthValue() - 1, day);
        return getDayEndTime(calendar.getTime());
    }
    /**
     * 获取某个日期的结束时间
     */
    public static Timestamp getDayEndTime(java.util.Date d) {
        Calendar calendar = Calendar.getInstance();
        if (null != d) calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        // Millisecond 999 makes the value the last instant of the day, so it can be used as an
        // inclusive upper bound.
        calendar.set(Calendar.MILLISECOND, 999);
        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * 获取2023年法定放假日期列表
     */
    public List<String> getHolidayList() {
        // Dates are kept as yyyy-MM-dd strings because calc matches each day's formatted text
        // against them. Every entry is in 2023, so for other years calc counts plain Monday to
        // Friday.
        List<String> holidays = new ArrayList<String>();
        holidays.add("2023-01-01");
        holidays.add("2023-01-02");
        holidays.add("2023-01-21");
        holidays.add("2023-01-22");
        holidays.add("2023-01-23");
        holidays.add("2023-01-24");
        holidays.add("2023-01-25");
        holidays.add("2023-01-26");
        holidays.add("2023-01-27");
        holidays.add("2023-04-05");
        holidays.add("2023-04-29");
        holidays.add("2023-04-30");
        holidays.add("2023-05-01");
        holidays.add("2023-05-02");
        holidays.add("2023-05-03");
        holidays.add("2023-06-22");
        holidays.add("2023-06-23");
        holidays.add("2023-06-24");
        holidays.add("2023-09-29");
        holidays.add("2023-09-30");
        holidays.add("2023-10-01");
        holidays.add("2023-10-02");
        holidays.add("2023-10-03");
        holidays.add("2023-10-04");
        holidays.add("2023-10-05");
        holidays.add("2023-10-06");

        return holidays;
    }
    /**
     * 获取2023年周末补班日期列表
     */
    public List<String> getNeedWorkWeekends() {
        // Weekend dates that count as working days. calc checks the holiday list first, so a date
        // placed in both lists would not be counted.
        List<String> workWeekends = new ArrayList<String>();
        workWeekends.add("2023-01-28");
        workWeekends.add("2023-01-29");
        workWeekends.add("2023-04-23");
        workWeekends.add("2023-05-06");
        workWeekends.add("2023-06-25");
        workWeekends.add("2023-10-07");
        workWeekends.add("2023-10-08");
        return workWeekends;
    }
    /**
     * 计算两个日期之间（含首尾）的工作日天数，参数格式为yyyy-MM-dd
     * @param start
     * @param stop
     * @return
     * @throws ParseException
     */
    public int calc(String start, String stop) throws ParseException {
        // Counts days from start to stop inclusive: holidays are skipped, listed weekend work days
        // count, other Saturdays and Sundays are skipped, and the rest count. For 2023-10-01 to
        // 2023-10-31 this gives 19: 22 weekdays, minus 5 weekday holidays on 2 to 6 October, plus
        // the work weekends of 7 and 8 October.
        List<String> workWeekends = getNeedWorkWeekends();
        List<String> holidays = getHolidayList();

        String pattern = "yyyy-MM-dd";
        // 解析开始时间和结束时间
        java.util.Date begin = DateUtils.parseDate(start, pattern);
        java.util.Date endTime = DateUtils.parseDate(stop, pattern);
        // 结束时间+1天，使循环包含结束日期
        GregorianCalendar cEnd = new GregorianCalendar();
        cEnd.setTime(endTime);
        cEnd.add(Calendar.DATE, 1);
        java.util.Date end = cEnd.getTime();

        // If start is after stop, the loop never runs and 0 is returned.
        Calendar c = Calendar.getInstance();
        c.setTime(begin);
        // 统计计数器
        int count = 0;
        // 当前遍历到的日期
        String ymd = null;
        // 进行前闭后开的循环。
        while (c.getTime().before(end)) {
            // Each day is formatted back to yyyy-MM-dd so it can be matched against the string
            // lists.
            ymd = DateFormatUtils.format(c.getTime(), pattern);

            if (holidays.contains(ymd)) {
                // 法定放假日期不计入
            } else if (workWeekends.contains(ymd)) {
                // 补班日计为工作日
                count++;
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                // 周末不计入
            } else {
                // 普通工作日
                count++;
            }
            // 累加日期。
            c.add(Calendar.DATE, 1);
        }
        return count;
    }
}
