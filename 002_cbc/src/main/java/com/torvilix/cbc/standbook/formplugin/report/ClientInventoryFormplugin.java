/*
 * Builds a customer inventory in an editable entry grid and saves it as a jrx_clientinbase record.
 * The inquire button calls query, which requires a sign-in date and returns null without it. The
 * button then clears jrx_entryentity and fills one row per grouped customer. Each row's
 * semicolon-joined org and user ids are resolved to names by one query per id. The save button
 * copies the grid rows into the entry of a new record. No other button key is handled.
 */
package com.torvilix.cbc.standbook.formplugin.report;

import com.torvilix.cbd.common.util.CBDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @描述:客商清册
 *
 */
public class ClientInventoryFormplugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Five buttons are registered, but click acts only on jrx_inquire and jrx_save.
		this.addClickListeners("jrx_inquire");
		this.addClickListeners("jrx_save");
		this.addClickListeners("jrx_refresh");
		this.addClickListeners("jrx_delete");
		this.addClickListeners("jrx_close");
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Button btn = (Button) e.getSource();
		if ("jrx_inquire".equals(btn.getKey())) {
			DataSet result = query();
			// The grid is cleared before the null check, so a query that returns null (no sign-in
			// date) leaves the grid empty.
			this.getModel().deleteEntryData("jrx_entryentity");
			if (result != null) {
				long currUserId = RequestContext.get().getCurrUserId();
				UserServiceHelper.getUserMainOrgId(currUserId);
				for (Row row : result) {
					int entrow = this.getModel().createNewEntryRow("jrx_entryentity");
					// The row's date is the moment of the click, not the NOW() column returned by
					// the SQL.
					this.getModel().setValue("jrx_createdate", new Date(), entrow);
					// This first writes the raw id list; it is replaced further down when at least
					// one id resolves to a user.
					this.getModel().setValue("jrx_createuser", row.get("jrx_createuser"), entrow);
					this.getModel().setValue("jrx_code", row.get("jrx_code"), entrow);
					this.getModel().setValue("jrx_clientname", row.get("jrx_clientname"), entrow);
					String placeorg = row.getString("jrx_org");
					// Example: "5;9" resolves to "nameOf5;nameOf9", and ids with no bos_org match
					// are left out. If none match, jrx_org is not set on the row.
					String[] split = placeorg.split(";");
					String jrx_org = null;
					for (String aa : split) {
						QFilter idqf = new QFilter("id", "=", aa);
						DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "name", idqf.toArray());
						if (queryOne != null) {
							if (jrx_org == null) {
								jrx_org = queryOne.getString("name");
							} else {
								jrx_org += ";" + queryOne.getString("name");
							}
						}
					}
					if (jrx_org != null) {
						this.getModel().setValue("jrx_org", jrx_org, entrow);
					}
					// 创建组织处理
					String createorg = row.getString("jrx_createorg");
					// In the SQL, jrx_createorg is built from the same fcreateorgid list as
					// jrx_org, so both fields end up with the same org names.
					String[] splitorg = createorg.split(";");
					String jrx_createorg = "";
					for (String aa : splitorg) {
						QFilter idqf = new QFilter("id", "=", aa);
						DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "name", idqf.toArray());
						if (queryOne != null) {
							if (StringUtils.isEmpty(jrx_createorg)) {
								jrx_createorg = queryOne.getString("name");
							} else {
								jrx_createorg += ";" + queryOne.getString("name");
							}
						}
					}
					// jrx_createorg is still the initial literal only when no id resolved, and in
					// that case the field stays unset.
					if (jrx_createorg != "") {
						this.getModel().setValue("jrx_createorg", jrx_createorg, entrow);
					}
					// 处理创建人
					String createuser = row.getString("jrx_createuser");
					// Ids are looked up in bos_user. If none resolve, the raw id list written
					// earlier stays in the field.
					String[] splituser = createuser.split(";");
					String jrx_createusers = "";
					for (String string : splituser) {
						QFilter idqf = new QFilter("id", "=", string);
						DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "name", idqf.toArray());
						if (queryOne != null) {
							if (StringUtils.isEmpty(jrx_createusers)) {
								jrx_createusers = queryOne.getString("name");
							} else {
								jrx_createusers += ";" + queryOne.getString("name");
							}
						}
					}
					if (jrx_createusers != "") {
						this.getModel().setValue("jrx_createuser", jrx_createusers, entrow);
					}

				}
				// The DataSet is closed only after every row has been read into the grid.
				result.close();
				return;
			}
		} else if ("jrx_save".equals(btn.getKey())) {
			saveData();
		}
	}

	private void saveData() {
		DynamicObjectCollection rowDatas = this.getModel().getEntryEntity("jrx_entryentity");
		// With an empty grid, the user gets an error notification and no record is created.
		if (rowDatas.size()<1) {
			this.getView().showErrorNotification("\u6dc7\u6fc6\u74e8\u6fb6\u8fab\u89e6\u951b\u4f77\u7b09\u701b\u6a3a\u6e6a\u93c1\u7248\u5d41\u951b\ufffd");
			return ;
		}
		DynamicObject clientinbase = BusinessDataServiceHelper.newDynamicObject("jrx_clientinbase");
		// Records saved from this form start with status "A".
		clientinbase.set("status", "A");
		clientinbase.set("enable", "1");
		DynamicObjectCollection clientinent = clientinbase.getDynamicObjectCollection("jrx_clientinent");
		for (DynamicObject data : rowDatas) {
			DynamicObject addNew = clientinent.addNew();
			addNew.set("jrx_createorg", data.get("jrx_createorg"));
			addNew.set("jrx_createdate", data.get("jrx_createdate"));
			addNew.set("jrx_createuser", data.get("jrx_createuser"));
			addNew.set("jrx_code", data.get("jrx_code"));
			// The grid's jrx_clientname is stored in the entry field named jrx_clientnames.
			addNew.set("jrx_clientnames", data.get("jrx_clientname"));
			addNew.set("jrx_org", data.get("jrx_org"));
		}
		SaveServiceHelper.saveOperate("jrx_clientinbase", new DynamicObject[] { clientinbase }, OperateOption.create());
		// This message is shown after saveOperate returns.
		this.getView().showMessage("\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db\u951b\ufffd");
	}

	private DataSet query() {
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType("jrx_contractinfo");
		// The raw SQL is routed to the database that holds jrx_contractinfo, taken from that
		// entity's metadata.
		DBRoute dbRoute = new DBRoute(targetEntityType.getDBRouteKey());
		String jrx_signindate = null;
		Date signindate = (Date) this.getModel().getValue("jrx_signindate");
		// The sign-in date is required. Without it the user is notified and null is returned.
		if (signindate == null) {
			this.getView().showErrorNotification("\u7487\u5cf0\uff5e\u9350\u6b11\ue137\u7481\u3221\u68e9\u93c8\u71c2\u7d12");
			return null;
		}
		jrx_signindate = CBDUtils.sdfDate.format(signindate);
		Object jrx_selectcode = this.getModel().getValue("jrx_selectcode");
		DynamicObject jrx_selectname = (DynamicObject) this.getModel().getValue("jrx_selectname");
		DynamicObject jrx_selectorg = (DynamicObject) this.getModel().getValue("jrx_selectorg");
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(" /*dialect*/ Select ");
		// group_concat with DISTINCT and SEPARATOR is MySQL syntax. Grouping yields one row per
		// counterparty, with its distinct creating org ids and creator ids joined by ';'. The
		// subquery keeps only contracts whose sort fnumber is '01'. Only status 'A' rows with a
		// counterparty, a sign date and type 'bd_customer' are included.
		sql.append("group_concat( DISTINCT a.fcreateorgid SEPARATOR ';' ) as jrx_org,")
				.append("group_concat( DISTINCT a.fcreateorgid SEPARATOR ';' ) as jrx_createorg,")
				.append("group_concat( DISTINCT a.fcreatorid SEPARATOR ';' ) as jrx_createuser,")
				.append("NOW() as jrx_createdate,").append("b.fk_jrx_tongcode as jrx_code,")
				.append("b.fk_jrx_itemclassfield  as jrx_clientname ").append("FROM ")
				.append("(select a1.* from tk_jrx_contractinfo as a1 LEFT JOIN tk_jrx_contractsort as b1 "
						+ "on b1.fid = a1.fk_jrx_csort WHERE  b1.fnumber = '01' ) AS a ")
				.append("LEFT JOIN ").append("tk_jrx_oppositentry AS b ").append("ON a.FID = b.FID ")
				.append("WHERE ").append("a.fstatus1 = 'A' ").append("AND b.fk_jrx_itemclassfield is not null ")
				.append("AND a.fk_jrx_signdate is not null ").append("AND b.fk_jrx_jczltype = 'bd_customer' ");
		// 时间
		if (jrx_signindate != null) {
			// Contracts signed on or before the chosen date are kept, using the date as formatted
			// by CBDUtils.sdfDate.
			sql.append("AND a.fk_jrx_signdate <='" + jrx_signindate + "' ");
		}
		// 统筹编号
		if (jrx_selectcode != null && !"".equals(jrx_selectcode)) {
			// The code filter is a bound parameter, added to params to match this single
			// placeholder.
			sql.append("AND b.fk_jrx_tongcode = ? ");
			params.add(String.valueOf(jrx_selectcode));
		}
		// 客户名称
		if (jrx_selectname != null) {
			// Matches the selected customer's id against the counterparty column.
			sql.append("AND b.fk_jrx_itemclassfield ='" + jrx_selectname.getString("id") + "' ");
		}
		// 所属组织
		if (jrx_selectorg != null) {
			// Restricts the query to contracts created by the selected org.
			sql.append("AND a.fcreateorgid ='" + jrx_selectorg.getString("id") + "' ");
		}
		sql.append(" GROUP BY ").append("b.fk_jrx_itemclassfield ");
		return DB.queryDataSet(this.getClass().getName(), dbRoute, sql.toString(), params.toArray());
	}
}
