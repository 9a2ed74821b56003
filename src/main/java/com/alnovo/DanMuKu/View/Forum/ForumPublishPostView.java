/*
 * Provides a screen for writing a forum post with a title, body text and numbered pictures. It
 * serves three cases: a new post, editing an existing post (type 1) and sharing one image (type
 * 3). Each picture is stored in imagePaths under a number, and the same number appears as an
 * "<imageN>" tag in the body; the adapter's imageIds list mirrors those numbers for the horizontal
 * grid. The right action-bar button validates the input, drops pictures whose tags were deleted,
 * and calls submitPost. submitPost resolves the forum id if needed, then a background thread
 * prepares the uploads and sends the request. Results return as message codes to publishHandler,
 * while ActionDispatcher messages 1004, 1005 and 1006 add pictures, remove one or remove the cover
 * while the view is shown.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.proto.model.ForumProto;
import com.alnovo.upload.UploadRequestFactory;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Tool.DelayTextWatcher;
import com.alnoVo.DanMuKu.Tool.DisplayDimens;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.DanMuKu.Widget.ImageRepository;
import com.alnoVo.DanMuKu.request.ForumRequester;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.download.http.ResultCallback;
import com.garrofen.utils.ContentFormatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.EmojiUtils2;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.ImageWatermark;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ResourceAsColor", "HandlerLeak"})
public class ForumPublishPostView extends BaseMiddleView
        implements View.OnClickListener, View.OnTouchListener, MessageListener {

    private ImageLoader imageLoader;
    private ExpressionView expressionView;
    private View expressionPanel;
    // Temporary JPEG files written by prepareImageUploads, indexed like the payload array it
    // returns; the request callbacks delete them whatever the outcome.
    private File[] tempImageFiles;
    // Formatted body with its image tags, set by onRightClick just before submitPost and sent as
    // the post content.
    private String contentWithImageTags;
    // Despite the name, this holds the plain-text title: onRightClick stores titleToSubmit here.
    private String contentText;
    // Forum id taken from the service's speed info; -1 means unknown, and submitPost fetches it
    // first whenever it is not positive.
    private int postId;
    private HorizontalScrollView imageScrollView;
    private LinearLayout bottomLayout;
    private boolean isEditMode = false;
    // True while an edited post's cover is shown and has not been removed by message 1006. It also
    // lets a post without tagged pictures skip the text-length check.
    private boolean hasCover = false;
    private boolean isShareMode = false;
    private EditText titleEdit;
    private EditText contentEdit;
    private Timer blinkTimer;
    private DelayTextWatcher textLimitWatcher;
    // Path of the shared picture in share mode; prepareImageUploads watermarks only the entry
    // whose path equals it.
    private String sharedImagePath = "";
    private ChooseButtonLayout chooseButtonLayout;
    private GridView imageGrid;
    private PostImageAdapter imageAdapter;
    private DialogHelper.ActionParams actionParams;
    // Toggled by blinkTimer; each pre-draw listener resizes only when its flag is false, then sets
    // it back to true.
    private boolean widthRefreshFlag = true;
    private boolean heightRefreshFlag = true;
    private View imageGridContainer;
    private View emptyImageHint;
    // Picture numbers in grid order, the list the adapter reads by position; add and remove must
    // be kept in step with imagePaths.
    private List imageIds;
    // Picture number to local file path or http url; being a LinkedHashMap, the grid, the chooser
    // view and the upload payloads all follow insertion order.
    private Map imagePaths;
    // Last picture number handed out. It only grows, so numbers of removed pictures are never
    // reused and tags stay unique. Example: after adding pictures 1, 2 and 3 and removing 2, the
    // next picture gets 4.
    private int imageCounter = 0;
    private ImageView coverImage;
    private Drawable defaultImage;
    private ImageView expandIcon;

    @SuppressLint("InflateParams")
    public ForumPublishPostView(Context context, Object params) {
        super(context, params);
        addContentLayout(R.layout.dn);
        imageLoader = ImageLoader.getInstance();
        // -1 marks the forum id as unknown until the service's speed info supplies it, here or
        // later in submitPost.
        postId = -1;
        if (DanMuKuService.instance.speedInfo != null) {
            postId = DanMuKuService.instance.speedInfo.getForumId();
        }
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View layout = inflater.inflate(
                R.layout.c9, this, false);
        addOverlayView(layout);
        // Type 1 opens an existing post for editing and type 3 shares one image path; any other
        // type, or null params, gives a new post.
        if (params != null) {
            actionParams = (DialogHelper.ActionParams) params;
            if (actionParams.type == 1) {
                isEditMode = true;
            } else if (actionParams.type == 3) {
                isShareMode = true;
                sharedImagePath = actionParams.imagePath;
            }
        }
        // findViews must run first, because it builds imagePaths and the adapter that initEditMode
        // and onEmojiPanelClosed fill, and initListeners uses the edit fields it finds. The
        // listener and handler fields declared further down are field initializers, so Java has
        // already set them before this body runs.
        findViews();
        initListeners();
        if (isEditMode) {
            initEditMode();
        }
        if (isShareMode) {
            onEmojiPanelClosed();
        }
    }

    // Despite its name, this is the share-mode setup. It sets the kl title and replaces the body
    // with the single tag "<image1>". The shared path is registered under the next picture number,
    // which is 1 because imageCounter starts at 0, so the tag and the key match. Both cursors are
    // then moved to the end of their text.
    private void onEmojiPanelClosed() {
        setActionBarTitle(getResString(R.string.kl));
        contentEdit.setText("<image1>");
        imageCounter += 1;
        imagePaths.put(imageCounter, sharedImagePath);
        imageAdapter.add(imageCounter);
        contentEdit.setSelection(contentEdit.getText().toString().length());
        titleEdit.setSelection(titleEdit.getText().toString().length());
        imageAdapter.notifyDataSetChanged();
        updateImageGrid();
    }

    // Fills the form from the post being edited: body and title pass through TextFormatter and
    // emoji parsing. Each existing picture is stored under its own id with a full url, and
    // imageCounter is raised to the largest id so that new pictures do not clash. Example: ids 2
    // and 5 leave imageCounter at 5, so the next added picture becomes 6.
    private void initEditMode() {
        CharSequence sequence = EmojiUtils.parseEmoji(context, TextFormatter.getInstance(context)
                .format(actionParams.post.getContent()));
        contentEdit.setText(sequence);
        CharSequence title = EmojiUtils.parseEmoji(context, TextFormatter.getInstance(context)
                .format(actionParams.post.getTitle()));
        titleEdit.setText(title);
        for (ForumProto.AvatarPayload payload
                : (List<ForumProto.AvatarPayload>) actionParams.post.getImageList()) {
            String url = ImageLoader.getFullUrl(payload.getUrl());
            imageCounter = imageCounter >= payload.getId() ? imageCounter : payload
                    .getId();
            imagePaths.put(payload.getId(), url);
            imageAdapter.add(payload.getId());
        }
        // The cover thumbnail is set as the view's background, falling back to drawable cl when
        // loading fails. Clicking it reaches the R.id.sh branch of onClick.
        if (actionParams.post.hasCover()) {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setPadding(15, 15, 15, 15);
            imageLoader.load(actionParams.post.getCover().getImage().getThumbUrl(), coverImage,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Drawable drawable, ImageView v, String url) {
                            if (drawable != null) {
                                coverImage.setBackgroundDrawable(drawable);
                            } else {
                                coverImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.cl));
                            }
                        }
                    });
            coverImage.setOnClickListener(this);
            hasCover = true;
        }
        contentEdit.setSelection(contentEdit.getText().toString().length());
        titleEdit.setSelection(titleEdit.getText().toString().length());
        imageAdapter.notifyDataSetChanged();
        updateImageGrid();
    }

    private void initImageGrid() {
        // Builds the picture map, the default thumbnail and the grid adapter; both initEditMode
        // and onEmojiPanelClosed depend on these existing.
        imagePaths = new LinkedHashMap();
        defaultImage = getResources().getDrawable(R.drawable.eu);
        imageGrid = (GridView) findViewById(R.id.sk);
        // The adapter starts from an empty copy of the keys, and its constructor stores that list
        // in imageIds, the field every later add and remove goes through.
        imageAdapter = new PostImageAdapter(new ArrayList<>(imagePaths.keySet()), context);
        imageGrid.setAdapter(imageAdapter);
    }

    // Id of the edit field that last gained focus, starting with the body field; keyboard and
    // emoji-panel calls choose their target field from it.
    private int focusedEditId = R.id.h1;

    private void findViews() {
        contentEdit = (EditText) findViewById(R.id.h1);
        titleEdit = (EditText) findViewById(R.id.so);
        expressionView = (ExpressionView) findViewById(R.id.ng);
        expressionPanel = findViewById(R.id.tc);
        // At this point focusedEditId still holds its initial value, so the expression view writes
        // into the body field.
        expressionView.setInputText(focusedEditId == R.id.h1 ? contentEdit
                : titleEdit);
        expandIcon = (ImageView) findViewById(R.id.gx);
        coverImage = (ImageView) findViewById(R.id.sh);
        imageGridContainer = findViewById(R.id.sl);
        imageGridContainer.setOnClickListener(this);
        chooseButtonLayout = (ChooseButtonLayout) findViewById(R.id.ee);
        int[] colors = new int[]{R.color.al, R.color.c4};
        String[] names = new String[]{getResString(R.string.e3), getResString(R.string.a8)};
        // Two buttons are added. The one whose tag equals the e3 string opens view 1205 with a
        // copy of all current picture paths, and any press hides the chooser afterwards.
        chooseButtonLayout.addButtons(colors, names, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals(getResString(R.string.e3))) {
                    DanmuViewManager.showView(1205, new ArrayList(imagePaths.values()));
                }
                chooseButtonLayout.hide();
            }
        });
        bottomLayout = (LinearLayout) findViewById(R.id.sn);
        bottomLayout.setOnClickListener(this);
        imageScrollView = (HorizontalScrollView) findViewById(R.id.si);
        // Both pre-draw listeners run before every frame until onDismiss removes them, but they
        // change sizes only after the timer has cleared their flag.
        bottomLayout.getViewTreeObserver().addOnPreDrawListener(heightPreDrawListener);
        imageScrollView.getViewTreeObserver().addOnPreDrawListener(widthPreDrawListener);
        initImageGrid();
        blinkTimer = new Timer();
        // Flips the flags every second so the pre-draw listeners re-apply the sizes
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                widthRefreshFlag = !widthRefreshFlag;
                heightRefreshFlag = !heightRefreshFlag;
            }
        };
        // Both flags flip every 1000 ms after a 1000 ms delay. Trace: at 1 s a flag turns false,
        // the next frame resizes and sets it true, and at 2 s it turns false again. If no frame is
        // drawn between two ticks, the second tick flips the flag back to true and that round does
        // nothing.
        blinkTimer.schedule(task, 1000, 1000);
    }

    private void initListeners() {
        // Action-bar title jf and right text j8; a press on the right text arrives in
        // onRightClick.
        setActionBarTitle(getResString(R.string.jf));
        showLeftButton();
        setActionBarRightText(getResString(R.string.j8));
        emptyImageHint = findViewById(R.id.sm);
        emptyImageHint.setOnClickListener(this);
        findViewById(R.id.gx).setOnClickListener(this);
        // Touches on sf and sj land in the default branch of onTouch, which hides the keyboard or
        // the emoji panel.
        findViewById(R.id.sf).setOnTouchListener(this);
        findViewById(R.id.sj).setOnTouchListener(this);
        contentEdit.setOnTouchListener(this);
        titleEdit.setOnTouchListener(this);
        expressionView.setInputText(contentEdit);
        contentEdit.setOnFocusChangeListener(focusChangeListener);
        titleEdit.setOnFocusChangeListener(focusChangeListener);
        // Title watcher built with the title field and 50; onDismiss removes it again.
        textLimitWatcher = new DelayTextWatcher(titleEdit, 50);
        titleEdit.addTextChangedListener(textLimitWatcher);
    }

    // Points the emoji panel and focusedEditId at whichever edit field gains focus; losing focus
    // changes nothing, so the last focused field stays the target.
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                expressionView.setInputText((EditText) v);
                focusedEditId = v.getId();
            }
        }
    };

    @Override
    public void onShow() {
        super.onShow();
        // These three registrations are paired with the unregister calls in onDismiss. Between the
        // two, onMessage receives added pictures, removed pictures and cover removal.
        ActionDispatcher.getInstance().register(1004, this);
        ActionDispatcher.getInstance().register(1005, this);
        ActionDispatcher.getInstance().register(1006, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard first and reopens it on the focused field 1000 ms later. The picture
        // strip is capped at screen width minus 120 × density. Example: a width of 1080 and
        // density 3 give a limit of 720 px, so a strip measured at 900 becomes 720 wide; a
        // narrower strip is set to wrap its content.
        KeyboardUtils.hideKeyboard(context, focusedEditId == R.id.h1 ? contentEdit
                : titleEdit);
        if (imageScrollView != null) {
            ViewGroup.LayoutParams params = imageScrollView.getLayoutParams();
            if (imageScrollView.getMeasuredWidth()
                    > DisplayDimens.screenWidth - DanmuViewManager.screenDensity * 120.0F) {
                params.width = (int) (DisplayDimens.screenWidth
                        - DanmuViewManager.screenDensity * 120.0F);
            } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            imageScrollView.setLayoutParams(params);
        }
        if (focusedEditId == R.id.h1 || focusedEditId == R.id.so) {
            publishHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.openKeyboard(context, focusedEditId == R.id.h1 ? contentEdit
                            : titleEdit);
                }
            }, 1000);
        }
    }

    @Override
    public void onDismiss() {
        // Undoes onShow's registrations, then drops references, detaches the pre-draw listeners
        // and the title watcher, and stops the timer.
        super.onDismiss();
        ActionDispatcher.getInstance().unregister(1004, this);
        ActionDispatcher.getInstance().unregister(1005, this);
        ActionDispatcher.getInstance().unregister(1006, this);

        ImageRepository.release();
        expressionView = null;
        imageGrid = null;
        tempImageFiles = null;
        defaultImage = null;
        imageScrollView.getViewTreeObserver().removeOnPreDrawListener(widthPreDrawListener);
        bottomLayout.getViewTreeObserver().removeOnPreDrawListener(heightPreDrawListener);
        titleEdit.removeTextChangedListener(textLimitWatcher);
        // Cancelling ends the timer's thread, so the flags stop flipping; the listeners that read
        // them were removed just above.
        blinkTimer.cancel();
        blinkTimer = null;
        System.gc();
    }

    // Caps the strip width when the timer has cleared the flag. The offset is 147 while an edited
    // post's cover is shown, otherwise 120, scaled by density. Example: a width of 1080 and
    // density 3 give 639 px with a cover and 720 without. Unlike onResume, a narrower strip keeps
    // its current width.
    private ViewTreeObserver.OnPreDrawListener widthPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!widthRefreshFlag) {
                widthRefreshFlag = true;
                int offset = 0;
                if (actionParams != null && actionParams.post != null && actionParams.post.hasCover() && hasCover) {
                    offset = 147;
                } else {
                    offset = 120;
                }
                ViewGroup.LayoutParams params = imageScrollView.getLayoutParams();
                if (imageScrollView.getMeasuredWidth()
                        > DisplayDimens.screenWidth - offset * DanmuViewManager.screenDensity) {
                    params.width = (int) (DisplayDimens.screenWidth
                            - offset * DanmuViewManager.screenDensity);
                }
                imageScrollView.setLayoutParams(params);
            }
            return true;
        }
    };
    // Sets the bottom area to screen height minus 94 × density. Example: a screen 1920 high at
    // density 3 gives 1920 − 282 = 1638 px.
    private ViewTreeObserver.OnPreDrawListener heightPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!heightRefreshFlag) {
                heightRefreshFlag = true;
                float counterHeight = 94 * DanmuViewManager.screenDensity;
                int height = ((int) (DisplayDimens.screenHeight
                        - counterHeight));
                ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
                params.height = height;
                bottomLayout.setLayoutParams(params);
            }
            return true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        hidden = true;
    }

    @Override
    protected void onKeyboardShown() {
        expandIcon.setImageResource(R.drawable.ed);
        expressionPanel.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showHeader();
        } else {
            super.onKeyboardShown();
            hideHeader();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        // The header is shown again in both orientations; only landscape also runs the base
        // handling.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showHeader();
        } else {
            super.onKeyboardHidden();
            showHeader();
        }

    }

    @Override
    public void onClick(View v) {
        if (loading) {
            return;
        }
        switch (v.getId()) {
            case R.id.gx:
                toggleExpression();
                break;
            case R.id.sh:
                hideInput();
                DialogHelper.ShareRequest request = new DialogHelper.ShareRequest();
                request.videoPath = actionParams.post.getCover().getImage().getUrl();
                request.canRemove = true;
                DanmuViewManager.showView(1706, request);
                break;
            case R.id.sl:
            case R.id.sm:
                hideInput();
                chooseButtonLayout.show();
                break;
            case R.id.sn:
                break;
            default:
                hideInput();
                break;
        }
    }

    @SuppressLint("ResourceAsColor")
    private void toggleExpression() {
        if (expressionPanel.getVisibility() == View.GONE) {
            Logger.debug("ForumPublishPostView", "onClickMotion: Motion GONE");
            publishHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    expressionPanel.setVisibility(View.VISIBLE);

                }
            }, 200);
            KeyboardUtils.hideKeyboard(context, focusedEditId == R.id.h1 ? contentEdit
                    : titleEdit);
            expandIcon.setImageResource(R.drawable.ee);
        } else {
            Logger.debug("ForumPublishPostView", "onClickMotion: Motion Visible");
            publishHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (focusedEditId == contentEdit.getId()) {
                        KeyboardUtils.showKeyboard(context, contentEdit);
                    } else {
                        KeyboardUtils.showKeyboard(context, titleEdit);
                    }
                }
            }, 200);
            expressionPanel.setVisibility(View.GONE);
            expandIcon.setImageResource(R.drawable.ed);
        }
    }

    @Override
    public void onMessage(int what, Object... objects) {
        switch (what) {
            case 1004:
                addImagesToContent((List<String>) objects[0]);
                break;
            case 1005:
                int index = (Integer) objects[0];
                removeImage(index);
                break;
            case 1006:
                hideCoverImage();
                break;
            default:
                break;
        }
    }

    // Clearing hasCover also keeps startPublishThread from sending the post's cover, and it drops
    // the width offset back to 120.
    private void hideCoverImage() {
        hasCover = false;
        coverImage.setVisibility(View.GONE);
        imageAdapter.notifyDataSetChanged();
        updateImageGrid();
    }

    // Removes the picture whose number equals id from the adapter and the map. It then deletes the
    // first occurrence of that picture's tag from the body, preferring the tag with its trailing
    // newline so the blank line goes too. Example: "a\n<image2>\nb" with id 2 becomes "a\nb". An
    // unknown id changes nothing but still refreshes the grid. Iterator.remove keeps the iteration
    // valid while the map shrinks.
    public void removeImage(int id) {
        Iterator iterator = imagePaths.entrySet().iterator();
        Logger.debug("ForumPublishPostView", "index : " + id);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (id == (Integer) entry.getKey()) {
                imageAdapter.removeImageId((Integer) entry.getKey());
                iterator.remove();
                String formatedName = "<image" + entry.getKey() + ">" + "\n";
                if (!contentEdit.getText().toString().contains(formatedName)) {
                    formatedName = "<image" + entry.getKey() + ">";
                }
                int selection = contentEdit.getText().toString()
                        .indexOf(formatedName);
                // The user may already have deleted the tag by hand; the picture is still removed
                // and the text is left alone.
                if (selection == -1) {
                    continue;
                }
                contentEdit.getText().replace(selection,
                        selection + formatedName.length(), "");
            }
        }
        imageAdapter.notifyDataSetChanged();
        updateImageGrid();
    }

    // Gives each path the next picture number and inserts "<imageN>\n" at the selection, replacing
    // any selected text. The first tag also gets a leading newline, but only when the character
    // before the cursor is not a line break. Example: body "hi" with the cursor at 2, two paths
    // and imageCounter 3 inserts "\n<image4>\n" and then "<image5>\n".
    private void addImagesToContent(List<String> objects) {
        boolean shouldCreateNewLine = true;
        boolean isFirst = true;
        Logger.debug("ForumPublishPostView",
                "refreshImgGridView Size: " + objects.size());
        int startIndex = contentEdit.getSelectionStart() - 1;
        // At position 0 the flag stays true, so no leading newline is added at the start of the
        // text.
        if (contentEdit.getSelectionStart() > 0) {
            String charAtStartIndex = contentEdit.getText()
                    .subSequence(Math.max(startIndex, 0), contentEdit.getSelectionStart())
                    .toString();
            if (!charAtStartIndex.equals("\n") && !charAtStartIndex.equals("\r")) {
                shouldCreateNewLine = false;
            }
        }
        for (String path : objects) {
            imagePaths.put(++imageCounter, path);
            String name = "<image" + (imageCounter) + ">" + "\n";
            // Only the first tag needs a line break in front when the cursor is mid-line
            if (isFirst) {
                name = (!shouldCreateNewLine ? "\n" : "") + "<image"
                        + (imageCounter) + ">" + "\n";
                isFirst = false;
            }
            contentEdit.getText().replace(contentEdit.getSelectionStart(),
                    contentEdit.getSelectionEnd(), name);
            imageAdapter.add(imageCounter);
        }
        imageAdapter.notifyDataSetChanged();
        updateImageGrid();
    }

    // Sets the grid width to (dimen ci + 20) × picture count and the column count to the picture
    // count, so all cells sit in one row inside the horizontal scroll. Example: ci of 100 px and 3
    // pictures give 360 px and 3 columns. With no pictures the hint is shown instead. The strip is
    // reset to wrap its content until a pre-draw listener caps it again. This does nothing once
    // onDismiss has cleared imageGrid.
    private void updateImageGrid() {
        if (imageGrid != null) {
            ViewGroup.LayoutParams param = imageGrid.getLayoutParams();
            param.width = (int) ((getResources().getDimension(R.dimen.ci) + 20.0F) * imageAdapter.getCount());
            imageGrid.setLayoutParams(param);
            imageGrid.setNumColumns(imageAdapter.getCount());
            if (imageAdapter.getCount() == 0) {
                emptyImageHint.setVisibility(View.VISIBLE);
                imageGridContainer.setVisibility(View.GONE);
            } else {
                emptyImageHint.setVisibility(View.GONE);
                imageGridContainer.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams params1 = imageScrollView.getLayoutParams();
            params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageScrollView.setLayoutParams(params1);
            // Setting the adapter again makes the grid rebuild every cell from the current
            // imageIds.
            imageGrid.setAdapter(imageAdapter);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (loading) {
            return true;
        }
        switch (v.getId()) {
            case R.id.h1:
            case R.id.so:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    expressionPanel.setVisibility(View.GONE);
                    publishHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            KeyboardUtils.showKeyboard(context, v);

                        }
                    }, 200);
                }
                return false;
            default:
                hideInput();
                return false;
        }
    }

    @Override
    protected void onHeaderTouch() {
        hideInput();
    }

    @Override
    protected void hideInput() {
        if (expressionPanel.getVisibility() == View.GONE) {
            KeyboardUtils.hideKeyboard(context, focusedEditId == R.id.h1 ? contentEdit
                    : titleEdit);
        } else {
            expressionPanel.setVisibility(View.GONE);
        }
        publishHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateToggleIcon();
            }
        }, 200);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (expressionPanel.getVisibility() == View.VISIBLE) {
                hideInput();
                return true;
            } else {
                if (loading) {
                    return true;
                }
                onClickBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Returns true when the content contains "<imageN>" for any key N in the map; an empty map or
    // empty content gives false. Example: keys {1, 3} with "x<image3>" give true, while "<image2>"
    // alone gives false.
    private boolean hasImageTags(String content, Map map) {
        if (map == null || map.size() == 0) {
            return false;
        }
        if (!TextUtils.isEmpty(content)) {
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                int index = (Integer) iterator.next();
                if (content.contains("<image" + index + ">")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onRightClick() {
        if (loading) {
            return;
        }
        expressionPanel.setVisibility(View.GONE);
        expandIcon.setImageResource(R.drawable.ed);
        if (!rightButton.isEnabled()) {
            return;
        }
        if (!AccountStore.isLoggedIn(context)) {
            DanmuViewManager.showLoginDialog();
            return;
        }
        String contentString = contentEdit.getText().toString().trim();
        final int wordingLength = StringUtils.getWordingLength(contentString);
        CharSequence title = EmojiUtils.parseEmoji(context, titleEdit.getText()
                .toString().trim());
        String titleToSubmit = EmojiUtils2.toPlainText(title, context);
        CharSequence content = EmojiUtils.parseEmoji(context, contentString);
        String contentToSubmit = EmojiUtils2.toPlainText(content, context);
        if (TextUtils.isEmpty(titleToSubmit.trim())) {
            enqueueInfo(getResources().getString(R.string.jg));
            return;
        }
        boolean allInOne = hasImageTags(contentString, imagePaths);
        final int visibleWordingLength = StringUtils.getVisibleWordingLength(contentString);
        final int avatarCount = StringUtils.getAvatarCount(contentString);
        Logger.debug("onClickRightText", "wordingLength: " + wordingLength);
        Logger.debug("onClickRightText", "" + visibleWordingLength
                + avatarCount);
        // Without a cover or image, the content must have enough real text
        if (!hasCover && !allInOne) {
            // Rejects with message ja when the length is below 30, or when the length minus
            // padding equals four times (avatar count + visible length). Example: length 40,
            // padding 0, 2 avatars and 8 visible gives 40 == (2 + 8) × 4, so the post is rejected.
            if (wordingLength < 30
                    || wordingLength
                    - StringUtils.getPaddingLength(contentString) == (avatarCount + visibleWordingLength) * 4) {
                enqueueInfo(getResources().getString(R.string.ja));
                return;
            }

        }

        String formated = ContentFormatter.format(contentToSubmit);
        // The button stays disabled and loading is shown until publishHandler, or the null-images
        // runnable, re-enables it.
        rightButton.setEnabled(false);
        showLoading();
        // Pictures whose tags are missing from the formatted body are removed from the map and the
        // grid now, so only referenced pictures are uploaded. Example: map keys {1, 2} with a body
        // containing only "<image1>" drops picture 2.
        Iterator iterator = imagePaths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!formated.contains("<image" + entry.getKey() + ">")) {
                iterator.remove();

                imageAdapter.removeImageId(((Integer) entry.getKey()));
                imageAdapter.notifyDataSetChanged();
                updateImageGrid();
            }
        }
        contentText = titleToSubmit;
        contentWithImageTags = formated;
        submitPost();
    }

    // With a positive forum id, the upload starts at once. Otherwise it first fetches the speed
    // info, stores it on the service and takes its forum id, then starts. A cancelled fetch sends
    // 2002 and a failed fetch sends 2003 to the handler. In share mode the share is reported only
    // while the share flag is not 1.
    private void submitPost() {
        if (postId <= 0) {
            ForumRequester.fetchSpeedInfo(DanMuKuService.gamePkgName, DanMuKuService.gameAppName, new ResultCallback() {
                @Override
                public void onSuccess(int code, Object data) {
                    DanMuKuService.instance.speedInfo = (ForumMessage.SpeedInfo) data;
                    postId = DanMuKuService.instance.speedInfo.getForumId();
                    startPublishThread();
                    if (isShareMode && DanMuKuService.instance.speedInfo.getShareFlag() != 1) {
                        requestSpeedInfo(postId);
                    }
                }

                @Override
                public void onCancel() {
                    publishHandler.sendEmptyMessage(2002);
                }

                @Override
                public void onFailure(int code, Object result) {
                    publishHandler.sendEmptyMessage(2003);
                }

            });
        } else {
            startPublishThread();
            if (isShareMode) {

                if (DanMuKuService.instance.speedInfo.getShareFlag() != 1) {
                    requestSpeedInfo(postId);
                }

            }

        }
    }

    // Reports the share with an empty int array. On success it rebuilds the service's speed info
    // with share flag 1, so later shares skip the report; cancel and failure change nothing.
    private void requestSpeedInfo(int postId) {
        ForumRequester.reportShare(new ResultCallback() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailure(int code, Object result) {

            }

            @Override
            public void onSuccess(int code, Object data) {
                ForumMessage.SpeedInfo info = ForumMessage.SpeedInfo
                        .newBuilder(DanMuKuService.instance.speedInfo).setShareFlag(1).build();
                DanMuKuService.instance.speedInfo = info;
            }

        }, new int[]{});

    }

    // Runs on a new thread, since prepareImageUploads decodes and writes bitmaps. The request is a
    // Modify carrying the post's id in edit mode, otherwise New with 0. The cover is sent only
    // when editing a post that has one and it was not removed.
    private void startPublishThread() {
        new Thread() {
            @Override
            public void run() {
                final ForumProto.AvatarPayload[] images = prepareImageUploads();
                // Kept here, as leaving the page sets the field to null while the request runs.
                final File[] imageFiles = tempImageFiles;
                // A null payload array means a picture could not be prepared: the UI thread shows
                // message jb and re-enables the button.
                if (images == null) {
                    publishHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            enqueueInfo(context.getResources()
                                    .getString(R.string.jb));
                            rightButton.setEnabled(true);
                            hideLoading();
                        }
                    });
                    return;
                }
                ForumRequester.requestPostEdit(
                        isEditMode ? ForumMessage.EditType.XXBBSEditType_Modify
                                : ForumMessage.EditType.XXBBSEditType_New,
                        postId,
                        isEditMode ? actionParams.post.getPostId() : 0,
                        contentText,
                        contentWithImageTags,
                        images,
                        isEditMode && actionParams.post.hasCover() && hasCover ? actionParams.post
                                .getCover() : null, null, new ResultCallback() {
                            @Override
                            public void onSuccess(int code, Object data) {
                                // Code 0 or 1002 becomes 2001 carrying the result. Any other code
                                // is forwarded unchanged as the message code, so it reaches the
                                // matching handler case or its default.
                                for (File file : imageFiles) {
                                    BitmapSaver.delete(file);
                                }
                                Message message = publishHandler.obtainMessage();
                                if (code == 0 || code == 1002) {
                                    message.what = 2001;
                                    message.obj = data;
                                    publishHandler.sendMessage(message);
                                } else {
                                    publishHandler.sendEmptyMessage(code);
                                }
                            }

                            @Override
                            public void onCancel() {
                                for (File file : imageFiles) {
                                    BitmapSaver.delete(file);
                                }
                                Logger.debug("ForumPublishPostView", "onNetException");
                                publishHandler.sendEmptyMessage(2002);
                            }

                            @Override
                            public void onFailure(int code, Object result) {
                                for (File file : imageFiles) {
                                    BitmapSaver.delete(file);
                                }
                                // Failure code 1002 becomes 2004, which opens the session dialog;
                                // any other failure becomes 2003.
                                if (code == 1002) {
                                    publishHandler.sendEmptyMessage(2004);
                                } else {
                                    publishHandler.sendEmptyMessage(2003);
                                }
                                Logger.debug("ForumPublishPostView", "onFailure");
                            }
                        }, isEditMode ? actionParams.post
                                : null);
            }
        }.start();
    }

    // Builds one payload per map entry, in map order. An http value becomes a url payload with its
    // id. A local path is decoded, watermarked if it is the shared picture, saved as tmp<i>.jpg in
    // the external cache dir and wrapped as a file request with its width and height. Returns null
    // when decoding, watermarking or saving throws, and also when building a request throws.
    // Example: {1: an http url, 2: a local path} gives images[0] as a url payload and images[1] as
    // a request for tmp1.jpg.
    private ForumProto.AvatarPayload[] prepareImageUploads() {
        ForumProto.AvatarPayload[] images = new ForumProto.AvatarPayload[imagePaths.size()];
        tempImageFiles = new File[imagePaths.size()];
        int i = 0;
        for (Map.Entry<Integer, String> integerStringEntry : (Set<Map.Entry<Integer, String>>) imagePaths
                .entrySet()) {
            if (integerStringEntry.getValue().startsWith("http")) {
                // A picture the edited post already has stays on the server: it is named by its url.
                images[i++] = ForumProto.AvatarPayload.newBuilder().setId(integerStringEntry.getKey())
                        .setUrl(integerStringEntry.getValue()).build();
                continue;
            }
            tempImageFiles[i] = new File(context.getExternalCacheDir(),
                    "tmp" + i + ".jpg");
            Logger.debug("ForumPublishPostView",
                    tempImageFiles[i].getPath());
            Bitmap bitmap;
            try {
                bitmap = BitmapProcessor.getInstance().decodeFile(context, new File(integerStringEntry.getValue()));
                if (isShareMode
                        && integerStringEntry.getValue().equals(sharedImagePath)) {
                    bitmap = ImageWatermark.addWatermark(context, bitmap, getResString(R.string.pn));
                }
                BitmapSaver.save(bitmap, tempImageFiles[i]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                images[i] = UploadRequestFactory.buildFileRequest(
                        integerStringEntry.getKey(), tempImageFiles[i],
                        bitmap.getWidth(), bitmap.getHeight());
                // The bitmap is recycled once its size has been read; the upload uses the saved
                // file.
                bitmap.recycle();
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                images = null;
                bitmap.recycle();
                break;
            }
        }
        return images;
    }

    private void updateToggleIcon() {
        // Icon ed when the emoji panel is hidden and ee when it is shown.
        if (expressionPanel.getVisibility() == View.GONE) {
            expandIcon.setImageResource(R.drawable.ed);
        } else {
            expandIcon.setImageResource(R.drawable.ee);
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler publishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, success or error, ends loading and re-enables the button first.
            hideLoading();
            rightButton.setEnabled(true);
            switch (msg.what) {
                case 1002:
                case 2001:
                    // In edit mode it dispatches 1016 with the result and pops two views; in share
                    // mode it goes back to view 1000; for a new post it dispatches 1017 and pops
                    // one. Share mode then shows toast kk, and the other modes dispatch 1014 with
                    // the je string.
                    if (isEditMode) {
                        ActionDispatcher.getInstance().dispatch(1016, msg.obj);
                        DanmuViewManager.popView();
                        DanmuViewManager.popView();
                    } else if (isShareMode) {
                        DanmuViewManager.backToView(1000);
                    } else {
                        ActionDispatcher.getInstance().dispatch(1017, msg.obj);
                        DanmuViewManager.popView();
                    }
                    if (isShareMode) {
                        showToast(getResString(R.string.kk));
                    } else {
                        ActionDispatcher.getInstance().dispatch(1014, getResString(R.string.je));
                    }
                    break;
                case 1003:
                    enqueueInfo(context.getResources().getString(R.string.jc));
                    break;
                case 1006:
                    enqueueInfo(getResString(R.string.ep));
                    break;
                case 1018:
                    enqueueErrorRes(R.string.g4);
                    break;
                case 1999:
                    enqueueInfo("unknow error : " + msg.what);
                    break;
                case 2002:
                    enqueueInfo(getResString(R.string.eg));
                    break;
                case 2003:
                    if (isShareMode) {
                        enqueueInfo(getResString(R.string.kj));
                    } else {
                        enqueueInfo(getResString(R.string.jd));
                    }
                    break;
                case 2004:
                    DanmuViewManager.showSessionDialog();
                    break;
                // Codes not listed, including any unexpected server code forwarded from onSuccess,
                // show error b8.
                default:
                    enqueueErrorRes(R.string.b8);
                    break;
            }
        }

    };

    @Override
    protected void onClickBack() {
        if (loading) {
            return;
        }
        if (contentEdit.getText().toString().trim().equals("")
                && titleEdit.getText().toString().trim().equals("")) {
            DanmuViewManager.popView();
        } else {
            String backHintContent = getResString(R.string.gs);
            String confirmText = getResString(R.string.as);
            String cancelText = getResString(R.string.pc);
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            View.OnClickListener confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DanmuViewManager.popView();
                }
            };
            DanmuViewManager.showDialog("", backHintContent,
                    confirmText, cancelText, cancelListener,
                    confirmListener, false, false, false);
        }
    }

    // Child views of one grid cell, stored as the cell's tag when it is inflated so recycled cells
    // skip the lookups.
    class ImageViewHolder {
        public ImageView thumbnail;
        public ImageView deleteButton;
        public TextView indexLabel;
    }

    // getCount comes from imagePaths, while each cell's number comes from imageIds at its position
    // and is looked up in imagePaths. add and removeImageId change only imageIds, so callers must
    // change the map alongside. getItem and getItemId simply return the position.
    class PostImageAdapter extends BaseAdapter {

        LayoutInflater inflater;
        // Counts consecutive layout passes on position 0 to skip rebinding recycled views
        private int clickCount = 0;

        public PostImageAdapter(List ids, Context context) {
            imageIds = ids;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        public void add(Integer i) {
            imageIds.add(i);
        }

        public void removeImageId(Integer i) {
            imageIds.remove(i);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Trace: calls for positions 0, 0, 0 with a convertView give counts 1, 2, 3, and the
            // second and third return the view unchanged. A call for any other position resets the
            // count to 0.
            if (position == 0)
                clickCount++;
            else {
                clickCount = 0;
            }
            if (clickCount > 1 && convertView != null) {
                return convertView;
            }
            ImageViewHolder holder = null;
            if (convertView == null) {
                holder = new ImageViewHolder();
                convertView = inflater.inflate(R.layout.bj, null);
                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.k1);
                holder.deleteButton = (ImageView) convertView
                        .findViewById(R.id.k3);
                holder.indexLabel = (TextView) convertView
                        .findViewById(R.id.k2);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            holder.indexLabel.setVisibility(View.VISIBLE);
            String imgPath = (String) imagePaths.get(imageIds.get(position));
            holder.indexLabel.setText("" + imageIds.get(position));
            // The default picture is shown until the async load finishes, so a recycled cell does
            // not show its previous picture; a failed load shows drawable eu.
            holder.thumbnail.setImageDrawable(defaultImage);

            imageLoader.load(imgPath, holder.thumbnail,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Drawable drawable, ImageView v, String url) {
                            if (drawable != null) {
                                v.setImageDrawable(drawable);

                            } else {
                                v.setImageDrawable(context.getResources()
                                        .getDrawable(R.drawable.eu));

                            }
                        }
                    });

            Logger.debug("ForumPublishPostView", "getView" + position);
            // The delete button opens view 1204 with all paths and numbers in map order and the
            // cell position as index. It is ignored while loading. The listener is replaced on
            // each bind so the position matches the current cell.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!loading) {
                        hideInput();
                        DialogHelper.PicSendParams params = new DialogHelper.PicSendParams();
                        ArrayList urls = new ArrayList();
                        ArrayList ids = new ArrayList();
                        for (Map.Entry<Integer, String> entry : (Set<Map.Entry<Integer, String>>) imagePaths
                                .entrySet()) {
                            urls.add(entry.getValue());
                            ids.add(entry.getKey());
                        }
                        params.urls = urls;
                        params.pictures = ids;
                        params.index = position;
                        DanmuViewManager.showView(1204, params);
                    }
                }
            });
            return convertView;
        }

    }
}
