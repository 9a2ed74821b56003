/*
 * Wraps the image, and optionally the background, in RoundDrawableHelper drawables and pushes
 * scale type, corner radius, border width, border colors and the oval flag into them. Each setter
 * stores its value; updateDrawable then re-applies every setting to the image, and
 * refreshBackground does the same to the background when mutateBackground is set. Fitting and
 * centering scale types reach ImageView as FIT_XY, while the requested type is kept here for the
 * helper. A LayerDrawable is walked layer by layer, so each helper inside it gets the settings.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundAngleImageView extends ImageView {
	
	/**
	 * Indexed by the integer read from styleable attribute 0 in the constructor, so this order
	 * must match that attribute's values.
	 */
	private static final ScaleType[] scaleTypes = new ScaleType[] {
		ScaleType.MATRIX,
		ScaleType.FIT_XY,
		ScaleType.FIT_START,
		ScaleType.FIT_CENTER,
		ScaleType.FIT_END,
		ScaleType.CENTER,
		ScaleType.CENTER_CROP,
		ScaleType.CENTER_INSIDE
	};
	
	/**
	 * Reset to 0 whenever the image comes from a drawable, a bitmap or a URI, so calling
	 * setImageResource again with the earlier id still reloads.
	 */
	private int resourceId;
	private Drawable drawable;
	private Drawable backgroundDrawable;
	private ScaleType scaleType;
	
	private Bitmap backgroundBitmap;
	private float cornerRadius = 0;
	private float borderWidth = 0;
	private ColorStateList borderColors = ColorStateList.valueOf(-16777216);
	private boolean oval = false;
	private boolean mutateBackground = false;
	
	public RoundAngleImageView(Context context) {
		super(context);
	}
	
	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, com.xmodlite.R.styleable.RoundAngleImageView, defStyle, 0);
		
		int index = a.getInt(0, -1);
		if (index >= 0) {
			setScaleType(scaleTypes[index]);
		}
		else {
			// use the default scaleType of ImageView
			setScaleType(ScaleType.FIT_CENTER);
		}
		
		// A missing or negative size becomes 0, which means square corners and no border.
		cornerRadius = a.getDimensionPixelSize(3, -1);
		borderWidth = a.getDimensionPixelSize(4, -1);
		
		if (cornerRadius < 0) {
			cornerRadius = 0;
		}
		if (borderWidth < 0) {
			borderWidth = 0;
		}
		
		borderColors = a.getColorStateList(5);
		if (borderColors == null) {
			// default is black
			borderColors = ColorStateList.valueOf(-16777216);
		}
		
		mutateBackground = a.getBoolean(6, false);
		oval = a.getBoolean(7, false);
		
		// Pushes the values read here into any image or background that super's constructor may
		// already have set, since those were wrapped before these fields were filled.
		updateDrawable();
		refreshBackground(true);
		
		a.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
	
	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}
	
	@Override
	public void setScaleType(ScaleType scaleType) {
		assert scaleType != null;
		
		// An unchanged type returns early, so repeated calls rebuild nothing.
		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;
			
			// ImageView stretches the helper over the whole view with FIT_XY, and the helper, told
			// the real type by updateDrawable, does its own fitting; only MATRIX reaches super
			// unchanged.
			switch (scaleType) {
			case CENTER:
			case CENTER_CROP:
			case CENTER_INSIDE:
			case FIT_CENTER:
			case FIT_START:
			case FIT_END:
			case FIT_XY:
				super.setScaleType(ScaleType.FIT_XY);
				break;
			default:
				super.setScaleType(scaleType);
			}
			
			updateDrawable();
			refreshBackground(false);
			invalidate();
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		resourceId = 0;
		// super receives whatever fromDrawable returns, so getDrawable reports that drawable, not
		// the caller's.
		this.drawable = RoundDrawableHelper.fromDrawable(drawable);
		
		updateDrawable();
		super.setImageDrawable(this.drawable);
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		resourceId = 0;
		this.drawable = RoundDrawableHelper.fromBitmap(bitmap);
		
		updateDrawable();
		super.setImageDrawable(drawable);
	}
	
	@Override
	public void setImageResource(int resId) {
		// Skips the reload when the id is unchanged; a non-zero id that fails to load resets
		// resourceId, so the next call with it tries again.
		if (resourceId != resId) {
			resourceId = resId;
			drawable = loadResourceDrawable();
			
			updateDrawable();
			super.setImageDrawable(drawable);
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		// super loads the URI into a plain drawable, which is read back and sent through
		// setImageDrawable to be wrapped; this also resets resourceId.
		setImageDrawable(getDrawable());
	}
	
	private Drawable loadResourceDrawable() {
		Drawable d = null;
		Resources resources = getResources();
		
		if (resources != null) {
			if (resourceId != 0) {
				try {
					d = resources.getDrawable(resourceId);
				} catch (Exception e) {
					resourceId = 0;
				}
			}
			d = RoundDrawableHelper.fromDrawable(d);
		}
		
		return d;
	}
	
	@Override
	public void setBackground(Drawable background) {
		// Sent through setBackgroundDrawable so that both entry points record and wrap the
		// background the same way.
		setBackgroundDrawable(background);
	}
	
	private void updateDrawable() {
		applyRoundAngle(this.drawable);
	}
	
	private void refreshBackground(boolean needReCreateDrawable) {
		// Without mutateBackground the background is neither wrapped nor styled.
		// needReCreateDrawable is true only when the background itself changed or the mode was
		// switched, so style-only changes reuse the existing wrapper.
		if (mutateBackground) {
			if (needReCreateDrawable) {
				backgroundDrawable = RoundDrawableHelper.fromDrawable(backgroundDrawable);
				super.setBackgroundDrawable(backgroundDrawable);
			}
			applyRoundAngle(backgroundDrawable);
		}
	}
	
	/**
	 * Recurses into nested LayerDrawables; drawables of any other type are left as they are.
	 */
	private void applyRoundAngle(Drawable drawable) {
		if (drawable != null) {
			if (drawable instanceof RoundDrawableHelper) {
				((RoundDrawableHelper) drawable)
					.setScaleType(scaleType)
					.setCornerRadius(cornerRadius)
					.setBorderWidth(borderWidth)
					.setBorderColor(borderColors)
					.setOval(oval);
			}
			else if (drawable instanceof LayerDrawable) {
				LayerDrawable layer = (LayerDrawable) drawable;
				
				for (int i = 0, layers = layer.getNumberOfLayers(); i < layers; ++i) {
					applyRoundAngle(layer.getDrawable(i));
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Keeps the raw bitmap of a BitmapDrawable background for getBackgroundBitmap.
		if (background != null && background instanceof BitmapDrawable) {
			backgroundBitmap = ((BitmapDrawable) background).getBitmap();
		}
		
		backgroundDrawable = background;
		// With mutateBackground set, this replaces backgroundDrawable with the wrapper and already
		// hands it to super, so the call below passes the wrapped version again.
		refreshBackground(true);
		
		super.setBackgroundDrawable(backgroundDrawable);
	}
	
	public Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}
	
	public float getCornerRadius() {
		return cornerRadius;
	}
	
	/**
	 * The resource overloads use getDimension, which keeps fractional pixels, while the
	 * constructor uses getDimensionPixelSize.
	 */
	public void setCornerRadius(int resId) {
		setCornerRadius(getResources().getDimension(resId));
	}
	
	public void setCornerRadius(float cornerRadius) {
		// An unchanged radius returns early without touching either drawable.
		if (this.cornerRadius != cornerRadius) {
			this.cornerRadius = cornerRadius;
			updateDrawable();
			refreshBackground(false);
		}
	}
	
	public float getBorderWidth() {
		return borderWidth;
	}
	
	public void setBorderWidth(int resId) {
		setBorderWidth(getResources().getDimension(resId));
	}
	
	public void setBorderWidth(float borderWidth) {
		if (this.borderWidth != borderWidth) {
			this.borderWidth = borderWidth;
			updateDrawable();
			refreshBackground(false);
			invalidate();
		}
	}
	
	public int getBorderColor() {
		return borderColors.getDefaultColor();
	}
	
	public void setBorderColor(int borderColor) {
		setBorderColor(ColorStateList.valueOf(borderColor));
	}
	
	public ColorStateList getBorderColors() {
		return borderColors;
	}
	
	/**
	 * The current value is never null, because a null argument is stored as black; a null argument
	 * therefore always counts as a change. The view redraws only when a border is visible.
	 */
	public void setBorderColor(ColorStateList borderColors) {
		if (!this.borderColors.equals(borderColors)) {
			this.borderColors = (borderColors != null ? borderColors : ColorStateList.valueOf(-16777216));
			updateDrawable();
			refreshBackground(false);
			if (borderWidth > 0) {
				invalidate();
			}
		}
	}
	
	/**
	 * Always re-applies the settings and redraws, even when the value is unchanged.
	 */
	public void setOval(boolean oval) {
		this.oval = oval;
		updateDrawable();
		refreshBackground(false);
		invalidate();
	}
	
	/**
	 * This method control whether need update background or not.
	 */
	public void setMutateBackground(boolean mutateBackground) {
		// Turning the flag on wraps the current background; turning it off leaves the current
		// background drawable as it is.
		if (this.mutateBackground != mutateBackground) {
			this.mutateBackground = mutateBackground;
			refreshBackground(true);
			invalidate();
		}
	}
	
}
