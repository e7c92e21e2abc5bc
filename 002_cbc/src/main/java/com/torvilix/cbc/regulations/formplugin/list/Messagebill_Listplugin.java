/*
 * Narrows the message bill list using custom parameters that the opener of the list puts on its
 * show parameter, adding one QFilter for each non-empty parameter. Separately, a "document" marker
 * is passed on to any bill opened from the list.
 */
package com.torvilix.cbc.regulations.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class Messagebill_Listplugin extends  AbstractListPlugin{

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The condition parameter filters on bill status; regulatory below does the same, so a
		// caller that passes both with different values gets no rows.
		String status = (String) this.getView().getFormShowParameter().getCustomParam("condition");
		// systemcode1 through systemcode6 are gathered here. Empty ones are skipped, so two given
		// codes yield in (code1, code2), and none at all adds no filter.
		List<String> systemcodes=new ArrayList<String>();
		List<QFilter> filterArrayList = e.getQFilters();
		if(!StringUtils.isEmpty(status)) {
			QFilter filter_status = new QFilter("billstatus","=",status);
			filterArrayList.add(filter_status);
		}
		String systemcode1 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode1");
		if(!StringUtils.isEmpty(systemcode1)) {
			systemcodes.add(systemcode1);
		}
		
		String systemcode2 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode2");
		if(!StringUtils.isEmpty(systemcode2)) {
			systemcodes.add(systemcode2);
		}
		
		String systemcode3 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode3");
		if(!StringUtils.isEmpty(systemcode3)) {
			systemcodes.add(systemcode3);
		}
		
		String systemcode4 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode4");
		if(!StringUtils.isEmpty(systemcode4)) {
			systemcodes.add(systemcode4);
		}
		
		String systemcode5 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode5");
		if(!StringUtils.isEmpty(systemcode5)) {
			systemcodes.add(systemcode5);
		}
		
		String systemcode6 = (String) this.getView().getFormShowParameter().getCustomParam("systemcode6");
		if(!StringUtils.isEmpty(systemcode6)) {
			systemcodes.add(systemcode6);
		}
		if(systemcodes.size()>0) {
			QFilter filter_systemcode = new QFilter("jrx_systemcode.number","in",systemcodes);
			filterArrayList.add(filter_systemcode);
		}
		
			//按单据状态筛选
			String regulatory = (String) this.getView().getFormShowParameter().getCustomParam("regulatory");
			if(!StringUtils.isEmpty(regulatory)) {
				QFilter filter_regulatory = new QFilter("billstatus","=",regulatory);
				filterArrayList.add(filter_regulatory);
			}
			String draft =(String) this.getView().getFormShowParameter().getCustomParam("draft");
			if(!StringUtils.isEmpty(draft)) {
				QFilter filter_draft = new QFilter("jrx_draft.number","=",draft);
				filterArrayList.add(filter_draft);
				// Passing draft also forces status D, on top of any status filter added above.
				QFilter filter_status1 = new QFilter("billstatus","=","D");
				filterArrayList.add(filter_status1);
			}
			//按系统编码筛选
			String sysnumber =(String) this.getView().getFormShowParameter().getCustomParam("sysnumber");
			if(!StringUtils.isEmpty(sysnumber)) {
				// Matches a system code number containing sysnumber as a substring, or a
				// multi-select system code whose number equals sysnumber.
				QFilter filter_sysnumber = new QFilter("jrx_systemcode.number","like","%"+sysnumber+"%").or("jrx_systemcodemoremsg.fbasedataid.number","in",sysnumber);
				filterArrayList.add(filter_sysnumber);
			}
		
			//按制度类型筛选
			String regimeetype =(String) this.getView().getFormShowParameter().getCustomParam("regimeetype");
			if(!StringUtils.isEmpty(regimeetype)) {
				QFilter filter_regimeetype = new QFilter("jrx_regimeetype","=",regimeetype);
				filterArrayList.add(filter_regimeetype);
			}
		
		//业务系统编码
		String businesscode =(String) this.getView().getFormShowParameter().getCustomParam("businesscode");
		if(!StringUtils.isEmpty(businesscode)) {
			QFilter filter_businesscode = new QFilter("jrx_businessnumber.number","=",businesscode);
			filterArrayList.add(filter_businesscode);
		}
		
		//当事人类型
		String partytype =(String) this.getView().getFormShowParameter().getCustomParam("partytype");
		if(!StringUtils.isEmpty(partytype)) {
			QFilter filter_partytype = new QFilter("jrx_partytype","=",partytype);
			filterArrayList.add(filter_partytype);
		}
	}

	@Override
		public void beforeShowBill(BeforeShowBillFormEvent e) {
			super.beforeShowBill(e);
			String document = (String) this.getView().getFormShowParameter().getCustomParam("document");
			// The parameter is forwarded to the opened bill only when its value is exactly
			// "document"; any other value is dropped.
			if(!StringUtils.isEmpty(document) && "document".equals(document)) {
				e.getParameter().setCustomParam("document", document);
			}
			
			
		}


}
