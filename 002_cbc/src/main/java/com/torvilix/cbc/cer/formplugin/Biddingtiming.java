/*
 * Scheduled-task entry point for the platform scheduler. Execute receives the request context and
 * parameter map and performs no work.
 */
package com.torvilix.cbc.cer.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class Biddingtiming extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String,Object>map) throws KDException{
    }
}
