/*
 * Operation service plugin that adds no behaviour beyond its inherited base class.
 */
package com.torvilix.cbc.bsp.billplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class TestOpt extends AbstractOperationServicePlugIn {

}
