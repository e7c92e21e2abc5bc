/*
 * Puts a fixed, multi-line hint text into jrx_hinttext whenever a new bill is created on this
 * form. The registration and property-change handlers only pass through to the parent plugin.
 */
package com.torvilix.cbc.project.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProjectSchemeApproveFormplugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The text is built as two numbered sections, each followed by numbered sub-items, with
		// lines separated by "\r\n".
		StringBuffer text = new StringBuffer();

		 text.append("1.  \u942e\u65bf\u5f42\u7eeb\u5a5a\u300d\u9429\ue1bd\u67df\u5997\u5823\u760e\u7039\u00a4\u796b\u93c2\u6b10\u7afb\u9357\ufffd  \r\n");
		 text.append("1)  \u6924\u572d\u6d30\u6d60\u8bf2\u59df\u935c\u5c7e\ufffd\u8bb3\u7d8b\u7481\u6350\ue178\u93c2\u89c4\ue50d \r\n");
		 text.append("2)  \u6924\u572d\u6d30\u93ac\u8bb3\u7d8b\u7481\u2033\u579d\u6d94\ufe3c\u7d1d\u9356\u546e\u5aed\u6924\u572d\u6d30\u7f01\u52ed\u7c90\u7f01\u64b4\u702f\u9286\u4f77\u6c26\u6d60\u6a3f\ue178\u9352\u6394\u74d1 \r\n");
		 text.append("3)  \u9429\u7a3f\u53e7\u93b6\ufffd\u93c8\ue21d\u796b\u93c2\u6b19\u7d30\u6d5c\u0443\u6427Backlog\u9352\u6944\u3003\u9286\u4f77\u7b1f\u9354\uffe0\u6e36\u59f9\u509d\ue1e9\u93c4\u5e9d\u529f\u9286\u4f79\u7066\u93cb\u52ee\ue195\u7481\u00a4\ue1e9\u93c4\u5e9d\u529f\u951b\u581d\u7d8b\u9369\u8f70\u7c2c\u5bb8\u67e5\ufffd\u590a\u757e\u9428\u52eb\u94a9\u9359\u677f\u4edb\u5bee\ufffd\u9359\u621e\u6902\u951b\u5c7d\u5f72\u6d93\u5d86\u5f41\u6e1a\u6db3\u7d1a\r\n");
		 
		 text.append("2.  \u942e\u65c2\u2512\u7eeb\u5a5a\u300d\u9429\ue1bd\u67df\u5997\u5823\u760e\u7039\u00a4\u796b\u93c2\u6b10\u7afb\u9357\ufffd \r\n");
		 text.append("1)  \u6924\u572d\u6d30\u6d60\u8bf2\u59df\u935c\u5c7e\ufffd\u8bb3\u7d8b\u7481\u6350\ue178\u93c2\u89c4\ue50d \r\n");
		 // The final line has no trailing "\r\n", so the text ends without a line break.
		 text.append("2)  \u6924\u572d\u6d30\u93ac\u8bb3\u7d8b\u7481\u2033\u579d\u6d94\ufe3c\u7d1d\u9356\u546e\u5aed\u6924\u572d\u6d30\u7f01\u52ed\u7c90\u7f01\u64b4\u702f\u9286\u4f77\u6c26\u6d60\u6a3f\ue178\u9352\u6394\u74d1");

		
		// Because this runs in afterCreateNewData, each new bill starts with the same text.
		this.getModel().setValue("jrx_hinttext", text.toString());
		
	}
}
