/*
 * Carries one supplier that took part in the evaluation, its name and unified social credit code,
 * as sent in the request's evaluate list; the service writes each one into a new bidder entry row.
 */
package com.torvilix.api.prosource;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class EvaluationResult {

    /** 供应商 */
    @ApiParam("suppliername")
    private String suppliername;

    /** 统一社会信用代码 */
    @ApiParam("creditcode")
    private String creditcode;

    public String getSuppliername() {
        return suppliername;
    }

    public void setSuppliername(String suppliername) {
        this.suppliername = suppliername;
    }

    public String getCreditcode() {
        return creditcode;
    }

    public void setCreditcode(String creditcode) {
        this.creditcode = creditcode;
    }

}
