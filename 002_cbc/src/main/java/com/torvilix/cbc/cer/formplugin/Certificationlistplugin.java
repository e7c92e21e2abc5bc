/*
 * List plugin for certification records. setFilter narrows the list to the type passed in the
 * "certificationtype" custom parameter. After "down", it downloads every attachment linked to the
 * selected rows. After "test", it disables enabled certificates whose effective date has passed
 * and refreshes the list. Before "modify1", it cancels the operation when the focused record is
 * already enabled.
 */
package com.torvilix.cbc.cer.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class Certificationlistplugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter>qFilters=e.getQFilters();
        String certificationtype=(String) this.getView().getFormShowParameter().getCustomParam("certificationtype");
        // An absent or empty parameter adds no filter, so all types are listed.
        if (!StringUtils.isEmpty(certificationtype)){
            qFilters.add(new QFilter("jrx_type","=",certificationtype));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs af) {
        super.afterDoOperation(af);
        String key=af.getOperateKey();
        if (key.equals("down")){
            BillList control=(BillList)this.getControl("billlistap");
            // The selected rows' primary keys are matched against finterid in bos_attachment, so
            // one selected row may yield several downloads.
            Object[]pk=control.getSelectedRows().getPrimaryKeyValues();
            QFilter filter=new QFilter("finterid","in",pk);
            DynamicObjectCollection queryOne=QueryServiceHelper.query("bos_attachment","ffileid",filter.toArray());
            for (DynamicObject dynamicObject:queryOne){
                // Each file id is URL-encoded before the full attachment URL is built, and
                // download is called once per attachment row.
                this.getView().download(UrlService.getAttachmentFullUrl(URLEncoder.encode(dynamicObject.getString("ffileid"))));
            }

        }
        if ("test".equals(key)){
            QFilter filter=new QFilter("enable","=","1");
            DynamicObject[]certification= BusinessDataServiceHelper.load("jrx_certification","number,enable,jrx_effectivedate",filter.toArray());
            // Formatting and reparsing both dates through the same formatter keeps only the fields
            // its pattern holds. The comparison below uses just those fields.
            SimpleDateFormat sdfdate= CBDUtils.sdfDate;
            for (DynamicObject cer:certification){
                Date effectivedate=cer.getDate("jrx_effectivedate");
                Date date=new Date();
                if (effectivedate!=null){
                    String eff=sdfdate.format(effectivedate);
                    String da=sdfdate.format(date);
                    try {
                        effectivedate=sdfdate.parse(eff);
                        date=sdfdate.parse(da);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    // Date.compareTo returns 1 only when today is after the effective date. For
                    // example, an effective day of 1 March with today 2 March gives 1 and the
                    // record is disabled. The same day gives 0 and the record stays enabled.
                    if (date.compareTo(effectivedate)==1){
                        cer.set("enable","0");
                    }
                }
            }
            // All loaded records are saved, whether changed or not. The guard skips the save call
            // when none were found.
            if (certification.length>0){
                SaveServiceHelper.save(certification);
            }
            // The refresh makes the list show the new enable values.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("jrx_picture.url");
        BillList control=(BillList)this.getControl("billlistap");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source=(FormOperate)e.getSource();
        String key=source.getOperateKey();
        if (key.equals("modify1")){

            ListSelectedRowCollection listSelectedData=source.getListSelectedData();
            listSelectedData.getPKEntryIdValues();
            ListSelectedRow listFocusRow =  source.getListFocusRow();
            // Without a focused row the operation proceeds unchecked.
            if (listFocusRow == null) {
                return;
            }
            String number=listFocusRow.getNumber();
            QFilter filter=new QFilter("number","=",number);
            listFocusRow.getBillStatus();
            DynamicObject loadSingle=BusinessDataServiceHelper.loadSingle("jrx_certification","enable",filter.toArray());
            // A missing record yields null, which lets the modification continue.
            String enable=loadSingle==null?null:(String)loadSingle.get("enable");
            if ("1".equals(enable)) {
                this.getView().showErrorNotification("单据已启用，不允许修改！");
                e.setCancel(true);
            }
        }
    }
}
