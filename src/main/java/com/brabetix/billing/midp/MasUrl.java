package com.brabetix.billing.midp;

/**
 *	MAS URLs used in the client.
 */
public class MasUrl {
	/** URL to initiate MAS subscription procedure */
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	/** URL to initiate MAS deferred billing procedure */
	public static String MAS_PACKET_BASE_BILLING_URL = null;
	/** URL to initiate MAS preload notification procedure */
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	/** Number of retries for MAS preload */
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	/** URL to initiate MAS oversteps procedure */
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	/** Number of retries for MAS download-by-times procedure */
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	/** RecordStore name to keep sent notifications */
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	/** URL to send notification to */
	public static String OTA_NOTIFICATION_URL = null;
	/** Date at which this app should expire */
	public static long MAS_EXPIRATION_DATE = -1;
	/**
	 * Unlike DISPLAY_MESSAGE, this has no default text and stays null until some other code
	 * assigns it, so readers must handle null.
	 */
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	/**
	 * Null until assigned; it is a non-final static, so a value set once is seen by every later
	 * reader.
	 */
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	/**
	 * This trial application has expired - This is the default value of the expiration message.
	 */
	public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
	// URL to send a launch
	public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=Nokia3108&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";  
	/** 
	 * Launch interval for the MAS PermitRun URL.
	 */
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	
	/**
	 * Both labels start as null and this class supplies no fallback text.
	 */
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	
	
}
