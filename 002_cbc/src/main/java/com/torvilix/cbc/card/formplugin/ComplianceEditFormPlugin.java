/*
 * When a new record is created, fills the jrx_textareafield text area with fixed guidance text on
 * compliance consultation and on supervision and reporting.
 */
package com.torvilix.cbc.card.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 合规问询
 */
public class ComplianceEditFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		StringBuilder allMessage = new StringBuilder();
		allMessage.append("一、合规咨询");
		// Every line, including the last, is followed by a carriage return, which separates the
		// lines in the text area.
		allMessage.append("\r");
		allMessage.append("咨询范围：业务相关法律法规、合规管理体系运行要求、公司合规政策和其他要求等，就日常经营管理中的合规问题寻求咨询和建议。");
		allMessage.append("\r");
		allMessage.append("咨询电话：55501183");
		allMessage.append("\r");
		allMessage.append("咨询邮箱：compliance@company.example");
		allMessage.append("\r");
		allMessage.append("二、合规监督举报");
		allMessage.append("\r");
		allMessage.append("监督举报范围：在经营管理过程中的违规行为引发法律责任、造成经济损失或者声誉损失以及其他负面影响的行为等。");
		allMessage.append("\r");
		allMessage.append("监督举报电话：55501173");
		allMessage.append("\r");
		allMessage.append("监督举报邮箱：compliance@company.example");
		allMessage.append("\r");
		getModel().setValue("jrx_textareafield", allMessage.toString());
	}

}
