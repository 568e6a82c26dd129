/*
 * Caches synthesized PCM files under msc/voice in the app's external files directory, naming each
 * one by the MD5 of the voice name and the text. get gives the cached path or null, and put copies
 * a freshly made file into place.
 */
package com.talbeto.common.utils.audio;

import com.talbeto.common.AppApplication;
import com.talbeto.common.utils.FileUtils;
import com.talbeto.common.utils.MyMd5;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Keeps a copy of each synthesized text per voice, so it is played again without synthesis. */
public class AiVoiceManager {
    public static VoiceConfigDto defaultVoice = new VoiceConfigDto();
    private static final AiVoiceManager instance = new AiVoiceManager();

    static {
        defaultVoice.setN("xiaoyan");
    }

    public static AiVoiceManager getInstance() {
        return instance;
    }

    private File file(String voiceName, String text) {
        File dir = new File(AppApplication.getInstance().getExternalFilesDir("msc"), "voice");
        dir.mkdirs();
        // The newline separator keeps different splits apart: voice "ab" with text "c" and voice
        // "a" with text "bc" hash different strings.
        return new File(dir, MyMd5.encryptionMD5((voiceName + "\n" + text).getBytes(StandardCharsets.UTF_8)) + ".pcm");
    }

    public String get(String voiceName, String text) {
        File f = file(voiceName, text);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    public void put(String voiceName, String text, String filePath) {
        FileUtils.copyFile(new File(filePath), file(voiceName, text));
    }
}
