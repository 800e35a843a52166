/*
 * Shows a list of image URIs one at a time in a full-size ImageView, with a white "n/size" counter
 * centred at the top. Pages turn through setNext, either on a tap while enabled or every three
 * seconds once auto play is on. Every turn, new list, new index or new listener goes through
 * showPage, which updates the image, the counter and the listener together.
 */
package com.selsalio.autoapp.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of images one page at a time, with a "n/size" indicator.
 */
public class BannerViewPager extends FrameLayout {
    private static final long AUTO_PLAY_DELAY = 3000;

    private final ImageView imageView;
    private final TextView tipsView;
    private List<String> imageUrls = new ArrayList<>();
    private int index;
    private boolean enable = true;
    private OnPageListener onPageListener;
    /**
     * Reposts itself after each turn, so once started it keeps paging until setAutoPlay(false)
     * removes it.
     */
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            setNext();
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tipsView = new TextView(context);
        tipsView.setTextColor(Color.WHITE);
        addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
        showPage();
    }

    public void setAutoPlay(boolean autoPlay) {
        // Removing first keeps repeated setAutoPlay(true) calls from stacking several loops that
        // would turn pages faster than every three seconds.
        removeCallbacks(this.autoPlay);
        if (autoPlay) postDelayed(this.autoPlay, AUTO_PLAY_DELAY);
    }

    public void setIndex(int index) {
        this.index = index;
        showPage();
    }

    public void setGoneTipsView(boolean gone) {
        tipsView.setVisibility(gone ? GONE : VISIBLE);
    }

    /** Whether a tap on the pager turns the page. */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
        showPage();
    }

    public void setNext() {
        if (imageUrls.isEmpty()) return;
        // Wraps to the first page: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
        index = (index + 1) % imageUrls.size();
        showPage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enable && event.getAction() == MotionEvent.ACTION_UP) setNext();
        // Returning false on the down event means the later up event of that gesture is not
        // delivered here, so taps turn pages only while enabled.
        return enable;
    }

    private void showPage() {
        // With no images nothing changes, not even the counter or the listener.
        if (imageUrls.isEmpty()) return;
        imageView.setImageURI(Uri.parse(imageUrls.get(index)));
        tipsView.setText((index + 1) + "/" + imageUrls.size());
        if (onPageListener != null) onPageListener.onPage(index + 1, imageUrls.size());
    }

    public interface OnPageListener {
        void onPage(int position, int size);
    }
}
