package com.talbeto.common.utils.audio;

import lombok.Data;

// A contact's voice (Contact.voice JSON): voice name, and speed, pitch, volume 0..100.
@Data
public class VoiceConfigDto {
    private String n;
    private Integer speed;
    private Integer pitch;
    private Integer volume;
}
