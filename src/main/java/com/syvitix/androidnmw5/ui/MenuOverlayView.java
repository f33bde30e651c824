/*
 * Implements a slide-out side menu: a FrameLayout that stacks a menu list, a thin shadow strip and
 * a content child, and shifts the content sideways to reveal the menu. Touches pass through
 * onInterceptTouchEvent and onTouchEvent into a GestureDetector, whose listener turns horizontal
 * drags into the shared offset `padding`, and updateDragPosition applies that offset to the views.
 * On finger-up, onTouchEvent either animates the menu fully open or snaps it shut, and openMenu
 * and closeMenu do the same on request. API 11+ uses translationX and ObjectAnimator; older
 * devices use TranslateAnimation with a canvas shift in drawChild. `mode` selects hidden,
 * half-open or permanently open layouts.
 */
package com.syvitix.androidnmw5.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.MenuListView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.fragments.ChatFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Children are ordered by index: 0 is the menu list and 1 is the shadow, both added in init; the
 * content child is expected at index 2, so it must be added after construction.
 */
public class MenuOverlayView extends FrameLayout {

    public static final int MODE_HIDDEN = 0;
    public static final int MODE_HALF_VISIBLE = 1;
    public static final int MODE_FULL_VISIBLE = 2;
    /**
     * Drag directions are recorded from the sign of each scroll step: DIR_LEFT when the finger
     * moves left and DIR_RIGHT when it moves right.
     */
    private static final int DIR_LEFT = -1;
    private static final int DIR_NONE = 0;
    private static final int DIR_RIGHT = 1;
    /**
     * Child index of the content view, which sits after the menu list (0) and the shadow (1).
     */
    private static final int CONTENT_VIEW = 2;
    /**
     * Width of the strip left uncovered by the content in MODE_HALF_VISIBLE; it is always passed
     * through Global.scale before use.
     */
    private static final int HALF_OPEN_WIDTH = 47;
    ListView listView;
    private MenuListView lv;
    private GestureDetector gestureDetector;
    private View shadowView;
    private boolean scrolling = false;
    private boolean disableScrollNow = false;
    /**
     * Current horizontal offset of the content during a drag; 0 means the content is at its
     * resting position, and larger values reveal more menu.
     */
    private int padding = 0;
    private boolean menuOpen = false;
    private boolean dropAllEvents = false;
    /**
     * Replaced in onLayout by the computed menu width; 270 only applies before the first layout.
     */
    private int menuWidth = 270;
    private int lastScrollDirection;
    /**
     * Horizontal velocity of the last fling, set by onFling and cleared to 0 by every onScroll, so
     * it is non-zero only if the gesture ended in a fling. Positive means rightward.
     */
    private float lastFlingSpeed = 0;
    /**
     * Set when a back key-down closed the menu, so the matching key-up is swallowed too.
     */
    private boolean backConsumed = false;
    /**
     * True while a drag began by grabbing the content of an open menu, which makes finger-up lean
     * toward closing.
     */
    private boolean closing = false;
    private float touchslop;
    /**
     * Added to every scroll distance before use; it is reset to 0 when a drag ends.
     */
    private int scrollOffset = 0;
    private int sOffset = 0;
    private int mode = MODE_HIDDEN;
    /**
     * Non-null only when View.setTranslationX exists (API 11+). It serves as a flag: the code
     * calls setTranslationX directly once this lookup succeeds.
     */
    private Method mSetTranslationX;
    /**
     * While true, dispatchTouchEvent drops every touch, so no drag can start during an open or
     * close animation.
     */
    private boolean animating = false;
    /**
     * Converts gesture callbacks into drag state; it is fed events only while the menu is closed
     * or a close-drag is starting.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // onScroll runs before any fling in the same gesture, so this value survives only when
            // the gesture ended in a fling.
            lastFlingSpeed = velocityX;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any further scroll step cancels a remembered fling, so a slow release after dragging
            // falls back to default durations.
            lastFlingSpeed = 0;
            // GestureDetector reports distanceX as the previous X minus the current X, so it is
            // positive when the finger moves left. A leftward step that would take padding below 0
            // is ignored, as is the rest of a gesture once disableScrollNow is set.
            if (!disableScrollNow && !(padding - distanceX < 0)) {
                float delta = distanceX + scrollOffset;
                // A drag starts only on the first step that is more horizontal than vertical.
                // canScroll checks the down position, so a swipe that began on a horizontally
                // scrolling child is left to that child for the rest of the gesture.
                if (!scrolling && Math.abs(delta) > Math.abs(distanceY)) {
                    scrolling = true;
                    if (!canScroll(e1)) {
                        disableScrollNow = true;
                        padding = 0;
                        scrolling = false;
                        return false;
                    }
                    startDragging();
                    updateDragPosition(true);
                }
                if (scrolling) {
                    // Steps no larger than the touch slop do not change the recorded direction, so
                    // small jitter at release does not flip the open or close decision.
                    if (Math.abs(delta) > touchslop) {
                        if (delta > 0)
                            lastScrollDirection = DIR_LEFT;
                        if (delta < 0)
                            lastScrollDirection = DIR_RIGHT;
                    }
                    // Subtracting delta moves padding with the finger. For example, padding 100
                    // and a step with distanceX -30 (finger moved right) gives padding 130.
                    padding -= delta;
                    // Dragging past the closed position ends the drag and blocks further scrolling
                    // until the next ACTION_DOWN.
                    if (padding < 0) {
                        disableScrollNow = true;
                        padding = 0;
                        scrolling = false;
                        updateDragPosition(true);
                        return false;
                    }
                    updateDragPosition(true);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * All three constructors run init, so the menu list and shadow are the first two children
     * however the view is built.
     */
    public MenuOverlayView(Context context) {
        super(context);
        init();
    }

    public MenuOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int w = right - left;
            // Caps the menu so some content stays visible. For example, if Global.scale(270) is
            // 810 and the width minus Global.scale(70) is 870, menuWidth becomes 810.
            menuWidth = Math.min(Global.scale(270), w - Global.scale(70));
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(menuWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            // The list starts at the top of the window's visible display frame, so its first rows
            // are not placed under the area above that frame.
            llp.topMargin = rect.top;
            llp.gravity = Gravity.BOTTOM;
            lv.setLayoutParams(llp);
        }
        super.onLayout(changed, left, top, right, bottom);
        if (mode == MODE_FULL_VISIBLE) {
            getChildAt(CONTENT_VIEW).layout(menuWidth, 0, right - left, bottom - top);
            shadowView.layout(menuWidth - shadowView.getMeasuredWidth(), 0, menuWidth, bottom - top);
        } else if (mode == MODE_HALF_VISIBLE) {
            getChildAt(CONTENT_VIEW).layout(Global.scale(HALF_OPEN_WIDTH), 0, right - left, bottom - top);
            shadowView.layout(Global.scale(HALF_OPEN_WIDTH) - shadowView.getMeasuredWidth(), 0, Global.scale(HALF_OPEN_WIDTH), bottom - top);
        }
        // Once the menu is open and no drag is active, the content is laid out at menuWidth in
        // every mode. clearAnimation drops any filled-after TranslateAnimation so the offset is
        // not applied twice.
        if (menuOpen && padding == 0) {
            getChildAt(CONTENT_VIEW).clearAnimation();
            getChildAt(CONTENT_VIEW).layout(menuWidth, 0, menuWidth + right, bottom - top);
        }
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public MenuListView getListView() {
        return lv;
    }

    /**
     * Builds the detector and the touch slop, then adds the menu list and shadow as children 0 and
     * 1. Focusability is needed so onKeyDown receives the back key.
     */
    private void init() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        touchslop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        lv = new MenuListView(getContext());
        listView = lv.list;
        addView(lv);
        shadowView = new View(getContext());
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(Global.scale(16), FrameLayout.LayoutParams.MATCH_PARENT);
        shadowView.setLayoutParams(slp);
        shadowView.setBackgroundResource(R.drawable.left_shadow);
        addView(shadowView);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The reflective lookup only marks whether translationX can be used; if it fails, the
        // TranslateAnimation and drawChild path is used instead.
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            try {
                mSetTranslationX = View.class.getMethod("setTranslationX", float.class);
            } catch (Exception e) {

            }
        }
        // Starts hidden: invisible list and transparent background, since mode is still
        // MODE_HIDDEN here.
        setMenuVisible(false);
    }

    /**
     * Decides whether a horizontal drag starting at ev may move the menu. It returns false when
     * the touch is on a visible HorizontalScrollView, PhotoFeedView or SeekBar inside the content,
     * or inside the first visible ViewPager found when that pager is not on page 0. Both checks
     * use raw screen coordinates.
     */
    private boolean canScroll(MotionEvent ev) {
        if (!findHorizontalScrollView(getChildAt(CONTENT_VIEW), (int) ev.getRawX(), (int) ev.getRawY())) {
            ViewPager vp = findViewPager(getChildAt(CONTENT_VIEW));
            if (vp == null) {
                return true;
            } else {
                int[] scr = new int[2];
                vp.getLocationOnScreen(scr);

                // On page 0 the pager has nothing to its left, so a rightward swipe there is
                // allowed to open the menu.
                if (vp.getCurrentItem() != 0 && ev.getRawY() >= scr[1] && ev.getRawY() <= scr[1] + vp.getHeight() && ev.getRawX() >= scr[0] && ev.getRawX() <= scr[0] + vp.getWidth()) {
                    return false;
                } else {
                    return true;
                }
            }
        } else
            return false;
    }

    /**
     * Depth-first search of the content tree for a horizontally scrollable widget under the screen
     * point. GONE and INVISIBLE subtrees are skipped, and the first hit ends the search.
     */
    private boolean findHorizontalScrollView(View container, int screenX, int screenY) {
        if (container.getVisibility() == View.GONE || container.getVisibility() == View.INVISIBLE)
            return false;
        if (container instanceof HorizontalScrollView || container instanceof PhotoFeedView || container instanceof SeekBar) {
            int[] loc = new int[2];
            container.getLocationOnScreen(loc);
            if (screenX >= loc[0] && screenX <= loc[0] + container.getWidth() && screenY >= loc[1] && screenY <= loc[1] + container.getHeight())
                return true;
            else
                return false;
        }
        if (container instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) container;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (findHorizontalScrollView(g.getChildAt(i), screenX, screenY))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the first ViewPager in depth-first order. Only GONE subtrees are skipped here,
     * unlike the invisible check in findHorizontalScrollView.
     */
    private ViewPager findViewPager(View container) {
        if (container.getVisibility() == View.GONE)
            return null;
        if (container instanceof ViewPager)
            return (ViewPager) container;
        if (container instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) container;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewPager r = findViewPager(g.getChildAt(i));
                if (r != null)
                    return r;
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the menu pinned open and not slid open, children handle touches normally.
        if (mode == MODE_FULL_VISIBLE && !menuOpen)
            return super.onInterceptTouchEvent(ev);
        // The detector sees the events meant for children too; this lets a horizontal drag be
        // detected and then taken over from them.
        if (!menuOpen)
            gestureDetector.onTouchEvent(ev);
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            disableScrollNow = false;
        }
        // Steals the gesture once a drag has started, or when the menu is open and the touch lands
        // on the uncovered content to the right of the menu.
        if (scrolling || (menuOpen && ev.getX() >= menuWidth))
            return true;
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (animating)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == MODE_FULL_VISIBLE) {
            return super.onTouchEvent(ev);
        }
        if (!menuOpen && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            disableScrollNow = false;
        }
        if (!menuOpen)
            gestureDetector.onTouchEvent(ev);
        // The grab area begins at menuWidth minus the half-open strip in half mode, because the
        // content's own left edge there is the strip width.
        if (menuOpen && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && ev.getX() > menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) {
            scrolling = true;
            closing = true;
            // Sets padding to the open offset so the drag continues from the current content
            // position. menuOpen is cleared at once, so later events go through the closed-menu
            // path.
            padding = menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0);
            menuOpen = false;
            disableScrollNow = false;
            startDragging();
            gestureDetector.onTouchEvent(ev);
            requestLayout();
            return true;
        } else if (menuOpen) {
            lv.dispatchTouchEvent(ev);
            return true;
        }
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            disableScrollNow = false;
            if (scrolling) {
                // A close-drag closes unless the last clear movement was to the right; a rightward
                // finish falls through to the open-or-snap rule below.
                if (closing && lastScrollDirection != DIR_RIGHT) {
                    if (padding == 0) {
                        closeMenu(0);
                        closing = false;
                        return true;
                    }
                    if (lastFlingSpeed < 0) {
                        // Matches the close speed to the fling. For example, padding 600 and
                        // velocity -2000 give 300 ms; closeMenu caps any value at 500.
                        closeMenu((int) Math.abs(padding / lastFlingSpeed * 1000));
                    } else
                        closeMenu();
                    closing = false;
                    return true;
                }
                // Releases beyond Global.scale(70) open the menu; shorter drags snap back closed.
                if (padding > Global.scale(70)) {
                    float fraction = (float) padding / (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0));
                    // This works out to padding / lastFlingSpeed * 1000. For example, target 800,
                    // padding 400 and speed 2000 give 800/2000*1000*0.5 = 200 ms. A zero or
                    // negative speed gives an unusable value, but the branch below then uses 300
                    // ms.
                    long duration = (long) ((menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) / lastFlingSpeed * 1000 * fraction);
                    animating = true;
                    if (Build.VERSION.SDK_INT < 11) {
                        // Before API 11, TranslateAnimation with fillAfter only moves the drawing.
                        // The posted runnable then sets menuOpen so onLayout moves the content for
                        // real.
                        TranslateAnimation anim = new TranslateAnimation(padding, (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)), 0, 0);
                        TranslateAnimation anim2 = new TranslateAnimation(padding - Global.scale(16), (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) - Global.scale(16), 0, 0);
                        anim.setFillAfter(true);
                        anim2.setFillAfter(true);

                        if (lastFlingSpeed > 0 && padding < menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) {
                            if (duration > 500)
                                duration = 500;
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.setDuration(duration);
                            anim2.setInterpolator(new DecelerateInterpolator());
                            anim2.setDuration(duration);
                        } else {
                            anim.setDuration(300);
                            anim2.setDuration(300);
                        }
                        getChildAt(CONTENT_VIEW).startAnimation(anim);
                        shadowView.startAnimation(anim2);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                menuOpen = true;
                                requestLayout();
                                animating = false;
                                getChildAt(CONTENT_VIEW).invalidate();
                            }
                        }, anim.getDuration());
                    } else {
                        Interpolator interpolator = new DecelerateInterpolator();
                        if (lastFlingSpeed > 0 && padding < menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) {
                            if (duration > 500)
                                duration = 500;
                        } else {
                            duration = 300;
                        }
                        // On API 11+ the duration is kept between 200 and 500 ms, so a very fast
                        // fling still shows a visible slide.
                        if (duration < 200)
                            duration = 200;
                        AnimatorSet set = new AnimatorSet();
                        ArrayList<Animator> anims = new ArrayList<>();
                        anims.add(ObjectAnimator.ofFloat(getChildAt(CONTENT_VIEW), "translationX", (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0))).setDuration(duration));
                        anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) - Global.scale(16)).setDuration(duration));
                        if (mode == MODE_HIDDEN) {
                            anims.add(ObjectAnimator.ofFloat(lv, "alpha", 1).setDuration(duration));
                            anims.add(ObjectAnimator.ofFloat(lv, "translationX", 0).setDuration(duration));
                        }
                        set.playTogether(anims);
                        set.setInterpolator(interpolator);
                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                menuOpen = true;
                                // Translation is reset at the same moment that menuOpen and
                                // requestLayout move the content's layout position to menuWidth,
                                // so the offset is not counted twice.
                                getChildAt(CONTENT_VIEW).setTranslationX(0);
                                requestLayout();
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        set.start();
                    }
                    // padding is zeroed right after the animation starts. The running animation
                    // owns the visual position, and padding 0 lets onLayout treat the menu as
                    // settled when menuOpen becomes true.
                    padding = 0;
                    updateDragPosition(false);
                } else {
                    // Snap-back path: the content returns to offset 0 over 300 ms, and the menu is
                    // hidden when the animation ends.
                    animating = true;
                    if (Build.VERSION.SDK_INT < 11) {
                        TranslateAnimation anim = new TranslateAnimation(padding, 0, 0, 0);
                        anim.setFillAfter(true);
                        anim.setDuration(300);
                        getChildAt(CONTENT_VIEW).startAnimation(anim);
                        TranslateAnimation anim2 = new TranslateAnimation(padding - Global.scale(16), -Global.scale(16), 0, 0);
                        anim2.setFillAfter(true);
                        anim2.setDuration(300);
                        shadowView.startAnimation(anim2);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMenuVisible(false);
                                requestLayout();
                                animating = false;
                            }
                        }, 300);
                    } else {
                        AnimatorSet set = new AnimatorSet();
                        ArrayList<Animator> anims = new ArrayList<>();
                        anims.add(ObjectAnimator.ofFloat(getChildAt(CONTENT_VIEW), "translationX", 0).setDuration(300));
                        anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", -Global.scale(16)).setDuration(300));
                        if (mode == MODE_HIDDEN) {
                            anims.add(ObjectAnimator.ofFloat(lv, "alpha", 0.3f).setDuration(300));
                            // In hidden mode the list fades to 0.3 and slides half its width left,
                            // matching the state updateDragPosition uses at padding 0.
                            anims.add(ObjectAnimator.ofFloat(lv, "translationX", -menuWidth / 2).setDuration(300));
                        }
                        set.playTogether(anims);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                getChildAt(CONTENT_VIEW).setTranslationX(0);
                                setMenuVisible(false);
                                requestLayout();
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        set.start();
                    }
                    padding = 0;
                    updateDragPosition(false);
                }
                // Ends the drag so the next gesture starts from scratch.
                scrolling = false;
                scrollOffset = 0;
            }
        }
        return true;
    }

    /**
     * Applied through post, so it runs on the UI thread after pending work and uses the menuWidth
     * from the latest layout. The content's left margin sets its resting position: 0, the
     * half-open strip, or menuWidth.
     */
    public void setMode(final int newMode) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (newMode == MODE_HIDDEN) {
                    lp.leftMargin = 0;
                } else if (newMode == MODE_HALF_VISIBLE) {
                    lp.leftMargin = Global.scale(HALF_OPEN_WIDTH);
                    // setMenuVisible only acts while mode is still MODE_HIDDEN. Calling it before
                    // mode is updated makes the menu visible when leaving hidden mode; after the
                    // update it would do nothing.
                    setMenuVisible(true);
                } else if (newMode == MODE_FULL_VISIBLE) {
                    lp.leftMargin = menuWidth;
                    setMenuVisible(true);
                    lv.setTranslationX(0);
                    lv.setAlpha(1f);
                    shadowView.setTranslationX(0);
                }
                mode = newMode;
                getChildAt(CONTENT_VIEW).setLayoutParams(lp);
                requestLayout();
            }
        };
        post(r);
    }

    /**
     * Prepares views for a drag: it clears leftover legacy animations, shows the menu, hides the
     * soft keyboard and hides the active chat's emoji popup. The Context cast requires this view
     * to live in an Activity.
     */
    private void startDragging() {
        if (mSetTranslationX != null) {
            updateDragPosition(true);
            getChildAt(CONTENT_VIEW).clearAnimation();
            shadowView.clearAnimation();
        }
        setMenuVisible(true);
        View focus = ((Activity) getContext()).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        if (ChatFragment.activeInstance != null)
            ChatFragment.activeInstance.hideEmojiPopup();
    }

    /**
     * Applies padding to the content, the shadow and, when slide is true, the menu list. Before
     * API 11 only invalidate runs, and drawChild reads padding to shift the canvas instead.
     */
    private void updateDragPosition(boolean slide) {
        if (mSetTranslationX != null) {
            try {
                getChildAt(CONTENT_VIEW).setTranslationX(padding);
                if (slide) {
                    if (padding < menuWidth && mode == MODE_HIDDEN) {
                        // In hidden mode the list fades and slides in with the drag. For example,
                        // menuWidth 800 and padding 400 give alpha 0.65 and translationX -200.
                        // From menuWidth onward it is fully shown.
                        lv.setAlpha(0.3f + (float) padding / menuWidth * 0.7f);
                        lv.setTranslationX(-menuWidth / 2 + padding / 2);
                    } else {
                        lv.setAlpha(1f);
                        lv.setTranslationX(0);
                    }
                }
                // The shadow is Global.scale(16) wide and sits just left of the content's edge. In
                // half mode the strip width is added because translation is measured from the
                // content's laid-out left.
                if (padding == 0)
                    shadowView.setTranslationX(0);
                else
                    shadowView.setTranslationX(padding - Global.scale(16) + (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0));
            } catch (Exception x) {
            }
        }
        invalidate();
    }

    /**
     * Animates the content back to offset 0 from the current drag offset, or from the fully open
     * offset when padding is 0. Durations are capped at 500 ms, and zero or negative durations
     * hide the menu at once. It does nothing in MODE_FULL_VISIBLE.
     */
    public void closeMenu(int duration) {
        duration = Math.min(duration, 500);
        if (mode == MODE_FULL_VISIBLE)
            return;
        requestLayout();
        if (duration > 0) {
            animating = true;
            if (Build.VERSION.SDK_INT < 11) {
                TranslateAnimation anim = new TranslateAnimation((padding == 0 ? (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) : padding), 0, 0, 0);
                anim.setFillAfter(true);
                anim.setDuration(duration);
                getChildAt(CONTENT_VIEW).startAnimation(anim);
                TranslateAnimation anim2 = new TranslateAnimation(((padding == 0 ? menuWidth : padding) - Global.scale(16)), Global.scale(-16), 0, 0);
                anim2.setFillAfter(true);
                anim2.setDuration(duration);
                shadowView.startAnimation(anim2);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        shadowView.clearAnimation();
                        getChildAt(CONTENT_VIEW).clearAnimation();
                        setMenuVisible(false);
                    }
                }, duration + 10);
            } else {
                ArrayList<Animator> anims = new ArrayList<>();
                // Explicit start values make the animators independent of the translation reset
                // done by updateDragPosition at the end of this method.
                anims.add(ObjectAnimator.ofFloat(getChildAt(CONTENT_VIEW), "translationX", (padding == 0 ? (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) : padding), 0).setDuration(duration));
                anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", ((padding == 0 ? menuWidth : padding) - Global.scale(16)), Global.scale(-16)).setDuration(duration));
                if (mode == MODE_HIDDEN) {
                    anims.add(ObjectAnimator.ofFloat(lv, "alpha", 0.3f).setDuration(duration));
                    anims.add(ObjectAnimator.ofFloat(lv, "translationX", -menuWidth / 2).setDuration(duration));
                }
                AnimatorSet set = new AnimatorSet();
                set.playTogether(anims);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        setMenuVisible(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                set.start();
            }
        } else {
            setMenuVisible(false);
        }
        // State is reset before the animation finishes. Touches are still blocked because
        // animating stays true until the end callback.
        menuOpen = false;
        scrolling = false;
        padding = 0;
        updateDragPosition(false);
    }

    public void closeMenu() {
        closeMenu(300);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (Build.VERSION.SDK_INT >= 11) {
            return super.drawChild(canvas, child, drawingTime);
        } else {
            canvas.save();
            if (child == getChildAt(CONTENT_VIEW))
                canvas.translate(padding, 0);
            if (child == shadowView && padding != 0)
                canvas.translate(padding - Global.scale(16), 0);
            boolean res = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return res;
        }
    }

    /**
     * Animates the content from the current padding to the open offset, then sets menuOpen when
     * done. It also hides the soft keyboard and shows the menu. It does nothing in
     * MODE_FULL_VISIBLE.
     */
    public void openMenu() {
        if (mode == MODE_FULL_VISIBLE)
            return;
        animating = true;
        if (Build.VERSION.SDK_INT < 11) {
            TranslateAnimation anim = new TranslateAnimation(padding, (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)), 0, 0);
            TranslateAnimation anim2 = new TranslateAnimation((padding - Global.scale(16)), (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) - Global.scale(16), 0, 0);
            anim.setFillAfter(true);
            anim2.setFillAfter(true);
            anim.setDuration(300);
            anim2.setDuration(300);
            getChildAt(CONTENT_VIEW).startAnimation(anim);
            shadowView.startAnimation(anim2);
            // Zeroing padding during a pre-11 animation is safe because drawChild's shift is then
            // 0 and the filled-after animation supplies the offset until onLayout clears it.
            padding = 0;
            updateDragPosition(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuOpen = true;
                    animating = false;
                    requestLayout();
                }
            }, anim.getDuration());
        } else {
            AnimatorSet set = new AnimatorSet();
            ArrayList<Animator> anims = new ArrayList<>();
            if (mode == MODE_HIDDEN) {
                // Explicit start values give the slide-in the same start state as the drag path at
                // padding 0.
                anims.add(ObjectAnimator.ofFloat(lv, "alpha", 0.3f, 1).setDuration(300));
                anims.add(ObjectAnimator.ofFloat(lv, "translationX", -menuWidth / 2, 0).setDuration(300));
            }
            anims.add(ObjectAnimator.ofFloat(getChildAt(CONTENT_VIEW), "translationX", (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0))).setDuration(300));
            anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", (menuWidth - (mode == MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)) - Global.scale(16)).setDuration(300));
            set.playTogether(anims);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    menuOpen = true;
                    getChildAt(CONTENT_VIEW).setTranslationX(0);
                    animating = false;
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
        View focus = ((Activity) getContext()).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        setMenuVisible(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && menuOpen) {
            closeMenu();
            backConsumed = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;
        // Swallows the key-up that matches a back press used to close the menu, so it is not
        // handled elsewhere.
        if (backConsumed && keyCode == KeyEvent.KEYCODE_BACK) {
            res = true;
            backConsumed = false;
        } else {
            res = super.onKeyUp(keyCode, event);
        }
        return res;
    }

    public void updateInfo() {
        lv.updateUserInfo();
    }

    /**
     * Only affects MODE_HIDDEN. In half and full modes the menu stays visible with its current
     * background, so calls there do nothing. When shown, an opaque dark background is drawn behind
     * the menu; when hidden, the background is transparent.
     */
    private void setMenuVisible(boolean vis) {
        if (mode == MODE_HIDDEN) {
            lv.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
            setBackgroundColor(vis ? 0xFF232833 : 0);
        }
    }
}
