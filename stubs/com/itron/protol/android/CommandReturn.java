/*
 * Stand-in, not the real MPOS reader SDK: the answer to a CommandController command.
 */
package com.itron.protol.android;

public class CommandReturn {
	/** 0 when the command succeeded */
	public byte Return_Result;
	/** KSN, BCD */
	public byte[] Return_PSAMNo;
	public byte[] Return_TerSerialNo;
	public byte[] Return_TerVersion;
	/** track encrypted under the data key */
	public byte[] Return_PSAMTrack;
	/** PIN block encrypted under the PIN key, null without a PIN */
	public byte[] Return_PSAMPIN;
	public byte[] Return_PSAMMAC;
	/** card number, ASCII */
	public byte[] Return_CardNo;
}
