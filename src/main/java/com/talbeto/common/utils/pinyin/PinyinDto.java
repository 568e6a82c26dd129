package com.talbeto.common.utils.pinyin;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Pinyin of a text: one entry per Chinese character (a run of other characters is one entry);
 * firstChar is the upper-case initial when the text starts with a Chinese character, else "".
 */
@Data
public class PinyinDto {
    private String orig;
    private List<String> headPinyin = new ArrayList<>();
    private List<String> fullPinyin = new ArrayList<>();
    private String firstChar = "";
}
