/*
 * A RelativeLayout that inflates a title TextView and a ProgressBar and hands progress reads and
 * writes straight to the bar. ButtonState names normal, in-progress, complete and failed states
 * for callers to track; the progress value itself lives only in the bar.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;

public class ProgressButton extends RelativeLayout {
	
	// 上下文
	private Context context;
	
	// 状态
	public enum ButtonState {
		BUTTON_STATE_NORMAL,
		BUTTON_STATE_PROCESS,
		BUTTON_STATE_COMPLETE,
		BUTTON_STATE_FAILED,
	}
	
	// 标题控件
	public TextView titleView;
	// 进度条控件
	public ProgressBar progressBar;
	
	
	
	public ProgressButton(Context context) {
		super(context);
		
		this.context = context;
		
		initViews();
	}
	
	public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		
		initViews();
	}
	
	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		initViews();
	}
	
	/**
	 * Each constructor stores context before calling this, since the inflater service is read from
	 * it. Inflating with this as root adds the layout's views as children, which is why
	 * findViewById on this finds them.
	 */
	private void initViews() {
		LayoutInflater inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cj, this);
		
		titleView = (TextView)findViewById(R.id.o8);
		progressBar = (ProgressBar)findViewById(R.id.o9);
	}

	// 获取进度
	public int getProgress() {
		return progressBar.getProgress();
	}
	
	// 设置进度
	public void setProgress(int progress) {
		// ProgressBar clamps the value to the range 0 to its max.
		progressBar.setProgress(progress);
	}
	
}
