/*
 * When any of the three job fields changes, the plugin reads all three from the model. Once all
 * three are set, it queries the jrx_persondaycost entity for entry rows that match them, with the
 * newest date first. It copies the first row's amount into jrx_amount, or clears jrx_amount when
 * nothing matches. Two helper methods turn a name string into a letter code using fixed lookup
 * tables.
 */
package com.torvilix.cbc.user.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UserAssignmentFormplugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only these three keys start a lookup, and any other field change is ignored.
        if(StringUtils.equals("jrx_jobcategorys",fieldKey) || StringUtils.equals("jrx_jobclassifications",fieldKey) || StringUtils.equals("jrx_jobgrading",fieldKey) ){
            String category = (String) this.getModel().getValue("jrx_jobcategorys");
            String classification = (String) this.getModel().getValue("jrx_jobclassifications");
            String grading = (String) this.getModel().getValue("jrx_jobgrading");
            // Category and classification only need to be non-null, but grading must also be
            // non-empty. If any check fails, no query runs and jrx_amount keeps whatever value it
            // already had.
            if (category != null && classification != null && StringUtils.isNotEmpty(grading)){
                List<QFilter> workList = new ArrayList();
                QFilter jobcategory = new QFilter("jrx_jobcategory", "=", category);
                QFilter jobclassification = new QFilter("jrx_jobclassification", "=", classification);
                QFilter jobgrading = new QFilter("jrx_jobgrading", "=", grading);
                workList.add(jobcategory);
                workList.add(jobclassification);
                workList.add(jobgrading);
                // Sorting on jrx_entry.jrx_date descending puts the most recent entry first, so
                // that row's amount is the current cost for the chosen category, classification
                // and grading.
                DataSet totalwork = QueryServiceHelper.queryDataSet(this.getClass().getName(),"jrx_persondaycost","jrx_entry.jrx_amount,jrx_entry.jrx_date",workList.toArray(new QFilter[0]),"jrx_entry.jrx_date desc");
                try {
                Iterator<Row> iterator = totalwork.iterator();
                int sign=0;
                // This is an if rather than a loop, so only the first (newest) row is read and any
                // older rows are ignored.
                if(iterator.hasNext()){
                    Row next = iterator.next();
                    sign++;
                    this.getModel().setValue("jrx_amount",next.getBigDecimal("jrx_entry.jrx_amount"));
                }
                // sign stays 0 only when the query returned no rows, so the amount is cleared
                // instead of keeping a value from an earlier combination.
                if(sign==0){
                    this.getModel().setValue("jrx_amount",null);
                }
                } finally {
                    // The dataset is closed in finally, so it is released even if reading the row
                    // or setting the value throws.
                    totalwork.close();
                }
            }
        }
    }


    /**
     * Builds a new table on every call and returns the letter A to F when the name matches a key
     * exactly, or null for any other name, including null.
     */
    public  String getCategoryValue(String name){
        // 创建HashMap
        HashMap<String, String> hashMap = new HashMap<>();

        // 向HashMap中添加键值对
        hashMap.put("\u93b6\ufffd\u93c8\ue21c\u723a\u9359\ufffd", "A");
        hashMap.put("\u6d5c\u0443\u6427\u935c\u3128\ue1d7", "B");
        hashMap.put("\u6924\u572d\u6d30\u7ee0\uff04\u608a", "C");
        hashMap.put("\u752f\u509a\u6e80\u95bf\ufffd\u935e\ufffd", "D");
        hashMap.put("\u6769\u612e\u6dee\u93c8\u5d85\u59df", "E");
        hashMap.put("\u6769\u612e\u6dee\u7ee0\uff04\u608a", "F");
        return hashMap.get(name);
    }
    /**
     * Works the same way as getCategoryValue, with nine keys mapped to A to I, and returns null
     * when nothing matches.
     */
    public  String getClassificationValue(String name){
        // 创建HashMap
        HashMap<String, String> hashMap = new HashMap<>();

        // 向HashMap中添加键值对
        hashMap.put("\u93cb\u8235\u702f", "A");
        hashMap.put("\u5bee\ufffd\u9359\ufffd", "B");
        hashMap.put("\u5a34\u5b2d\u762f", "C");
        hashMap.put("\u6d5c\u0443\u6427", "D");
        hashMap.put("\u6924\u572d\u6d30\u7f01\u5fd5\u608a", "E");
        hashMap.put("\u7039\u70b4\u67e6", "F");
        hashMap.put("\u95bf\ufffd\u935e\ufffd", "G");
        hashMap.put("\u6769\u612e\u6dee", "H");
        hashMap.put("\u6769\u612f\u60c0", "I");

        return hashMap.get(name);
    }
}
