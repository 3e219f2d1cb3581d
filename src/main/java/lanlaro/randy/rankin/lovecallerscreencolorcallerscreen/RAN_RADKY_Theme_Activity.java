/*
 * Previews a full-screen incoming-call theme by playing one of six bundled videos, chosen by the
 * index in RAN_RADKY_FrameActivity.selected, behind shaking accept and reject buttons sized to the
 * screen. Pressing the theme button saves that index under "pos_theme" in the "MyPrefs"
 * preferences, opens RAN_RADKY_FrameActivity and shows an interstitial ad if it has loaded. The
 * back button and the system back key both finish this screen and open the frame activity with the
 * stack above it cleared.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RAN_RADKY_Theme_Activity extends Activity {
    ImageButton theme, answer, back, reject;
    TextView txt;
    LinearLayout lay;
    VideoView img;
    ImageView avatar;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int pos;
    int screen_width, screen_height;
    DisplayMetrics displayMetrics;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ran_radky_theme_layout);

        // The ad is requested as soon as the screen is created so that it can finish loading
        // before the user applies a theme, since the click handler only shows it when isLoaded is
        // true.
        mInterstitialAd = new InterstitialAd(RAN_RADKY_Theme_Activity.this);
        mInterstitialAd.setAdUnitId(this.getString(R.string.full_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayMetrics = this.getResources().getDisplayMetrics();
        screen_width = displayMetrics.widthPixels;
        screen_height = displayMetrics.heightPixels;

        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = pref.edit();

        // pos is copied once, here, and onResume chooses the video from this copy, so a later
        // change to selected does not take effect until the activity is created again.
        pos = RAN_RADKY_FrameActivity.selected;

        img = (VideoView) findViewById(R.id.img);
        avatar = (ImageView) findViewById(R.id.img1);
        txt = (TextView) findViewById(R.id.num);
        lay = (LinearLayout) findViewById(R.id.lay);
        theme = (ImageButton) findViewById(R.id.theme_btn);
        back = (ImageButton) findViewById(R.id.back);
        reject = (ImageButton) findViewById(R.id.reject);
        answer = (ImageButton) findViewById(R.id.accept);

        // A single Animation instance drives both buttons, so they shake in step.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.ring_sack);
        answer.startAnimation(shake);
        reject.startAnimation(shake);


        // The video view is sized to the full pixel size of the display read above.
        img.setLayoutParams(new RelativeLayout.LayoutParams(screen_width, screen_height));
        avatar.setVisibility(View.VISIBLE);
        txt.setVisibility(View.VISIBLE);
        lay.setVisibility(View.VISIBLE);


        // Loop the preview video
        img.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                img.requestFocus();
                img.start();
            }
        });

        theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved value is read from selected, not from pos. commit writes it
                // synchronously, so the value is stored before the frame activity starts.
                editor.putInt("pos_theme", RAN_RADKY_FrameActivity.selected);
                editor.commit();
                Intent intent1 = new Intent(RAN_RADKY_Theme_Activity.this, RAN_RADKY_FrameActivity.class);
                // Because of CLEAR_TOP, an existing frame activity in the stack is brought forward
                // and the activities above it, this one included, are removed.
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                Toast.makeText(getApplicationContext(), "Theme Apply Successfully", Toast.LENGTH_LONG).show();

                // The ad is shown after startActivity, so it appears over the frame activity.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setlayout();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pos == 0) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme0;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        } else if (pos == 1) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme1;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        } else if (pos == 2) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme2;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        } else if (pos == 3) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme3;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        } else if (pos == 4) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme4;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        } else if (pos == 5) {
            String id = "android.resource://" + getPackageName() + "/" + R.raw.theme5;
            img.setVideoPath(id);
            img.requestFocus();
            img.start();
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs before startActivity, so this screen is removed while the frame activity
        // opens.
        finish();
        Intent intent = new Intent(RAN_RADKY_Theme_Activity.this, RAN_RADKY_FrameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setlayout() {

        LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 181 / 1080, getResources().getDisplayMetrics().heightPixels * 181 / 1920);
        btn_params.gravity = Gravity.CENTER;


        // Sizes scale from a 1080x1920 reference layout, with width and height scaled separately.
        // On a 720x1280 screen, 60*720/1080 = 40 and 60*1280/1920 = 40 pixels. The 20-pixel left
        // margin is not scaled.
        RelativeLayout.LayoutParams params_back = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 60 / 1080, getResources().getDisplayMetrics().heightPixels * 60 / 1920);
        params_back.setMargins(20, 0, 0, 0);
        params_back.addRule(RelativeLayout.CENTER_VERTICAL);
        back.setLayoutParams(params_back);


        // On a 720x1280 screen, integer division gives 847*720/1080 = 564 for the width and
        // 339*1280/1920 = 226 for the height.
        RelativeLayout.LayoutParams theme_params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 847 / 1080, getResources().getDisplayMetrics().heightPixels * 339 / 1920);
        theme_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        theme.setLayoutParams(theme_params);
    }
}
