package com.talbeto.common.manager;

import java.util.List;

import lombok.Data;

// Receive state of one reply stream: the text so far and whether the page stopped it.
@Data
public class MsgReceiveCtl {
    private StringBuffer sb;
    private Boolean stopped;
    private Long msgId;
    private List<Long> replyIds;

    public MsgReceiveCtl(Long msgId, List<Long> replyIds) {
        this.msgId = msgId;
        this.replyIds = replyIds;
    }
}
