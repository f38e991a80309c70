/*
 * Shows a sequence of full-screen logo images from the assets folder logos/, named ul_logo1.png,
 * ul_logo2.png and so on, each fading in, then opens cn.norrovia.core.ULSplashActivity and
 * finishes itself. onCreate resolves the next activity class, then onLoading sets up the window
 * and loads image 1. Each animation end loads the next number, and the first number with no
 * loadable image ends the sequence through mainThreadLooper. All state is kept in static fields
 * shared by every instance.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.norrovia.utils.CPResourceUtil;

import java.io.InputStream;

public class ULLogoActivity extends Activity {
    private static String logoName = "";//图片文件前缀名
    private static ImageView logoImage = null;//显示logo的控件
    /**
     * Holds the number of the image currently shown; it is reset to 1 each time onLoading runs.
     */
    private static int imgNum = 0;
    private static AlphaAnimation alphaAnimation = null;
    private static Class<?> startActivity = null;
    private static String gameActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //获取 logo 展示完毕后要启动的 activity
        initStartActivity();

        //logo加载处理逻辑
        onLoading(savedInstanceState);
    }

    /**
     * If Class.forName fails, the trace is only printed and startActivity stays null.
     */
    public void initStartActivity() {
        //读取 logo 展示完毕后 开始的 activity 的名字
        try {
            gameActivity = "cn.norrovia.core.ULSplashActivity";
            startActivity = Class.forName(gameActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //logo加载处理逻辑
    void onLoading(Bundle savedInstanceState) {

        // 展示Logo的图片名前缀
        logoName = "ul_logo";
        // The window feature and flags are set before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        // 无标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // logoImage的位置
        setContentView(CPResourceUtil.getLayoutId(this, "ul_logo_layout"));
        logoImage = (ImageView) findViewById(CPResourceUtil.getId(this, "logo"));//显示logo的控件

        AssetManager mAssetManager = getAssets();
        imgNum = 1;
        boolean setLogo = setLogoImage(mAssetManager,logoImage,logoName,imgNum);

        // If ul_logo1.png cannot be loaded, no animation runs and the next activity starts at
        // once.
        if(setLogo == false){
            //logo加载不成功，直接进入下一个界面
            mainThreadLooper();
        }
        else {
            // The first image fades from 10% to full opacity over 3.3 seconds.
            alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
            alphaAnimation.setDuration(3300);
            logoImage.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {
                }


                // Runs on the main thread after each fade. imgNum goes from 1 to 2, so
                // ul_logo2.png is tried next, and the same AlphaAnimation is reused with a
                // 2-second duration for every later image.
                public void onAnimationEnd(Animation animation) {
                    imgNum++;
                    AssetManager mAssetManager = getAssets();
                    boolean setLogo = setLogoImage(mAssetManager, logoImage, logoName, imgNum);
                    if (setLogo == false) {
                        mainThreadLooper();
                    } else {
                        alphaAnimation.setDuration(2000);
                        logoImage.startAnimation(alphaAnimation);
                    }
                }
            });
        }
    }

    public void mainThreadLooper() {
        // Posting to the main looper runs the start as a later message, after the current callback
        // returns.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                //启动 logo 之后的 activity
                try {
                    ULLog.d("ul", "LogoActivity start game activity.");
                    Intent intent = new Intent();
                    intent.setClass(ULLogoActivity.this, startActivity);
                    ULLogoActivity.this.startActivity(intent);
                    // Finishing removes the logo screen from the back stack. If starting throws,
                    // the trace is only printed and this activity stays open.
                    ULLogoActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.post(mRun);
    }

    //根据图片名前缀和序号生成图片名称
    //根据图片名称在assets目录下找到图片
    //读取读取成功后将图片设置到imageview控件
    //返回true代表获取图片成功，返回false代表获取图片失败
    public boolean setLogoImage(AssetManager mAssetManager, ImageView logoImage, String logoName, int imgNum) {
        // For example, the prefix ul_logo and the number 2 give ul_logo2.png, which is opened at
        // logos/ul_logo2.png.
        logoName = logoName + String.valueOf(imgNum) + ".png";

        try{
            InputStream in = mAssetManager.open("logos/" + logoName);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            int width, height; // 屏幕的宽高

            // 下面的代码用来适应手机的不同分辨率，用原图覆盖全屏
            Matrix matrix = new Matrix();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            height = dm.heightPixels;
            width = dm.widthPixels;

            int bmpwidth = bmp.getWidth();
            int bmpHight = bmp.getHeight();
            float w = (float)width/bmpwidth;
            float h = (float)height/bmpHight;
            float scaleSize;
            // The larger ratio is used, so the image covers the whole screen. On a 1080x1920
            // screen, a 540x800 bitmap gives w=2.0 and h=2.4, so it is scaled by 2.4 to 1296x1920,
            // wider than the screen.
            if(w > h) {
                scaleSize = w;
            } else {
                scaleSize = h;
            }
            matrix.postScale(scaleSize,scaleSize);
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmpwidth, bmpHight,
                matrix, true);

            logoImage.setImageBitmap(newBmp);
            return true;
        }catch (Exception e){
            // Any failure returns false and ends the sequence. This includes a missing asset, or
            // data BitmapFactory cannot decode: it then returns null and getWidth throws.
            return false;
        }
    }
}
