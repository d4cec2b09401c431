/*
 * Names the keys under which values are kept in the PrefStore preferences file; each string is the
 * exact key on disk, so changing one leaves data saved under the old key unread.
 */
package com.zaltavik.analysis.utils.prefs;

public class PrefKeys {
    public static final String advertisingId = "advertising_id";
    public static final String optOutEnabled = "optoutenabled";
    public static final String isNewUser = "is_new_user";
    public static final String promotionId = "promotion_id";
    public static final String promotionChannel = "promotion_channel";
    public static final String isPromotionPackage = "is_promotion_package";
    public static final String receiveReferrer = "receive_reffer";
    /**
     * Read by PaymentReporter.fillParams for the user_id and game_player_id form fields.
     */
    public static final String sqlKeyAccountPlayerId = "sql_key_account_player_id";
    public static final String sqlKeyAccountGamePlayerId = "sql_key_account_game_player_id";

    public static final String spKeyLastCheckinTime = "sp_key_last_checkin_time";
    public static final String userIdKey = "userId";
    public static final String configJsonKey = "config_json";
    public static final String sendOpenIdKey = "send_openid";
    public static final String sendGaidKey = "send_gaid";
    public static final String gaidRetryTimesKey = "key_gaid_retry_times";
    public static final String customerIdKey = "key_customer_id";
    public static final String sqlConfigVerKey = "sql_config_ver";
    public static final String sqlKeysKey = "sql_keys";
    public static final String disableAccessPrivacyInfoKey = "key_disable_access_privacy_info";
    public static final String checkinKey = "checkin_key";
    public static final String referrerKey = "reffer";

    public static final String isSendInstallKey = "is_send_install";
    public static final String pidCKey = "pid_c";
}
