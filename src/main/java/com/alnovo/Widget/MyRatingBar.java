/*
 * Shows a five-star rating inflated from a layout; setScore stores the raw float for getScore and
 * paints full, half and empty star backgrounds from it.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xmodlite.R;

public class MyRatingBar extends LinearLayout {

    // 星星
    private ImageView[] stars;

    // 评分
    private float score;

    public MyRatingBar(Context context) {
        super(context);

        // Allocated before inflating so getWidgets can fill slots 0 to 4.
        stars = new ImageView[5];

        LayoutInflater.from(context).inflate(R.layout.ck, this);

        getWidgets();
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        stars = new ImageView[5];

        LayoutInflater.from(context).inflate(R.layout.ck, this);

        getWidgets();
    }

    private void getWidgets() {
        stars[0] = (ImageView)findViewById(R.id.o_);
        stars[1] = (ImageView)findViewById(R.id.oa);
        stars[2] = (ImageView)findViewById(R.id.ob);
        stars[3] = (ImageView)findViewById(R.id.oc);
        stars[4] = (ImageView)findViewById(R.id.od);
    }

    public float getScore() {
        return score;
    }

    /**
     * Example: 3.4 gives int_score 3, stars 0 to 2 full, star 3 half (0.4 ≥ 0.1) and star 4 empty.
     * A score of 6 fails the 1 to 5 check and the int_score < 5 check, so all five stars end up
     * empty. A score of 0.5 gives a single half star, and -0.5 truncates to 0 and shows all empty.
     */
    public void setScore(float score) {
        this.score = score;

        int int_score = (int)this.score;
        int i = 0;

        if (int_score >= 1 && int_score <= 5) {
            // 首先，将整数分数对应个数的星星设置为满星
            for (i = 0; i < int_score; i++) {
                stars[i].setBackgroundResource(R.drawable.e0);
            }
        }

        // 再将后面一个星星根据分数设置为半星或空星
        if (int_score < 5) {
            // Any fraction of at least 0.1 shows a half star, so 2.9 shows two full stars and one
            // half, while 3.05 shows three full and two empty.
            if (this.score - int_score >= 0.1) {
                stars[i].setBackgroundResource(R.drawable.e1);
                i++;
            }
        }

        for (; i < 5; i++) {
            stars[i].setBackgroundResource(R.drawable.dz);
        }
    }

}
