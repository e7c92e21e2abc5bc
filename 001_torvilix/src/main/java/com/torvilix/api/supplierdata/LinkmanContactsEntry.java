/*
 * Carries one supplier contact through the API as five free-text fields, each read and written
 * through its getter and setter under its @ApiParam name. No phone or email format is checked
 * here, and any field may be null.
 */
package com.torvilix.api.supplierdata;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import scala.Serializable;

/**
 * One element of SupplierDataModel.contactperson: a contact of the supplier.
 */
@ApiModel
public class LinkmanContactsEntry implements Serializable {
    @ApiParam("contact")
    private String contact;

    @ApiParam("contactposition")
    private String contactposition;

    @ApiParam("phone")
    private String phone;

    @ApiParam("email")
    private String email;

    /**
     * Held as plain text; this class enforces no set of allowed values.
     */
    @ApiParam("contacttype")
    private String contacttype;

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContactposition() {
        return contactposition;
    }

    public void setContactposition(String contactposition) {
        this.contactposition = contactposition;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContacttype() {
        return contacttype;
    }

    public void setContacttype(String contacttype) {
        this.contacttype = contacttype;
    }
}
