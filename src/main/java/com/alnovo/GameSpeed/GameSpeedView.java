/*
 * Puts a game-speed overlay onto the current activity. init records the activity and contexts,
 * builds one AbsoluteLayout over the content area, and places the small button and the speed panel
 * in it. Touches on that layout drag the small button, and a short press and release switches
 * between the button and the panel. After a drag, AutoScroll snaps the button to an edge. Most
 * state is static, so the same two views and their positions carry over when init runs for a new
 * activity.
 */
package com.alnoVo.GameSpeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.xmodlite.R;

import java.lang.reflect.Field;

public class GameSpeedView {

	public static ViewGroup rootLayout;
	
    public static Activity lastActivity;

	public static Context resourceContext;
	
	public static Context appContext;

	public static Activity activity;

	public static int screenWidth = 0;

	public static int screenHeight = 0;

	private  static int downX = 0;

	private  static int downY = 0;

	private int pressX = 0;

	private int pressY = 0;

	/**
	 * Last position of the small button; 0 means unset, so setupViews falls back to its default
	 * spot.
	 */
	public static int floatX = 0;

	public static int floatY = 0;

	public  static float density=0;


	public static FloatWindowBigView bigView;

	/**
	 * 记录小悬浮窗的UI
	 */
	public static FloatWindowSmallView smallView;

	/**
	 * 用于在Activity中实例化，防止多次创建悬浮窗
	 */
	public static GameSpeedView instance= null;

	/**
	 * 初始化屏幕尺寸和密度
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public GameSpeedView(Context context){
		// Reads screen size and density from the static activity rather than the context argument,
		// so activity must be set first, as init does before constructing.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density=dm.density;
	}

	public static void init(Activity activity){
		Log.e("native", "init run :" + activity);
		// Embedded child activities are skipped; only top-level activities get an overlay.
		if(activity.isChild())
		{
			return ;
		}
		if(resourceContext == null)
		{
			try {
				// Created once and used to inflate both views and load their drawables, so layouts
				// and ids resolve against the named package's resources; if the package is not
				// found, it stays null.
				resourceContext = activity.createPackageContext("com.xmodlite", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("native", "NameNotFoundException :" + e.getMessage());
				e.printStackTrace();
			}		
		}
		appContext = activity.getApplicationContext();
		GameSpeedView.activity = activity;

        // On an activity change, the old root is emptied and dropped. This detaches the shared
        // views so they can be added to the new root.
        if(activity !=lastActivity){
            if(rootLayout!=null){
                rootLayout.removeAllViews();
                rootLayout = null;
            }
            lastActivity = activity;
        }

		if (instance == null) {
			instance = new GameSpeedView(appContext);
		}

		instance.initRootLayout();

	}

	private void initRootLayout() {
		// Builds the overlay once per activity; a repeated init on the same activity leaves the
		// existing root alone.
		if(rootLayout == null){
			rootLayout = new AbsoluteLayout(activity);
			rootLayout.isClickable();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(rootLayout, params);

			setupViews();
		}
	}

	private void setupViews() {
		// Both views are created once and then reused. The small view is 48dp square, placed at
		// the saved spot or at the right edge halfway down. The panel is min(screen width, 360dp)
		// wide and 80dp tall, centred at the bottom; for width 1440 at density 3 it is 1080 wide
		// at x = 180.
		if (smallView == null && bigView==null) {
			smallView = new FloatWindowSmallView(GameSpeedView.resourceContext);
			bigView= new FloatWindowBigView(GameSpeedView.resourceContext);
			AbsoluteLayout.LayoutParams smallParams = new AbsoluteLayout.LayoutParams((int)(48f * density), (int)(48f*density),floatX!=0?floatX:(screenWidth -(int)(48f*density)),floatY!=0? floatY:screenHeight / 2);
			int width = (GameSpeedView.screenWidth<360*density)?screenWidth:(int)(360*density);
			AbsoluteLayout.LayoutParams bigParams = new AbsoluteLayout.LayoutParams( width,(int)(80f*density),GameSpeedView.screenWidth/2-width/2,screenHeight-(int)(80f*density));
			smallView.setLayoutParams(smallParams);
			bigView.setLayoutParams(bigParams);
			bigView.setVisibility(View.GONE);
        }
		rootLayout.addView(smallView);
		rootLayout.addView(bigView);

		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
			    switch(event.getAction()){
			        case MotionEvent.ACTION_DOWN:

			        	// Any press that reaches the root closes the panel first.
			        	if(bigView.getVisibility()==View.VISIBLE)
						{
			        		bigView.setVisibility(View.GONE);
			        		smallView.setVisibility(View.VISIBLE);
						}

			        	pressX = (int)event.getX();
			        	pressY = (int)event.getY();
			        	// A press within 5px of the visible small button starts a drag and stores
			        	// the finger's offset inside it. Any other press returns false, so the
			        	// rest of that gesture is not delivered to this listener.
			        	if(event.getX()>= smallView.getX()-5&&event.getX()<= smallView.getX()+smallView.getWidth()+5&&event.getY()>= smallView.getY()-5&&event.getY()<= smallView.getY()+smallView.getHeight()+5&&!dragging&&smallView.getVisibility()==View.VISIBLE){
			                dragging = true;
			                touchOffsetX = (int)event.getX();
			                touchOffsetY = (int)event.getY();
			                touchOffsetX -= smallView.getX();
			                touchOffsetY -= smallView.getY();
			                smallView.contentLayout.setBackgroundDrawable(resourceContext.getResources().getDrawable(R.drawable.bj));
			            }else{
			                return false;
			            }
			            break;
			        case MotionEvent.ACTION_MOVE:
			        	if(dragging){
			        	    downX = (int)event.getX();
			               	downY = (int)event.getY();
			           		floatX = (int) event.getX();
			           		floatY = (int) event.getY();
			           		floatX -= touchOffsetX;
			           		floatY -= touchOffsetY;
			        		// The button moves only while it stays fully on screen: a finger at x
			        		// 500 with offset 20 places it at 480, and a position past an edge
			        		// leaves it at the last valid spot.
			        		if(floatX <= screenWidth - smallView.getWidth() && floatX >= 0 && floatY <= screenHeight - smallView.getHeight() && floatY >= 0){
			                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)(48f * density), (int)(48f*density),floatX , floatY );
			                    smallView.setLayoutParams(params);
					        }
						}
			        	break;
			        case MotionEvent.ACTION_UP:
			        	// A release within 20dp of the press point counts as a tap and toggles
			        	// between the two windows.
			        	downX = (int)event.getX();
			        	downY = (int)event.getY();
			        	// At density 3 the margin is 60px each way, so a short drag on the button
			        	// can also count as a tap.
			        	if(pressX<=downX+20*density&&pressX>=downX-20*density&&pressY<=downY+20*density&&pressY>=downY-20*density){
			        		if(bigView.getVisibility()==View.VISIBLE)
							{
				        		bigView.setVisibility(View.GONE);
				        		smallView.setVisibility(View.VISIBLE);								
							}
				        	else
				        	{
				        		bigView.setVisibility(View.VISIBLE);
				        		smallView.setVisibility(View.GONE);
				        	}
						}
			        	// Ends the drag by restoring the normal background and starting the snap
			        	// animation; the case then falls through into default, which does nothing.
			        	if(dragging)
			        	{
			                smallView.contentLayout.setBackgroundDrawable(resourceContext.getResources().getDrawable(R.drawable.bi));
			                floatX=(int)event.getX();
			                floatY=(int)event.getY();
			                new AutoScroll().execute();
			                dragging = false;
			        	}
			        default:
			            break;
			    }
				return true;
			}
		});
	}
	int cachedStatusBarHeight = 0;


	/**
	 * Set by a press on the small button and cleared on release; MOVE events reposition the button
	 * only while it is set.
	 */
	private boolean dragging = false;

	public static int touchOffsetX;
	public static int touchOffsetY;

	/**
	 * Slides the small button in 5px steps every 4ms on a background thread, and applies each
	 * position through onProgressUpdate on the UI thread.
	 */
	class AutoScroll extends AsyncTask<Void,Void,Void>{
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {
			floatY = (int)smallView.getY();
			floatX = (int)smallView.getX();
			// Within 50px of the lower limit (screen height minus button height and status bar)
			// the button slides down, and within 50px of the top it slides up; otherwise it goes
			// to the left or right edge, by which half holds floatX. Because the steps are 5px, it
			// can stop up to 4px past the limit; for example, from 48 upward it ends at -2.
			if(floatY  >= screenHeight- smallView.getHeight()-getStatusBarHeight() - 50){
				while (floatY< screenHeight- smallView.getHeight()-getStatusBarHeight()) {
					floatY+=5;
					publishProgress();
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else if(floatY <=50){
				while (floatY>0) {
					floatY-=5;
					publishProgress();
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
			    if(floatX>screenWidth/2){
	                while (floatX< screenWidth- smallView.getWidth()) {
	                    floatX+=5;
	                    publishProgress();
	                    try {
	                        Thread.sleep(4);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }else{
	                while (floatX>0) {
	                    floatX-=5;
	                    publishProgress();
	                    try {
	                        Thread.sleep(4);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
			}
			return null;
		}


		@Override
		protected void onProgressUpdate(Void... values) {
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)(48f * density),(int)(48f*density), floatX , floatY );
            smallView.setLayoutParams(params);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}
	}
	
	/**
	 * 获取状态栏的高度
	 * @return
	 */
	private int getStatusBarHeight() {
		// Resolves the internal status_bar_height id against resourceContext's resources. A value
		// of 0 also means "not yet read", so a failed lookup is retried on each call and
		// AutoScroll uses 0 in the meantime.
		if(cachedStatusBarHeight ==0) {
			try{
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				cachedStatusBarHeight = GameSpeedView.resourceContext.getResources().getDimensionPixelSize(x);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return cachedStatusBarHeight;
	}
}
