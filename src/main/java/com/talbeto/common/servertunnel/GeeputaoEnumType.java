/*
 * Shared constants of the server tunnel: negative error codes for failures detected on the client,
 * and enums whose getType() gives the wire string for talk states, chat kinds and socket frame
 * headers.
 */
package com.talbeto.common.servertunnel;

public class GeeputaoEnumType {
    public static final Integer ERRCODE_CLIENT_NETWORK = -1;
    public static final Integer ERRCODE_CLIENT_CONTENT_FILTER = -2;

    /**
     * getType() values are lowercase or camelCase strings; for example, SpeakerSwitch maps to
     * speakerSwitch.
     */
    public enum TalkStatus {
        Prepare("prepare"), Begin("begin"), End("end"), SpeakerSwitch("speakerSwitch");
        private final String type;

        TalkStatus(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public enum ChatType {
        Chat("chat"), Talk("talk"), Image("image");
        private final String type;

        ChatType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    // Every socket frame starts with one of these 4-character headers, followed by JSON.
    public enum SocketHeader {
        Chat("CHAT"), Ack("ACKM"), TalkSession("TSES"), TokenChange("TOKC"), ImageCaptionResult("IMGC"), System("SYSM"), MemberInvalid("MEMI");
        private final String type;

        SocketHeader(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
