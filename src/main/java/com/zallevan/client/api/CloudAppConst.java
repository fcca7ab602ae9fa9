/*
 * Collects the shared constants for talking to cloud app and cloud phone services: integer result
 * codes, request and launch parameter key strings, timeouts, UI message ids, and small int
 * enumerations for frame aspect and quality profile. Nothing here holds state, and every member is
 * a compile-time constant, so callers get the value inlined and a change needs those callers
 * rebuilt. The queue listener in this document reads the fast launch key from queue bundles and
 * sends its UI updates under the queue broadcast action.
 */
package com.zallevan.client.api;

/**
 * 各种云手机服务交互时所需的常量
 */
public final class CloudAppConst {
    public static final int CLOUD_APP_DEMARCATION_VERSION = 22115;

    public static final String MODE_CLOUD_APP = "cloudapp";
    public static final String MODE_CLOUD_PHONE = "cloudphone";

    /**
     * The OS names differ in case ("harmony" is lowercase, "Android" is capitalised), and
     * CLOUD_APP_KEY_PKG_ANDROID is a separate lowercase "android", so a case-sensitive
     * String.equals against ANDROID_OS will not match "android".
     */
    public static final String HARMONY_OS = "harmony";
    public static final String ANDROID_OS = "Android";

    /**
     * Success result code. The failure codes below sit in two runs, 5021000 to 5021019 and 5021100
     * to 5021109, plus 5021200, and every value is distinct, so handlers can switch on them and
     * must test success by exact equality with this value.
     */
    public final static int CLOUD_APP_RET_OK = 5020000;
    //建立与远端连接失败
    public final static int CLOUD_APP_RET_CODE_CONNECT_FAIL = 5021100;
    //远端通道建立失败
    public final static int CLOUD_APP_RET_CODE_CONNECT_ERROR = 5021101;
    //服务管理端请求返回错误
    public final static int CLOUD_APP_RET_CODE_REQUEST_ERROR = 5021102;

    public final static int CLOUD_APP_RET_CODE_DROP_LINE = 5021103;
    public final static int CLOUD_APP_RET_CODE_HEARTBEAT_TIMEOUT = 5021104;
    public final static int CLOUD_APP_RET_CODE_ADMIN_EXIT = 5021105;
    public final static int CLOUD_APP_RET_CODE_STRM_SERVER_ERROR = 5021106;
    public final static int CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY = 5021107;
    public final static int CLOUD_APP_RET_CODE_VIDEO_CONNECT_FAIL = 5021108;
    public final static int CLOUD_APP_RET_RTSA_ERROR = 5021109;
    public final static int CLOUD_APP_RET_CODE_INTERNAL_ERROR = 5021000;
    public final static int CLOUD_APP_RET_CODE_INVALID_PARAMS = 5021001;
    public final static int CLOUD_APP_RET_CODE_INVALID_TOKEN = 5021002;
    public final static int CLOUD_APP_RET_CODE_INVALID_VERSION = 5021003;
    public final static int CLOUD_APP_RET_CODE_GAME_NOT_FOUND = 5021004;
    public final static int CLOUD_APP_RET_CODE_GAME_LAUNCH_FAIL = 5021005;
    public final static int CLOUD_APP_RET_CODE_EXPIRED = 5021006;
    public final static int CLOUD_APP_RET_CODE_QUIT_QUEUE = 5021007;
    public final static int CLOUD_APP_RET_CODE_USER_EXIT = 5021008;
    public final static int CLOUD_APP_RET_CODE_DUPLICATE_USER = 5021009;
    public final static int CLOUD_APP_RET_STOP_STREAMING = 5021010;
    public final static int CLOUD_APP_RET_CODE_KICKED = 5021011;
    public final static int CLOUD_APP_RET_CODE_DEVICE_EXPIRED = 5021012;
    public final static int CLOUD_APP_RET_CODE_AFK_FINISH = 5021013;
    public final static int CLOUD_APP_RET_CODE_INVALID_CONNECTION = 5021014;
    public final static int CLOUD_APP_RET_CODE_SET_AFK_TIME_FAIL = 5021015;
    public final static int CLOUD_APP_RET_CODE_GAME_DISCONTINUED = 5021016;
    public final static int CLOUD_APP_RET_CODE_PAUSE_TIMEOUT = 5021017;
    public final static int CLOUD_APP_RET_CODE_GAME_MAINTENANCE = 5021018;
    public final static int CLOUD_APP_RET_CODE_POOR_NETWORK = 5021019;

    public static final int CLOUD_APP_RET_CODE_CACHE_START_ERROR = 5021200;//用户缓存启动异常
    /**
     * Unlike the result codes above, this one has eight digits, so a range check over the 5021xxx
     * codes does not cover it; compare it by equality.
     */
    public static final int ERR_REQ_STOP_RESET_TOKEN_CACHE_LAUNCH = 50711002;

    /**
     * Timeouts are plain ints with no unit in the type; REQUEST_TIMEOUT_5S and
     * REQUEST_I18N_TIMEOUT both hold 5000, so changing one leaves the other as it was.
     */
    public static final int REQUEST_TIMEOUT = 20000;
    public static final int REQUEST_TIMEOUT_5S = 5000;
    public static final int UPLOAD_TIMEOUT = 30000;
    public static final int REQUEST_I18N_TIMEOUT = 5000;

    /**
     * Request keys are matched exactly: "ACCESS_TOKEN" here is upper case, while
     * CLOUD_APP_LAUNCH_KEY_ACCESS_TOKEN is "accessToken", so the two address different entries.
     */
    public static final String CLOUD_APP_REQUEST_KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String CLOUD_APP_REQUEST_KEY_UID = "uid";
    public static final String CLOUD_APP_REQUEST_KEY_PKG = "pkg";
    /**
     * Same literal "compress" as CLOUD_APP_KEY_COMPRESS, so either constant reads and writes the
     * same map entry.
     */
    public static final String CLOUD_APP_REQUEST_KEY_COMPRESS = "compress";
    public static final String CLOUD_APP_REQUEST_KEY_URL = "url";
    public static final String CLOUD_APP_KEY_PKG_ANDROID = "android";
    public static final String CLOUD_APP_REQUEST_KEY_SESSION_ID = "sessionId";
    public static final String CLOUD_APP_REQUEST_KEY_DEVICE_ID = "deviceId";
    /**
     * Same literal "userPhoneId" as CLOUD_APP_LAUNCH_KEY_USER_PHONE_ID, so request and launch maps
     * share this key name.
     */
    public static final String CLOUD_APP_REQUEST_KEY_USERPHONEID = "userPhoneId";
    public static final String REQUEST_RATE_ISOK = "REQUEST_RATE_ISOK";
    public static final String REQUEST_RATE_GET_JOB_RESULT = "REQUEST_RATE_GET_JOB_RESULT";

    public static final int CLOUD_APP_MENU_AFK = 2001;


    public static final String CLOUD_APP_CONFIG_KEY_SCHEME = "app_scheme";
    public static final String CLOUD_APP_CONFIG_KEY_KEEP_ALIVE = "app_keepalive";
    public static final String CLOUD_APP_CONFIG_KEY_CLASS_NAME = "app_clazz";

    public static final String CLOUD_APP_LAUNCH_KEY_ACCESS_INFOS = "accessInfos";

    public static final String LANGUAGE_PACKAGE_UPDATETIME = "LANGUAGE_PACKAGE_UPDATETIME";
    public static final String CLOUD_APP_LAUNCH_METHOD = "method";
    public static final String CLOUD_APP_LAUNCH_METHOD_START = "start";
    public static final String CLOUD_APP_LAUNCH_METHOD_JOIN = "join";
    public static final String CLOUD_APP_LAUNCH_METHOD_SHARE = "share";

    /**
     * Several RTSA keys differ only in case or prefix: "rtsaAppId" here versus "rtsaAppid" for the
     * server app id, and "ctime" versus "rtsaCTime". Bundle and JSON keys are case sensitive, so
     * these are separate entries and must not be swapped.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_CTIME = "ctime";
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_APPID = "rtsaAppId";
    //rtsa房间号
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_ROOMID = "rtsaRoomId";
    //rtsa服务器用来鉴权的token
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_TOKEN = "rtsaToken";
    //rtsa服务器的时间戳
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_SERVER_CTIME = "rtsaCTime";
    //rtsa服务器的appid
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_SERVER_APPID = "rtsaAppid";
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_SIGNATURE = "rtsaSignature";
    public static final String CLOUD_APP_LAUNCH_KEY_RTSA_USERID = "rtsaUserId";


    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_TIME = "traceTime";
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_ID = "traceId";
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_CODE = "traceCode";

    /**
     * The port is sent under "aport", not "port", so lookups must use this constant rather than a
     * guessed name.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS = "address";
    public static final String CLOUD_APP_LAUNCH_KEY_PORT = "aport";
    public static final String CLOUD_APP_LAUNCH_KEY_TOKEN = "token";
    public static final String CLOUD_APP_LAUNCH_KEY_SECRET_KEY = "secretKey";
    public static final String CLOUD_APP_LAUNCH_KEY_ACCESS_TOKEN = "accessToken";
    public static final String CLOUD_APP_LAUNCH_KEY_VENC_TYPE = "vencType";
    /**
     * The AFK time travels under the wire key "hangUpTime", which differs from the constant's
     * name.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_AFK_TIME = "hangUpTime";
    public static final String CLOUD_APP_LAUNCH_KEY_POSITION = "position";
    public static final String CLOUD_APP_LAUNCH_KEY_SHARED_TOKEN = "sharedToken";

    public static final String CLOUD_APP_LAUNCH_KEY_IDLE_TIME = "idleTime";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_SESSION = "roomSession";
    public static final String CLOUD_APP_LAUNCH_KEY_ORIGINAL_ACCESS_TOKEN = "originalAccessToken";
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_PLAYER_SESSION = "roomPlayerSession";

    public static final String CLOUD_APP_LAUNCH_KEY_BUILD_DEVICE = "buildDevice";
    //用户分级
    public static final String CLOUD_APP_LAUNCH_KEY_USER_PRIORITY = "userPriority";
    public static final String CLOUD_APP_LAUNCH_KEY_CLIENT_GROUP_CODE = "clientGroupCode";
    public static final String CLOUD_APP_LAUNCH_KEY_CODE = "code";
    public static final String CLOUD_APP_LAUNCH_KEY_MESSAGE = "message";
    public static final String CLOUD_APP_LAUNCH_KEY_DATA = "data";
    public static final String CLOUD_APP_LAUNCH_KEY_IS_TRANSFER_PHONE = "transferPhone";

    public static final String CLOUD_APP_KEY_ORIENTATION = "orientation";
    public static final String CLOUD_APP_LAUNCH_KEY_APP_EXTRAS = "app_extras";
    public static final String CLOUD_APP_LAUNCH_KEY_TYPE = "atype";
    public static final String CLOUD_APP_LAUNCH_KEY_WORK_MODE = "workmode";
    public static final String CLOUD_APP_LAUNCH_KEY_PKGS = "pkgs";
    public static final String CLOUD_APP_LAUNCH_KEY_USE_HEVC = "useHEVC";
    public static final String CLOUD_APP_LAUNCH_KEY_USER_ID = "userId";
    public static final String CLOUD_APP_LAUNCH_KEY_USER_PHONE_ID = "userPhoneId";
    public static final String CLOUD_APP_LAUNCH_KEY_PERMISSIONS = "permissions";
    public static final String CLOUD_APP_PERMISSION_CAMERA = "camera";
    public static final String CLOUD_APP_PERMISSION_MICROPHONE = "microphone";
    public static final String CLOUD_APP_PERMISSION_CONTROL = "control";
    public static final String CLOUD_APP_PERMISSION_SECUREINPUT = "secureInput";


    public static final String CLOUD_APP_LAUNCH_MEMBER_ID = "memberId";

    public static final String CLOUD_APP_KEY_COMPRESS = "compress";
    public static final String CLOUD_APP_KEY_CUSTOMIZE = "customize";
    public static final String CLOUD_APP_KEY_CONFIG = "config";
    /**
     * The expired-time key is "maxTrialTime"; the constant name and the wire key differ.
     */
    public static final String CLOUD_APP_KEY_EXPIRED_TIME = "maxTrialTime";
    public static final String CLOUD_APP_KEY_APP_BACKUP_FILE_RESTORE_PATH = "appBackupFileRestorePath";
    public static final String CLOUD_APP_KEY_TRANSPORT_MODE = "transportMode";
    public static final String CLOUD_APP_KEY_SHOW_MENU = "show_menu";
    public static final String CLOUD_APP_KEY_SHOW_PROFILE = "show_profile";
    public static final String CLOUD_APP_KEY_FRAME_ASPECT = "frameAspect";
    /**
     * CloudAppDefaultQueueUiListener.onJoinQueue reads this key with Bundle.getBoolean. A bundle
     * without the key yields false, so the join dialog is shown unless the flag is explicitly
     * true.
     */
    public static final String CLOUD_APP_KEY_FAST_LAUNCH = "fastLaunch";
    public static final String CLOUD_APP_KEY_USE_QUEUE = "useQueue";
    public static final String CLOUD_APP_KEY_CLOUD_TYPE = "cloud_type";

    public static final String CLOUD_APP_LAUNCH_KEY_EXTERNAL = "external";
    public static final String CLOUD_APP_LAUNCH_KEY_INTERNAL = "internal";

    public static final String CLOUD_APP_LAUNCH_KEY_PKG_NAME = "pkgName";
    public static final String CLOUD_APP_LAUNCH_KEY_DO_RETRY = "retry";

    public static final String CLOUD_APP_LAUNCH_KEY_PLAYER_TYPE = "player_type";

    public static final String CLOUD_APP_LAUNCH_KEY_SCREENSHOT_CALLBACK_URL = "screenshot_callback_url";

    public static final String CLOUD_APP_MSG_ACTION = "action";
    public static final String CLOUD_APP_MSG_KEEPING_TIME = "keeping_time";
    public static final String CLOUD_APP_MSG_ADJUST_KEEPING_TIME = "adjustKeepingTime";
    /**
     * UI message ids run consecutively from 5008 to 5014 and each is distinct; a new id must not
     * reuse one of these values.
     */
    public static final int CLOUD_APP_MSG_DISMISS_LOADING = 5008;
    public static final int CLOUD_APP_MSG_HIDE_EXPIRED_TIMER = 5009;
    public static final int CLOUD_APP_MSG_GET_GAME_EXPIRED_TIME = 5010;
    public static final int CLOUD_APP_MSG_DISMISS_AUTH_DLG = 5011;
    public static final int CLOUD_APP_MSG_TIMER_TICK = 5012;
    public static final int CLOUD_APP_MSG_SHOW_FLOAT_MENU = 5013;
    public static final int CLOUD_APP_MSG_START_RECONNECT = 5014;

    /**
     * Frame aspect choices are ints 0 to 4. FRAME_ASPECT_NON is 0, which is also what
     * Bundle.getInt returns for a missing key, so an absent aspect reads as none.
     */
    public static final int FRAME_ASPECT_NON = 0;
    public static final int FRAME_ASPECT_16_9 = 1;
    public static final int FRAME_ASPECT_18_9 = 2;
    public static final int FRAME_ASPECT_20_9 = 3;
    public static final int FRAME_ASPECT_1_1 = 4;

    public static final String CLOUD_APP_SCREEN_SHOT_KEY_DEVICES = "devices";
    public static final String CLOUD_APP_SCREEN_SHOT_KEY_DEV_ID = "devId";
    public static final String CLOUD_APP_SCREEN_SHOT_KEY_PATH = "screenshotPath";
    public static final String CLOUD_APP_SCREEN_SHOT_KEY_COMPRESS_RATIO = "compressRatio";
    public static final String CLOUD_APP_SCREEN_SHOT_KEY_QUALITY = "quality";

    /**
     * Quality profiles run 0 to 3. PROFILE_AUTO is 0, so an unset int field or a missing Bundle
     * int defaults to automatic.
     */
    public static final int PROFILE_AUTO = 0;
    public static final int PROFILE_SPEED = 1;
    public static final int PROFILE_NORMAL = 2;
    public static final int PROFILE_HIGH = 3;

    public static final int WORK_MODE = 1;

    //队列服发过来的广播
    public static final String CLOUD_APP_BROADCAST_ACTION_QUEUE = "com.ixdevia.queue.action";
}
