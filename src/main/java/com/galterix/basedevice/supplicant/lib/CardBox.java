package com.galterix.basedevice.supplicant.lib;

/**
 * Holds one card-read result. The controller creates it or a subclass reflectively per command and
 * fills it from driver callback arguments.
 */
public class CardBox {
	protected String formatID;
	protected String ksn;
	protected String track;
	protected String card;
	protected String mac;
	protected String pin;
	protected String rand;
	protected String holder;
	protected String exp;
	/** terminal */
	protected String ter;
	/** amount passed to getEncCardAndPswd */
	protected String cash;
	/** extra data passed with the command */
	protected Object obj;
	
	/**
	 * Instantiated reflectively by the controller.
	 */
	protected CardBox(){}

	/**
	 * 
	 * @param args
	 *            FormatID, KSN, track, card, exp date, holder, rand, MAC,
	 *            PIN, terminal
	 * @throws IllegalStateException
	 */
	protected void setArgs(String...args) throws IllegalStateException {
		// Needs at least 4 args. Fields 5 to 8 are set only with 8 or more, so 6 args fill only
		// the first four; pin needs 9 args and ter 10.
		if (args.length <= 3)
			throw new IllegalArgumentException("Args should be at least 4");
		formatID = args[0];
		if (!testID(formatID))
			throw new IllegalStateException("formatID " + formatID
					+ " is not supported");
		ksn = args[1];
		track = args[2];
		card = args[3];
		if (args.length > 7) {
			exp = args[4];
			holder = args[5];
			rand = args[6];
			mac = args[7];
		}
		if (args.length > 8)
			pin = args[8];
		if (args.length > 9)
			ter = args[9];
	}

	/**
	 * Override to accept other format IDs; this base accepts only null.
	 */
	protected boolean testID(String ID) {
		return ID == null;
	}
	
	public boolean hasMac(){
		return mac != null;
	}
}
