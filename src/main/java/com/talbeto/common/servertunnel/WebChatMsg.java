/*
 * Serializable chat message with Lombok accessors: ids, type and subtype, text and prompt, a
 * finish flag, reply ids, a timestamp, image size and member.
 */
package com.talbeto.common.servertunnel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class WebChatMsg implements Serializable {
    private Long aid;
    private Long msgid;
    private String type;
    private String subtype;
    private String content;
    private String prompt;
    private Boolean finish;
    private List<Long> replyIds;
    private Long tm;
    private Integer width;
    private Integer height;
    private Integer member;

    /**
     * Marks the message unfinished and stamps tm with the current milliseconds; every other field
     * stays null.
     */
    public static WebChatMsg newChatMsg(Long aid, long msgid, String content) {
        WebChatMsg m = new WebChatMsg();
        m.setAid(aid);
        m.setMsgid(msgid);
        m.setContent(content);
        m.setFinish(false);
        m.setTm(System.currentTimeMillis());
        return m;
    }
}
