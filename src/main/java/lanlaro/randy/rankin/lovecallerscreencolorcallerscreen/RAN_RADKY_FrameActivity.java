/*
 * Builds a grid of frame thumbnails and opens the theme screen for the one the user taps. onCreate
 * loads the ad and preferences, binds and sizes the views, then fills frameList with thumbnails
 * from the "fram_thumb" asset folder, followed by one entry per folder under the app's internal
 * "fram_thumb" directory. It then sets up the shared ImageLoader and hands both to the grid
 * adapter. A tap arrives through itemClickOnGrid, which stores the position in the static selected
 * field before starting the theme activity. Back and destroy clear the screen-on flag, and destroy
 * also empties the image caches.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RAN_RADKY_FrameActivity extends Activity {

    private String[] thumbNames;
    /**
     * Grid position of the last tapped frame, written by itemClickOnGrid; the Intent it starts
     * carries no extra, so this static field is the only route for the choice.
     */
    public static int selected;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    public static File ImageTemp;

    GridView frameGridView;

    /**
     * Asset thumbnails come first, then stored ones, so a grid position maps to an asset entry
     * while it is below the number of assets.
     */
    ArrayList<RAN_RADKY_FrameModel> frameList = new ArrayList<RAN_RADKY_FrameModel>();

    RAN_RADKY_FramImageAdapter adapter;
    ImageButton btnBack;

    Uri selectedImage;
    Bitmap b;
    String frm_name;
    String[] thumbAssetData;

    ImageLoader imgLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ran_radky_frame_grid);

        /*ad load code*/
        AdView mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = pref.edit();

        // findById must run before setlayout, because setlayout sizes btnBack, which is null until
        // findById looks it up.
        findById();
        setlayout();

        Environment.getExternalStorageState();

        try {
            thumbNames = getAssets().list("fram_thumb");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Asset entries are added here, before the internal-storage loop below, which fixes their
        // order in the grid.
        getAssetThumbNames();

        File thumbDir = new File(getFilesDir() + "/fram_thumb");
        if (!thumbDir.exists()) {

            thumbDir.mkdirs();
        }

        File[] files = thumbDir.listFiles();
        if (files != null) {
            for (File fFile : files) {
                frameList.add(new RAN_RADKY_FrameModel("file://"
                        + fFile.getAbsolutePath() + "/thumb.jpg", true));

            }
        }
        // Must run before the adapter is built, because the adapter receives imgLoader and would
        // otherwise get null.
        initImageLoader();
        adapter = new RAN_RADKY_FramImageAdapter(this, frameList,
                imgLoader);

        frameGridView.setAdapter(adapter);

    }

    void getAssetThumbNames() {
        try {
            thumbAssetData = getAssets().list("fram_thumb");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < thumbAssetData.length; i++) {
            thumbAssetData[i] = "fram_thumb/" + thumbAssetData[i];
            frameList.add(new RAN_RADKY_FrameModel("assets://" + thumbAssetData[i],
                    true));
        }
    }

    private void initImageLoader() {
        // Images are cached in memory and on disk, decoded as RGB_565 to halve memory per pixel
        // against ARGB_8888, and faded in over 400 ms.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(400)).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions).build();

        imgLoader = ImageLoader.getInstance();
        imgLoader.init(config);
    }

    /**
     * Scales by display density and rounds: 10 dp at density 2.75 gives 27.5, which rounds to 28
     * px.
     */
    public int dpToPx(int dp) {
        float density = getApplicationContext().getResources()
                .getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    void findById() {
        frameGridView = (GridView) findViewById(R.id.PipGrid);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void itemClickOnGrid(int no) {



        selected = no;
        startActivity(new Intent(RAN_RADKY_FrameActivity.this,
                RAN_RADKY_Theme_Activity.class));

    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The loader is the library's singleton, so these calls clear caches shared with any other
        // user of ImageLoader.getInstance().
        if (imgLoader != null) {
            imgLoader.clearDiscCache();
            imgLoader.clearMemoryCache();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The main activity is restarted with CLEAR_TOP, so an existing instance below in the
        // stack is brought forward instead of a new copy being stacked.
        finish();
        Intent i = new Intent(RAN_RADKY_FrameActivity.this,
                RAN_RADKY_MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Loads from the "frame" asset folder; if close throws, the exception is caught here and the
     * previous value of field b is returned instead.
     */
    public Bitmap getbitmap(String name) {
        try {
            b = getBitmapFromAsset("frame", name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    private Bitmap getBitmapFromAsset(String folder, String imgName)
            throws IOException {
        AssetManager assetManager = getAssets();

        // If open fails, the error is printed and istr stays null, and decodeStream is then handed
        // null.
        InputStream istr = null;
        try {
            istr = assetManager.open(folder + "/" + imgName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        if (istr != null) {
            istr.close();
        }

        return bitmap;
    }

    public void setlayout() {
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;
        // The back button is scaled from a 60 px design at 1080x1920 using integer division; on a
        // 720x1280 screen that gives 720*60/1080 = 40 by 1280*60/1920 = 40 px, with a fixed 20 px
        // left margin.
        RelativeLayout.LayoutParams params_back = new RelativeLayout.LayoutParams(
                ((screen_width * 60) / 1080),
                ((screen_height * 60) / 1920));
        params_back.setMargins(20, 0, 0, 0);
        params_back.addRule(RelativeLayout.CENTER_VERTICAL);
        btnBack.setLayoutParams(params_back);
    }

}
