/*
 * Removes the list column whose field key is "number" before the list's columns are built, unless
 * the form was opened with a non-empty custom parameter "removenumber"; only the first matching
 * column is removed.
 */
package com.torvilix.cbc.basedata.formplugin.list;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.ObjectUtils;

public class CustomerEditFormPlugin extends AbstractListPlugin {
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);
		List<IListColumn> listColumns = e.getListColumns();
		// 获取参数
		Object removenumber = this.getView().getFormShowParameter().getCustomParam("removenumber");
		if (ObjectUtils.isEmpty(removenumber)) {
			// 未传入参数时移除编码列
			for (IListColumn iListColumn : listColumns) {
				if ("number".equals(iListColumn.getListFieldKey())) {
					listColumns.remove(iListColumn);
					// Returning straight after the removal ends the loop, so the changed list is
					// never iterated again.
					return;
				}
			}
		}
	}
}
