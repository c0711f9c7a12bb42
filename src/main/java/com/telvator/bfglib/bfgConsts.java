/*
 * Holds the library's shared constants: server schemes and hosts for release and debug, asset zip
 * and settings file names, store page addresses, and URL and POST-body templates. The templates
 * contain VAR_ tokens. The VAR_ constants at the end hold those same token strings, so each token
 * can be replaced with its value by searching for the constant.
 */
package com.telvator.bfglib;

/**
 * Contains project-wide constants.
 */
public class bfgConsts {
	
	/* ########### */
	/* Constants */
	/* ########### */
	
	static final String kQueryStringSeparator = "?";
	/**
	 * Package-private, so only classes in this package see these separators and the platform tag.
	 */
	static final String kPathSeparator = "/";
	static final String kOSInfo = "android";
	
	/**
	 * Formats an int as eight zero-padded lowercase hex digits, so 0x1a2b becomes 00001a2b.
	 */
	public static final String VAR_BFG_VER_FMT = "%08x";
	
	// Server constants
	public static final String BFGCONST_SERVERSCHEME =  "https";
	/**
	 * Debug builds use plain http and separate qa hosts. The domains carry a leading //, the form
	 * that follows a scheme's colon in a URL.
	 */
	public static final String BFGCONST_SERVERSCHEME_DBG =  "http";
	public static final String BFGCONST_SERVERDOMAIN = "//mobileservices.gamevendor.example";
	public static final String BFGCONST_SERVERDOMAIN_DBG = "//mobileservices.qa.gamevendor.example";
	
    /* Constants for BFG Data Services */
	public static final String BFGCONST_BFGUDID_SERVER = "https://deviceservices.gamevendor.example";
	public static final String BFGCONST_BFGUDID_SERVER_DBG = "http://deviceservices.qa.gamevendor.example";
    /**
     * A form-encoded body of key=value pairs joined by &, where each value is a VAR_ token to be
     * replaced before sending.
     */
    public static final String BFGCONST_BFGUDID_POST_BODY = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";

    // Package the gdn resources are contained within
	public static final String BFGCONST_GDN_RESOURCES = "bfgpromodashboard_resources.zip";
	// Package the game writer generated resources are contained within
	public static final String BFGCONST_GAME_RESOURCES = "bfgpromodashboard_gamespecific.zip";
	
    // Default settings file
    public static final String BFG_DEFAULT_SETTINGS = "bfg_default_settings.json";
    public static final String BFG_ANONYMOUS_ARRAY_KEYNAME = "unnamed-array";    

    // Link constants
    public static final String BFG_HOST_LINKSHARE = "click.linksynergy.com";
    /**
     * Marker strings kept apart from the VAR_ set; their distinct prefix lets them be found inside
     * link text without clashing with those tokens.
     */
    public static final String BFG_U1LINK_UDID = "BFGLIBUDID";
    public static final String BFG_U1LINK_BUNDLEIDSUFFIX = "BFGLIBBUNDLEIDSUFFIX";
    public static final String BFG_U1LINK_SOURCE_TYPE = "BFGLIBSOURCETYPE";

    // Store URL constants
	static final String kGooglePlaySearchAppsURL = "http://play.google.com/store/search";
    /**
     * Store addresses are kept without query strings; kQueryStringSeparator is the character that
     * starts one.
     */
    static final String kGooglePlayProductDetailsURL = "http://play.google.com/store/apps/details";
    static final String kGooglePlayCollection = "http://play.google.com/store/apps/collection";
	static final String kAmazonRetailWebsiteURL = "http://www.amazon.com/gp/mas/dl/android";

	// Globalization
	
	public static final boolean ENGLISH_ONLY = true;
	
	/**
	 * The template is split over two literals joined by +. The & that ends the first keeps bfgudid
	 * a separate parameter once they are joined.
	 */
	public static final String BFGCONST_STARTUP_SERVER = "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&package_version=VAR_PACKAGE_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&" +
														"bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&platform=android&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP";
    // Promo constants
	public static final String BFGCONST_PROMO_SERVER = "VAR_SERVER/3/promo.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&resolution=VAR_RESOLUTION";

	/**
	 * This template and the ones below it use only some of the tokens, so substitution must leave
	 * absent tokens alone.
	 */
	public static final String BFGCONST_AD_SERVER = "VAR_SERVER/ad_link.php?bfgudid=VAR_UDID&gameid=VAR_BUNDLE_ID&resolution=VAR_RESOLUTION&bfglib=VAR_BFG_VER";
	// IAP constants
	public static final String BFGCONST_IAP_SERVER = "VAR_SERVER/iap_notification.php?bfgudid=VAR_UDID&id=VAR_PROD_ID&bfglib=VAR_BFG_VER&datetime=VAR_TIMESTAMP_PST";
	// UDID constants
	public static final String BFGCONST_UDID_SERVER = "VAR_SERVER/udid_check.php?bfgudid=VAR_UDID&title=VAR_GAME_TITLE&id=VAR_BUNDLE_ID&bfglib=VAR_BFG_VER&datetime=VAR_FIRST_TIME";
	// Support constants
	public static final String BFGCONST_SUPPORT_URL = "http://www.gamevendor.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
	// Support constants
	public static final String BFGCONST_TERMS_URL = "http://www.gamevendor.VAR_COUNTRY_CODE.example/company/terms.html";
	// Support constants
	public static final String BFGCONST_PRIVACY_URL = "http://www.gamevendor.VAR_COUNTRY_CODE.example/company/privacy.html";

	// Android specific support dir constants
	public static final String BFGCONST_GOOGLE_SUPPORT_ID = "1801";
	public static final String BFGCONST_AMAZON_SUPPORT_ID = "1873";

    // Data Services Stats constants
	public static final String BFGCONST_STATS_SERVER = "VAR_SERVER/stats.php";
	/**
	 * Unlike the device-services body, this one also sends VAR_BFG_VER and VAR_UDID alongside the
	 * key and payload.
	 */
	public static final String BFGCONST_STATS_POST_BODY = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD&bfglib=VAR_BFG_VER&bfgudid=VAR_UDID";
	
    // URL Substitution Vars
	public static final String VAR_APP_STORE = "VAR_APP_STORE";
	/**
	 * Each value equals its constant's name, so the constant is the exact text to search for in a
	 * template.
	 */
	public static final String VAR_LANGUAGE = "VAR_LANGUAGE";
	public static final String VAR_COUNTRY_CODE = "VAR_COUNTRY_CODE";
	public static final String VAR_SUPPORT_ID = "VAR_SUPPORT_ID";
	public static final String VAR_SERVER = "VAR_SERVER";
	public static final String VAR_UDID = "VAR_UDID";
	public static final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";
	public static final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
	public static final String VAR_BFG_VER = "VAR_BFG_VER";
	public static final String VAR_BFG_USEWEBP = "VAR_BFG_USEWEBP";
	public static final String VAR_PACKAGE_VER = "VAR_PACKAGE_VER";
	public static final String VAR_RESOLUTION = "VAR_RESOLUTION";
	public static final String VAR_PROD_ID = "VAR_PROD_ID";
	public static final String VAR_API_KEY = "VAR_API_KEY";
	public static final String VAR_PAYLOAD = "VAR_PAYLOAD";
	public static final String VAR_GAME_TITLE = "VAR_GAME_TITLE";
	public static final String VAR_FIRST_TIME = "VAR_FIRST_TIME";
	public static final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
	public static final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
}
