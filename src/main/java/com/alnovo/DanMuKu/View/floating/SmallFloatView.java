/*
 * Base for a floating button that can be dragged, slides to a screen edge after release, and after
 * a pause tucks itself partly past that edge with an animation. The constructor inflates the
 * layout and restores the last window position from static fields, rescaling it when the screen
 * width has changed. It then builds window parameters and starts an EdgeSnapTask. The task picks
 * an edge, moves the window toward it in 5-pixel steps from a background thread, publishing each
 * step to the UI thread, and then queues the tuck on animHandler for 5 seconds later. A touch
 * cancels the tuck and restores the button, and a release without a drag goes to onClick.
 */
package com.alnoVo.DanMuKu.View.floating;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.garrofen.utils.log.Logger;

@SuppressLint("HandlerLeak")
public abstract class SmallFloatView extends FloatWindowBase {
    /**
     * The -1 marks that no instance has run yet; later constructors compare against these to spot
     * a display size change, such as a rotation, between instances.
     */
    public static int lastScreenWidth = -1;
    public static int lastScreenHeight = -1;

    /**
     * Last window position, shared by all instances; while both values are negative,
     * initLayoutParams puts the button just past the right edge.
     */
    public static int lastX = -10, lastY = -10;
    /**
     * Static, so it outlives the instance: it turns true when the tuck animation starts and false
     * on the next touch release, and a new instance built after rotation replays the tuck when it
     * is still true.
     */
    private static boolean isAnimating = false;

    private WindowManager windowManager;
    /**
     * 小悬浮窗View的参数
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Written by EdgeSnapTask on its background thread and read by the handler when it plays the
     * tuck animation; the constructor starts it at right.
     */
    private Edge edge;
    /**
     * 用于给小悬浮窗加animation
     */
    private AnimatorSet animatorSet;
    enum Edge{
        left,top,right,bottom
    }

    public static int viewWidth;
    public static int viewHeight;

    private static final int HANDLER_SET_TO_EDGE_ANIMATION = 10086;
    private static final int HANDLER_CLEAR_ANIMATION = 10087;
    private static final int HANDLER_BOTTOM_DOWN_ANIMATION = 10088;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so all three
     * messages run their animations there even when sent from the snap task.
     */
    private Handler animHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SET_TO_EDGE_ANIMATION:
                    // arg1 carries the duration in milliseconds: 10 when replaying after a
                    // rotation, 400 from scheduleHide.
                    int animationTime = msg.arg1;
                    isAnimating = true;

                    // Half the layout size is the slide distance, so about half the button goes
                    // past the edge.
                    int wh = mainLayout.getLayoutParams().width / 2;
                    int hh = mainLayout.getLayoutParams().height / 2;
                    // Before API 14 property animators are not available, so per-edge view
                    // animations are loaded from resources instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                        Animation anim = null;
                        switch (edge) {
                            case left:
                                anim = AnimationUtils.loadAnimation(context, R.anim.ab);
                                break;
                            case right:
                                anim = AnimationUtils.loadAnimation(context, R.anim.ac);
                                break;
                            case top:
                                anim = AnimationUtils.loadAnimation(context, R.anim.ad);
                                break;
                            default:
                                anim = AnimationUtils.loadAnimation(context, R.anim.aa);
                                break;
                        }
                        // Without fill-after the view would snap back to its untucked state when
                        // the animation ends.
                        anim.setFillAfter(true);
                        mainLayout.startAnimation(anim);
                    } else {

                        // Fade to 70% opacity, played last in the sequence.
                        ObjectAnimator alpha = ObjectAnimator.ofFloat(mainLayout, View.ALPHA, 1f, 0.7f);


                        ObjectAnimator translation = null;
                        ObjectAnimator rotation = null;
                        ObjectAnimator change = null;
                        switch (edge) {
                            case left:
                                // Left edge: slide left by half the width, then tilt 60 degrees.
                                translation = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_X, 0f, -wh);
                                rotation = ObjectAnimator.ofFloat(mainLayout, View.ROTATION, 0f, 60f);
                                break;
                            case right:
                                translation = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_X, 0f, wh);
                                rotation = ObjectAnimator.ofFloat(mainLayout, View.ROTATION, 0f, -60f);
                                break;
                            case top:
                                translation = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_Y, 0f, -hh);
                                rotation = ObjectAnimator.ofFloat(mainLayout, View.ROTATION, 0f, 180f);
                                break;
                            default:
                                // Bottom: drop by 10/39 of the measured height, then shift right
                                // by 24% of half the width; height 78 gives 20 px down, half width
                                // 50 gives 12 px right.
                                translation = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_Y, 0f, (int) (mainLayout.getHeight() * 10d / 39d));
                                change = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_X, 0, (int) (wh * 0.24));

                                rotation = ObjectAnimator.ofFloat(mainLayout, View.ROTATION, 0f, -20f);
                                break;
                        }
                        translation.setDuration(animationTime);
                        rotation.setDuration(animationTime);
                        // A running set is cancelled first so two sets never drive the same
                        // properties at once.
                        if (animatorSet != null && animatorSet.isRunning()) {
                            animatorSet.cancel();
                        }
                        animatorSet = new AnimatorSet();
                        // For the bottom edge the two moves share the time, each taking half,
                        // before the rotation; the fade has no duration set, so it uses the
                        // animator default of 300 ms.
                        if (edge == Edge.bottom) {
                            translation.setDuration(animationTime / 2);
                            change.setDuration(animationTime / 2);
                            animatorSet.playSequentially(translation, change, rotation, alpha);
                        } else {
                            animatorSet.playSequentially(translation, rotation, alpha);
                        }
                        animatorSet.start();


                    }
                    break;
                // Removes the pending delayed tuck, so a touch within the 5-second wait stops it,
                // and snaps the view back to normal.
                case HANDLER_CLEAR_ANIMATION:
                    mainLayout.clearAnimation();
                    animHandler.removeMessages(HANDLER_SET_TO_EDGE_ANIMATION);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        try {
                            mainLayout.clearAnimation();
                        } catch (Exception e) {
                            Logger.warn(TAG, "mMainView.clearAnimation();" + e);

                        }
                    } else {
                        ObjectAnimator translationX = null;
                        ObjectAnimator translationY = null;


                        // Zero-duration animators from neutral to neutral, played together, reset
                        // translation, rotation and alpha at once.
                        translationX = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_X, 0, 0);
                        translationX.setDuration(0);

                        translationY = ObjectAnimator.ofFloat(mainLayout, View.TRANSLATION_Y, 0, 0);
                        translationY.setDuration(0);

                        ObjectAnimator rotation = ObjectAnimator.ofFloat(mainLayout, View.ROTATION, 0, 0);
                        rotation.setDuration(0);

                        ObjectAnimator alpha = ObjectAnimator.ofFloat(mainLayout, View.ALPHA, 1, 1);
                        translationX.setDuration(0);
                        translationY.setDuration(0);
                        if (animatorSet != null && animatorSet.isRunning()) {
                            animatorSet.cancel();
                        }
                        animatorSet = new AnimatorSet();
                        animatorSet.playTogether(translationX, translationY, rotation, alpha);
                        animatorSet.start();
                    }
                    break;
                case HANDLER_BOTTOM_DOWN_ANIMATION:
                    // The local shadows the static field. It moves down by 48/150 of the layout
                    // height over 200 ms, for example 48 px for a height of 150.
                    int viewHeight = mainLayout.getLayoutParams().height;

                    int distance = viewHeight * 48 / 150;
                    Logger.debug(TAG, "HANDLER_BOTTOM_DOWN_ANIMATION deltaY = " + distance);
                    Animation animation = new TranslateAnimation(0, 0, 0, distance);
                    animation.setFillAfter(true);
                    animation.setDuration(200);
                    mainLayout.startAnimation(animation);

                    break;
            }
        };
    };
    private float touchX;
    private float touchY;
    private float rawX;
    private float rawY;
    private float downRawX;
    private float downRawY;
    private static final String TAG = "SmallFloatBaseView";
    /**
     * Same finger-offset formula as the drag, but also stored in lastX and lastY so the next
     * instance reopens here.
     */
    private void updatePosition() {
        layoutParams.x = (int) (rawX - touchX);
        layoutParams.y = (int) (rawY - touchY);
        lastX = layoutParams.x;
        lastY = layoutParams.y;
        try{
            windowManager.updateViewLayout(this, layoutParams);
        }catch (Exception e){

        }
    }

    @Override
    public void onShow() {
        Logger.debug(TAG, "onViewCreate " );

    }

    @Override
    public void onDismiss() {

    }


    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    public SmallFloatView(Context context, Object msg) {
        super(context, msg);
        Logger.debug(TAG, "SmallFloatBaseView");
        windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.db, this);
        mainLayout = (LinearLayout) findViewById(R.id.hw);
        // Static, so each instance overwrites the size that initLayoutParams and the right-edge
        // snap read.
        viewWidth = mainLayout.getLayoutParams().width;
        viewHeight = mainLayout.getLayoutParams().height;
        Logger.debug(TAG, "viewWidth " + viewWidth);
        Logger.debug(TAG, "viewHeight " + viewHeight);
        boolean rotated = false;
        // Only the first instance records the screen size; later instances compare against it.
        if (lastScreenWidth == -1) {
            isAnimating = false;
            lastScreenWidth = windowManager.getDefaultDisplay().getWidth();
            lastScreenHeight = windowManager.getDefaultDisplay().getHeight();
        } else {
            int nowWidth = windowManager.getDefaultDisplay().getWidth();
            int nowHeight = windowManager.getDefaultDisplay().getHeight();
            Logger.debug(TAG, "nowWidth " + nowWidth + ", nowHeight " + nowHeight);
            Logger.debug(TAG, "mLastWidth " + lastScreenWidth + ", mLastHeight " + lastScreenHeight);
            // Rescales the stored position in proportion when the width changed and at least one
            // coordinate is positive: x 1000 on a width of 1080 becomes 1000*1920/1080 = 1777 on a
            // width of 1920. The recorded size is updated only in this branch.
            if (lastScreenWidth != nowWidth && (lastX > 0 || lastY > 0)) {
                rotated = true;
                lastX = lastX * nowWidth / lastScreenWidth;
                lastY = lastY * nowHeight / lastScreenHeight;
                lastScreenWidth = nowWidth;
                lastScreenHeight = nowHeight;
            }
        }

        // A subclass that throws from the resource getter falls back to the default background.
        try{
        if (getBgResIdForNormal() != 0) {
            mainLayout.setBackgroundResource(getBgResIdForNormal());
        }
        }catch (Exception e){
            mainLayout.setBackgroundResource(R.drawable.r);
        }
        initialized = true;
        // Must follow the size lookup, since the window size is copied from viewWidth and
        // viewHeight.
        initLayoutParams();

        edge = Edge.right;

        // Snaps right away, so a restored position that is off the edge slides back to an edge.
        EdgeSnapTask task = new EdgeSnapTask();
        task.execute();


        // Replays the tuck in 10 ms only when the earlier instance was tucked and a rotation
        // rescaled the position.
        if (isAnimating && rotated) {
            animHandler.sendMessage(animHandler.obtainMessage(HANDLER_SET_TO_EDGE_ANIMATION, 10, 0));
        }
    }

    /**
     * 主窗体
     */
    LinearLayout mainLayout;

    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any view animation directly and through the handler, which also drops the
                // pending tuck and resets the animated properties.
                mainLayout.clearAnimation();
                animHandler.sendEmptyMessage(HANDLER_CLEAR_ANIMATION);

                touchX = event.getX();
                touchY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                rawX = event.getRawX();
                rawY = event.getRawY();
                try{
                mainLayout.setBackgroundResource(getBgResIdForPressed());
                }catch (Exception e){
                    mainLayout.setBackgroundResource(R.drawable.s);
                }

                // Resizes the window to the layout's size in case the window parameters were set
                // to something else.
                layoutParams.width = mainLayout.getLayoutParams().width;
                layoutParams.height = mainLayout.getLayoutParams().height;
                setPressedState(mainLayout, false);
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                float deltaX = downRawX - rawX ;
                float deltaY = downRawY - rawY ;
                // The window moves only once the finger has gone past the touch slop, so small
                // jitter during a tap leaves it still.
                if (isDragging(deltaX, deltaY)) {
                    updatePosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressedState(mainLayout, true);
                try{
                mainLayout.setBackgroundResource(getBgResIdForNormal());
                }catch (Exception e){
                    mainLayout.setBackgroundResource(R.drawable.r);
                }

                // Uses the position from the last move event, since the up event's coordinates are
                // not read.
                boolean isDragging = isDragging(downRawX - rawX, downRawY - rawY);
                if( !isDragging){
                    onClick(this);
                }else {

                    // Dragging a button that is already tucked still calls onClick and sets the
                    // stored x to past the right edge or to 0 by screen half, without starting a
                    // snap.
                    if (isAnimating) {
                        onClick(this);
                        if (layoutParams.x > DanmuViewManager.screenWidth/2) {
                            lastX = DanmuViewManager.screenWidth + layoutParams.width;
                            Logger.debug(TAG, "nowX  "+ lastX +"mParams.width " +layoutParams.width);
                        } else {
                            lastX = 0;
                        }

                    } else {
                        EdgeSnapTask task = new EdgeSnapTask();
                        task.execute();
                    }
                }
                // Reset on every release, so the tuck is counted as undone once the user has
                // touched it.
                isAnimating = false;
                break;

        }
        return true;
    }

    /**
     * Compares the straight-line distance with the platform touch slop: deltas of (6,8) give 10
     * px, which counts as a drag when the slop is 10 or less.
     */
    private boolean isDragging(float deltaX, float deltaY) {
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) >= touchSlop;
    }

    public abstract void onClick(View v);
    public abstract void setPressedState(ViewGroup layout, boolean pressed);

    /**
     * With no stored position the button starts one view width past the right edge, 105 dp above
     * mid-height: on a 1080x1920 screen at density 3 with width 150, that is x = 1230, y = 960 -
     * 315 = 645. The result is stored in lastX and lastY.
     */
    public void initLayoutParams() {
        WindowManager windowManager =(WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // 获取的是悬浮窗的属性
        WindowManager.LayoutParams params = windowParams = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        // 背景透明
        params.format = PixelFormat.RGBA_8888;

        // Not focusable so keys stay with other windows; not touch modal so touches outside reach
        // the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = viewWidth;
        params.height = viewHeight;

        if(lastX< 0 && lastY< 0) {
            params.x = metrics.widthPixels + viewWidth;
            params.y = metrics.heightPixels / 2 - (int) (metrics.density * 105);
            lastX = params.x;
            lastY = params.y;
            Logger.debug(TAG, "viewWidth " + viewWidth + " mLayoutParams.x " + params.x);

        }else{
            params.x = lastX;
            params.y = lastY;
        }
        setParams(params);


    }

    @Override
    protected void prepareView() {
        // Marks the view initialized before the base class prepares it.
        initialized = true;

        super.prepareView();
    }

    /**
     * Runs at the end of the snap task's background work, so only handler messages are used here,
     * and they run on the handler's thread. Bottom gets an immediate drop, and the tuck is queued
     * for 5 seconds later only if it is not already active.
     */
    private void scheduleHide() {
        if (edge == Edge.bottom) {
            Logger.warn(TAG, "BOTTOM direction");
            animHandler.sendEmptyMessage(SmallFloatView.HANDLER_BOTTOM_DOWN_ANIMATION);
        }
        if (!isAnimating) {
            animHandler.sendMessageDelayed(
                    animHandler.obtainMessage(SmallFloatView.HANDLER_SET_TO_EDGE_ANIMATION, 400, 0),
                    5000);
        }

    }

    /**
     * Picks an edge from the current window position, then moves the window there in 5-pixel
     * steps, publishing each step so the UI thread applies it.
     */
    class EdgeSnapTask extends AsyncTask<Void, Void, Void> {
        private long startTime = 0;
        private long elapsed = 0;

        @Override
        protected Void doInBackground(Void... params) {
            startTime = System.currentTimeMillis();

            // Near the bottom means within 80 px above the lowest position that still fits the
            // whole window. Then x and the right gap are each compared with the gap below: with
            // screen height 1920, window height 150 and y 1750, the gap is 20, so x = 10 gives
            // left.
            if(layoutParams.y >= DanmuViewManager.screenHeight - 80 - layoutParams.height){
                if(layoutParams.x < DanmuViewManager.screenHeight - layoutParams.y - layoutParams.height)
                    edge = Edge.left;
                else if( DanmuViewManager.screenWidth - layoutParams.x - layoutParams.width < DanmuViewManager.screenHeight - layoutParams.y - layoutParams.height)
                    edge = Edge.right;
                else
                    edge = Edge.bottom;
            }else if(layoutParams.y <= -80){
                // At least 80 px above the top: left or right is picked by comparing x or the
                // right gap with y, and top otherwise.
                if(layoutParams.x < layoutParams.y)
                    edge = Edge.left;
                else if( DanmuViewManager.screenWidth - layoutParams.x - layoutParams.width < layoutParams.y)
                    edge = Edge.right;
                else
                    edge = Edge.top;

            }else {
                // Anywhere else the nearer side wins, split at the screen's horizontal middle.
                if (layoutParams.x > DanmuViewManager.screenWidth/2) {
                    edge = Edge.right;
                } else {
                    edge = Edge.left;
                }
            }
            switch (edge) {
                case left:
                    // Steps until x is 0 or less, so it can overshoot: from x = 12 the steps are
                    // 7, 2 and -3.
                    while (layoutParams.x > 0) {
                        layoutParams.x = layoutParams.x - 5;
                        publishProgress();
                        // Spin for some time
                        do {
                            elapsed = System.currentTimeMillis() - startTime;
                        } while (elapsed <= 2);
                        startTime = System.currentTimeMillis();
                    }
                    break;
                case right:
                    // Stops only once x is at least one view width past the screen width: with
                    // width 1080 and viewWidth 150, at x of 1230 or more.
                    while (layoutParams.x -viewWidth < DanmuViewManager.screenWidth) {
                        layoutParams.x = layoutParams.x + 5;
                        publishProgress();
                        do {
                            elapsed = System.currentTimeMillis() - startTime;
                        } while (elapsed <= 2);
                        startTime = System.currentTimeMillis();
                    }
                    break;
                case top:
                    // Stops once y is 0 or less, with the same possible overshoot as the left
                    // case.
                    while (layoutParams.y > 0) {
                        layoutParams.y = layoutParams.y - 5;
                        publishProgress();
                        do {
                            elapsed = System.currentTimeMillis() - startTime;
                        } while (elapsed <= 2);
                        startTime = System.currentTimeMillis();
                    }
                    break;
                case bottom:
                    // Uses the measured height rather than the layout-params height, so the window
                    // ends more than one height below the screen.
                    while (layoutParams.y - mainLayout.getHeight() < DanmuViewManager.screenHeight) {
                        layoutParams.y = layoutParams.y + 5;
                        publishProgress();
                        do {
                            elapsed = System.currentTimeMillis() - startTime;
                        } while (elapsed <= 2);
                        startTime = System.currentTimeMillis();
                    }
                    break;

            }

            // The tuck is scheduled once the slide has finished.
            scheduleHide();
            return null;
        }

        /**
         * Runs on the UI thread. The position is stored only when both coordinates are positive,
         * so a window slid to x of 0 or less keeps the earlier stored value.
         */
        protected void updateLayout(Void... values) {
            try{
            windowManager.updateViewLayout(SmallFloatView.this, layoutParams);
            if(layoutParams.x > 0 && layoutParams.y > 0) {
                lastX = layoutParams.x;
                lastY = layoutParams.y;
            }
            }catch (Exception e){

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Each published step moves the window on the UI thread, since the window manager is
            // not called from the background thread here.
            updateLayout(values);
            super.onProgressUpdate(values);
        }

        protected void finishSnap(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Finishing needs no extra work beyond the base completion.
            finishSnap(aVoid);
        }

    }

    public abstract int getBgResIdForNormal();

    public abstract int getBgResIdForPressed();


}
