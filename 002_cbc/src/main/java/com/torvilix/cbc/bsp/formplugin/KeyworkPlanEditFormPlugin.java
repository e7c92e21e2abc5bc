/*
 * Keeps the key work plan form's report year and month in step with their display fields. After a
 * copy, after a new record, and whenever either value changes, CBDUtils.formatDate writes the year
 * (yyyy) to jrx_reportyear_l and the month (MM) to jrx_reportmonth_l. Changing the begin or end
 * date runs a compare that carries the message requiring the end to be later than the start.
 */
package com.torvilix.cbc.bsp.formplugin;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * @Description: 重点工作详情插件
 */
public class KeyworkPlanEditFormPlugin extends AbstractFormPlugin {
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		CBDUtils.formatDate(getModel(),"jrx_reportyear","jrx_reportyear_l","yyyy");
		CBDUtils.formatDate(getModel(),"jrx_reportmonth","jrx_reportmonth_l","MM");
	  }

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		CBDUtils.formatDate(getModel(),"jrx_reportyear","jrx_reportyear_l","yyyy");
		CBDUtils.formatDate(getModel(),"jrx_reportmonth","jrx_reportmonth_l","MM");
	  }

	public void propertyChanged(PropertyChangedArgs e)
	  {
	    super.propertyChanged(e);
	    // The row index of the first change is passed to the date compare.
	    int index = e.getChangeSet()[0].getRowIndex();
	    String pName = e.getProperty().getName();
	    if ("jrx_reportmonth".equals(pName)) {
	    	// A new month is copied into the year field before the formatting below, so both
	    	// labels come from the same chosen date.
	    	getModel().setValue("jrx_reportyear",getModel().getValue("jrx_reportmonth"));
	    }
	    if (("jrx_reportyear".equals(pName)) || ("jrx_reportmonth".equals(pName))) {
	      CBDUtils.formatDate(getModel(),"jrx_reportyear","jrx_reportyear_l","yyyy");
	      CBDUtils.formatDate(getModel(),"jrx_reportmonth","jrx_reportmonth_l","MM");
	    }
	    if (("jrx_begindate".equals(pName)) || ("jrx_enddate".equals(pName))) {
	      CBDUtils.beginDateAndEndDateCompare(getModel(), getView(), "jrx_begindate", "jrx_enddate", "计划结束时间必须大于计划开始时间", index);
	    }
	}

}
