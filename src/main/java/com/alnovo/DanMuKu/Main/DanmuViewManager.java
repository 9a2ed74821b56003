/*
 * Keeps a stack of floating windows that are drawn over other apps through the WindowManager, all
 * in static state. sTagStack records the tag of every page opened, while sViewStack holds only the
 * views now live. After a non-overlay page replaces the live views, popView and backToView rebuild
 * earlier pages from their tag and the data kept in sDataTable. Most views sit inside one shared
 * FrameLayout container window whose layout follows the view last added, while tags 1000, 1710 and
 * 1703 get their own window and hide the container. Views with tags above 2000 are also kept in a
 * long-lived stack that showView(2001) puts back, and three standalone windows held in their own
 * fields are added and removed outside the stacks.
 */
package com.alnoVo.DanMuKu.Main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordHintView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordView;
import com.alnoVo.DanMuKu.View.floating.CameraPreviewView;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

/**
 * 视图管理器
 */
public class DanmuViewManager {
    //  视图管理器
    public static ScreenRecordHintView mScreenRecorderView;//屏幕录制悬浮窗
    /**
     * Each of these three fields holds at most one instance. The show methods below re-add the
     * same instance, and the hide methods clear the field so the next show creates a new one.
     */
    public static CameraPreviewView mOverlayView;
    public static ScreenRecordView mRecorderControlView;//录像控制面板
    public static int screenWidth = 0;                    //屏幕宽度
    public static int screenHeight = 0;                    //屏幕高度
    public static float screenDensity = 0;                    //屏幕密度
    /**
     * Set by hideAll and cleared by showAll. While it is true, addViewToWindow adds every new view
     * as GONE, so pages opened while hidden stay hidden.
     */
    public static boolean sHidden = false;
    /**
     * Integer half of screenHeight; for example, 1921 pixels gives 960.
     */
    public static int sHalfScreenHeight = 0;
    /**
     * Built when the class loads, so xxApplication.appContext must already be set before
     * DanmuViewManager is first touched. destroy sets it to null, and addViewToWindow makes a new
     * one when needed.
     */
    public static FrameLayout container = new FrameLayout(getContext());//依附在windowManager上，用来放其他view
    public static boolean sAttached = false; //是否已经attach上
    /**
     * Counts views that addViewToWindow put into the container, minus those that
     * removeViewFromWindow took out. Views with their own window are not counted. At zero the
     * container is hidden, or in detachAll it is detached.
     */
    public static int sViewCount = 0;        //container里的view数量
    /**
     * Set when popView or backToView hides the emptied container, and cleared by hideAll; showAll
     * reads it.
     */
    public static boolean sHideFlag = false;
    /**
     * Tags of all open pages, bottom first. It may be deeper than sViewStack, whose entries pair
     * with its topmost tags.
     */
    public static Stack sTagStack = new Stack<>();
    /**
     * Live views only; after every add or remove, the top one gets focus.
     */
    public static Stack sViewStack = new Stack<>();
    /**
     * Like container, this is read from appContext at class load.
     */
    public static WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    /**
     * Views with tags above 2000, at most one per tag, kept after they leave the screen and put
     * back by showView(2001).
     */
    public static Stack sNeedReallyDestoryViewStack = new Stack<>();   //需要长期存在的viewStack
    /**
     * Data per tag, kept until that tag is popped, so a page rebuilt later from its tag gets the
     * same data. Hashtable refuses null values, which is why every put below is skipped when data
     * is null; a null also leaves any earlier entry for the tag in place.
     */
    public static Hashtable sDataTable = new Hashtable<>();               //数据存储及处理
    /**
     * True only while rebuildViews runs. It stops removeViewFromWindow from calling onRemoved on
     * views marked keepOnRebuild.
     */
    public static boolean sReplacing = false;
    /**
     * Set by the login and session dialogs, which do nothing while it is true; no method in this
     * class sets it back to false.
     */
    public static boolean dialogShowing = false;
    public static Context getContext() {
        Context context = xxApplication.appContext;
        return context;
    }

    /**
     * Puts an existing view back on top without creating it and without covering the view below;
     * rebuildViews uses it for views kept through a rebuild. The view's tag must already be set,
     * because it is read for both stacks and for the window choice.
     */
    private static void pushView(FloatWindowBase view, Object data) {

        sTagStack.push((Integer) view.getTag());
        sViewStack.push(view);

        if (data != null) {
            sDataTable.put((Integer) view.getTag(), data);
        }
        addViewToWindow(view, view.windowParams);
    }

    /**
     * Creates the view for a tag through ViewFactory and shows it on top. An overlay view is
     * stacked over the live top, which gets onCovered. Any other view first removes every live
     * view, but their tags stay in sTagStack for popView to rebuild. Example: with tags [1000] and
     * v1000 live, showing non-overlay 1300 leaves tags [1000, 1300] and views [v1300]. Showing
     * overlay 1401 then gives tags [1000, 1300, 1401] and views [v1300, v1401].
     */
    public static void showView(int tag, Object data) {

        // Tag 2001, with long-lived views on hand, does not create a view. It clears the live
        // views and re-adds every long-lived one, bottom first, after onRestore; tags of the
        // cleared views stay in sTagStack. On the first call the stack is empty, so 2001 is
        // created below and, being above 2000, becomes long-lived.
        if (tag == 2001 && !sNeedReallyDestoryViewStack.isEmpty()) {
            while (!sViewStack.isEmpty()) {
                FloatWindowBase view = (FloatWindowBase) sViewStack.pop();
                removeViewFromWindow(view);
            }

            for (int i = 0; i < sNeedReallyDestoryViewStack.size(); i++) {
                FloatWindowBase view = (FloatWindowBase) sNeedReallyDestoryViewStack.get(i);
                view.onRestore();
                sViewStack.push(view);
                sTagStack.push((Integer) view.getTag());
                addViewToWindow(view, view.windowParams);
            }
        } else {
            long time = System.currentTimeMillis();
            FloatWindowBase view = ViewFactory.createView(tag, data);
            Logger.debug("zzd", "create cast time : " + (System.currentTimeMillis() - time));
            // The tag must be set before addViewToWindow, which picks the window by it.
            view.setTag(tag);

            if (view.isOverlay) {
                if (!sViewStack.isEmpty()) {
                    ((FloatWindowBase) sViewStack.peek()).onCovered();
                }

                sViewStack.push(view);
                sTagStack.push(tag);
            } else {
                while (!sViewStack.isEmpty()) {
                    FloatWindowBase view2 = (FloatWindowBase) sViewStack.pop();
                    removeViewFromWindow(view2);
                }

                sTagStack.push(tag);
                sViewStack.push(view);
            }

            if (data != null) {
                sDataTable.put(tag, data);
            }
            addViewToWindow(view, view.windowParams);

            // Older entries with the same tag are dropped first. The loop walks from the end so
            // that remove(i) does not shift entries still to be checked. This keeps one entry per
            // tag, with the newest on top.
            if (tag > 2000) {
                for (int i = sNeedReallyDestoryViewStack.size() - 1; i >= 0; i--) {
                    if (((Integer) ((FloatWindowBase) sNeedReallyDestoryViewStack.get(i)).getTag()).intValue() == tag) {
                        sNeedReallyDestoryViewStack.remove(i);
                    }
                }
                sNeedReallyDestoryViewStack.push(view);
            }
        }
    }

    public static void showView(int tag) {
        showView(tag, null);
    }

    /** Hides the live window of the tag, if one is on screen; it keeps its place in the stacks. */
    public static void hideView(int tag) {
        for (FloatWindowBase view : (Stack<FloatWindowBase>) sViewStack) {
            if (((Integer) view.getTag()).intValue() == tag) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /** Lays the shared container out again after delayMillis, for a page whose content sizes itself late. */
    public static void refreshDelayed(int delayMillis) {
        if (container == null) {
            return;
        }
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.requestLayout();
                }
            }
        }, delayMillis);
    }

    /**
     * Closes the top page. An overlay is removed and the view under it is uncovered. A non-overlay
     * is removed and the page under it is rebuilt from its tag and stored data, or tag 1000 is
     * shown when no tag is left. Continuing the showView example, popping from tags [1000, 1300,
     * 1401] removes v1401 and uncovers v1300. Popping again removes v1300, drops its data and
     * creates a new view for 1000 from sDataTable.
     */
    public static void popView() {

        // Expects a live view to match the top tag; Stack.pop throws EmptyStackException on an
        // empty sViewStack.
        if (!sTagStack.isEmpty()) {
            FloatWindowBase view2 = (FloatWindowBase) sViewStack.pop();
            sTagStack.pop();

            if (view2.isOverlay) {
                removeViewFromWindow(view2);
                sDataTable.remove(view2.getTag());
                if (!sViewStack.isEmpty()) {
                    FloatWindowBase top = (FloatWindowBase) sViewStack.peek();
                    // The container window takes the params of the view on top again (the
                    // overlay's size may have been another).
                    if (sAttached && top.getParent() == container) {
                        windowManager.updateViewLayout(container, top.windowParams);
                    }
                    top.onUncovered();
                }
            } else {
                removeViewFromWindow(view2);
                sDataTable.remove(view2.getTag());

                if (sTagStack.isEmpty()) {
                    showView(1000);
                } else {
                    int peekTag2 = ((Integer) sTagStack.peek()).intValue();
                    FloatWindowBase view3 = ViewFactory.createView(peekTag2, sDataTable.get(peekTag2));
                    sViewStack.push(view3);
                    view3.setTag(peekTag2);
                    addViewToWindow(view3, view3.windowParams);
                }
            }
        } else {
            // With no tags left, any remaining live views are cleared and tag 1000 is shown.
            while (!sViewStack.isEmpty()) {
                FloatWindowBase view2 = (FloatWindowBase) sViewStack.pop();
                removeViewFromWindow(view2);
            }
            showView(1000);
        }

        // Once the last counted view is gone the container holds nothing, so it is hidden,
        // sHideFlag records this, and the counter is held at zero.
        if (sViewCount <= 0 && sAttached) {
            container.setVisibility(View.GONE);
            sHideFlag = true;
            sViewCount = 0;
            Logger.debug("zzd", "frame layout remove!!!!!!!!!!");
        }
    }

    /**
     * Unwinds to the page with the given tag and shows a fresh view for it. Example: with tags
     * [1000, 1300, 1401], views [v1300, v1401] and target 1000, v1401 and v1300 are removed and
     * their data dropped. Tag 1000 is then on top, and a new view is made from its data, leaving
     * tags [1000] and views [v1000]. If the tag is not in sTagStack at all, every tag is popped
     * and the tag is pushed alone.
     */
    public static void backToView(int tag) {

        // Each live view above the target pops one tag and drops that tag's data. Deeper tags keep
        // their data.
        while (!sViewStack.isEmpty()) {
            FloatWindowBase view2 = (FloatWindowBase) sViewStack.pop();
            removeViewFromWindow(view2);

            // The view is already removed when the match is found, so even the target's own live
            // view is replaced by a new one below.
            if (((Integer) sTagStack.peek()).intValue() == tag) {
                break;
            }
            sDataTable.remove(sTagStack.pop());
        }

        Object data = sDataTable.get(tag);
        FloatWindowBase view = null;

        // Pops tags that have no live view until the target is on top.
        while (!sTagStack.isEmpty()) {
            int tag2 = (Integer) sTagStack.peek();

            if (tag2 == tag) {
                view = ViewFactory.createView(tag2, data);
                break;
            } else {
                sTagStack.pop();
            }
        }

        // Reached only when sTagStack ran empty without a match.
        if (view == null) {
            view = ViewFactory.createView(tag, data);
            sTagStack.push(tag);
        }

        view.setTag(tag);
        sViewStack.push(view);
        addViewToWindow(view, view.windowParams);

        // 重设container visibility
        if (sViewCount <= 0 && sAttached) {
            DanmuViewManager.container.setVisibility(View.GONE);
            sHideFlag = true;
            sViewCount = 0;
            Logger.debug("zzd", "frame layout remove!!!!!!!!!!");
        }
    }

    /**
     * Puts a view on screen, then gives focus to the top of sViewStack. The view's tag must be
     * set. params is normally the view's own windowParams, and its width and height may be
     * rewritten here, so the change stays with the view. Exceptions from the window manager are
     * only logged, and the view is then not counted.
     */
    @SuppressLint("InlinedApi")
    public static void addViewToWindow(final FloatWindowBase view, WindowManager.LayoutParams params) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        // Keeps pages opened during hideAll hidden until showAll.
        if (sHidden) {
            view.setVisibility(View.GONE);
        }

        try {
            // Tags other than 1000, 1710 and 1703 go inside the shared container.
            if (((Integer) view.getTag()).intValue() != 1000 &&
                    ((Integer) view.getTag()).intValue() != 1710 &&
                    ((Integer) view.getTag()).intValue() != 1703) {

                // The container is attached once, on first use, with a size that wraps its
                // content.
                if (!sAttached) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    if (container == null) {
                        container = new FrameLayout(getContext());
                    }

                    windowManager.addView(container, params);
                    sAttached = true;
                }

                // The container window then takes the params of the view being added, so its size
                // and position follow the newest view.
                windowManager.updateViewLayout(container, params);

                // Inside the container, the view gets the same width, height and gravity as a
                // FrameLayout child.
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(params.width, params.height);
                lp2.gravity = params.gravity;
                container.addView(view, lp2);
                view.onAdded();
                sViewCount++;
            } else {
                // These three tags get a window of their own. The container is attached if it was
                // not yet; otherwise it is hidden while this view is up, and removeViewFromWindow
                // shows it again.
                windowManager.addView(view, params);
                view.onAdded();

                if (!sAttached) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    if (container == null) {
                        container = new FrameLayout(getContext());
                    }

                    windowManager.addView(container, params);
                    sAttached = true;
                } else {

                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("DanmuKuViewManager" ,"doToAddView exception->" + e.getMessage());
        }

        Logger.debug("zzd", "*=============curren tag start================*");

        // Only the last, topmost entry gets focus; the loop also logs each tag.
        for (int i = 0; i < sViewStack.size(); i++) {
            FloatWindowBase view2 = (FloatWindowBase) sViewStack.get(i);

            if (i == sViewStack.size() - 1) {
                view2.setFocusable(true);
                view2.setFocusableInTouchMode(true);
                view2.requestFocus();
            }

            Logger.debug("zzd", "\ntag : " + view2.getTag());
        }

        Logger.debug("zzd", "*=============curren tag end================*");
        Logger.debug("zzd", "*=============view tag start================*");

        Iterator iterator = sTagStack.iterator();

        while (iterator.hasNext()) {
            Integer viewTag = (Integer) iterator.next();
            Logger.debug("zzd", "\ntag : " + viewTag);
        }

        Logger.debug("zzd", "*=============view tag end================*");
    }

    /**
     * Takes a view off the screen by the same route that addViewToWindow used for its tag, without
     * touching the stacks, and then refocuses the top of sViewStack. A null view skips the removal
     * but still refocuses.
     */
    public static void removeViewFromWindow(FloatWindowBase view) {
        try{
            if (view != null) {
                if (((Integer) view.getTag()).intValue() == 1000 ||
                        ((Integer) view.getTag()).intValue() == 1710 ||
                        ((Integer) view.getTag()).intValue() == 1703) {

                    windowManager.removeView(view);
                    view.onRemoved();

                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }
                } else if (sAttached && sViewCount > 0) {

                    // During rebuildViews, a view marked keepOnRebuild skips onRemoved, since
                    // pushView puts the same instance back.
                    if (!view.keepOnRebuild || !sReplacing) {
                        view.onRemoved();
                    }

                    if (sReplacing && ((Integer) view.getTag()).intValue() == 1001) {
                        container.removeView(view);
                    } else {
                        container.removeView(view);
                    }

                    sViewCount--;
                }
            }

            Logger.debug("zzd", "************curren tag start*************");

            for (int i = 0; i < sViewStack.size(); i++) {
                FloatWindowBase view2 = (FloatWindowBase) sViewStack.get(i);

                if (i == sViewStack.size() - 1) {
                    view2.setFocusable(true);
                    view2.setFocusableInTouchMode(true);
                    view2.requestFocus();
                }

                Logger.debug("zzd", "\ntag : " + view2.getTag());
            }

            Logger.debug("zzd", "*************curren tag end*************");
            Logger.debug("zzd", "*************view tag start*************");

            Iterator iterator = sTagStack.iterator();

            while (iterator.hasNext()) {
                Integer viewTag = (Integer) iterator.next();
                Logger.debug("zzd", "\ntag : " + viewTag);
            }

            Logger.debug("zzd", "*************view tag end*************");
            Logger.debug("zzd", "sDataTableSize: " + sDataTable.size());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every live view and shows them again in the same order. Views marked keepOnRebuild
     * are reused after onRestore; others are made anew through showView with their stored data.
     * Tags below the live views stay where they are. Example: with live views [vA, vB] and vB
     * kept, vB and then vA are popped, so tagList is [B, A]. Walking it from the end shows A first
     * through showView, then puts vB back through pushView.
     */
    public static void rebuildViews() {
        sReplacing = true;

        ArrayList<Integer> tagList = new ArrayList<Integer>();
        ArrayList<FloatWindowBase> persistentViewList = new ArrayList<FloatWindowBase>();

        // One tag is popped with each view, which keeps the two stacks paired.
        while (!sViewStack.isEmpty()) {

            if (((FloatWindowBase) sViewStack.peek()).keepOnRebuild) {
                persistentViewList.add((FloatWindowBase) sViewStack.peek());
            }

            FloatWindowBase view2 = (FloatWindowBase) sViewStack.pop();
            tagList.add((Integer) view2.getTag());
            removeViewFromWindow(view2);
            sTagStack.pop();
        }

        // tagList was filled top first, so reading it from the end replays the bottom page first.
        for (int i = tagList.size() - 1; i >= 0; i--) {
            FloatWindowBase preTempView = null;
            int tag = ((Integer) tagList.get(i)).intValue();
            boolean isPersistent = false;

            for (int j = 0; j < persistentViewList.size(); j++) {
                preTempView = (FloatWindowBase) persistentViewList.get(j);

                if (((Integer) preTempView.getTag()).intValue() == tag) {
                    isPersistent = true;
                    break;
                }
            }

            if (isPersistent) {
                preTempView.onRestore();
                pushView(preTempView, sDataTable.get((Integer) preTempView.getTag()));
            } else {
                showView(tag, sDataTable.get(Integer.valueOf(tag)));
            }
        }

        sReplacing = false;
    }

    /**
     * Removes every live view from the screen but leaves the views and their tags in the stacks.
     * When the counter reaches zero, the container window itself is removed and sAttached is
     * cleared, so the next container view attaches it again.
     */
    public static void detachAll() {
        for (FloatWindowBase view : (Stack<FloatWindowBase>) sViewStack) {
            removeViewFromWindow(view);
        }

        if (sViewCount <= 0 && sAttached) {
            windowManager.removeView(container);
            sViewCount = 0;
            sAttached = false;
            Logger.debug("zzd", "frame layout remove!!!!!!!!!!");
        }
    }

    /**
     * Clears sHidden and makes every live view visible. The container is shown when it holds views
     * and either sHideFlag is clear or the container is attached.
     */
    public static void showAll() {
        sHidden = false;

        for (FloatWindowBase view : (Stack<FloatWindowBase>) sViewStack) {
            view.setVisibility(View.VISIBLE);
        }

        if (container != null && !sHideFlag && sViewCount > 0) {
            container.setVisibility(View.VISIBLE);
        }

        if (sViewCount > 0 && sAttached) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every live view and the container, and sets sHidden so later additions start hidden.
     * sHideFlag is cleared, so showAll's first check no longer depends on an earlier
     * empty-container hide.
     */
    public static void hideAll() {
        sHidden = true;
        sHideFlag = false;

        for (FloatWindowBase view : (Stack<FloatWindowBase>) sViewStack) {
            view.setVisibility(View.GONE);
        }

        if (container != null) {
            container.setVisibility(View.GONE);
        }

        if (sViewCount > 0 && sAttached) {
            container.setVisibility(View.GONE);
        }

        // Index 0 of the Stack is its bottom view; here it serves as the view passed for hiding
        // the soft keyboard.
        if (sViewStack.size() > 0) {
            KeyboardUtils.hideKeyboard(getContext(), (View) sViewStack.get(0));
        }
    }

    /**
     * Same as the nine-argument form, with show_fsb and show_cycle both false.
     */
    public static void showDialog(String title,
                                  CharSequence content,
                                  String btn1_text, String btn2_text,
                                  View.OnClickListener btn1_cb, View.OnClickListener btn2_cb,
                                  boolean show_close_button) {
        showDialog(title, content, btn1_text, btn2_text, btn1_cb, btn2_cb, show_close_button, false, false);
    }

    /**
     * Same as the full form, with dismissWhenShowNewDialog set to true.
     */
    public static void showDialog(String title,
                                  CharSequence content,
                                  String btn1_text, String btn2_text,
                                  View.OnClickListener btn1_cb, View.OnClickListener btn2_cb,
                                  boolean show_close_button, boolean show_fsb, boolean show_cycle) {
        showDialog(title, content, btn1_text, btn2_text, btn1_cb, btn2_cb, show_close_button, show_fsb, show_cycle, true);
    }

    /**
     * Packs the arguments into DialogHelper.DialogParams and shows tag 1401 with them; btn1
     * becomes the negative button and btn2 the positive one. Because the data is not null, it is
     * stored in sDataTable under 1401, so a rebuilt 1401 page gets the same params.
     */
    public static void showDialog(String title,
                                  CharSequence content,
                                  String btn1_text, String btn2_text,
                                  View.OnClickListener btn1_cb, View.OnClickListener btn2_cb,
                                  boolean show_close_button, boolean show_fsb,
                                  boolean show_cycle, boolean dismissWhenShowNewDialog) {
        //构建数据
        DialogHelper.DialogParams params = new DialogHelper.DialogParams();
        params.title = title;
        params.content = content;
        params.negativeText = btn1_text;
        params.positiveText = btn2_text;
        params.negativeListener = btn1_cb;
        params.positiveListener = btn2_cb;
        params.showCloseButton = show_close_button;
        params.showFsb = show_fsb;
        params.showCycle = show_cycle;
        params.dismissWhenShowNewDialog = dismissWhenShowNewDialog;

        showView(1401, params);
    }

    // 使用默认提示内容的登录对话框
    public static void showLoginDialog() {
        showLoginDialog((String)null);
    }
    // 登录对话框，hintText为空时使用默认内容
    public static void showLoginDialog(String hintText) {
        // While dialogShowing is true, the call does nothing.
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;

        final Context context = DanmuViewManager.getContext();

        String content_text = context.getResources().getString(R.string.bc);
        // Only null falls back to the default text; an empty string is shown as given.
        if (hintText != null) {
            content_text = hintText;
        }

        DanmuViewManager.showDialog(
                context.getResources().getString(R.string.ld),   //标题
                content_text,                                    //内容
                context.getResources().getString(R.string.a8),
                context.getResources().getString(R.string.hu),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The positive button opens tag 1801, passing whether a last user name is
                        // stored.
                        DanmuViewManager.showView(
                                1801,
                                !TextUtils.isEmpty(AccountStore.getLastUserName()));
                    }
                },
                false, false, false);

    }

    /**
     * Logs the account out and resets MediaManager before the dialog is shown, so both happen
     * whatever button is pressed. Like showLoginDialog, it returns at once while dialogShowing is
     * set.
     */
    public static void showSessionDialog() {
        if (dialogShowing)
            return;
        dialogShowing = true;

        final Context context = DanmuViewManager.getContext();

        AccountStore.logout(context);
        MediaManager.getInstance().reset();

        DanmuViewManager.showDialog(
                context.getResources().getString(R.string.ld),
                context.getResources().getString(R.string.hv),
                context.getResources().getString(R.string.a8),
                context.getResources().getString(R.string.hu),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DanmuViewManager.showView(
                                1801,
                                !TextUtils.isEmpty(AccountStore.getLastUserName()));

                    }
                },
                false, false, false);
    }

    /**
     * Same as the form above, but cc_reloin_callback runs on the negative button.
     */
    public static void showSessionDialog(View.OnClickListener cc_reloin_callback) {
        if (dialogShowing) return;
        dialogShowing = true;

        final Context context = DanmuViewManager.getContext();

        AccountStore.logout(context);
        MediaManager.getInstance().reset();

        DanmuViewManager.showDialog(context.getResources().getString(R.string.ld),
                context.getResources().getString(R.string.hv),
                context.getResources().getString(R.string.a8),
                context.getResources().getString(R.string.hu),
                cc_reloin_callback,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DanmuViewManager.showView(
                                1801,
                                !TextUtils.isEmpty(AccountStore.getLastUserName()));
                    }
                },
                false, false, false);
    }

    /**
     * The argument named title becomes the positive button's text. The dialog title and the
     * negative text are empty, and the close button is shown.
     */
    public static void showSimpleDialog(String content, String title, View.OnClickListener okCallback){
        DanmuViewManager.showDialog("",content,"",title,null,okCallback,true,false,false);
    }

    /**
     * updateScreenMetrics runs first, so the screen fields are set before ActionDispatcher.init.
     */
    public static void initialize() {
        updateScreenMetrics();
        ActionDispatcher.getInstance().init(getContext());
    }

    /**
     * Reads the default display's pixel size and density into the static screen fields; call it
     * again after the display size changes.
     */
    public static void updateScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        screenDensity = metrics.density;
        sHalfScreenHeight = screenHeight / 2;
    }

    /**
     * Takes the stacked views off the screen, then empties every stack and the data table and
     * drops the container; the next container view creates and attaches a new one. The three
     * standalone windows in their own fields are left as they are.
     */
    public static void destroy() {
        Logger.debug("zzd", "destoryViewManager");

        detachAll();
        sTagStack.clear();
        sViewStack.clear();
        sNeedReallyDestoryViewStack.clear();
        sDataTable.clear();
        sAttached = false;
        sViewCount = 0;
        container = null;
    }

    /**
     * Shows the tag 1709 window on its own, outside the stacks. An existing instance is removed
     * first and then added back, so repeated calls do not add it twice. A failed remove, for
     * example when the window is not attached, is only logged.
     */
    public static void showScreenRecorder(Context context) {

        if(mScreenRecorderView!= null){
            try {
                windowManager.removeView(mScreenRecorderView);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }


        if (mScreenRecorderView == null) {
            mScreenRecorderView = (ScreenRecordHintView) ViewFactory.createView(1709, null);
            try {
                windowManager.addView(mScreenRecorderView,mScreenRecorderView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());

            }

        } else {
            try {
                windowManager.addView(mScreenRecorderView,mScreenRecorderView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }
    }

    /**
     * Empties and removes the window, then clears the field so the next show builds a new one.
     * Errors are swallowed, and if removeView throws, the field is not cleared.
     */
    public static void hideScreenRecorder(Context context) {
        try {
            if (mScreenRecorderView != null) {
                WindowManager wm = windowManager;
                mScreenRecorderView.removeAllViews();
                wm.removeView(mScreenRecorderView);
                mScreenRecorderView = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as showScreenRecorder, for the tag 1708 window.
     */
    public static void showOverlayView(Context context){
        if(mOverlayView!= null){
            try {
                windowManager.removeView(mOverlayView);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }


        if (mOverlayView == null) {
            mOverlayView = (CameraPreviewView) ViewFactory.createView(1708, null);
            try {
                windowManager.addView(mOverlayView,mOverlayView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());

            }

        } else {
            try {
                windowManager.addView(mOverlayView,mOverlayView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }
    }

    /**
     * Same as hideScreenRecorder, for mOverlayView.
     */
    public static void hideOverlayView(Context context) {
        try {
            if (mOverlayView != null) {
                WindowManager wm = windowManager;
                mOverlayView.removeAllViews();
                wm.removeView(mOverlayView);
                mOverlayView = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for tag 1703. param is used only when a new instance is created; an existing
     * one is re-added as it is.
     */
    public static void showRecorderControl(Context context, Object param) {

        if(mRecorderControlView!= null){
            try {
                windowManager.removeView(mRecorderControlView);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }

        if (mRecorderControlView == null) {
            mRecorderControlView = (ScreenRecordView) ViewFactory.createView(1703, param);
            try {
                windowManager.addView(mRecorderControlView,mRecorderControlView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());

            }

        } else {
            try {
                windowManager.addView(mRecorderControlView,mRecorderControlView.windowParams);
            } catch (Exception e) {
                Logger.debug("xq",e.toString());
            }
        }
    }

    /**
     * Same as hideScreenRecorder, for mRecorderControlView.
     */
    public static void hideRecorderControl(Context context) {
        try {
            if (mRecorderControlView != null) {
                WindowManager wm = windowManager;
                mRecorderControlView.removeAllViews();
                wm.removeView(mRecorderControlView);
                mRecorderControlView = null;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Applies params to the container window; errors, such as the container not being attached,
     * are only printed.
     */
    public static void updateLayout(WindowManager.LayoutParams params) {
        try {
            windowManager.updateViewLayout(container, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
