/*
 * Builds two dialog styles for the ShanYan one-key phone login page as ShanYanUIConfig objects: a
 * portrait dialog sized from the screen width and a fixed-size landscape one. Each builder
 * inflates an alternative-login layout by resource name, hands it to otherLogin to wire its two
 * buttons, and attaches it as a custom view. The drawables are looked up by name through
 * ResourceUtil. The buttons close the SDK's auth page and then call a JavaScript function in the
 * WebView passed in, so that WebView must be non-null when a button is tapped.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;
import com.tencent.smtt.sdk.WebView;

public class ConfigUtils {

    /**
     * 公共UI
     */
    public static ShanYanUIConfig getDialogUiConfig(final Context context, final WebView webView) {

        TextView textView = new TextView(context);
        textView.setText("其他方式登录");
        textView.setTextColor(0xFF3A404C);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        RelativeLayout.LayoutParams params_text = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_text.setMargins(0, AbScreenUtils.dp2px(context,230),0,0);
        params_text.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(params_text);

        //自定义loading
        RelativeLayout loadingLayout = (RelativeLayout) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "shanyan_demo_dialog_layout"), null);
        // The loading view fills the dialog and starts as GONE, so it takes no space and is not
        // drawn until its visibility changes. It is handed to the builder through setLoadingView.
        loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        loadingLayout.setVisibility(View.GONE);

        //其他登录方式
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "shanyan_demo_other_login_item"), null);
        // Wrap-content and centered horizontally, with a 190dp top margin. The margin goes through
        // AbScreenUtils.dp2px because setMargins takes pixels.
        RelativeLayout.LayoutParams params_dialogLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_dialogLayout.setMargins(0, AbScreenUtils.dp2px(context,190), 0, 0);
        params_dialogLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dialogLayout.setLayoutParams(params_dialogLayout);

        // Must be called on this inflated layout: otherLogin finds its two button ids inside it.
        // If the layout lacks either id, findViewById returns null and setting the listener
        // throws.
        otherLogin(context, dialogLayout, webView);

        // Every drawable is resolved from a resource name string at runtime, so these names must
        // match the drawable resources exactly.
        Drawable dialog_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_auth_dialog_bg"));
        Drawable return_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_return_bg"));
        Drawable logo = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_logo"));
        Drawable login_btn_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_auth_bt"));
        Drawable checkbox_false = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_uncheck_image"));
        Drawable checkbox_true = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_check_image"));

        // The dialog width is AbScreenUtils.getScreenWidth minus 66 and its height is 400, so the
        // width follows the device while the height stays fixed. The privacy state is preset to
        // true while the checkbox is hidden. The loading view and the alternative-login layout are
        // the only custom views attached here.
        return new ShanYanUIConfig.Builder()
                .setDialogTheme(true, AbScreenUtils.getScreenWidth(context,true) - 66, 400, 0, 0, false)//弹窗宽高
                .setAuthBGImgPath(dialog_bg)//背景图
                .setDialogDimAmount(0.6f)//弹窗阴影度
                .setNavColor(Color.parseColor("#ffffff"))//导航栏颜色
                .setNavText("")//导航栏标题
                .setNavTextColor(0xFF080808)//导航栏标题颜色
                .setNavReturnImgPath(return_bg)//导航栏返回按钮
                .setNavReturnBtnWidth(25)//导航栏返回按钮宽度
                .setNavReturnBtnHeight(25)//导航栏返回按钮高度
                .setNavReturnBtnOffsetRightX(15)
                .setLogoImgPath(logo)
                .setLogoWidth(108)//logo宽度
                .setLogoHeight(45)//logo高度
                .setLogoOffsetY(25)//logo相对弹窗上边缘y偏移
                .setLogoHidden(false)//logo是否隐藏
                .setNumberColor(0xFFFB4F4F)//电话号码字体颜色
                .setNumFieldOffsetY(74)//电话号码栏相对于弹窗上边缘y偏移
                .setNumberSize(18)//电话号码字体大小
                .setLogBtnText("本机号码一键登录")//登录按钮文本
                .setLogBtnTextColor(0xffffffff)//登录按钮文本颜色
                .setLogBtnImgPath(login_btn_bg)//登录按钮图片
                .setLogBtnOffsetY(140)//登陆按钮相对弹窗上边缘y偏移
                .setLogBtnTextSize(15)//登录按钮字体大小
                .setLogBtnWidth(250)//登录按钮宽度
                .setLogBtnHeight(40)//登录按钮高度
                .setAppPrivacyOne("星游用户协议", "https://www.agreement.example/tg/110564.html?1653032010")//协议一文本，URL
                .setAppPrivacyColor(0xff666666, 0xff0085d0)//协议一文本颜色，协议字体颜色
                .setPrivacyOffsetBottomY(20)//隐私栏相对于弹窗下边缘y偏移
                .setUncheckedImgPath(checkbox_false)//未选中按钮图片
                .setCheckedImgPath(checkbox_true)//选中按钮图片
                .setPrivacyState(true)//协议选框默认状态
                .setCheckBoxHidden(true)//隐藏checkBox
                .setSloganTextColor(0xFF999999)//slogan字体颜色
                .setSloganOffsetY(104)//slogan相对弹窗上边缘y偏移
                .setSloganTextSize(9)//slogan字体大小
                .setLoadingView(loadingLayout)//设置自定义loading
                .addCustomView(dialogLayout, false, false, null)//设置弹窗自定义控件
                .build();
    }
    /***
     * 公共UI
     */
    public static ShanYanUIConfig getLandscapeUiConfig(final Context context, final WebView webView) {

        Button returnBtn = new Button(context);//导航栏设置
        returnBtn.setBackgroundResource(context.getResources().getIdentifier("shanyan_demo_return_bg", "drawable", context.getPackageName()));
        RelativeLayout.LayoutParams params_button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_button.setMargins(0,AbScreenUtils.dp2px(context,15),AbScreenUtils.dp2px(context,15), 0);
        params_button.width = AbScreenUtils.dp2px(context,20);
        params_button.height = AbScreenUtils.dp2px(context,20);
        params_button.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        returnBtn.setLayoutParams(params_button);

        TextView textView = new TextView(context);
        textView.setText("其他方式登录");
        textView.setTextColor(0xFF3A404C);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        RelativeLayout.LayoutParams params_text = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_text.setMargins(0, AbScreenUtils.dp2px(context,175), 0, 0);
        params_text.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(params_text);

        // A full-width divider 1dp tall, placed 44dp from the top; it is added below as the first
        // custom view.
        View line = new View(context);
        line.setBackgroundColor(0xFFE8E8E8);
        RelativeLayout.LayoutParams params_line = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AbScreenUtils.dp2px(context,1));
        params_line.setMargins(0, AbScreenUtils.dp2px(context,44), 0,0);
        line.setLayoutParams(params_line);

        // A text label 15dp from the left and 65dp from the top, added below as the second custom
        // view.
        TextView phone_login = new TextView(context);
        phone_login.setText("使用该手机号登录");
        phone_login.setTextColor(0xFF1E3179);
        phone_login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        RelativeLayout.LayoutParams params_phone_login = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_phone_login.setMargins(AbScreenUtils.dp2px(context,15), AbScreenUtils.dp2px(context,65), 0,0);
        params_phone_login.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        phone_login.setLayoutParams(params_phone_login);

        // Uses a different layout resource from the portrait dialog. It is pinned to the bottom
        // edge and centered horizontally with no top margin, and it must still contain both button
        // ids that otherLogin looks up.
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "shanyan_demo_other_login_dialog_item"), null);
        RelativeLayout.LayoutParams params_dialogLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_dialogLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_dialogLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dialogLayout.setLayoutParams(params_dialogLayout);

        otherLogin(context, dialogLayout, webView);

        // Differs from the portrait resources in two places: a left-side return image, and
        // checkbox images taken from the umcsdk_ names instead of shanyan_demo_.
        Drawable dialog_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_auth_dialog_bg"));
        Drawable return_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_return_left_bg"));
        Drawable logo = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_logo"));
        Drawable login_btn_bg = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "shanyan_demo_auth_bt"));
        Drawable checkbox_false = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "umcsdk_uncheck_image"));
        Drawable checkbox_true = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "umcsdk_check_image"));

        // Unlike the portrait dialog, the size is fixed at 460 by 240 whatever the screen width.
        // The navigation bar and both slogans are hidden, and a second agreement link is added.
        // The three custom views are added in this order: divider, label, alternative-login
        // layout.
        return new ShanYanUIConfig.Builder()
                .setDialogTheme(true, 460, 240, 0, 0, false)//弹窗宽高
                .setDialogDimAmount(0.6f)//弹窗阴影度
                .setNavColor(Color.parseColor("#ffffff"))//导航栏颜色
                .setNavText("")//导航栏标题
                .setNavTextColor(0xFF080808)//导航栏标题颜色
                .setNavReturnImgPath(return_bg)//导航栏返回按钮
                .setNavReturnImgHidden(false)//导航栏返回按钮是否隐藏
                .setAuthBGImgPath(dialog_bg)//背景图
                .setAuthNavHidden(true)//隐藏授权页导航栏
                .setNavReturnImgHidden(true)//导航栏返回按钮
                .setLogoImgPath(logo)
                .setLogoWidth(108)//logo宽度
                .setLogoHeight(36)//logo高度
                .setLogoOffsetY(5)//logo相对弹窗上边缘y偏移
                .setLogoOffsetX(15)
                .setLogoHidden(false)//logo是否隐藏
                .setNumberColor(0xFF333333)//电话号码字体颜色
                .setNumFieldOffsetY(100)//电话号码栏相对于弹窗上边缘y偏移
                .setNumberSize(18)//电话号码字体大小
                .setNumFieldWidth(120)
                .setNumFieldOffsetX(15)
                .setLogBtnText("本机号码一键登录")//登录按钮文本
                .setLogBtnTextColor(0xffffffff)//登录按钮文本颜色
                .setLogBtnImgPath(login_btn_bg)//登录按钮图片
                .setLogBtnOffsetY(93)//登陆按钮相对弹窗上边缘y偏移
                .setLogBtnTextSize(15)//登录按钮字体大小
                .setLogBtnWidth(150)//登录按钮宽度
                .setLogBtnHeight(45)//登录按钮高度
                .setAppPrivacyOne("星游游戏用户协议", "https://www.agreement.example/tg/110564.html?1653032010")//协议一文本，URL
                .setAppPrivacyTwo("星游游戏隐私协议", "https://www.agreement.example/tg/alsp_yszc.html?1653030415")//协议二文本
                .setPrivacyOffsetY(156)//隐私栏y偏移
                .setUncheckedImgPath(checkbox_false)//未选中按钮图片
                .setCheckedImgPath(checkbox_true)//选中按钮图片
                .setPrivacySmhHidden(true)//协议统一加书名号的开关（true：隐藏  false:展示 ）
                .setCheckBoxHidden(true)//隐藏checkBox
                .setSloganTextColor(0xFF999999)//slogan字体颜色
                .setSloganOffsetY(40)//slogan相对弹窗上边缘y偏移
                .setSloganTextSize(9)//slogan字体大小
                .setSloganHidden(true)//隐藏闪验slogan标题
                .setShanYanSloganHidden(true)//隐藏闪验标识
                .addCustomView(line, false, false, null)//设置自定义控件
                .addCustomView(phone_login, false, false, null)
                .addCustomView(dialogLayout, false, false, null)
                .build();
    }

    /**
     * 弹窗第三方登录方式
     */
    private static void otherLogin(final Context context, RelativeLayout shanYanNumberRl, final WebView webView) {
        // Both ids are resolved inside the layout passed in, not the whole window, so only that
        // layout's buttons get handlers.
        TextView weixin = shanYanNumberRl.findViewById(ResourceUtil.getId(context, "shanyan_dmeo_weixin"));
        TextView qq = shanYanNumberRl.findViewById(ResourceUtil.getId(context, "shanyan_dmeo_qq"));
        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SDK's auth page is closed first, then the WebView evaluates
                // Package.openLogin() through a javascript: URL. The call does something only if
                // the loaded page defines that function.
                OneKeyLoginManager.getInstance().finishAuthActivity();
                webView.loadUrl("javascript:Package.openLogin()");
            }
        });
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as above, but the page's Package.openPhone() is called instead.
                OneKeyLoginManager.getInstance().finishAuthActivity();
                webView.loadUrl("javascript:Package.openPhone()");
            }
        });
    }

}
