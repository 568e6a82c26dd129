package com.talbeto.common.db;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One AI contact of the user; id is the AI contact's id. Stored as JSON in the per-user DB.
 */
public class Contact {
    public Long id;
    public Long seq;
    public Long aiseq;
    public String nick;
    public String remark;
    public String firstChar;
    public String content;
    public Long lastcheck;
    public String helloText;
    public String voice;

    @JSONField(serialize = false)
    public String getShowNick() {
        return TextUtils.isEmpty(remark) ? nick : remark;
    }
}
