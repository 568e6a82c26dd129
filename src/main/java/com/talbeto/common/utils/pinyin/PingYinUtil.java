/*
 * Converts a string to toneless lower-case pinyin, with ü written as v, and returns it as a
 * PinyinDto. Each character that pinyin4j can read becomes its own entry using its first reading.
 * Other characters that are not white space collect into a run, and the run becomes one entry when
 * a readable character or white space ends it. Example: "ab 中" gives fullPinyin ["ab","zhong"],
 * headPinyin ["a","z"] and firstChar "", because index 0 has no reading.
 */
package com.talbeto.common.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {
    private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    static {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Returns null for null text. Other characters are kept as they are; white space splits runs. */
    public static PinyinDto getPinYin(String text) {
        if (text == null) {
            return null;
        }
        PinyinDto dto = new PinyinDto();
        dto.setOrig(text);
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String[] py = null;
            // A format error leaves py null, so the character is then handled like any other
            // unreadable one.
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
            if (py == null || py.length == 0) {
                if (!Character.isWhitespace(ch)) {
                    run.append(ch);
                } else {
                    addWord(dto, run);
                }
                continue;
            }
            // The pending run is flushed first so that entries stay in text order.
            addWord(dto, run);
            if (i == 0) {
                dto.setFirstChar(py[0].substring(0, 1).toUpperCase());
            }
            addWord(dto, new StringBuilder(py[0]));
        }
        // A run still open at the end of the text is added here.
        addWord(dto, run);
        return dto;
    }

    private static void addWord(PinyinDto dto, StringBuilder word) {
        // An empty builder adds nothing, so repeated white space never makes empty entries.
        // Clearing the builder lets the caller reuse it for the next run.
        if (word.length() > 0) {
            dto.getHeadPinyin().add(word.substring(0, 1));
            dto.getFullPinyin().add(word.toString());
            word.setLength(0);
        }
    }
}
