/*
 * Shows a list of pictures in an overlay window as a swipeable pager with one zoomable page per
 * URL. The constructor copies the URLs, picture objects, start index and read-only flag from the
 * send parameters, inflates the layout, builds the pager and plays the enter animation.
 * onPageSelected keeps currentIndex in step with the visible page, and the action button uses it
 * to act on the picture in view. Tapping a photo toggles the bottom bar, and dismissing the window
 * recycles the cached page bitmaps.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Main.DialogHelper.PicSendParams;
import com.alnoVo.DanMuKu.Widget.HackyViewPager;
import com.alnoVo.DanMuKu.Widget.PhotoAttacher;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class PicsDisplayView extends FloatWindowBase implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Holds only the attacher of the most recently instantiated page, because renderImage
	 * overwrites it for each page; onDismiss releases just that one.
	 */
	PhotoAttacher photoAttacher;
	private Context context;
	/**
	 * Picture objects dispatched under code 1005; entries are removed in step with pictureUrls so
	 * both lists share indexes.
	 */
	private ArrayList pictureList;
	private View rootView;
	private Animation showBottomAnim;
	private Animation hideBottomAnim;
	private View bottomBar;
	private HackyViewPager pager;
	private ArrayList urls;
	/**
	 * Working copy of urls that the adapter reads for its page count and page content; cleared in
	 * recycleBitmaps.
	 */
	private ArrayList pictureUrls;
	private ImageLoader imageLoader;
	private TextView indexText;
	private View indexBar;
	private LayoutInflater inflater;
	private PicsPagerAdapter adapter;
	Bitmap currentBitmap = null;
	/**
	 * Starts at the index passed in and follows onPageSelected afterwards.
	 */
	private int currentIndex;
	private boolean readOnly = false;

	public PicsDisplayView(Context context, PicSendParams picSendParams) {
		super(context);
		isOverlay = true;

		this.context = context;
		this.urls = picSendParams.urls;
		this.currentIndex = picSendParams.index;
		this.pictureList = picSendParams.pictures;
		this.readOnly = picSendParams.readOnly;
		this.inflater = LayoutInflater.from(this.context);
		// Inflates into this view itself, so the findViewById calls below find the layout's
		// children.
		this.inflater.inflate(R.layout.e1, this);

		initViews();
		setupPager();

		playEnterAnimation();
	}

	private void initViews() {
		rootView = findViewById(R.id.bv);
		pager = (HackyViewPager) findViewById(R.id.s2);
		bottomBar = findViewById(R.id.sp);
		indexBar = findViewById(R.id.q0);
		indexText = (TextView) findViewById(R.id.s1);
		pictureUrls = new ArrayList();
		imageLoader = ImageLoader.getInstance();

		findViewById(R.id.uf).setOnClickListener(this);
		findViewById(R.id.ug).setOnClickListener(this);
		pager.setBackgroundDrawable(BitmapUtils.getDrawable(this.context,
				R.drawable.f));

		setupPager();
	}

	private void setupPager() {
		// Clearing first keeps a repeated call from duplicating entries.
		pictureUrls.clear();

		for (Object o : urls) {
			pictureUrls.add(o);
		}

		// The index bar is shown only when there is more than one picture to count through.
		if (pictureUrls.size() > 1) {
			indexBar.setVisibility(View.VISIBLE);
		} else {
			indexBar.setVisibility(View.GONE);
		}

		adapter = new PicsPagerAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		// Set after the adapter is attached so the requested start page exists.
		pager.setCurrentItem(currentIndex);
	}

	public void closeView() {
		DanmuViewManager.popView();
	}

	public void playEnterAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this.context,
				R.anim.g);
		// setFillAfter keeps the root at the animation's final frame instead of snapping back to
		// its start.
		animation.setFillAfter(true);
		rootView.startAnimation(animation);
	}

	public void recycleBitmaps() {
		try {
			for (Iterator iterator = this.pictureUrls.iterator(); iterator
					.hasNext();) {
				// Each bitmap is looked up under its URL followed by a fixed suffix; missing or
				// already recycled entries are skipped.
				String key = (String) iterator.next() + "960";
				Bitmap bitmap = (Bitmap) ImageLoader.getCache().get(
						key);
				if ((bitmap == null) || (bitmap.isRecycled()))
					continue;
				bitmap.recycle();
				Log.e("dev", PicsDisplayView.class.getSimpleName()
						+ " recycled");
			}

			// After the loop the list is cleared and the pager, inflater, loader and index text
			// are dropped; setPrimaryItem checks indexText for null. Any exception from these
			// steps is swallowed.
			this.pictureUrls.clear();
			this.pager = null;
			this.inflater = null;
			this.imageLoader = null;
			this.indexText = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public void onClickBack(View view) {
		closeView();
	}

	public void onActionClicked(View view) {

		// Read-only viewers dispatch code 1006 with no arguments and then close; otherwise the
		// selected picture is dispatched under 1005 and then removed.
		if (this.readOnly)
			ActionDispatcher.getInstance().dispatch(1006, new Object[0]);
		else {
			Logger.log("ForumPostPicsDisplayView",
					new StringBuilder("index : ")
							.append(this.currentIndex).toString());
			ActionDispatcher.getInstance().dispatch(1005,
					this.pictureList.get(this.currentIndex));
		}
		if (this.readOnly) {
			closeView();
		} else {
			// Both lists drop the same index so they stay aligned: with three pictures and
			// currentIndex 1, the second entry leaves each, the count falls to 2 and the pager
			// refreshes, while removing the only picture leaves 0 and closes the view.
			this.pictureList.remove(this.currentIndex);
			this.pictureUrls.remove(this.currentIndex);
			if (this.adapter.getCount() <= 0)
				closeView();
			else
				this.adapter.notifyDataSetChanged();
		}
	}

	private void toggleBottomBar() {
		// A visible bar slides out and is set GONE only when the hide animation ends, so the slide
		// is seen; a hidden bar is made VISIBLE first so the show animation has something to draw.
		// Each animation is loaded once and reused.
		if (this.bottomBar.getVisibility() == View.VISIBLE) {
			if (this.hideBottomAnim == null) {
				this.hideBottomAnim = AnimationUtils.loadAnimation(
						this.context, R.anim.r);
				this.hideBottomAnim.setFillAfter(true);
				this.hideBottomAnim.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bottomBar.setVisibility(View.GONE);
					}});
			}
			this.bottomBar.startAnimation(this.hideBottomAnim);
		} else {
			this.bottomBar.setVisibility(View.VISIBLE);
			if (this.showBottomAnim == null) {
				this.showBottomAnim = AnimationUtils.loadAnimation(
						this.context, R.anim.q);
				this.showBottomAnim.setFillAfter(true);
			}
			this.bottomBar.startAnimation(this.showBottomAnim);
		}
	}

	/**
	 * The selected page is recorded so the action button acts on the picture in view.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		this.currentIndex = position;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uf:
			onClickBack(null);
			break;
		case R.id.ug:
			onActionClicked(null);
			break;
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN: a back press closes the view and
		// is consumed by returning true, while every other event goes to the superclass.
		if ((event.getKeyCode() == 4) && (event.getAction() == 0)) {
			onClickBack(null);
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	@Override
	public void onShow() {}

	@Override
	public void onDismiss() {
		// Recycles currentBitmap, releases the attacher if one was created, then recycles the
		// cached page bitmaps.
		BitmapProcessor.recycle(this.currentBitmap);
		if (photoAttacher != null)
			photoAttacher.release();
		recycleBitmaps();
	}

	@Override
	public void initWindowParams() {
		this.hidden = true;
		this.halfScreenHeight = true;

		setClickBlankType(1);

		this.windowParams = new WindowManager.LayoutParams();
		// TYPE_PHONE places the window above other apps, RGBA_8888 gives it an alpha channel, and
		// the window is centred on screen.
		this.windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		this.windowParams.format = PixelFormat.RGBA_8888;
		this.windowParams.gravity = Gravity.CENTER;
	}

	public class PicsPagerAdapter extends PagerAdapter {
		public int getCount() {
			return PicsDisplayView.this.pictureUrls.size();
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged rebuild every page, so pages after a removed
		 * picture show their new URLs.
		 */
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (PicsDisplayView.this.indexText != null) {
				// Shows a 1-based counter; the modulo leaves valid positions unchanged, e.g.
				// position 2 of 5 pictures gives 3 % 6 = 3, so "3/5".
				PicsDisplayView.this.indexText
				.setText((position + 1)
						% (PicsDisplayView.this.pictureUrls
								.size() + 1) + "/"
								+ PicsDisplayView.this.pictureUrls.size());
				super.setPrimaryItem(container, position, object);
			}
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void destroyItem(View container, int position, Object obj) {
			ImageView imageView = (ImageView) obj;
			if (imageView != null) {
				((HackyViewPager) container).removeView(imageView);
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page is a full-size ImageView tagged with its URL and added at index 0 of the
			// pager.
			ImageView imageView = new ImageView(PicsDisplayView.this.inflater
					.getContext());

			android.view.ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(layoutParams);
			imageView.setTag(PicsDisplayView.this.pictureUrls.get(position
					% PicsDisplayView.this.pictureUrls.size()));
			renderImage(imageView,
					position % PicsDisplayView.this.pictureUrls.size());

			((HackyViewPager) container).addView(imageView, 0);

			return imageView;
		}

		private void renderImage(final ImageView imageView, int position) {
			PicsDisplayView.this.imageLoader.display(
					(String) PicsDisplayView.this.pictureUrls.get(position),
					imageView, new ImageLoader.ImageLoadCallback() {
						@Override
						public void onLoaded(Drawable drawable,
								ImageView image, String url) {
							if (drawable != null) {
								imageView.setImageDrawable(drawable);
							} else {
								// A failed load gives the page a solid background colour instead
								// of an image.
								image.setBackgroundColor(PicsDisplayView.this
										.getResources().getColor(R.color.c7));
							}
						}
					});
			// A new attacher per page makes the image zoomable and routes taps to toggleBottomBar;
			// the matrix listener does nothing.
			PicsDisplayView.this.photoAttacher = new PhotoAttacher(imageView);
			PicsDisplayView.this.photoAttacher
			.setMatrixListener(new PicsDisplayView.MatrixChangeListener());
			PicsDisplayView.this.photoAttacher
			.setViewTapListener(new ViewTapListener());
		}

	}

	private class ViewTapListener implements PhotoAttacher.ViewTapCallback {
		@Override
		public void onViewTap(View view, float x, float y) {
			toggleBottomBar();
		}
	}

	private class MatrixChangeListener implements PhotoAttacher.MatrixListener {
		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}
}
