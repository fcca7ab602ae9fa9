package rendavik.cs.com.rendavik.cloudphone;

import com.zallevan.client.api.CloudAppEnv;

/**
 * 云手机常量
 */
public class AppConst {
    /** 云手机服务环境 */
    public static final CloudAppEnv ENV = CloudAppEnv.PRO_CLUSTER;
    /** 用户的accessToken */
    public static String TOKEN = "";
}
