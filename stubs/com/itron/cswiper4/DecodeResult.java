/*
 * Stand-in, not the real AISHUA reader SDK: the decode error kinds its listener receives.
 */
package com.itron.cswiper4;

public enum DecodeResult {
	DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
}
