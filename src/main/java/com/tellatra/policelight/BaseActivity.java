/*
 * Builds a screen from a generated title bar above a subclass-supplied body, running either as a
 * normal Activity or inside a host Activity passed in through setActivity. The mode flag restored
 * in onCreate decides whether this instance acts as its own host and calls the framework
 * lifecycle, or only forwards events to the plugin hooks. Every view, window lookup and intent
 * goes through the host. Images come from compiled drawables or from PNG files unpacked under the
 * files directory. Title-bar taps share one listener whose actions read their texts from the
 * subclass's string array by fixed index.
 */
package com.tellatra.policelight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public abstract class BaseActivity extends Activity {
    /**
     * Bundle key read in onCreate; when true, the instance runs embedded in a host Activity.
     */
    static final String EXTRA_START_FROM_TOOLBOX = "KEY_START_FROM_OTHER_ACTIVITY";

    /**
     * Folder under the files directory holding this plugin's unpacked res tree, used for
     * toolbox-mode images.
     */
    public abstract String getPluginApkname();
    public abstract void pluginOnCreate();
    public abstract void pluginOnResume();
    public abstract void pluginOnPause();
    public abstract View getLayoutBody();
    /**
     * Callers use fixed indexes: 0 is the title and help app name, 1 the help text, 2 the
     * description, 3 the share subject, 4 the share text and 5 the feedback URI, so at least six
     * entries are needed.
     */
    public abstract String[] getStringArray();

    /**
     * In standalone mode onCreate points this at the instance itself; in toolbox mode it must be
     * set before onCreate, or setContentView there dereferences null.
     */
    protected Activity mHostActivity; // changed by setActivity()
    protected boolean mIsLangChinese;
    protected boolean mStartFromToolbox=false;
    protected LinearLayout mContainer;

    /**
     * Standalone mode resolves the name, minus its extension, to a drawable id by reflection;
     * toolbox mode decodes the file from the plugin's xhdpi folder and rescales it for this
     * screen.
     */
    protected final Drawable decodeBitmap(final Context context, boolean startFromToolbox, String filename) {
        if (!startFromToolbox) {
            // The name must contain a dot, or lastIndexOf gives -1 and substring throws;
            // "titlebar_back.png" becomes "titlebar_back".
            String filenameNoExtension = filename.substring(0, filename.lastIndexOf("."));
            return context.getResources().getDrawable(
                ResourceIdHelper.getResourceId(context, "drawable", filenameNoExtension));
        } else {
            DisplayMetrics dm=new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int dpi = dm.densityDpi;

            String appFilesDir = context.getFilesDir().getAbsolutePath();
            // A missing or unreadable file makes decodeFile return null, and the getDensity call
            // below then fails.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeFile(appFilesDir+"/"+getPluginApkname()+"/res/drawable-xhdpi/"+filename));

            int targetDensity=bitmapDrawable.getBitmap().getDensity();
            // Scales the bitmap density by screen dpi over DENSITY_HIGH (240), multiplying first
            // so integer division keeps the ratio: a bitmap at 320 on a 480 dpi screen gets
            // 320*480/240 = 640, so it is drawn at twice its pixel size.
            targetDensity= targetDensity*dpi/DisplayMetrics.DENSITY_HIGH;
            bitmapDrawable.setTargetDensity(targetDensity);
            return bitmapDrawable;
        }
    }

    public void setActivity(Activity activity) {
        mHostActivity = activity;
    }

    static final int TITLEBAR_LINE_SEPARTOR_WIDTH=3; //in pixel
    static final int TITLEBAR_ITEM_MARGIN=10; //in pixel
    static final int TITLEBAR_LINE_SEPARTOR_COLOR=0xFF6B6B6B;
    static final int TITLEBAR_TEXT_COLOR=0xFF0099FF;
    static final int TITLEBAR_TEXT_SIZE=24;
    static final int TITLEBAR_BACKGROUND=0xFF1E1E1E;
    static final int SCREEN_BACKGROUND=0xFF292929;

    /**
     * Each name must exist as a drawable of the same base name in standalone mode and as a file in
     * the plugin's xhdpi folder in toolbox mode.
     */
    static final String TITLEBAR_IMG_BACK="titlebar_back.png";
    static final String TITLEBAR_IMG_SHARE="titlebar_share.png";
    static final String TITLEBAR_IMG_FEEDBACK="titlebar_feedback.png";
    static final String TITLEBAR_IMG_HELP="titlebar_help.png";

    /**
     * ID_5_BTN_HELP_BT is given to both the first separator and the transparent help button.
     */
    static final int ID_4_BTN_BACK=0x01001;
    static final int ID_4_BTN_SHARE=0x01002;
    static final int ID_4_BTN_FEEDBACK=0x01003;
    static final int ID_4_BTN_HELP=0x01004;
    static final int ID_5_BTN_HELP_BT=0x01005;
    /**
     * ID_4_BTN_HELP has no case and the help image gets no listener, so help taps arrive through
     * the transparent button carrying ID_5_BTN_HELP_BT.
     */
    private View.OnClickListener mTitleBarOnClickListener = new View.OnClickListener () {
        public void onClick(View v) {
            switch(v.getId()) {
            case ID_4_BTN_BACK:
                onGoBack();
                break;

            case ID_4_BTN_SHARE:
                jumpShare();
                break;

            case ID_4_BTN_FEEDBACK:
                jumpFeedBack();
                break;

            case ID_5_BTN_HELP_BT:
                jumpHelp();
                break;

            default:
                break;
            }
        }
    };

    public final void onGoBack() {
        mHostActivity.finish();
    }

    public final void jumpFeedBack() {
        // Starting from the host lets toolbox mode launch with the host's context.
        mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStringArray()[5])));
    }

    public final void jumpShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getStringArray()[3]);
        intent.putExtra(Intent.EXTRA_TEXT, getStringArray()[4]);
        mHostActivity.startActivity(intent);
    }

    /**
     * Help is shown by whichever receiver handles this broadcast action, which gets the app name,
     * help text, description and screen size in pixels.
     */
    public final void jumpHelp() {
        Display display;
        // In toolbox mode this instance never ran super.onCreate, so the display comes from the
        // host's window manager.
        if(mStartFromToolbox) {
            display = mHostActivity.getWindowManager().getDefaultDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        int width = display.getWidth();
        int height = display.getHeight();
        Intent intent = new Intent();
        intent.setAction("tooxbox.action.JUMP_HELP");
        intent.putExtra("helpText", getStringArray()[1]);
        intent.putExtra("appName", getStringArray()[0]);
        intent.putExtra("appDescribe", getStringArray()[2]);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        mHostActivity.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is restored first because it decides whether super.onCreate runs and which
        // Activity is host; without a bundle it keeps its false default.
        if(savedInstanceState!=null) {
            mStartFromToolbox=savedInstanceState.getBoolean(EXTRA_START_FROM_TOOLBOX, false);
        }
        mIsLangChinese = Locale.getDefault().getLanguage().equals("zh");
        if(!mStartFromToolbox) {
            mHostActivity=this;
            super.onCreate(savedInstanceState);
        }

        // The content view is built before pluginOnCreate, so subclasses find their body views
        // already created in that hook.
        mHostActivity.setContentView(getContentView());
        pluginOnCreate();
    }

    protected View getContentView() {
        // Each call adds a fresh title bar and body; the title bar goes first so it sits at the
        // top of the vertical layout.
        if (mContainer == null) {
            mContainer=new LinearLayout(mHostActivity);
        }
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mContainer.setBackgroundColor(SCREEN_BACKGROUND);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.addView(getLayoutTitleBar());
        mContainer.addView(getLayoutBody());
        return mContainer;
    }

    /**
     * Sizes scale from a 450 by 800 reference: on a 900 by 1600 screen the bar is 65*1600/800 =
     * 130 px high and the back button 50*900/450 = 100 px wide.
     */
    protected View getLayoutTitleBar() {
        Display display;
        if(mStartFromToolbox) {
            display = mHostActivity.getWindowManager().getDefaultDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        int width = display.getWidth();
        int height = display.getHeight();

        RelativeLayout titleBar=new RelativeLayout(mHostActivity);
        titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 65*height/800));
        titleBar.setBackgroundColor(TITLEBAR_BACKGROUND);

        ImageView btnBack=new ImageView(mHostActivity);
        btnBack.setId(ID_4_BTN_BACK);
        btnBack.setOnClickListener(mTitleBarOnClickListener);
        btnBack.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_BACK));
        RelativeLayout.LayoutParams lpBtnBack=new RelativeLayout.LayoutParams(50*width/450, 38*height/800);
        lpBtnBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpBtnBack.leftMargin=(12*width/450);
        btnBack.setLayoutParams(lpBtnBack);


        // The title text is laid out right of ID_5_BTN_HELP_BT, the id this separator shares with
        // helpBt.
        ImageView titleBarLineSepartor1=new ImageView(mHostActivity);
        titleBarLineSepartor1.setId(ID_5_BTN_HELP_BT);
        titleBarLineSepartor1.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);

        RelativeLayout.LayoutParams titleBarLineSepartor1Ly=new RelativeLayout.LayoutParams(
                new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, 45*height/800));
        titleBarLineSepartor1Ly.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleBarLineSepartor1Ly.addRule(RelativeLayout.RIGHT_OF, ID_4_BTN_BACK);
        titleBarLineSepartor1Ly.leftMargin=(12*width/450);
        titleBarLineSepartor1Ly.rightMargin=(12*width/450);
        titleBarLineSepartor1.setLayoutParams(titleBarLineSepartor1Ly);

        TextView titleBarText=new TextView(mHostActivity);
        titleBarText.setTextColor(TITLEBAR_TEXT_COLOR);
        titleBarText.setText(getStringArray()[0]);
        titleBarText.setTextSize(TITLEBAR_TEXT_SIZE);
        RelativeLayout.LayoutParams lpTitleBarText=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitleBarText.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpTitleBarText.addRule(RelativeLayout.RIGHT_OF, ID_5_BTN_HELP_BT);
        titleBarText.setLayoutParams(lpTitleBarText);

        ImageView titleBarLineSepartor2=new ImageView(mHostActivity);
        titleBarLineSepartor2.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
        titleBarLineSepartor2.setLayoutParams(new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, 45*height/800));

        // These images take LinearLayout params because they go into btnContainer, a horizontal
        // LinearLayout, not the RelativeLayout.
        ImageView btnHelp=new ImageView(mHostActivity);
        btnHelp.setId(ID_4_BTN_HELP);
        btnHelp.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_HELP));
        LinearLayout.LayoutParams lpBtnHelp=new LinearLayout.LayoutParams(18*width/450, 26*height/800);
        lpBtnHelp.leftMargin=(12*width/450);
        lpBtnHelp.rightMargin=(12*width/450);
        btnHelp.setLayoutParams(lpBtnHelp);

        ImageView btnShare=new ImageView(mHostActivity);
        btnShare.setId(ID_4_BTN_SHARE);
        btnShare.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_SHARE));
        LinearLayout.LayoutParams lpBtnShare=new LinearLayout.LayoutParams(26*width/450, 26*height/800);
        lpBtnShare.leftMargin=(12*width/450);
        lpBtnShare.rightMargin=(12*width/450);
        btnShare.setLayoutParams(lpBtnShare);
        btnShare.setOnClickListener(mTitleBarOnClickListener);

        ImageView btnFeedback=new ImageView(mHostActivity);
        btnFeedback.setId(ID_4_BTN_FEEDBACK);
        btnFeedback.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_FEEDBACK));
        LinearLayout.LayoutParams lpBtnFeedback=new LinearLayout.LayoutParams(26*width/450, 26*height/800);
        lpBtnFeedback.leftMargin=(12*width/450);
        lpBtnFeedback.rightMargin=(12*width/450);
        btnFeedback.setLayoutParams(lpBtnFeedback);
        btnFeedback.setOnClickListener(mTitleBarOnClickListener);

        Button helpBt=new Button(mHostActivity);
        helpBt.setId(ID_5_BTN_HELP_BT);
        // mutate() gives this button its own drawable state, so zeroing its alpha leaves other
        // views sharing that background visible.
        helpBt.getBackground().mutate().setAlpha(0);
        // An invisible tap area at the bar's right edge, where btnContainer's right gravity places
        // the help image.
        RelativeLayout.LayoutParams helpBtLp =new RelativeLayout.LayoutParams(45*width/450, 55*height/800);
        helpBtLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        helpBtLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        helpBt.setLayoutParams(helpBtLp);
        helpBt.setOnClickListener(mTitleBarOnClickListener);

        LinearLayout.LayoutParams lpBtnContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        LinearLayout btnContainer = new LinearLayout(mHostActivity);
        btnContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnContainer.setLayoutParams(lpBtnContainer);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.addView(titleBarLineSepartor2);
        btnContainer.addView(btnShare);
        btnContainer.addView(btnFeedback);
        btnContainer.addView(btnHelp);

        titleBar.addView(helpBt);
        titleBar.addView(btnBack);
        titleBar.addView(titleBarLineSepartor1);
        titleBar.addView(titleBarText);
        titleBar.addView(btnContainer);
        return titleBar;
    }

    @Override
    public void onResume() {
        // The framework call is skipped in toolbox mode because this instance never went through
        // super.onCreate.
        pluginOnResume();
        if(!mStartFromToolbox) {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        pluginOnPause();
        if(!mStartFromToolbox) {
            super.onPause();
        }
    }

}
