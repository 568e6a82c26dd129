/*
 * Maps one server contact record to the local Contact model; Lombok generates the accessors
 * fastjson uses to fill it.
 */
package com.talbeto.common.apis.entity;

import com.talbeto.common.db.Contact;

import lombok.Data;

/** One contact as the server sends it; status -1 marks it deleted. */
@Data
public class ContactSyncItemDto {
    private Long id;
    private Long seq;
    private Long aiseq;
    private int status;
    private String nick;
    private String remark;
    private String helloText;
    private String voice;

    /**
     * Copies id and the text fields only. The returned contact's seq and aiseq stay null and
     * status is dropped, so callers decide deletion from this object and set seq themselves before
     * storing.
     */
    public Contact toContact() {
        Contact contact = new Contact();
        contact.id = id;
        contact.nick = nick;
        contact.remark = remark;
        contact.helloText = helloText;
        contact.voice = voice;
        return contact;
    }
}
