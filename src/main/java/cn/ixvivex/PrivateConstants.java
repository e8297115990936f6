/*
 * Holds the fixed strings and integers the cn.ixvivex code shares: keys prefixed CP_, string
 * values for catalogs, notice kinds, feedback categories, device, platform, currency and bank
 * names, and integer codes for outcomes, presence and feedback states. There are no methods and no
 * instance state; every member is a static final field. Each field is a compile-time constant, so
 * Java copies its value into the classes that read it. A changed value therefore reaches another
 * class only after that class is recompiled.
 */
package cn.ixvivex;

/**
 * Shared string and integer constants. Members without an access modifier are visible only inside
 * the cn.ixvivex package.
 */
public class PrivateConstants {

    /**
     * Catalog names. The value of CATALOG_RECENTLY_ADDED is "recommended", so code that compares
     * or sends the string sees that word, not the field name.
     */
    public static final String CATALOG_FEATURED = "featured";
    public static final String CATALOG_POPULAR = "popular";
    public static final String CATALOG_RECENTLY_ADDED = "recommended";
    public static final String CATALOG_FRIEND = "friend";
    public static final String CATALOG_WIYUN_FIVE = "five";
    public static final String CATALOG_DEVELOPER = "developer";
    static final String CP_EXCLUDE_CURRENT_APP = "exclude_current_app";
    static final String CP_APP_TYPE = "app_type";

    /**
     * Notice type strings. Every value here is distinct, so a given type string matches at most
     * one of these fields.
     */
    public static final String NOTICE_UNLOCK_SYS_ACHIEVEMENT = "unlock_sys_achievement";
    public static final String NOTICE_CHALLENGE = "challenge_to_user";
    public static final String NOTICE_FRIENDS_INVITE = "friends_invite";
    public static final String NOTICE_FRIENDS_ACCEPT = "friends_accept";
    public static final String NOTICE_NEW_REPLY = "comment_new_reply";
    public static final String NOTICE_MESSAGES_RECEIVED = "messages_received";
    public static final String NOTICE_CHALLENGE_COMPLETED = "challenge_completed";
    public static final String NOTICE_JOIN_ACCEPT = "join_accept";
    public static final String NOTICE_APP_SHARE = "app_share";

    /**
     * Each feedback category has its own state numbers further down, named STATE_IDEA_,
     * STATE_PROBLEM_, STATE_QUESTION_ and STATE_PRAISE_.
     */
    public static final String CATEGORY_IDEA = "idea";
    public static final String CATEGORY_PROBLEM = "problem";
    public static final String CATEGORY_QUESTION = "question";
    public static final String CATEGORY_PRAISE = "praise";

    /**
     * CP_BRAND is "b" while CP_MOBILE_BRAND is "brand", so the two are separate keys. The carrier,
     * model, OS and OS version keys below are likewise one letter each.
     */
    static final String CP_BRAND = "b";
    static final String CP_MOBILE_BRAND = "brand";
    static final String CP_ACCOUNT = "account";
    static final String CP_AMOUNT = "amount";
    static final String CP_CARD_TYPE = "card_type";
    static final String CP_CARRIER = "c";
    static final String CP_MODEL = "m";
    static final String CP_OS = "o";
    static final String CP_OS_VERSION = "v";
    public static final String CP_CALL_ID = "call_id";
    static final String CP_CONTENT = "content";
    static final String CP_CHALLENGE_DEFINITION_ID = "challenge_definition_id";
    static final String CP_LEADERBOARD_ID = "leaderboard_id";
    static final String CP_SCORE = "score";
    static final String CP_CHALLENGE_ID = "challenge_id";
    /**
     * CHANNEL_UNKNOWN, BRAND_UNKNOWN and MODEL_UNKNOWN share the value "unknown", so a string
     * holding it cannot show which of the three it came from.
     */
    public static final String CHANNEL_UNKNOWN = "unknown";
    public static final String BRAND_LENOVO = "lenovo";
    public static final String MODEL_LEPHONE = "lephone";
    public static final String MODEL_LEPAD = "lepad";
    public static final String BRAND_UNKNOWN = "unknown";
    public static final String MODEL_UNKNOWN = "unknown";
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_IPHONE = "iphone";
    public static final String PLATFORM_IPAD = "ipad";
    public static final String PLATFORM_WINDOWS_MOBILE = "wm";
    public static final String PLATFORM_SYMBIAN = "symbian";
    public static final String CURRENCY_RMB = "rmb";
    public static final String CURRENCY_USD = "usd";
    static final String BANK_ICBC = "icbc1301";
    static final String BANK_CMB = "cmb1301";
    static final String BANK_CCB = "ccb1301";

    static final String CP_SLOT_IMAGE = "image";
    /**
     * CP_SLOT_ID holds "save_id", not a spelling of its field name.
     */
    static final String CP_SLOT_ID = "save_id";
    static final String CP_ACHIEVEMENT_ID = "achievement_id";
    static final String CP_NOTICE_ID = "notice_id";
    /**
     * Loss, tie and win are -1, 0 and 1, so their sign gives the outcome. RESULT_REJECT is 2 and
     * RESULT_PENDING is -2, though, so a test such as result > 0 also counts a rejection, and
     * result < 0 also counts a pending result. Compare against the exact constants.
     */
    public static final int RESULT_LOSS = -1;
    public static final int RESULT_TIE = 0;
    public static final int RESULT_WIN = 1;
    public static final int RESULT_REJECT = 2;
    public static final int RESULT_PENDING = -2;
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    static final String CP_BID_POINT = "bid_point";
    /**
     * Feedback state numbers restart at 1 for each category, so one number means different things:
     * 2 is planned for an idea, solved for a problem and answered for a question. A state only has
     * meaning together with its CATEGORY_ value.
     */
    public static final int STATE_IDEA_UNDER_CONSIDERATION = 1;
    public static final int STATE_IDEA_PLANNED = 2;
    public static final int STATE_IDEA_COMPLETED = 3;
    public static final int STATE_IDEA_NOT_PLANNED = 4;
    public static final int STATE_PROBLEM_COMMON = 1;
    public static final int STATE_PROBLEM_SOLVED = 2;
    /**
     * For problems, 3 (being worked on) comes after 2 (solved), so the numbers do not follow the
     * order of progress.
     */
    public static final int STATE_PROBLEM_BEING_WORKED_ON = 3;
    public static final int STATE_QUESTION_NOT_ANSWERED = 1;
    public static final int STATE_QUESTION_ANSWERED = 2;
    public static final int STATE_PRAISE_COMMON = 1;
    /**
     * Default page length of 25 entries. It is package-only, so code outside cn.ixvivex cannot
     * read it.
     */
    static final int DEFAULT_PAGE_SIZE = 25;

    static final String CP_LEVEL = "level";
    static final String CP_DLC_ID = "dlc_id";

    static final String LOG = "game7";
    static final String CP_ACTION = "action";
    /**
     * One-letter codes for a day, a week, a month and all time. The key named CP_TIME_SPAN has the
     * value "time_tab".
     */
    static final String TIME_SPAN_DAY = "D";
    static final String TIME_SPAN_WEEK = "W";
    static final String TIME_SPAN_MONTH = "M";
    static final String TIME_SPAN_ALL = "A";
    static final String CP_TIME_SPAN = "time_tab";
    static final String CP_USERNAME = "username";
    static final String CP_USER_IDS = "user_ids";
    static final String CP_MYSELF = "me";
    /**
     * CP_RECHARGE_ID has the value "order_id", which differs from CP_ORDER ("order"), so use the
     * field rather than a guess from its name.
     */
    static final String CP_RECHARGE_ID = "order_id";
    static final String CP_CARD_NO = "card_no";
    static final String CP_CARD_PASSWORD = "card_pwd";
    static final String CP_CARD_FACE_VALUE = "card_amt";
    static final String CP_BANK_TYPE = "bank_type";
    static final String CP_UUID = "uuid";
    static final String CP_DEVICE_ID = "device_id";
    static final String CP_ITEMS = "items";
    static final String CP_BY_USER = "by_user";
    static final String CP_ITEM_ALIAS = "item_alias";
    static final String CP_TO_USER_IDS = "to_user_ids";
    static final String CP_PROPERTY_ID = "property_id";
    static final String CP_FORGET_USERID = "forget_user_id";
    static final String CP_ANSWERS = "answers";
    static final String CP_NAME = "name";
    static final String CP_DEVICE_UUID = "device_uuid";
    static final String CP_MOBILE = "mobile";
    static final String CP_EMAILORMOBILE = "email_or_mobile";
    static final String CP_TYPE = "type";
    static final String CP_FRIEND_ONLY = "friend_only";
    static final String CP_PASSWORD = "password";
    static final String CP_NOMD5 = "password_nomd5";
    static final String CP_OLD_PASSWORD = "old_password";
    static final String CP_NEW_PASSWORD = "new_password";
    static final String CP_SYSTEM = "sys";
    static final String CP_LOGIN = "login";
    static final String CP_FAVORITE_APP_ID = "favorite_app_id";
    static final String CP_FAVORITE_ONLY = "favorite_only";
    static final String CP_APP_ONLY = "app_only";
    static final String CP_VALUE = "value";
    static final String CP_COIN = "coin";
    static final String CP_MESSAGE = "message";
    static final String CP_ORDER = "order";
    static final String CP_COUNT = "count";
    static final String CP_APP_KEY = "app_key";
    static final String CP_APP_ID = "app_id";
    static final String CP_PLATFORM = "platform";
    static final String CP_DESCRIPTION = "description";
    static final String CP_SHARED_APP_IDS = "shared_app_ids";
    static final String CP_SHARED_APP_ID = "shared_app_id";
    static final String CP_TOPIC_ID = "topic_id";
    static final String CP_MAP_ID = "map_id";
    static final String CP_GENDER = "gender";
    static final String CP_PORTRAIT = "portrait";
    static final String CP_AVATAR = "avatar";
    static final String CP_USER_ID = "user_id";
    static final String CP_TITLE = "title";
    static final String CP_BODY = "body";
    static final String CP_POST_ID = "post_id";
    static final String CP_INVITATION_ID = "invitation_id";
    static final String CP_CODE = "code";
    static final String CP_SESSION_KEY = "session_key";
    static final String CP_UNIQUE_ID = "unique_id";
    static final String CP_CLIENT_VERSION = "cv";
    static final String CP_BLOB = "blob";
    static final String CP_CHALLENGE_TO_USER_ID = "challenge_to_user_id";
    static final String CP_SNS_NEXT = "next";
    static final String CP_COUNTRY_CODE = "country";
    static final String CP_LATITUDE = "lat";
    static final String CP_LONGITUDE = "lon";
    static final String CP_PICTURE = "pic";
    static final String CP_SHARE_LOCATION = "share_location";
    static final String CP_SHARE_STATUS = "share_status";
    static final String CP_START = "start";
    static final String CP_FEED_ID = "feed_id";
    static final String CP_TAGS = "tags";
    static final String CP_CATEGORY = "category";
    static final String CP_CATALOG = "catalog";
    static final String CP_OFFLINE = "offline";
    static final String CP_EMAIL = "email";
    static final String CP_COMMENT = "comment";
    static final String CP_RESULT = "result";
}
