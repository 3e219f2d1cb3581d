/*
 * A grid adapter that shows frame models as fixed-size tiles. Each tile loads its image from
 * FramePath through Universal Image Loader at half the screen width, shows a download marker when
 * the frame is not available, and forwards clicks to the hosting RAN_RADKY_FrameActivity. The
 * adapter keeps its own copy of the list, so notifyData is how the displayed content changes.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;

public class RAN_RADKY_FramImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Filled by copying from the list passed in, so later changes to the caller's list are not
     * seen until notifyData runs.
     */
    ArrayList<RAN_RADKY_FrameModel> frameList = new ArrayList<RAN_RADKY_FrameModel>();
    private Context mContext;
    ImageLoader imgLoader;
    int width;
    int height;

    public RAN_RADKY_FramImageAdapter(Context context, ArrayList<RAN_RADKY_FrameModel> frames , ImageLoader imgLoader) {
        mInflater = LayoutInflater.from(context);
        frameList.addAll(frames);
        this.mContext = context;
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        // Tiles are half the screen wide and 95 px taller than wide; for example, a 1080 px wide
        // screen gives 540 by 635.
        width = screenWidth / 2;
        height = width + 95;
        this.imgLoader = imgLoader;
    }

    @Override
    public int getCount() {
        return frameList.size();
    }

    @Override
    public Object getItem(int position) {
        return frameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Recycles convert views: a new tile gets its size and holder tag once, and a reused tile
        // takes its holder back from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.ran_radky_img_raw, null);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, height);
            view.setLayoutParams(lp);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.ivpip_tiny);
            holder.iv_download = (ImageView)view.findViewById(R.id.iv_download);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.icon.setAdjustViewBounds(true);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Options are rebuilt on each bind. The view is reset before loading so a recycled tile
        // does not show the previous frame. Images are cached on disk, decoded at a power-of-two
        // sample size in RGB_565, and loaded after 100 ms. Empty or failed URIs show the launcher
        // icon.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.ic_launcher)
                .resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).delayBeforeLoading(100).postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        // Stretches every decoded bitmap to exactly the tile size, without
                        // filtering and without keeping its aspect ratio.
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        return bitmap;
                    }
                }).displayer(new SimpleBitmapDisplayer()).build();

        String image = frameList.get(position).FramePath;
        imgLoader.displayImage(image, holder.icon,options);

        // The download marker is shown only for frames whose IsAvailable is false.
        if(frameList.get(position).IsAvailable)
            holder.iv_download.setVisibility(View.GONE);
        else
            holder.iv_download.setVisibility(View.VISIBLE);
        // A new listener on each bind captures the current position; the cast requires the
        // adapter's context to be a RAN_RADKY_FrameActivity, or the click throws
        // ClassCastException.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RAN_RADKY_FrameActivity)mContext).itemClickOnGrid(position);
            }
        });

        return view;
    }

    /**
     * Replaces the whole list with a copy of the one passed in, then refreshes the grid.
     */
    public void notifyData(ArrayList<RAN_RADKY_FrameModel> list) {
        frameList.clear();
        frameList.addAll(list);
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
        ImageView iv_download;
    }
}
