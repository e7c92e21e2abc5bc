/*
 * Scheduled task that moves contracts from status A to B once their end date has passed. It
 * queries every jrx_contractinfo id, loads each record and saves those whose jrx_edate is on or
 * before now and whose status is A. Records without an end date are skipped.
 */
package com.torvilix.cbc.contract.formplugin.edit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @功能描述: 后台更改合同状态
 *
 */
public class ContractInfoAbstractTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取所有单据
        DynamicObjectCollection dataEntities = QueryServiceHelper.query("jrx_contractinfo", "id",null);
        //遍历出每张单据，并且核对截止日期与当前日期
        for (DynamicObject entity : dataEntities) {
            //获取到单据Id
            Long pkValue = (Long)entity.get("id");
            // The query returns only ids, so the full record is loaded to read jrx_edate and
            // status and to get a saveable object.
            DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(pkValue, "jrx_contractinfo");
            Date edate = (Date)contractinfo.get("jrx_edate");//截至日期

            //如果为空进入下次循环
            if (edate == null) {
                continue;
            }

            Date date = new Date();//获取当前日期

            Object status = contractinfo.get("status");
            //如果截至日期不晚于当前时间且状态为A则更改其状态
            if(edate != null && edate.compareTo(date) != 1 && status.equals("A") ){
                contractinfo.set("status","B");
                SaveServiceHelper.save(new DynamicObject[] {contractinfo});
            }
        }
    }

    /**
     * 判断是否为今天
     */
    private static boolean isToday(long time) {
        return isThisTime(time, "yyyy-MM-dd");
    }
    /**
     * True when both moments format to the same string; with yyyy-MM-dd, any two times on one
     * calendar day match.
     */
    public static boolean isThisTime(long time, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String param = sdf.format(date);//参数时间
        String now = sdf.format(new Date());//当前时间
        if (param.equals(now)) {
            return true;
        }
        return false;
    }
}
