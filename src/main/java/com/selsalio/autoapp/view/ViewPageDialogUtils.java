/*
 * Shows a full-screen overlay window of in-game tip images as a paged banner, and remembers for
 * each package-and-selector pair whether the user ticked its checkbox. showWindowGuideView loads
 * the saved tick map from SharedPref, clearing it when the cached tips version differs from
 * ModuleManager.mTipsVersion. It then decides whether to show, inflates and wires the layout, adds
 * it through the WindowManager and installs a layout listener. The single shared instance keeps
 * the window manager, current view and tick map in fields that the click handlers, the checkbox
 * callback and removeWindowView read later.
 */
package com.selsalio.autoapp.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsalio.autoapp.R;
import com.selsalio.autoapp.module.ModuleManager;
import com.selsalio.autoapp.utils.log.RemoteLogManager;
import com.uniapp.lib.utils.cache.SharedPref;

import java.util.HashMap;
import java.util.Map;

public class ViewPageDialogUtils {
    private static final String TAG = "ViewPageDialogUtils";
    private static final String CURRENT_LOGIN_PSW = "current_login_psw";
    private static final String IN_GAME_SELECTOR_MAP_KEY = "IN_GAME_SELECTOR_MAP_KEY";
    private static final String GUIDE_GAME_TIPS_NO_SHOW_KEY = "GUIDE_GAME_TIPS_SHOW_KEY";
    private static final String GUIDE_GAME_TIPS_CHECKBOX_SELECT_KEY = "GUIDE_GAME_TIPS_CHECKBOX_SELECT_KEY_1";

    private static final String TIPS_VERSION_KEY = "tipsVersion";

    private WindowManager mWindowManager = null;
    private View view;
    private static ViewPageDialogUtils mInstance;

    /**
     * Maps "pkg_selector" keys to the checkbox state; it is null until the first
     * showWindowGuideView call, reloaded from SharedPref on every call, and written back as JSON
     * on every checkbox change.
     */
    private Map<String, Boolean> gamePkgSelectorMap = null;

    /**
     * Rewrites the whole map as JSON under IN_GAME_SELECTOR_MAP_KEY, so the next
     * showWindowGuideView call sees this tick; it relies on gamePkgSelectorMap having been loaded
     * by that method first.
     */
    private void saveGameCheckState(ImageView gameTipCheckImage, String  gamePkgSelector, Context context, CompoundButton buttonView, boolean isChecked) {
        gameTipCheckImage.setImageResource(isChecked ? R.drawable.icon_check_yes : R.drawable.icon_check_no);
        gamePkgSelectorMap.put(gamePkgSelector, isChecked);
        SharedPref.getInstance(context).putString(IN_GAME_SELECTOR_MAP_KEY,
                new Gson().toJson(gamePkgSelectorMap));
    }

    /**
     * Only the portrait case acts, by removing the window; landscape leaves it as it is, and
     * nothing happens before a window has been set up.
     */
    private void adjustFloatWindow(boolean isLandscape) {
        if(mWindowManager == null || view == null) return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        if(!isLandscape){//竖屏
            removeWindowView();
        }
    }

    /**
     * The label reads "我知道了" only when the page listener saw the last page, so a click there
     * removes the window and a click on any other page advances the banner. The check compares the
     * shown text, so both literals must stay identical.
     */
    private void onTipsClick(TextView tv_tips, BannerViewPager mBanner, View view) {
        if(tv_tips.getText().equals("我知道了")){
            if(this.view.getParent() != null){
                mWindowManager.removeView(this.view);
            }
        }else {
            mBanner.setNext();
        }
    }

    /**
     * The argument is the close button; it is the overlay in this.view that gets removed, and only
     * while it is still attached.
     */
    private void onCloseClick(View view) {
        if(this.view.getParent() != null){
            mWindowManager.removeView(this.view);
        }
    }

    /**
     * Creates the instance on the first call; later calls share the same object and its fields.
     */
    public static ViewPageDialogUtils getInstance(){
        if(mInstance != null) return mInstance;
        mInstance = new ViewPageDialogUtils();
        return  mInstance;
    }

    /**
     * Ties the layout listener to the current view and drops it when that view detaches, so a
     * removed overlay stops reacting to layout passes.
     */
    private void setupGlobalLayoutListener() {
        // 使用 ViewTreeObserver.OnGlobalLayoutListener() 来监听屏幕尺寸变化
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starting at 0 means the first layout pass always crosses the threshold; in portrait,
            // for example at 1080x2340, isLandscape is false and adjustFloatWindow removes the
            // window.
            private int lastWidth = 0;
            private int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if(mWindowManager == null) return;
                Display display = mWindowManager.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                // Both sides must change by more than 50 px: a rotation from 1080x2340 to
                // 2340x1080 changes each by 1260 and triggers, while a change in height alone does
                // not.
                if (Math.abs(width - lastWidth) > 50 && Math.abs(height - lastHeight) > 50) {
                    boolean isLandscape = width > height;
                    adjustFloatWindow(isLandscape);
                    lastWidth = width;
                    lastHeight = height;
                }
            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                // removeOnGlobalLayoutListener exists from API 16 on; older releases only have the
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                }
            }
        });
    }

    /**
     * 是否显示游戏浮窗
     */
    public boolean isShowGameGuideView(){
        // True when ModuleManager.ingameTips holds at least one entry, the same test that
        // showWindowGuideView uses to suppress the overlay.
        return ModuleManager.ingameTips != null && ModuleManager.ingameTips.size() != 0;
    }

    public void removeWindowView(){
        // Removes the view only while it is attached, so repeated calls after a close do nothing.
        if(mWindowManager != null && this.view.getParent() != null){
            mWindowManager.removeView(this.view);
        }
    }


     public void showWindowGuideView(Context context, boolean isUserClick, String pkg, String selector) {
         String tipsVersion = ModuleManager.mTipsVersion;
         String tipsVersionCache = SharedPref.getInstance(context).getString(TIPS_VERSION_KEY,"");
         // Saved ticks are dropped only when a version was cached before and it differs; an empty
         // cache, as on the first run, keeps the map, and the current version is stored right
         // after.
         if(!TextUtils.isEmpty(tipsVersionCache) && !tipsVersion.equals(tipsVersionCache)){
             SharedPref.getInstance(context).remove(IN_GAME_SELECTOR_MAP_KEY);
         }
         SharedPref.getInstance(context).putString(TIPS_VERSION_KEY, tipsVersion);
         String gamePkgSelectorMapKeyCache = SharedPref.getInstance(context).getString(IN_GAME_SELECTOR_MAP_KEY, "");
         if (TextUtils.isEmpty(gamePkgSelectorMapKeyCache)) {
             this.gamePkgSelectorMap = new HashMap<>();
         } else {
             gamePkgSelectorMap = new Gson().fromJson(gamePkgSelectorMapKeyCache, new TypeToken<HashMap<String, Boolean>>(){}.getType());
         }
         String gamePkgSelectorKey = pkg+"_"+selector;
         int checkStatus = 0;
         boolean isShowGameTipsNoShow = false;
         // Example: with a saved map {"com.x_a": true}, pkg "com.x" and selector "a", the key is
         // found and true, so checkStatus becomes 1 and the overlay stays hidden unless the user
         // asked for it; a missing or false entry shows it unticked.
         if(!gamePkgSelectorMap.containsKey(gamePkgSelectorKey) || !Boolean.TRUE.equals(gamePkgSelectorMap.get(gamePkgSelectorKey))){
             isShowGameTipsNoShow = true;
         }else {
             checkStatus = 1;
         }
        // An explicit user request shows the guide even when its box was ticked.
        if(isUserClick) isShowGameTipsNoShow = true;

         // Having no tip images overrides both cases above and hides the overlay.
         if(ModuleManager.ingameTips == null || ModuleManager.ingameTips.size() == 0)
         {
             isShowGameTipsNoShow = false;
         }

        RemoteLogManager.collectLogInfo(TAG,"显示游戏浮窗 当前pkg：>> " + gamePkgSelectorKey);
        RemoteLogManager.collectLogInfo(TAG,"显示游戏浮窗 数据pkg：>> " + gamePkgSelectorMapKeyCache);
        RemoteLogManager.collectLogInfo(TAG,"显示游戏浮窗 数据源：>> " + new Gson().toJson(ModuleManager.ingameTips));
        RemoteLogManager.collectLogInfo(TAG,"显示游戏浮窗 来自点击：>> " + isUserClick);
        RemoteLogManager.collectLogInfo(TAG,"显示游戏浮窗 最终显示>> " + isShowGameTipsNoShow);

         // The log lines come before this return, so hidden cases are recorded too.
         if(!isShowGameTipsNoShow) return;
         // A guide still showing from an earlier call is taken down before the field points at the new one.
         removeWindowView();
         mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
         DisplayMetrics displayMetrics = new DisplayMetrics();
         mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

         // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; older releases use
         // TYPE_PHONE.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
             mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
         } else {
             mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
         }
         mLayoutParams.format = PixelFormat.RGBA_8888;
         mLayoutParams.gravity = Gravity.LEFT|Gravity.TOP;
         // Not focusable, so key input stays with the app underneath.
         mLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                 | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
         mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
         mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;


         // From API 28 on, this lets the full-screen overlay extend into short-edge display
         // cutouts.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
             mLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
         }

         // Each call inflates a fresh view into the shared field; the previous one was removed
         // above.
         view = LayoutInflater.from(context).inflate(R.layout.floating_window_game_tip_layout, null);
         BannerViewPager mBanner = view.findViewById(R.id.banner_view_pager);
         TextView tv_tips = view.findViewById(R.id.tipsText);
         ImageView gameTipCloseBtn = view.findViewById(R.id.gameTipCloseBtn);
         CheckBox gameTipCheck = view.findViewById(R.id.gameTipCheck);
         ImageView gameTipCheckImage = view.findViewById(R.id.gameTipCheckImage);

         // The initial state is set before the listener is attached, so it does not trigger a
         // save.
         gameTipCheck.setChecked(checkStatus == 1);
         gameTipCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveGameCheckState(gameTipCheckImage, gamePkgSelectorKey, context, buttonView, isChecked));
         gameTipCheckImage.setImageResource(checkStatus == 0 ? R.drawable.icon_check_no : R.drawable.icon_check_yes);

         mBanner.setImageUrls(ModuleManager.ingameTips);
         mBanner.setAutoPlay(false);
         mBanner.setIndex(0);
         mBanner.setGoneTipsView(false);
         mBanner.setEnable(false);
         // When position equals size the label turns into the close text; otherwise, for example
         // at position 1 of 3, it shows "1/3 下一步".
         mBanner.setOnPageListener((position,size)->{
             if(position == size){
                 tv_tips.setText("我知道了");
             }else{
                 tv_tips.setText(position+"/"+size+" 下一步");
             }
         });
         tv_tips.setOnClickListener(view1 -> onTipsClick(tv_tips, mBanner, view1));
         gameTipCloseBtn.setOnClickListener(view -> onCloseClick(view));

         if(this.view.getParent() == null)
             mWindowManager.addView(this.view, mLayoutParams);

         // Registered after addView, so the listener watches the view now attached to the window.
         setupGlobalLayoutListener();
     }

    public interface OnStartGameListener {
        void onStartGame();
    }
}
