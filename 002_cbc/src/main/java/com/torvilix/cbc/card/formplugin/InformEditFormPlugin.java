/*
 * When new data is created, fills two text areas with fixed texts: reporting channels and scope in
 * one, suggestion channel and scope in the other. Each text is built line by line with carriage
 * returns between the lines.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 咨询管理 检举投诉
 */
public class InformEditFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		StringBuilder allMessage = new StringBuilder();
		allMessage.append("举报电话：010-55501130,010-55501132");
		allMessage.append("\r");
		allMessage.append("举报箱位置：示例市示例区示例路1号院5号楼11层、12层步梯间");
		allMessage.append("\r");
		allMessage.append("网络举报邮箱：report@company.example");
		allMessage.append("\r");
		allMessage.append("信函举报地址：示例市示例区示例路1号院5号楼11层,示例公司纪委收 邮编:000000");
		allMessage.append("\r");
		allMessage.append("受理举报内容：涉及示例公司各级党的组织和党员、干部及其他员工关于党风廉政建设和廉洁从业方面的问题线索和信访举报");
		getModel().setValue("jrx_textareafield", allMessage.toString());

		// Resetting the length reuses the builder, so the second text area does not contain the
		// first text. Each block's final line has no trailing carriage return.
		allMessage.setLength(0);
		allMessage.append("合理化建议邮箱：suggestion@company.example");
		allMessage.append("\r");
		allMessage.append("合理化建议内容：涉及公司技术革新、提质增效、市场拓展、管理提升、人才培养、 员工权益等方面，切合公司实际、 内容具体、有建设性和针对性的意见建议");
		getModel().setValue("jrx_textareafield1", allMessage.toString());
	}

}
