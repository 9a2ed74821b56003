/*
 * Lists image folders with each one's name, image count and a thumbnail of its first image, and
 * reports row clicks by position to a FolderClickListener. Rows are recycled through a holder kept
 * in the view's tag.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.garrofen.utils.ImageLoader;

import java.util.List;

public class FolderAdapter extends BaseAdapter
{
	private Context context;
	private List<FolderInfo> items;
	private FolderClickListener listener;

	public FolderAdapter(Context context, FolderClickListener listener, List<FolderInfo> items)
	{
		this.context = context;
		this.listener = listener;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		// A null list shows as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		FolderHolder holder;
		LayoutInflater flater = LayoutInflater.from(context);

		if (convertView == null)
		{
			holder = new FolderHolder();
			convertView = flater.inflate(R.layout.bm, null);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.kf);
			holder.title = (TextView) convertView.findViewById(R.id.kg);
			holder.count = (TextView) convertView.findViewById(R.id.kh);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.kj);
			convertView.setTag(holder);
		}
		else
		{
			holder = (FolderAdapter.FolderHolder) convertView.getTag();
		}

		// The click listener is set on every bind, not only when a row is inflated, because a
		// recycled row can show a different position.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(listener!=null)
					listener.onFolderSelected(position);
			}
		});

		FolderInfo folder = items.get(position);
		holder.title.setText(folder.getName());
		// The count is built into a string, since TextView.setText with a bare int would treat it
		// as a resource id.
		holder.count.setText(""+folder.getImages().size());
		holder.deleteButton.setImageResource(R.drawable.fu);

		// A folder with images shows its first image, using the thumbnail path or the full path
		// when the thumbnail path is empty; the full path is set as the view's tag before loading
		// starts.
		if (folder.getImages().size() > 0) {
			// set tag first
			String thumbUrl = folder.getImages().get(0).getThumbnailPath();
			String thumbPath = folder.getImages().get(0).getPath();
			holder.thumbnail.setTag(thumbPath);
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbUrl = TextUtils.isEmpty(thumbUrl)?thumbPath:thumbUrl;
			ImageLoader.getInstance().displayImage(thumbUrl, holder.thumbnail, R.drawable.eu);
		} else {
			// An empty folder clears the tag and shows the placeholder, so a recycled row drops
			// the previous thumbnail.
			holder.thumbnail.setTag(null);
			holder.thumbnail.setImageResource(R.drawable.eu);
		}
		return convertView;
	}

	private class FolderHolder
	{
		ImageView thumbnail;
		TextView title;
		TextView count;
		ImageButton deleteButton;
	}

	public static interface FolderClickListener
	{
		public void onFolderSelected(int position);
	}
}
