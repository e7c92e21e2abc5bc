/*
 * Operation service plug-in that overrides no hooks, keeping inherited behaviour.
 */
package com.torvilix.cbc.deptmanage.formplugin.edit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class CheckAttachment extends AbstractOperationServicePlugIn {
}
