/*
 * A list adapter for folder rows. Each row shows the folder's name, its image count in
 * parentheses, a check mark when the folder is selected, and a thumbnail of its first image loaded
 * asynchronously. Rows are recycled through a ViewHolder kept in each view's tag. getItem returns
 * null, so callers read folders from their own list.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.garrofen.utils.ImageLoader;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    final String    tag     = getClass().getSimpleName();
    private Context context = null;
    /**
     * A raw list whose elements are cast to FolderInfo in getView; when it is null, getCount
     * reports an empty list.
     */
    private List    groups  = null;

    public GroupListAdapter(Context context, List groups) {
        super();
        this.context = context;
        this.groups = groups;
    }


    @Override
    public int getCount() {
        if (groups != null) {
            return groups.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view, and its holder is stored in
        // the tag for later reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.bl, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.kf);
            viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.ki);

            viewHolder.titleText = (TextView) convertView.findViewById(R.id.kg);
            viewHolder.countText = (TextView) convertView.findViewById(R.id.kh);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FolderInfo folder = (FolderInfo) groups.get(position);
        viewHolder.titleText.setText(folder.getName());
        viewHolder.countText.setText("(" + folder.getImages().size() + ")");

        if (folder.isSelected()) {
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkIcon.setVisibility(View.GONE);
        }

        // The placeholder is set first, so a recycled row never shows the previous folder's image
        // while loading, and an empty folder keeps it.
        viewHolder.icon.setImageResource(R.drawable.cj);

        if (folder.getImages().size() > 0) {
            String thumbPath = ((ImageItem) folder.getImages().get(0)).getThumbnailPath();
            String path = ((ImageItem) folder.getImages().get(0)).getPath();
            // The view is tagged with the path being loaded. A loaded drawable is applied only if the
            // reported url still equals that tag, which drops late results for a recycled row.
            // The thumbnail is preferred; the full path is used when the thumbnail is empty.
            String loadPath = TextUtils.isEmpty(thumbPath) ? path : thumbPath;
            viewHolder.icon.setTag(loadPath);

            // 显示图片
            ImageLoader.getInstance().load(loadPath, viewHolder.icon, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onImageLoaded(Drawable d, ImageView iv, String url) {
                    if (url.equals(iv.getTag())) {
                        iv.setImageDrawable(d);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        private ImageView icon;
        private TextView  titleText;
        private TextView  countText;
        private ImageView checkIcon;
    }
}
