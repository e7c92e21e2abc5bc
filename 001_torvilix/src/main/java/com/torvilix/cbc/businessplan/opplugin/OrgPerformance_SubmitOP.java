/*
 * Blocks submission of an organization performance assessment when another bill of the same type
 * has the same assessment year, assessment type and organization. For each submitted bill it
 * searches for such other bills. It collects one line per duplicate and then throws a single
 * exception, which stops the whole submit for every bill in the batch.
 */
package com.torvilix.cbc.businessplan.opplugin;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 类名 : 机构绩效考核提交操作插件 功能描述 : 机构绩效考核提交操作插件
 */
public class OrgPerformance_SubmitOP extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		// Only submit is checked; other operations pass through.
		if ("submit".equals(key)) {
			DynamicObject[] data = e.getDataEntities();
			StringBuilder errorMessage = new StringBuilder();
			for (DynamicObject item : data) {
				String id = item.getString("id");
				Date khyear = item.getDate("jrx_assessyaer");
				// Only the year is kept. For year Y the search range becomes Y-01-01 to Y-12-31,
				// so any date within that year counts as a match.
				SimpleDateFormat format = new SimpleDateFormat("yyyy");
				String khStr = format.format(khyear);
				String jrx_assesstype = item.getString("jrx_assesstype");
				DynamicObject org = item.getDynamicObject("org");

				// Excludes the bill itself, so resubmitting a bill does not match its own record.
				QFilter filterQuery = new QFilter("id", "!=", id);
				filterQuery.and(new QFilter("jrx_assessyaer", ">=", khStr + "-01-01"));
				filterQuery.and(new QFilter("jrx_assessyaer", "<=", khStr + "-12-31"));
				filterQuery.and(new QFilter("jrx_assesstype", "=", jrx_assesstype));
				filterQuery.and(new QFilter("org.id", "=", org.getPkValue()));
				// Searches the same entity type as the bill being submitted and loads only ids,
				// since only whether any row exists matters.
				DynamicObject[] datas = BusinessDataServiceHelper
						.load(item.getDynamicObjectType().getName(), "id", new QFilter[] { filterQuery });
				if (datas != null && datas.length > 0) {
					errorMessage.append("单据编号【");
					errorMessage.append(item.getString("billno"));
					errorMessage.append("】中考核年份，考核期，所属部门重复\r\n");
				}
			}
			String message = errorMessage.toString();
			if (message != null && !message.isEmpty()) {
				// Thrown after the loop so all duplicates are reported together.
				throw new KDBizException(message);
			}

		}
	}

}
