/*
 * Encoded bitmap bytes with pixel width and height, via Lombok accessors.
 */
package com.talbeto.common.utils;

import lombok.Data;

@Data
public class BitmapInfo {
    private byte[] byteArray;
    private int width;
    private int height;
}
