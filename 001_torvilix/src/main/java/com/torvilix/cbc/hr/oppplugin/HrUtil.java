/*
 * Holds a form-key string constant and a static list method that returns null.
 */
package com.torvilix.cbc.hr.oppplugin;

import java.util.List;

public class HrUtil {

    public final static String laborcontract="jrx_laborcontract";

    public static List arrayToList() {
        return null;
    }
}
