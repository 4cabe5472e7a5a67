/*
 * Feeds a list of image addresses to an AdapterView, one ImageView per entry, each loaded and
 * center-cropped with Glide. The list is held by reference, so getCount and getView see its
 * current contents, and an item's position doubles as its id. Rows are recycled through a
 * ViewHolder kept in the view's tag, so findViewById runs only when a new row is inflated.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<String> mImgUrls;

    public AlbumAdapter(Context context, List<String> imgUrls) {
        this.mContext = context;
        this.mImgUrls = imgUrls;
    }

    @Override
    public int getCount() {
        return mImgUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mImgUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a row is inflated and its
        // holder created and tagged once.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_album_image, parent, false);
            holder = new ViewHolder();
            holder.iv = convertView.findViewById(R.id.iv_album_item);
            convertView.setTag(holder);
        } else {
            // Reused rows carry their holder in the tag. Glide's into() on the same ImageView
            // replaces any earlier request, so a recycled row ends up showing the new image.
            holder = (ViewHolder) convertView.getTag();
        }

        // Glide 加载
        Glide.with(mContext)
                .load(mImgUrls.get(position))
                .centerCrop()
                .into(holder.iv);

        return convertView;
    }

    static class ViewHolder {
        ImageView iv;
    }
}
