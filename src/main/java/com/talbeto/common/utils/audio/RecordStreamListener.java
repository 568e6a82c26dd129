/*
 * Gets each recorded chunk on the reader thread; the array is reused for the next read.
 */
package com.talbeto.common.utils.audio;

public interface RecordStreamListener {
    void recordOfByte(byte[] data, int begin, int end);
}
