/*
 * An expression picker that shows pages of grid cells in a ViewPager, with one dot per page, in
 * emoji mode (1) or sticker mode (2). The two tabs set the mode and rebuild the pages. Emoji mode
 * builds many pages with delete cells, while sticker mode builds a single page without dots. In
 * emoji mode a tap inserts emoji text or deletes before the cursor in the attached EditText; in
 * sticker mode it passes an index to the listener. No tap does anything until setInputText has
 * been called, in either mode.
 */
package com.alnoVo.DanMuKu.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xmodlite.R;
import com.alnoVo.adapter.GuidePagerAdapter;
import com.garrofen.utils.EmojiUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ExpressionView extends LinearLayout {
    private Context context;
    private ViewPager viewPager;
    /**
     * A raw list of emoji name strings, with "icon_emoji_delete" markers inserted by
     * buildPagesAndDots; grid positions index straight into it.
     */
    private List emojiList;
    private EditText inputText;
    private OnSelectExpressionListener selectListener;
    private boolean deleteVisible = false;

    private RelativeLayout dotContainer;
    private ImageButton emojiTab;
    private ImageButton stickerTab;

    /**
     * Read by createGridPage to pick the adapter and by each page's click handler to pick the
     * action.
     */
    private int mode = 1;  // 1-emoji, 2-sticker

    public ExpressionView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.dz, this);

        init();
    }

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.dz, this);

        init();
    }

    private void init() {
        dotContainer = (RelativeLayout) findViewById(R.id.ua);
        viewPager = (ViewPager) findViewById(R.id.u_);
        emojiList = EmojiUtils.getEmojis(context);

        emojiTab = (ImageButton) findViewById(R.id.uc);
        emojiTab.setOnClickListener(tabClickListener);
        stickerTab = (ImageButton) findViewById(R.id.ud);
        stickerTab.setOnClickListener(tabClickListener);
        // The emoji tab starts highlighted to match the initial mode 1 built below.
        emojiTab.setBackgroundColor(getResources().getColor(R.color.al));

        setDeleteVisible(deleteVisible);
        buildPagesAndDots();
    }

    /**
     * Shows or hides the view with id ub.
     */
    public void setDeleteVisible(boolean b) {
        deleteVisible = b;

        if (deleteVisible) {
            findViewById(R.id.ub).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.ub).setVisibility(GONE);
        }
    }

    /**
     * Sticker layout: a single page of 6 columns and 1*6*2 = 12 cells, with no dots added after
     * the container is cleared.
     */
    private void populatePages() {
        List<View> pageViews = new ArrayList<View>();
        int pageNum = 1;
        int gridCols = 6;
        int gridItems = pageNum * gridCols * 2;
        for (int i = 0; i < pageNum; i++) {
            pageViews.add(createGridPage(i, gridCols, gridItems));
        }

        dotContainer.removeAllViews();

        int paddingLen = dpToPx(getContext(), 8);
        int marginLen = dpToPx(getContext(), 2);

        viewPager.setAdapter(new GuidePagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    private void buildPagesAndDots() {
        DisplayMetrics metric = getResources().getDisplayMetrics();

        int portColumns = 7;
        int width = metric.widthPixels;
        // Columns come from width / 22, capped at 10: a 1080 px screen gives 49, so 10, and a 200
        // px screen gives 9.
        if (width / 22 > 10) {
            portColumns = 10;
        } else {
            portColumns = width / 22;
        }
        // Rows are 3 whenever density*180/22 exceeds 3, that is density above about 0.37; at
        // density 2 it is 16.4, so 3 rows, and 10 columns make 30 cells per page.
        float height = metric.density * 180;
        float height_1 = height / 22;
        int portLines;
        if (height_1 > 3) {
            portLines = 3;
        } else {
            portLines = 7;
        }
        int itemNum = portColumns * portLines;

        // With 82 taken as the entry count, addNum is the number of delete cells,
        // ceil(82/itemNum), and pageNum is ceil((82+addNum)/itemNum); for 30 cells that gives 3
        // and ceil(85/30) = 3.
        int addNum = 82 % itemNum == 0 ? 82 / itemNum : 82 / itemNum + 1;
        int pageNum = (82 + addNum) % itemNum == 0 ? (82 + addNum) / itemNum : (82 + addNum) / itemNum + 1;

        emojiList = EmojiUtils.getEmojis(context);
        // Each page except the last gets a delete marker in its last cell at index
        // (i+1)*itemNum-1, such as 29 and then 59. Each insert moves later entries along, so every
        // full page holds itemNum-1 emojis and a marker. The last page's marker is appended at the
        // end.
        for (int i = 0; i < pageNum; i++) {
            if (i + 1 < pageNum)
                emojiList.add((i + 1) * itemNum - 1, "icon_emoji_delete");
            else
                emojiList.add("icon_emoji_delete");
        }

        List<View> pageViews = new ArrayList<View>();
        for (int i = 0; i < pageNum; i++) {
            pageViews.add(createGridPage(i, portColumns, itemNum));
        }

        dotContainer.removeAllViews();

        int paddingLen = dpToPx(getContext(), 8);
        int marginLen = dpToPx(getContext(), 2);

        for (int i = 0; i < pageNum; i++) {
            ImageView dot = new ImageView(context);
            // Dot ids start at 1, so dot i can be placed to the right of, and top-aligned with,
            // the dot whose id is i.
            dot.setId(i + 1);
            dot.setAdjustViewBounds(true);
            dot.setMaxHeight(1);
            dot.setMaxWidth(1);
            // The first dot starts as the selected drawable da, matching page 0.
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.da);
            } else {
                dot.setBackgroundResource(R.drawable.d_);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(paddingLen, paddingLen);
            lp.leftMargin = marginLen;
            lp.rightMargin = marginLen;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            if (i != 0) {
                lp.addRule(RelativeLayout.ALIGN_TOP, i);
                lp.addRule(RelativeLayout.RIGHT_OF, i);
            }
            dotContainer.addView(dot, lp);
        }

        viewPager.setAdapter(new GuidePagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * page and pageSize map a cell's position in this grid to a list index: page 1, size 30,
     * position 4 gives 34.
     */
    private View createGridPage(final int page, int pagerColumns, final int pageSize) {
        LayoutInflater lm = LayoutInflater.from(this.context);
        View pageView = lm.inflate(R.layout.e0, null);
        GridView grid = (GridView) pageView.findViewById(R.id.ue);
        grid.setNumColumns(pagerColumns);

        if (mode == 1)
            grid.setAdapter(new EmojiAdapter(page, pageSize, emojiList, lm));

        if (mode == 2)
            grid.setAdapter(new IconGridAdapter(page, pageSize, context));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Without an attached EditText every tap is ignored, sticker taps included.
                if (inputText == null) {
                    return;
                }

                int curPos = position + page * pageSize;

                if (mode == 1) {
                    if (!emojiList.get(curPos).equals("icon_emoji_delete")) {
                        inputText.getEditableText().insert(inputText.getSelectionStart(), EmojiUtils.getEmojiText(context, (String) emojiList.get(curPos)));
                    } else {
                        try {
                            // Deletes the character before the cursor. When that character is ']',
                            // it deletes back to the nearest '[', and includes the '['.
                            int end = inputText.getSelectionStart();
                            int begin = end - 1;
                            boolean bracketFound = false;
                            if (end != 0) {
                                StringBuilder str = new StringBuilder();

                                if (inputText.getText().charAt(end - 1) == ']') {
                                    for (int i = end; i > 0; i--) {
                                        str.insert(0, inputText.getText().charAt(i - 1));
                                        if (inputText.getText().charAt(i - 1) == '[') {
                                            begin = i;
                                            bracketFound = true;
                                            break;
                                        }
                                    }
                                }

                                // For "ab[smile]" with the cursor at 9, the loop stops at i = 3,
                                // where the character at index 2 is '[', and delete(2, 9) removes
                                // "[smile]". If no '[' is found, only the one character is
                                // removed. At cursor 0 nothing happens, and any exception is
                                // swallowed.
                                if (bracketFound) {
                                    inputText.getEditableText().delete(begin - 1, end);
                                } else {
                                    inputText.getEditableText().delete(begin, end);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (selectListener != null) {
                        // Sticker mode passes the result of EmojiUtils.getStickerIndex(0, curPos)
                        // to the listener instead of editing the text.
                        int code = EmojiUtils.getStickerIndex(0, curPos);
                        selectListener.onExpressionSelected(code);
                    }
                }
            }
        });
        return pageView;
    }

    public void setInputText(EditText text) {
        inputText = text;
    }

    public void setOnSelectExpressionListener(OnSelectExpressionListener listener) {
        selectListener = listener;
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, plus 0.5, which gives 6.
     */
    private static int dpToPx(Context context, float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = value * metrics.density;
        return (int) (px + 0.5f);
    }

    public interface OnSelectExpressionListener {
        public void onExpressionSelected(int index);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastPos = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Every dot is reset to d_ and then the selected one is set to da; this relies on
            // child order matching page order.
            for (int i = 0; i < dotContainer.getChildCount(); i++) {
                dotContainer.getChildAt(i).setBackgroundResource(R.drawable.d_);
            }
            dotContainer.getChildAt(pos).setBackgroundResource(R.drawable.da);
            lastPos = pos;
        }
    };

    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.uc:
                    mode = 1;

                    stickerTab.setBackgroundColor(getResources().getColor(R.color.ck));
                    emojiTab.setBackgroundColor(getResources().getColor(R.color.al));
                    // Both tabs clear the dots and pager children, then rebuild for the new mode:
                    // emoji mode gets the full paged grid with dots, and sticker mode gets the
                    // single page.
                    dotContainer.removeAllViews();
                    viewPager.removeAllViews();
                    buildPagesAndDots();
                    break;
                case R.id.ud:
                    mode = 2;

                    emojiTab.setBackgroundColor(getResources().getColor(R.color.ck));
                    stickerTab.setBackgroundColor(getResources().getColor(R.color.al));
                    dotContainer.removeAllViews();
                    viewPager.removeAllViews();

                    emojiList = EmojiUtils.getEmojis(context);
                    populatePages();
                    break;
            }
        }
    };
}
