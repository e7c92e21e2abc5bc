/*
 * Fills a standing-book form from customer assessments. When the assessment date changes, every
 * jrx_customerassess record with that date is queried. Their bill numbers, credit codes, customer
 * names and organization names are joined into multi-line fields. Their scores are averaged into a
 * level, a maximum account count and a quota taken from the tax amounts of the customers'
 * contracts with status A. Clicking a jrx_entryentity row opens, read-only, the assessment whose
 * bill number that row holds.
 */
package com.torvilix.cbc.standbook.formplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StandbookEditFormplugin extends AbstractFormPlugin implements RowClickEventListener{

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("jrx_assessdate")){
            Object assessdate = getModel().getValue("jrx_assessdate");
            QFilter filter = new QFilter("jrx_assessdate","=",assessdate);
            String select = "billno,jrx_creditcode,jrx_customername,org.name,jrx_resultscore";
            DynamicObjectCollection infocol = QueryServiceHelper.query("jrx_customerassess",select,new QFilter[]{filter});
            String jrx_assessbillno = "";
            String jrx_creditcode = "";
            String jrx_customername = "";
            String jrx_org = "";
            // jrx_score holds the sum of result scores until it is turned into an average. cstax
            // sums jrx_cstax over the matching contracts of all matched customers before a
            // level-dependent share is taken.
            double jrx_score = 0;
            double cstax = 0;
            for (int i = 0; i < infocol.size(); i++) {
                DynamicObject info = infocol.get(i);
                // Each value is followed by ",\r\n", a three-character separator, so the text
                // shows one entry per line.
                jrx_assessbillno = jrx_assessbillno + info.get("billno") + ",\r\n";
                jrx_creditcode = jrx_creditcode + info.get("jrx_creditcode") + ",\r\n";
                jrx_customername = jrx_customername + info.get("jrx_customername") + ",\r\n";

                // Contracts are matched by counterpart name equal to the customer name and status
                // A. A customer with contracts taxed 100 and 50 adds 150, and a null tax adds
                // nothing.
                QFilter qfilter = new QFilter("jrx_opname","=",info.get("jrx_customername"));
                qfilter.and(new QFilter("status", "=","A"));
                DynamicObjectCollection contractcol = QueryServiceHelper.query("jrx_contractinfo", "jrx_cstax", new QFilter[]{qfilter});
                for (int j = 0; j < contractcol.size(); j++) {
                    DynamicObject contract = contractcol.get(j);
                    if (contract.get("jrx_cstax") != null){
                        cstax += Double.parseDouble(contract.get("jrx_cstax").toString());
                    }
                }
                jrx_org = jrx_org + info.get("org.name") + ",\r\n";
                // A null score is left out of the sum, but its record still counts in the divisor
                // below, so scores 90 and null average to 45.
                if (info.get("jrx_resultscore") != null){
                    jrx_score += Double.parseDouble(info.get("jrx_resultscore").toString());
                }
            }
            if (jrx_assessbillno.length()>0){
                // Cutting the last three characters removes the trailing ",\r\n", so
                // "B1,\r\nB2,\r\n" becomes "B1,\r\nB2". With no records, the field is set to null
                // instead.
                jrx_assessbillno = jrx_assessbillno.substring(0,jrx_assessbillno.length()-3);
                getModel().setValue("jrx_assessbillno",jrx_assessbillno);
            }else{
                getModel().setValue("jrx_assessbillno",null);
            }
            if (jrx_creditcode.length()>0){
                jrx_creditcode = jrx_creditcode.substring(0,jrx_creditcode.length()-3);
                getModel().setValue("jrx_creditcode",jrx_creditcode);
            }else{
                getModel().setValue("jrx_creditcode",null);
            }

            if (jrx_customername.length()>0){
                jrx_customername = jrx_customername.substring(0,jrx_customername.length()-3);
                getModel().setValue("jrx_customername",jrx_customername);
            }else{
                getModel().setValue("jrx_customername",null);
            }
            if (jrx_org.length()>0){
                jrx_org = jrx_org.substring(0,jrx_org.length()-3);
                getModel().setValue("jrx_org",jrx_org);
            }else{
                getModel().setValue("jrx_org",null);
            }
            // Scores 95 and 85 average to 90, giving level A, jrx_maxaccount 12 and half the tax
            // sum as quota. An average of at least 80 but below 90 gives B with 40% and 9. Below
            // 80 gives C with 30% and 6.
            if (infocol.size() != 0){
                jrx_score = jrx_score/infocol.size();
                getModel().setValue("jrx_score",jrx_score);
                if (jrx_score >= 90){
                    getModel().setValue("jrx_level","A");
                    cstax = cstax*0.5;
                    getModel().setValue("jrx_maxaccount", 12);
                }
                if (jrx_score >= 80 && jrx_score < 90){
                    getModel().setValue("jrx_level","B");
                    cstax = cstax*0.4;
                    getModel().setValue("jrx_maxaccount",9);
                }
                if (jrx_score < 80 ){
                    getModel().setValue("jrx_level","C");
                    cstax = cstax*0.3;
                    getModel().setValue("jrx_maxaccount",6);
                }
            }else{
                // With no matching assessment, score and level are cleared, jrx_maxaccount keeps
                // its earlier value and the quota is set to 0.
                getModel().setValue("jrx_score",null);
                getModel().setValue("jrx_level",null);
            }
            getModel().setValue("jrx_maxquota",cstax);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("jrx_assessbillno");

        // Registering on jrx_entryentity is what routes grid row clicks into entryRowClick.
        EntryGrid entryGrid =  this.getView().getControl("jrx_entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowClick(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("jrx_entryentity".equals(key)){
            int row = e.getRow();
            DynamicObjectCollection entrycol = this.getModel().getEntryEntity("jrx_entryentity");
            DynamicObject entry = entrycol.get(row);
            Object number = entry.get("jrx_assessbillno");

            QFilter filter = new QFilter("billno", "=",number);
            DynamicObjectCollection assessinfocol = QueryServiceHelper.query("jrx_customerassess","id",new QFilter[]{filter});

            // No assessment with that bill number means nothing opens. With several matches, the
            // first returned id is shown in view mode in a new window.
            if (assessinfocol.size()>0){
                FormShowParameter from = CBDUtils.createBillShowParameter("jrx_customerassess", ShowType.NewWindow, OperationStatus.VIEW,Long.parseLong(assessinfocol.get(0).get("id").toString()),null,null);
                this.getView().showForm(from);
            }
        }
    }
}
