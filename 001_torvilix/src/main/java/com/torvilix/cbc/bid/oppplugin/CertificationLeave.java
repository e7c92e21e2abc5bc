/*
 * Scheduled task that disables each enabled jrx_certification whose validity end date has passed,
 * then saves the loaded certifications in one batch.
 */
package com.torvilix.cbc.bid.oppplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CertificationLeave extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        updata();
    }

    /**
     * 判断当前日期>证书有效期截止日期时到期后自动失效
     */
    private void updata(){
        QFilter filter =new QFilter("enable","=","1");
        DynamicObject[] certification = BusinessDataServiceHelper.load("jrx_certification", "number,enable,jrx_effectivedate", filter.toArray());
        SimpleDateFormat sdfdate = CBDUtils.sdfDate;
        for (DynamicObject cer:certification){
            Date effectivedate = cer.getDate("jrx_effectivedate");
            Date date = new Date();
            if(effectivedate!=null){
                // Both dates are formatted and parsed back with CBDUtils.sdfDate, so only the
                // parts that pattern keeps are compared. If parsing fails, the stack trace is
                // printed and any value not yet replaced keeps its full time.
                String eff = sdfdate.format(effectivedate);
                String da = sdfdate.format(date);
                try {
                    effectivedate = sdfdate.parse(eff);
                    date = sdfdate.parse(da);
                }catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // Date.compareTo returns 1 only when today is later, so a certificate whose end
                // date equals today's normalised date stays enabled.
                if(date.compareTo(effectivedate)==1){
                    cer.set("enable","0");
                }
            }
        }
        // Every loaded certification is saved, changed or not; when none are loaded the save is
        // skipped.
        if(certification.length>0){
            SaveServiceHelper.save(certification);
        }
    }
}
