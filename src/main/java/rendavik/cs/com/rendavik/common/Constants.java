/*
 * Holds app-wide endpoints, payment ids and flags as static fields. Most are public and non-final,
 * so any class can change them at run time; CHANNID, for example, is sent as the referer by the
 * log uploader.
 */
package rendavik.cs.com.rendavik.common;

/**
 * 功能描述：常量
 */
public class Constants {
    //保存channl id
    public static String CHANNID = "";
    /**
     * QQ群
     */
    public static final String QQ_GROUP = "https://portal.example/api/qq_group.php";
    /**
     * web服务器地址
     */
    private static String H5SDKURL = "https://site.example/h5/";
    /**
     * 请求礼包码链接
     */
    public static final String REQUEST_GIT_CODE = "https://portal.example/api/sdk.php?";
    /**
     * 获取礼包码
     */
    public static final String GET_GIT_CODE = "https://portal.example/getcard_content_data.php?";
    /**
     * 是否是H5页游界面的SDK
     */
    public static boolean ISH5PAGESDK = true;
    /**
     * 登录验证的类型
     */
    public static int LOGIN_TYPE = 0;

    public static String SERVICE_URL = "";

    public static String ALIPAYURL = Constants.H5SDKURL + "pay.php";
    /**
     * 测试
     */
    public static String TESTPAYURL = "http://paytest.example/h5/pay.php";
    /**
     * 提交日志
     */
    public static String URL_COMMIT_LOG = Constants.H5SDKURL + "form/submit.php?";
    /**
     * 获取游戏链接接口
     */
    public static String URL_GET_GAMEURL = "https://api.gameservice.example/CustomApi/getItemByGid";
    /**
     * 设备激活
     */
    public static String URL_ACTIVE = "https://api.gameservice.example/report/deviceActive";

    public static String URL_PAGE_EXIT_GAME = "http://portal.example/api/sdk.php?";//退出游戏
    //游戏公告接口
    public static String BULLETIN = "https://portal.example/api/sdk.php";
    // SDK写入sd读写权限标识符
    public static int WRITE_PERMISSION = 0;
    // H5SDK
    public static String H5PAGE_WXID = "85";
    public static String H5PAGE_ALIPAYID = "67";


    // GAMESDK
    public static String GAMEPAGE_WXID = "176";
    public static String GAMEPAGE_ALIPAYID = "30";

    public static boolean IS_AGREEMENT = false;
}
