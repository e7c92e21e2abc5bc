/*
 * Makes the financial express list show the third common filter column's date as a year only. When
 * the filter container initialises, that column is cast to a date filter, and if it is in custom
 * mode its field's display format is switched to yyyy. The other overrides only pass their events
 * on to the base list plugin.
 */
package com.torvilix.cbc.bsp.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 
 * @Description: 财务快报列表插件
 */
public class FinancialExpressListFormplugin extends AbstractListPlugin{
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FilterContainer container = this.getControl("filtercontainerap");
		// The cast on the next line depends on the filter order: index 2 must exist and must be a
		// date column, otherwise the list fails with an index or class-cast error.
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		
		// 第三个常用过滤字段为日期，自定义时只显示年份
		CommonDateFilterColumn dateColumn = (CommonDateFilterColumn)commonFilterColumns.get(2);
		// Preset date choices keep their default format; only a custom column is changed.
		if (dateColumn.isCustom()) {
			// The format is set on the field's property, so the custom date input shows just the
			// year of the chosen date.
			DateTimeProp p = (DateTimeProp)dateColumn.getFilterField().getFieldProp();
			p.setDisplayFormatString("yyyy");
		}
	}

	/**
	 * These overrides call only the base implementation.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
}
