/*
 * Carries the contact fields that every contact call sends. With no fixed path, callers choose the
 * endpoint through sendRequest(path, cb).
 */
package com.talbeto.common.apis;

import com.talbeto.common.apis.entity.ContactResult;

/** The path is given per call: /geeputao/contact/{sync,add,detail,update,delete}. */
public class ContactApi extends BaseApi<ContactResult> {
    public ContactApi(String uid, Long aid, String modify, String seq) {
        super(null, ContactResult.class);
        body.put("uid", uid);
        body.put("aid", aid);
        body.put("modify", modify);
        body.put("seq", seq);
    }
}
