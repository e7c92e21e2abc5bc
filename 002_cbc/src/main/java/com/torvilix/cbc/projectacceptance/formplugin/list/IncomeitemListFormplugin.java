/*
 * A list plugin with no overrides, so the base list behaviour applies unchanged.
 */
package com.torvilix.cbc.projectacceptance.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class IncomeitemListFormplugin extends AbstractListPlugin {
}
