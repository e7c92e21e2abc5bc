package com.torvilix.cbc.finance.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description:  开票申请单-列表插件
 */
public class InvoiceapplyListFormPlugin extends AbstractListPlugin {


}
