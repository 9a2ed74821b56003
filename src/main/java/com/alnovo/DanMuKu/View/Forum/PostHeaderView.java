/*
 * Builds the header of a forum post detail: author avatar, name and time, a title prefixed with
 * top and essence icons, and a body made of text, image and video views. The constructor inflates
 * the layout, finds its views and calls bindHeader, which fills the fields, runs parseContent to
 * split the content string into ContentItem entries, and runs renderItems to turn each entry into
 * a child of contentLayout. parseContent also fills imageUrls in tag order, and an image click
 * passes that list on with the tapped image's index. The ContentActionListener hears of each click
 * and touch on images and the video cover.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ChatMessageParam;
import com.alnoVo.DanMuKu.Main.DialogHelper.ShareRequest;
import com.alnoVo.DanMuKu.Tool.DisplayDimens;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ClickableViewAccessibility")
public class PostHeaderView extends LinearLayout {
	/**
	 * Lets the owner react when an image or the video cover is clicked or touched; each handler
	 * calls it before its own work.
	 */
	public interface ContentActionListener {
		void onImageClick();

		void onImageTouch();
	}

	private Context context;
	private ImageLoader imageLoader;
	/**
	 * ContentItem entries in display order, filled by parseContent.
	 */
	private ArrayList items;
	/**
	 * Image URLs in the order their tags appear, passed to the picture viewer together with the
	 * clicked index.
	 */
	private ArrayList imageUrls;
	private ImageView avatarView;
	private ForumMessage.MessageInfo post;
	private TextView nameView;
	private TextView titleView;
	private LinearLayout contentLayout;
	private TextView timeView;
	private ContentActionListener listener;
	private ImageView followIcon;

	@SuppressLint("InflateParams")
	public PostHeaderView(Context clazz, ForumMessage.MessageInfo info,
			ContentActionListener listener) {
		super(clazz);
		this.post = info;
		this.context = clazz;
		this.imageLoader = ImageLoader.getInstance();
		this.items = new ArrayList();
		this.imageUrls = new ArrayList();

		LayoutInflater inflater = LayoutInflater
				.from(this.context);
		addView(inflater.inflate(R.layout.dm, null));
		findViews();
		bindHeader();

		// Assigned after bindHeader; the click and touch handlers read it only when they fire, so
		// it is set by then.
		this.listener = listener;

		// This loop only logs each image URL.
		Iterator iterator = this.post.getImagesList().iterator();
		while (iterator.hasNext()) {
			ForumProto.AvatarPayload photo = (ForumProto.AvatarPayload) iterator
					.next();
			Logger.log("ForumPostDetailTitleView", "photoList: "
					+ photo.getUrl());
		}
	}

	private void bindHeader() {
		this.nameView.setText(this.post.getAuthor().getName());
		this.timeView.setText(Formatter.formatSeconds(this.post.getTime()));
		setTitleText(this.post);
		// A failed avatar load falls back to a default drawable.
		this.imageLoader.display(this.post.getAuthor()
				.getAvatarUrl(), this.avatarView,
				new ImageLoader.ImageLoadCallback() {
					@Override
					public void onLoaded(Drawable drawable,
							ImageView view, String url) {
						if (drawable != null) {
							view.setBackgroundDrawable(drawable);
						} else {
							view.setBackgroundDrawable(PostHeaderView.this.context
									.getResources()
									.getDrawable(R.drawable.aj));
						}
					}
				});
		this.avatarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventTracker.reportForumPortraitClick(PostHeaderView.this.context);
				// Logged-out users get the login dialog instead of any profile.
				if (!AccountStore.isLoggedIn(PostHeaderView.this.context)) {
					DanmuViewManager.showLoginDialog();
				} else {
					ForumProto.PostInfo author = PostHeaderView.this.post
							.getAuthor();
					// open the author's page unless it is the logged-in user
					if ((author != null)
							&& (author.getUin() != AccountStore
									.getUin().longValue())) {
						// The ChatUser carries the author's id, avatar URL and name to view 1102.
						ChatUser chatUser = new ChatUser();
						chatUser
								.setUin((long) author.getUin());
						chatUser
								.setHeadUrl(author
										.getAvatarUrl());
						chatUser
								.setNickname(author.getName());
						DanmuViewManager.showView(1102,
								chatUser);
					}
				}
			}
		});

		// The follow icon is shown only when ChatPermissions accepts this author id and forum id
		// pair.
		if (ChatPermissions.getInstance().check(this.post.getAuthor().getUin(),
				this.post.getForum().getId())) {
			this.followIcon.setVisibility(View.VISIBLE);
		} else {
			this.followIcon.setVisibility(View.GONE);
		}

		parseContent();
		renderItems();
	}

	@SuppressLint("ResourceAsColor")
	private void renderItems() {
		Iterator iterator = this.items.iterator();
		while (iterator.hasNext()) {
			ContentItem item = (ContentItem) iterator.next();
			// Type 2 is an image, 1 is text and 3 is the video cover; any other type adds nothing.
			if (item.type == 2) {
				setImageViewItem(item);
				continue;
			}
			if (item.type == 1) {
				setTextViewItem(item);
				continue;
			}
			if (item.type == 3) {
				setVideoItem(item);
			}
		}
	}

	private void setImageViewItem(final ContentItem contentItem) {
		ImageView imageView = new ImageView(this.context);

		// The size comes from the post's image metadata, so the slot is laid out before the image
		// loads.
		int i = contentItem.width;
		int j = contentItem.height;

		Logger.log("ForumPostDetailTitleView", "net:" + i + ", " + j);
		// wide images fill the screen width minus margins, keeping their aspect ratio
		if (i > 300) {
			// For example, a 600x400 image on a 1080-pixel-wide screen at density 3 gets height
			// 400 * (1080 - 90) / 600 = 660; images 300 wide or less keep their own pixel size.
			j = (int) (j * (DisplayDimens.screenWidth - 30 * DanmuViewManager.screenDensity) / i);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, j);
			imageView.setLayoutParams(layoutParams);
		} else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					i, j);
			imageView.setLayoutParams(layoutParams);
		}
		// The placeholder colour shows until the bitmap arrives.
		imageView.setBackgroundColor(getResources().getColor(R.color.c7));

		this.imageLoader.display(contentItem.text, imageView,
				new ImageLoader.ImageLoadCallback() {
					@Override
					public void onLoaded(Drawable drawable,
							ImageView view, String url) {
						if (drawable != null) {
							// Once the image loads, the real bitmap size replaces the metadata
							// size under the same 300-pixel rule.
							int i = ((BitmapDrawable) drawable)
									.getBitmap().getWidth();
							int j = ((BitmapDrawable) drawable)
									.getBitmap().getHeight();
							if (i > 300) {
								int k = (int) (j * (DisplayDimens.screenWidth - 30 * DanmuViewManager.screenDensity) / i);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										k);
								view.setLayoutParams(layoutParams);
								Logger.log(
										"ForumPostDetailTitleView", i
												+ ", " + j);
							} else {
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										i, j);
								view.setLayoutParams(layoutParams);
								Logger.log(
										"ForumPostDetailTitleView",
										"else:" + i + ", " + j);
							}
							view.setBackgroundDrawable(drawable);
						}
					}
				});
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PostHeaderView.this.listener.onImageClick();
				ChatMessageParam param = new ChatMessageParam();
				// Passes the image's position among the post's images, not among all items, which
				// matches imageUrls.
				param.currentIndex = contentItem.index;
				String[] urls = new String[PostHeaderView.this.imageUrls
						.size()];
				param.imageUrls = ((String[]) PostHeaderView.this.imageUrls
						.toArray(urls));

				DanmuViewManager.showView(1206,
						param);
			}
		});

		imageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				PostHeaderView.this.listener.onImageTouch();
				// Returning false lets the click listener still receive the gesture.
				return false;
			}
		});

		this.contentLayout.addView(imageView);
	}

	private void setTextViewItem(ContentItem contentItem) {
		TextView textView = new TextView(this.context);

		String str = contentItem.text;
		// Formatting runs before emoji parsing; size unit 2 is scaled pixels, so the 16 follows
		// the user's font scale.
		str = TextFormatter.getInstance(this.context).format(str);
		textView.setText(EmojiUtils
				.parseEmoji(this.context, str));

		textView.setTextColor(getResources().getColor(R.color.al));
		textView.setTextSize(2, 16.0F);
		this.contentLayout.addView(textView);
	}

	private void setVideoItem(ContentItem contentItem) {
		ImageView imageView = new ImageView(this.context);
		// The cover slot is 200x150 dp, converted to pixels with the screen density.
		int i = (int) (200.0F * DanmuViewManager.screenDensity);
		int j = (int) (150.0F * DanmuViewManager.screenDensity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				i, j);
		imageView.setLayoutParams(layoutParams);

		imageView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.cl));

		this.imageLoader.display(contentItem.text, imageView,
				new ImageLoader.ImageLoadCallback() {
					@Override
					public void onLoaded(Drawable drawable,
							ImageView view, String url) {
						if (drawable != null) {
							try {
								// crop the middle part of the cover
								Bitmap bitmap = ((BitmapDrawable) drawable)
										.getBitmap();
								// Crops a box two thirds of the width wide, centred horizontally,
								// whose height is half the width: a 600x400 cover gives x 100, y
								// 50 and size 400x300. If the box leaves the bitmap, e.g. 900x300
								// where y is 150 - 225 = -75, createBitmap throws and the catch
								// shows the fallback colour.
								Bitmap croppedBitmap = Bitmap
										.createBitmap(
												bitmap,
												bitmap.getWidth() / 2 - bitmap.getWidth()
														/ 3,
														bitmap.getHeight() / 2 - bitmap.getWidth()
														/ 4, bitmap
												.getWidth()
												/ 3 * 2,
												bitmap.getWidth()
												/ 4 * 2);
								view
								.setBackgroundDrawable(new BitmapDrawable(
										croppedBitmap));

							} catch (Exception e) {
								view
								.setBackgroundColor(PostHeaderView.this.getResources()
										.getColor(R.color.o));
							}
						} else {
							view
							.setBackgroundColor(PostHeaderView.this.getResources()
									.getColor(R.color.o));
						}

					}
				});

		// The play icon sits centred over the cover with 55 dp of padding on each side.
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.dx);
		int k = (int) (55.0F * DanmuViewManager.screenDensity);
		imageView.setPadding(k, k, k, k);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PostHeaderView.this.listener.onImageClick();
				ShareRequest request = new ShareRequest();
				// A click sends the video's own URL, not the cover URL, to view 1706.
				request.videoPath = PostHeaderView.this.post.getVideoInfo().getVideo().getVideoUrl();
				DanmuViewManager.showView(1706, request);
			}
		});

		imageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				PostHeaderView.this.listener.onImageTouch();
				return false;
			}
		});

		this.contentLayout.addView(imageView);
	}

	/** Splits the post content into text parts and the images referenced by its image tags. */
	private void parseContent() {
		String str = this.post.getContent();
		Logger.log("ForumPostDetailTitleView", str);
		// Matches an optional newline followed by "<image", digits and ">"; the digits are never
		// read, and tags are paired with images purely in order.
		Matcher matcher = Pattern.compile("((\\n)?<image)(\\d+)(>)")
				.matcher(str);
		int i = str.length();
		int j = 0;

		// The video cover, if present, is always the first item.
		if (this.post.hasVideo()) {
			ContentItem vi = new ContentItem();
			vi.text = this.post.getVideoInfo().getVideo().getCoverUrl();
			vi.type = 3;
			this.items.add(vi);
		}

		// Stops when either the tags or the images run out; a tag beyond the image count is
		// matched but j is not moved past it, so it stays in the trailing text. E.g. "a<image0>b"
		// with one image yields text "a", image 0, then text "b".
		for (int k = 0; (matcher.find())
				&& (k <= this.post.getImagesList().size() - 1); k++) {
			ContentItem textItem = new ContentItem();
			textItem.text = str.substring(j, matcher.start());
			textItem.type = 1;
			this.items.add(textItem);

			ContentItem vi = new ContentItem();
			vi.text = ((ForumProto.AvatarPayload) this.post.getImagesList()
					.get(k)).getUrl();
			vi.index = k;
			vi.type = 2;
			vi.height = ((ForumProto.AvatarPayload) this.post.getImagesList()
					.get(k)).getHeight();
			vi.width = ((ForumProto.AvatarPayload) this.post.getImagesList()
					.get(k)).getWidth();
			this.imageUrls.add(vi.text);
			this.items.add(vi);

			j = matcher.end();
		}

		// Text after the last used tag, or the whole content when no tag was used, becomes a final
		// text item; nothing is added when the content ends with a used tag.
		if (j < i) {
			ContentItem textItem = new ContentItem();
			textItem.text = str.substring(j, i);
			textItem.type = 1;
			this.items.add(textItem);
		}
	}

	private void findViews() {
		this.nameView = (TextView) findViewById(R.id.jk);
		this.timeView = (TextView) findViewById(R.id.jg);
		this.titleView = (TextView) findViewById(R.id.s3);
		this.avatarView = (ImageView) findViewById(R.id.jp);
		this.followIcon = (ImageView) findViewById(R.id.jq);
		this.contentLayout = (LinearLayout) findViewById(R.id.se);
	}

	/**
	 * Also replaces post with the given info before building the title.
	 */
	public void setTitleText(ForumMessage.MessageInfo info) {
		this.post = info;

		SpannableStringBuilder builder = null;
		String what = "";
		// Each flag equal to 1 adds a placeholder word to the prefix, which an ImageSpan then
		// draws as a 15 dp icon; span flag 17 is SPAN_INCLUSIVE_EXCLUSIVE and align 1 is
		// ALIGN_BASELINE.
		if (this.post.getIsTop() == 1) {
			what = what + "[toptop] ";
		}
		if (this.post.getIsEssence() == 1) {
			what = what + "[jiajing] ";
		}
		builder = new SpannableStringBuilder(what);
		if (this.post.getIsTop() == 1) {
			Drawable topDrawable = getResources().getDrawable(R.drawable.dv);
			topDrawable.setBounds(0, 0,
					(int) (15.0F * DanmuViewManager.screenDensity),
					(int) (15.0F * DanmuViewManager.screenDensity));
			builder.setSpan(
					new ImageSpan(topDrawable, 1),
					what.indexOf("[toptop]"),
					what.indexOf("[toptop]") + "[toptop]".length(), 17);
		}
		if (this.post.getIsEssence() == 1) {
			Drawable essenceDrawable = getResources().getDrawable(R.drawable.dt);
			essenceDrawable.setBounds(0, 0,
					(int) (15.0F * DanmuViewManager.screenDensity),
					(int) (15.0F * DanmuViewManager.screenDensity));
			builder.setSpan(
					new ImageSpan(essenceDrawable, 1),
					what.indexOf("[jiajing]"),
					what.indexOf("[jiajing]") + "[jiajing]".length(), 17);
		}

		// The formatted, emoji-parsed title follows the icons.
		String str = info.getTitle();
		str = TextFormatter.getInstance(this.context).format(str);
		builder.append(EmojiUtils.parseEmoji(
				this.context, str));

		this.titleView.setText(builder);
	}

	/**
	 * One body piece: text holds the text or a URL, type picks the view kind, index is the image's
	 * order among the post's images, and width and height come from the image metadata.
	 */
	private class ContentItem {
		public String text;
		public int type;
		public int index;
		public int width;
		public int height;
	}
}
