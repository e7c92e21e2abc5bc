/*
 * Fills the display columns of each report row before it is shown. jrx_date gets the current time,
 * and jrx_user gets the current user's name from bos_user. jrx_beishouqr gets the names of the
 * authorized persons on commissions whose jrx_commissionno equals the row's jrx_textfield.
 * jrx_text gets the warrant start date as formatted text. jrx_combofield decides how those names
 * are read. With "A", the multi-valued jrx_authorizedpersons field of the loaded commissions is
 * used. With "B", the single jrx_authorizedperson of each commission is queried and then looked up
 * by id in bos_user.
 */
package com.torvilix.cbc.legalconstruction.fomplugin.edit;

import com.torvilix.cbd.common.util.CBDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuthorizeFromPlugin extends AbstractReportFormPlugin {

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);

		for (DynamicObject row : rowData){
			//授权时间
			row.set("jrx_date",new Date());
			//操作人
			QFilter filter = new QFilter("id","=", RequestContext.get().getCurrUserId());
			// The filter depends only on the current user id, so every row receives the same name.
			// If no user is found, jrx_user is left unchanged.
			DynamicObject oneUser = QueryServiceHelper.queryOne("bos_user", "name", filter.toArray());
			if(oneUser!=null){
				Object user = oneUser.get("name");
				row.set("jrx_user",user);
			}

			//被授权人
			if(row.get("jrx_combofield").equals("A")){
				StringBuilder buildername=new StringBuilder();
				Object commissionno = row.get("jrx_textfield");
				QFilter qFilter=new QFilter("jrx_commissionno","=",commissionno);
				DynamicObject[] authorizecommissionInfo = BusinessDataServiceHelper.load("jrx_authorizecommission","id,jrx_authorizedpersons",qFilter.toArray()); //授权委托单
				// When no commission matches, jrx_beishouqr keeps whatever value the row already
				// had.
				if(authorizecommissionInfo.length>0){
					for (DynamicObject Info: authorizecommissionInfo){
						DynamicObjectCollection apjobName= Info.getDynamicObjectCollection("jrx_authorizedpersons");
						for (DynamicObject jobName:apjobName){
							DynamicObject dynamicObject=jobName.getDynamicObject("fbasedataid");

							buildername.append(dynamicObject.get("name"));
							buildername.append(",");
						}
					}
					if(buildername.length()>0){
						// Each name is followed by a comma, so names X and Y build "X,Y,", and
						// cutting at the last comma gives "X,Y".
						row.set("jrx_beishouqr",buildername.substring(0,buildername.lastIndexOf(",")).toString());
					}

				}
			}
			if(row.get("jrx_combofield").equals("B")){
				StringBuilder namesStringBuilder=new StringBuilder();
				Object commissionno = row.get("jrx_textfield");
				QFilter qFilter=new QFilter("jrx_commissionno","=",commissionno);
				DynamicObjectCollection query = QueryServiceHelper.query("jrx_authorizecommission","id,jrx_authorizedperson", qFilter.toArray());
				if(query != null){
					for(DynamicObject queryEach : query){
						Long authorizedperson = (Long) queryEach.get("jrx_authorizedperson");
						QFilter qFilter2=new QFilter("id","=",authorizedperson);
						DynamicObjectCollection userquery = QueryServiceHelper.query("bos_user", "name", qFilter2.toArray());
						// Ids with no matching user are skipped silently.
						if (!userquery.isEmpty()) {
							Object name = userquery.get(0).getString("name");
							// Names are appended with no separator, so users X and Y produce "XY".
							namesStringBuilder.append(name);
						}
					}
				}
				if(namesStringBuilder != null){
					row.set("jrx_beishouqr",namesStringBuilder.toString());

				}
			}
			if (row.get("jrx_warrantstart") != null) {
				// Uses a copy of the shared formatter from CBDUtils for the text form of the warrant
				// start date.
				SimpleDateFormat sdate = (SimpleDateFormat) CBDUtils.sDate.clone();
				// getDate reads the same field that was just checked for null, so format always
				// receives a date here.
				String format = sdate.format(row.getDate("jrx_warrantstart"));
				row.set("jrx_text", format);
			}
		}
	}
}
