/*
 * Holds the player's integer error codes as compile-time constants, together with a list of codes
 * marked retryable and a translation from Play Integrity API status codes to the 13xx constants.
 * Values are grouped in numeric runs, usually a base code followed by variants numbered upward,
 * but declaration order does not follow value order. Because the constants are static final ints,
 * classes compiled against them inline the numbers, so renumbering one requires recompiling those
 * classes; RETRYABLE_ERROR_CODES is an array and is read at run time instead.
 */
package com.ralronia.aegis.media;

/**
 * Defines a set of error codes.
 */
public final class ErrorCodes {

    /**
     * Operation was successful.
     */
    @SuppressWarnings("unused")
    public static final int SUCCESS = 0;

    /**
     * Indicates an internal system error.
     */
    @SuppressWarnings("unused")
    public static final int SYSTEM_INTERNAL_ERROR = 1201;

    /**
     * The video or player config could not be found.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_VIDEO_OR_PLAYER_CONFIG_NOT_FOUND = 5135;

    /**
     * 5120 opens the metadata-fetch run; its variants 5121 to 5124 carry the same suffixes, in the
     * same order, as the manifest variants 5131 to 5134, so the two runs line up by last digit.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_META = 5120;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_META_NETWORK_UNREACHABLE = 5121;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_META_INVALID_REQUEST = 5122;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_META_SERVER_ERROR = 5123;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_META_NETWORK_IO_ERROR = 5124;

    /**
     * Fetching offline metadata failed.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_LOADING_OFFLINE_META = 5125;

    /**
     * The download-metadata run starts at 5126 rather than a multiple of ten and has no
     * NETWORK_UNREACHABLE variant, so INVALID_REQUEST, SERVER_ERROR and NETWORK_IO_ERROR sit at
     * 5127 to 5129 instead of at last digits 2 to 4.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_DOWNLOAD_META = 5126;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST = 5127;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR = 5128;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR = 5129;

    /**
     * ERROR_VIDEO_OR_PLAYER_CONFIG_NOT_FOUND, declared near the top as 5135, directly follows this
     * run, so the next unused value after the manifest variants is 5136.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_MANIFEST = 5130;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_MANIFEST_NETWORK_UNREACHABLE = 5131;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_MANIFEST_INVALID_REQUEST = 5132;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_MANIFEST_SERVER_ERROR = 5133;

    @SuppressWarnings("unused")
    public static final int ERROR_GETTING_MANIFEST_NETWORK_IO_ERROR = 5134;

    /**
     * The generic network run 5110 to 5114 shares last digits 1 to 3 with the metadata and
     * manifest runs, but its last member, 5114, is NETWORK_ERROR_HTTP_DATASOURCE, not a
     * NETWORK_IO_ERROR variant.
     */
    @SuppressWarnings("unused")
    public static final int NETWORK_ERROR = 5110;

    @SuppressWarnings("unused")
    public static final int NETWORK_UNREACHABLE = 5111;

    @SuppressWarnings("unused")
    public static final int NETWORK_ERROR_INVALID_REQUEST = 5112;

    @SuppressWarnings("unused")
    public static final int NETWORK_ERROR_SERVER_ERROR = 5113;

    @SuppressWarnings("unused")
    public static final int NETWORK_ERROR_HTTP_DATASOURCE = 5114;

    /**
     * 5155 lies inside the key-request run declared further down, between 5154 and 5156, so a new
     * key-request variant must skip it.
     */
    @SuppressWarnings("unused")
    public static final int EXTERNAL_DRM_LICENSE_ERROR = 5155;

    /**
     * The 122x values are declared out of order: 1220 and 1222 here, 1221 next, and 1223 as
     * EMPTY_MEDIA_TECH much lower in the class.
     */
    @SuppressWarnings("unused")
    public static final int NO_SUPPORTED_MEDIA_DELIVERY_FORMAT = 1220;

    @SuppressWarnings("unused")
    public static final int NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT = 1222;

    @SuppressWarnings("unused")
    public static final int SDK_INCOMPATIBLE_UPGRADE_REQUIRED = 1221;

    /**
     * 4100 to 4102 form the init-parameter run; the OTP, token and playback-info codes below use a
     * separate 401x block.
     */
    @SuppressWarnings("unused")
    public static final int NULL_INIT_PARAMS = 4100;

    @SuppressWarnings("unused")
    public static final int INVALID_INIT_PARAMS = 4101;

    @SuppressWarnings("unused")
    public static final int OFFLINE_MEDIA_NOT_FOUND = 4102;

    /**
     * In the 401x block, 4010 and 4011 cover OTP or token, and 4015 to 4017 cover playback info,
     * declared in the order 4017, 4015, 4016; 4012 to 4014 are not assigned in this class.
     */
    @SuppressWarnings("unused")
    public static final int NULL_OTP_OR_TOKEN = 4010;

    @SuppressWarnings("unused")
    public static final int INVALID_OTP_OR_TOKEN = 4011;

    @SuppressWarnings("unused")
    public static final int INVALID_PLAYBACK_INFO = 4017;

    @SuppressWarnings("unused")
    public static final int NULL_PLAYBACK_INFO = 4015;

    @SuppressWarnings("unused")
    public static final int PLAYBACK_INFO_BAD_FORMAT = 4016;

    /**
     * 1250 to 1253 and 1260 are the DRM codes in the 12xx range; 1265,
     * FAILED_TO_CREATE_KEY_REQUEST_NOT_PROVISIONED, joins them further down, apart from the 6165
     * and 6166 codes that share its name prefix.
     */
    @SuppressWarnings("unused")
    public static final int UNKNOWN_DRM_ERROR = 1250;

    @SuppressWarnings("unused")
    public static final int DRM_NOT_SUPPORTED = 1251;

    @SuppressWarnings("unused")
    public static final int DRM_SECURITY_LEVEL_INSUFFICIENT = 1252;

    @SuppressWarnings("unused")
    public static final int DEVICE_NOT_PROVISIONED = 1253;

    @SuppressWarnings("unused")
    public static final int PROVISIONING_DENIED = 1260;

    /**
     * The key-request run is 5150 to 5156, but KEY_REQUEST_FAILED_INVALID_REQUEST is 2005, so a
     * range check on 515x misses one KEY_REQUEST_FAILED constant.
     */
    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED = 5150;

    /**
     * 5151 is the only key-request code listed in RETRYABLE_ERROR_CODES.
     */
    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_NETWORK_IO_ERROR = 5151;

    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_SERVER_ERROR = 5152;

    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_INVALID_RESPONSE = 5153;

    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_TRUST_ANCHOR_NOT_FOUND = 5154;

    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_NETWORK_CONNECTION_ERROR = 5156;

    @SuppressWarnings("unused")
    public static final int KEY_REQUEST_FAILED_INVALID_REQUEST = 2005;

    /**
     * The crypto run 6190 to 6196 is contiguous and ends with REASON_UNKNOWN; 6197 and 6198, right
     * after it, belong to the provision-request constants.
     */
    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_NO_KEY_FOUND = 6190;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_KEY_EXPIRED = 6191;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_RESOURCE_BUSY = 6192;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_INSUFFICIENT_PROTECTION = 6193;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_SESSION_NOT_OPENED = 6194;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_UNSUPPORTED_OPERATION = 6195;

    @SuppressWarnings("unused")
    public static final int CRYPTO_EXCEPTION_REASON_UNKNOWN = 6196;

    /**
     * Many base codes in the 615x to 618x block have an ILLEGAL_STATE_ERROR variant one higher,
     * e.g. 6151 and 6152, 6165 and 6166, 6175 and 6176, 6185 and 6186; the provision-response pair
     * is reversed, with ILLEGAL_STATE_ERROR at 6181 and SERVER_DENIED at 6182.
     */
    @SuppressWarnings("unused")
    public static final int FAILED_TO_INITIATE_CDM = 6151;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_INITIATE_CDM_ILLEGAL_STATE_ERROR = 6152;

    @SuppressWarnings("unused")
    public static final int ILLEGAL_DRM_STATE_ERROR = 6155;

    @SuppressWarnings("unused")
    public static final int ILLEGAL_MEDIA_DRM_STATE_ERROR = 6156;

    /**
     * 6164 is declared before 6157 and 6160, so this stretch is not sorted by value; when checking
     * whether a number is free, search for the value rather than relying on position.
     */
    @SuppressWarnings("unused")
    public static final int DRM_SERVER_DENIED_ERROR = 6164;

    @SuppressWarnings("unused")
    public static final int DRM_STATE_RESET_ERROR = 6157;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_OPEN_DRM_SESSION = 6160;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_OPEN_DRM_SESSION_RESOURCE_BUSY = 6161;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_OPEN_DRM_SESSION_ILLEGAL_STATE_ERROR = 6162;

    @SuppressWarnings("unused")
    public static final int MEDIA_CRYPTO_EXCEPTION = 6163;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_CREATE_KEY_REQUEST = 6165;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_CREATE_KEY_REQUEST_ILLEGAL_STATE_ERROR = 6166;

    @SuppressWarnings("unused")
    public static final int KEY_RESPONSE_REJECTED = 6170;

    @SuppressWarnings("unused")
    public static final int KEY_RESPONSE_REJECTED_SERVER_DENIED = 6171;

    @SuppressWarnings("unused")
    public static final int KEY_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6172;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST = 6175;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST_ILLEGAL_STATE_ERROR = 6176;

    /**
     * PROVISION_REQUEST_FAILED, 6177, is in RETRYABLE_ERROR_CODES, but its variants 6178, 6179,
     * 6197 and 6198 are not, so a lookup in that array matches only the base code.
     */
    @SuppressWarnings("unused")
    public static final int PROVISION_REQUEST_FAILED = 6177;

    @SuppressWarnings("unused")
    public static final int PROVISION_REQUEST_FAILED_INVALID_REQUEST = 6178;

    @SuppressWarnings("unused")
    public static final int PROVISION_REQUEST_FAILED_SERVER_ERROR = 6179;

    /**
     * These two provision-request variants lie outside 617x, at 6197 and 6198, just after the
     * crypto run ends at 6196, because 6180 onward is already assigned to the provision-response
     * and restore-keys codes.
     */
    @SuppressWarnings("unused")
    public static final int PROVISION_REQUEST_FAILED_INVALID_RESPONSE = 6197;

    @SuppressWarnings("unused")
    public static final int PROVISION_REQUEST_FAILED_NETWORK_IO_ERROR = 6198;

    @SuppressWarnings("unused")
    public static final int PROVISION_RESPONSE_REJECTED = 6180;

    @SuppressWarnings("unused")
    public static final int PROVISION_RESPONSE_REJECTED_SERVER_DENIED = 6182;

    @SuppressWarnings("unused")
    public static final int PROVISION_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6181;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_RESTORE_KEYS = 6185;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_RESTORE_KEYS_ILLEGAL_STATE_ERROR = 6186;

    @SuppressWarnings("unused")
    public static final int DRM_KEYS_EXPIRED = 6187;

    /**
     * 1204 completes the run 1201 to 1204, whose other members, SYSTEM_INTERNAL_ERROR,
     * ADB_DEBUGGING_ENABLED and EXOPLAYER_VERSION_MISMATCH, are declared elsewhere in the class.
     */
    @SuppressWarnings("unused")
    public static final int EXTRA_DISPLAY_ADDED = 1204;

    @SuppressWarnings("unused")
    public static final int FAILED_TO_CREATE_KEY_REQUEST_NOT_PROVISIONED = 1265;

    /**
     * The source codes share the 516x run: 5160 is the base, 5161 the offline file case and 5162
     * the online one.
     */
    @SuppressWarnings("unused")
    public static final int OFFLINE_SOURCE_ERROR = 5160;

    @SuppressWarnings("unused")
    public static final int OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5161;

    @SuppressWarnings("unused")
    public static final int ONLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5162;

    /**
     * PARSER_ERROR, RENDERER_ERROR and DECODER_INITIALIZATION_FAILED are all in
     * RETRYABLE_ERROR_CODES, while SET_OUTPUT_SURFACE_ERROR, 6121, which sits between the two
     * renderer values, is not.
     */
    @SuppressWarnings("unused")
    public static final int PARSER_ERROR = 6130;

    @SuppressWarnings("unused")
    public static final int RENDERER_ERROR = 6120;

    @SuppressWarnings("unused")
    public static final int DECODER_INITIALIZATION_FAILED = 6122;

    @SuppressWarnings("unused")
    public static final int EMPTY_MEDIA_TECH = 1223;

    /**
     * 6102 is declared before 6101; together with 6110 and 6120 to 6122 these are the 61xx values
     * below 6130.
     */
    @SuppressWarnings("unused")
    public static final int INTERNAL_DB_ERROR = 6102;

    @SuppressWarnings("unused")
    public static final int INTERNAL_ERROR = 6101;

    @SuppressWarnings("unused")
    public static final int EXOPLAYER_VERSION_MISMATCH = 1203;

    @SuppressWarnings("unused")
    public static final int ADB_DEBUGGING_ENABLED = 1202;

    @SuppressWarnings("unused")
    public static final int SET_OUTPUT_SURFACE_ERROR = 6121;

    /**
     * 3100 to 3108 form one contiguous run, and OFFLINE_META_DATA_BAD_FORMAT, 3101, is its only
     * offline member.
     */
    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT = 3100;

    @SuppressWarnings("unused")
    public static final int OFFLINE_META_DATA_BAD_FORMAT = 3101;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_PARSE_ERROR = 3102;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_JOIN_SESSION = 3103;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_PARSING_SELECTED_TECH = 3104;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_PARSING_TITLE = 3105;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_OPTIONS_FETCHER = 3106;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED = 3107;

    @SuppressWarnings("unused")
    public static final int META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED = 3108;

    // Error codes for which a retry may succeed
    public static final Integer[] RETRYABLE_ERROR_CODES = new Integer[] { KEY_REQUEST_FAILED_NETWORK_IO_ERROR,
            ERROR_GETTING_MANIFEST_SERVER_ERROR, PARSER_ERROR, PROVISION_REQUEST_FAILED, RENDERER_ERROR, DECODER_INITIALIZATION_FAILED };

    /**
     * 6110 fills the gap between the 610x pair and the 612x values, but it is declared apart from
     * both.
     */
    public static final int PLAYER_HOST_NOT_READY = 6110;

    // Play Integrity Errors

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_NO_ERROR = 1301;

    /**
     * The 1302 to 1320 constants here are the results of getPlayIntegrityErrorCode, and
     * PLAY_INTEGRITY_NO_ERROR, 1301, is its result for any input without a case.
     */
    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_API_NOT_AVAILABLE = 1302;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND = 1303;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_NETWORK_ERROR = 1304;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED = 1315;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED = 1316;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_INTERNAL_ERROR = 1317;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND = 1307;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_APP_NOT_INSTALLED = 1306;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_APP_UID_MISMATCH = 1308;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_TOO_MANY_REQUESTS = 1309;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE = 1310;

    /**
     * No case in getPlayIntegrityErrorCode returns 1305, 1311 or 1314, and those values are not
     * assigned anywhere in this class.
     */
    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE = 1313;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG = 1312;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR = 1318;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID = 1319;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID = 1320;

    /**
     * 1270 and 1271 lie outside the 13xx run, and the mapping below never returns them.
     */
    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED = 1270;

    @SuppressWarnings("unused")
    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED_PLAY_SERVICES_NOT_AVAILABLE = 1271;

    // Maps a Play Integrity API error code to the matching player error code
    public static int getPlayIntegrityErrorCode(int errorCode) {
        // For -1 through -15 and for -19, the result equals 1301 minus the input, e.g. -9 gives
        // 1310 and -14 gives 1315; -16, -17, -18 and -100 map to 1319, 1312, 1318 and 1317, so a
        // new case can't be derived from that arithmetic.
        switch (errorCode) {
            case -1: return PLAY_INTEGRITY_API_NOT_AVAILABLE;
            case -2: return PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND;
            case -3: return PLAY_INTEGRITY_NETWORK_ERROR;
            case -14: return PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED;
            case -15: return PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED;
            case -100: return PLAY_INTEGRITY_INTERNAL_ERROR;
            case -6: return PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND;
            case -5: return PLAY_INTEGRITY_APP_NOT_INSTALLED;
            case -7: return PLAY_INTEGRITY_APP_UID_MISMATCH;
            case -8: return PLAY_INTEGRITY_TOO_MANY_REQUESTS;
            case -9: return PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE;
            case -12: return PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE;
            case -17: return PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG;
            case -18: return PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR;
            case -16: return PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID;
            case -19: return PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID;
            // Any input without a case, including 0, positive values and -4, -10, -11 and -13,
            // yields 1301, the same value as for no error.
            default: return PLAY_INTEGRITY_NO_ERROR;
        }
    }
}
