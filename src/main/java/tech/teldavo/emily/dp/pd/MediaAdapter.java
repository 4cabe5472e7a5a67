/*
 * Shows a list of Media items in RecyclerView rows, marks each as selected or not, and loads each
 * row's picture off the main thread. Each bind resets the holder, tags its thumbnail view with the
 * item, and queues a decode on a shared three-thread pool. The result goes back through the main
 * looper and is applied only while that tag still matches. Tapping a row flips the item's selected
 * flag and rebinds that position. Audio items get a stock play icon with name and duration text
 * instead of a decoded picture.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {

    private Context ctx;
    /**
     * The adapter holds the caller's list reference and indexes it directly in getItemCount and
     * onBindViewHolder.
     */
    private List<Media> list;
    /**
     * At most three thumbnail decodes run at once. Extra binds wait in the pool's queue. The pool
     * is shared by all adapters, so each new adapter adds no threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3); // 处理并发
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MediaAdapter(Context ctx, List<Media> list) {
        this.ctx = ctx;
        this.list = list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_media, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        // Holders are reused for other positions, so the text views and image left by a previous
        // item are cleared before the async load starts.
        Media m = list.get(position);

        // 重置状态
        h.tv_name.setVisibility(View.GONE);
        h.tv_duration.setVisibility(View.GONE);
        h.tv_video_duration.setVisibility(View.GONE);
        h.iv_thumb.setImageResource(0);
        // The item this holder now shows; a load posted for an earlier item is dropped.
        h.iv_thumb.setTag(m);
        
        // 选中状态
        if (m.selected) {
            h.iv_check.setImageResource(R.drawable.ic_checkbox_checked);
        } else {
            h.iv_check.setImageResource(R.drawable.ic_checkbox_unchecked);
        }
        
        // The listener captures this bind's item and position. notifyItemChanged runs
        // onBindViewHolder again, which redraws the check box and queues a new thumbnail load.
        h.itemView.setOnClickListener(v -> {
            m.selected = !m.selected;
            // 局部刷新
            notifyItemChanged(position);
        });

        // 异步加载缩略图
        executor.execute(() -> {
            // Audio and other types skip decoding and keep bitmap null. A failed decode also
            // leaves it null and is only logged.
            Bitmap bitmap = null;
            try {
                if ("video".equals(m.type)) {
                    // 获取视频缩略图
                    bitmap = ThumbnailUtils.createVideoThumbnail(m.path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                } else if ("image".equals(m.type)) {
                    // 加载图片
                    bitmap = BitmapFactory.decodeFile(m.path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            final Bitmap finalBitmap = bitmap;
            // Views may only be touched on the main thread, so the result is posted through the
            // main-looper handler, and applied only if the holder still shows this item.
            handler.post(() -> {
                if (h.iv_thumb.getTag() != m) return;
                if ("video".equals(m.type)) {
                    if (finalBitmap != null) h.iv_thumb.setImageBitmap(finalBitmap);
                    h.tv_video_duration.setVisibility(View.VISIBLE);
                    h.tv_video_duration.setText(formatTime(m.duration));
                } else if ("image".equals(m.type)) {
                    if (finalBitmap != null) h.iv_thumb.setImageBitmap(finalBitmap);
                } else if ("audio".equals(m.type)) {
                    h.iv_thumb.setImageResource(android.R.drawable.ic_media_play); // 音频默认图标
                    h.tv_name.setVisibility(View.VISIBLE);
                    h.tv_duration.setVisibility(View.VISIBLE);
                    h.tv_name.setText(m.name);
                    h.tv_duration.setText(formatTime(m.duration));
                }
                
                // 淡入动画
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                // This is a 250 ms fade from transparent to opaque, and setFillAfter keeps the
                // final alpha. It runs whenever a result is applied, even when the bitmap is null.
                anim.setDuration(250);
                anim.setFillAfter(true);
                h.iv_thumb.startAnimation(anim);
            });
        });
    }

    /**
     * Converts milliseconds to mm:ss and drops leftover milliseconds; zero or negative input gives
     * 00:00. Minutes are not wrapped into hours: 125000 ms gives 125 s, which is 02:05, and
     * 3700000 ms gives 3700 s, which is 61:40.
     */
    private String formatTime(long ms) {
        if (ms <= 0) return "00:00";
        int totalSeconds = (int) (ms / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Looks up the five child views once per inflated item, so binds reuse the references.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        ImageView iv_thumb, iv_check;
        TextView tv_name, tv_duration, tv_video_duration;

        public Holder(@NonNull View v) {
            super(v);
            iv_thumb = v.findViewById(R.id.iv_thumb);
            iv_check = v.findViewById(R.id.iv_check);
            tv_name = v.findViewById(R.id.tv_name);
            tv_duration = v.findViewById(R.id.tv_duration);
            tv_video_duration = v.findViewById(R.id.tv_video_duration);
        }
    }
}
