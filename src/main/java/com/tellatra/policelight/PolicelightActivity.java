/*
 * Shows a light view filling the body with a sound toggle in its top-left corner, and plays a
 * looping siren. Each resume creates and prepares a new MediaPlayer asynchronously, and each pause
 * releases it. The click listener and the prepared callback share isOpenSound and isPrepared, so
 * playback begins once both the tap and preparation have happened. The sound comes from an
 * unpacked file in toolbox mode, otherwise from the app's raw resource.
 */
package com.tellatra.policelight;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellatra.policelight.view.LightView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PolicelightActivity extends BaseActivity {
	/**
	 * The click listener tells the sound icon apart by ID_SOUNDIMG.
	 */
	static final int ID_LIGHTVIEW = 0x01001;
	static final int ID_SOUNDIMG = 0x01002;
	private static String CURR_APK_NAME= "policelight";

	private RelativeLayout layout;
	private LightView lightView;
	private ImageView soundImg;
	private MediaPlayer mPlayer;
	private String[] STRING=new String[0];
	/**
	 * Six entries in the order BaseActivity indexes them: title, help text, description, share
	 * subject, share text and feedback URI.
	 */
	private static String[] MYSTRING_CN={
		"公安警灯",
		"打开软件便会出现警灯图案，并伴有真实的警铃音",
		"真实的公安警灯造型，手机模拟警灯闪烁功能，当你遇到危险或者危险遇到你的时候，开启它，战胜邪恶",
		"安卓应用分享",
		"手机模拟警灯闪烁功能，当你遇到危险或者危险遇到你的时候，开启它，战胜邪恶。" +
				"点击下载：http://cn.softhub.example/soft/detail/480?stype1=toolboxshare&stype2=plugin_policelight",
		"http://cn.softhub.example/feedback?stype1=feedback_20&stype2=plugin_policelight"};
	private static String[] MYSTRING_EN={
		"PoliceLight",
		"Start the tool to have your own police alarm, with a siren and flashing lights.",
		"Realistic model of a police alarm. If you are in trouble and want to get" +
				" attention, switch it on, and see the foes disappear.",
		"APP Share",
		"Realistic model of a police alarm. If you are in trouble and want to get" +
				" attention, switch it on, and see the foes disappear." +
				" Download:" +
				"http://en.softhub.example/soft/detail/151?stype1=toolboxshare&stype2=plugin_policelight",
		"http://en.softhub.example/feedback?stype1=feedback_20&stype2=plugin_policelight"};

	@Override
	public String[] getStringArray(){
		// Picks the set by locale and also stores it in STRING.
		return mIsLangChinese? (STRING = MYSTRING_CN) : (STRING = MYSTRING_EN);
	}

	@Override
	public String getPluginApkname() {
		return CURR_APK_NAME;
	}

	@Override
	public void pluginOnCreate(){}

	@Override
	public View getLayoutBody() {
		Display display;
		if(mStartFromToolbox) {
			display = mHostActivity.getWindowManager().getDefaultDisplay();
		} else {
			display = getWindowManager().getDefaultDisplay();
		}
		int width = display.getWidth();
		int height = display.getHeight();
		
		layout = new RelativeLayout(mHostActivity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Color.WHITE);

		lightView = new LightView(mHostActivity);
		lightView.setId(ID_LIGHTVIEW);
		lightView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		RelativeLayout.LayoutParams bgLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(lightView, bgLp);
		
		soundImg = new ImageView(mHostActivity);
		soundImg.setId(ID_SOUNDIMG);
		soundImg.setOnClickListener(clickListener);
		soundImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "sound_off.png"));
		soundImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The icon is a square 6% of the screen height with margins of 4% of the width, truncated
		// by the casts; on 900 by 1600 that is 96 px with 36 px margins.
		RelativeLayout.LayoutParams soundImgLp = new RelativeLayout.LayoutParams((int)(height * 0.06), (int)(height *0.06));
		soundImgLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		soundImgLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		soundImgLp.topMargin = (int) (width * 0.04);
		soundImgLp.leftMargin = (int) (width * 0.04);
		// Added after lightView, so the icon is drawn on top of it.
		layout.addView(soundImg, soundImgLp);
		
		return layout;
	}

	/**
	 * isOpenSound survives a pause unless the sound was playing then, so a still-on toggle makes
	 * the next player start as soon as it is prepared.
	 */
	private boolean isOpenSound = false;
	private boolean isPrepared = false;
	
	@Override
	public void pluginOnResume() {
		final String soundFilePathPrefix = mHostActivity.getFilesDir().getAbsolutePath() + "/" + getPluginApkname() + "/res/raw/";
		mPlayer = new MediaPlayer();
		// Reset with each new player so taps before it is prepared only change the icon and leave
		// starting to onPrepared.
		isPrepared = false;
		mPlayer.setLooping(true);
		try {
			if (mStartFromToolbox) {
				// The stream is closed once setDataSource has taken its descriptor.
				try (FileInputStream mp3In = new FileInputStream(new File(soundFilePathPrefix + "police.mp3"))) {
					mPlayer.setDataSource(mp3In.getFD());
				}
			}else {
				// Builds an android.resource URI from the package name and the reflected id of raw
				// resource "police".
				Uri uri = Uri.parse( "android.resource://" + mHostActivity.getPackageName() + "/" + ResourceIdHelper.getResourceId(mHostActivity, "raw", "police"));
				mPlayer.setDataSource(mHostActivity, uri);
			}
			// prepareAsync returns at once. Playback waits for a tap on soundImg and for
			// preparation, whichever comes last.
			mPlayer.prepareAsync();
			mPlayer.setOnPreparedListener(onPreparedListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("e1", e.toString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("e2", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("e3", e.toString());
		}
	}
	
	@Override
	public void pluginOnPause() {
		// Toggle and icon reset only if the sound was playing; release always follows, so the next
		// resume must create a new player.
		if (mPlayer.isPlaying()) {
			isOpenSound = false;
			soundImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "sound_off.png"));
			mPlayer.stop();
		}
		mPlayer.release();
	}
	
    View.OnClickListener clickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
            case ID_SOUNDIMG:
            	// State and icon flip at once; start and pause reach the player only after
            	// preparation.
            	if(!isOpenSound){
            		isOpenSound = true;
            		soundImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "sound_on.png"));
            		if (mPlayer != null && isPrepared) {
            			mPlayer.start();
            		}
            	}else {
            		isOpenSound = false;
            		soundImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "sound_off.png"));
            		if (mPlayer != null && isPrepared) {
            			mPlayer.pause();
            		}
            	}
            	break;
            }
		}
	};

    /**
     * Preparation starts playback only when the toggle was turned on before it finished.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			isPrepared = true;
			if (isOpenSound) {
				mPlayer.start();
			}
		}
	};
}
