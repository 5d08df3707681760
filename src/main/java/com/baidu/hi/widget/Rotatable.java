package com.baidu.hi.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates rotations on Views around the X and/or Y axis.
 */
public class Rotatable implements View.OnTouchListener {

    /**
     * Used to rotate about the x axis.
     */
    private static final int ROTATE_X = 1;

    /**
     * Used to rotate about the y axis.
     */
    private static final int ROTATE_Y = 2;

    /**
     * Used to rotate about both the X and the Y axis.
     */
    private static final int ROTATE_BOTH = 0;

    /**
     * Values for visibleState, recording which face was last made visible.
     */
    private static final int SIDE_A = 3;
    private static final int SIDE_B = 4;

    /**
     * These annotations carry no values or retention, so they document parameters without any
     * compile-time check.
     */
    public @interface Direction {

    }

    private @interface Side {

    }

    private final long duration;           // The duration of each rotation
    private final OnRotateListener rotateListener;      // The rotation listener. Used to notify the user of new rotations.

    private final float defaultPivotX;
    private final float defaultPivotY;
    View rootView;                      // The rootView view
    private View frontView;             // The frontView view (side A)
    private View backView;              // The backView view (side B)

    private final boolean bothViewsSet; // True if the frontView and backView views are set

    private int rotation;               // The direction of the rotation
    private final float ratioX;                 // The ratio between the touch and the angle on X
    private final float ratioY;                 // The ratio between the touch and the angle on Y

    private boolean isLoading = false;  // True while the timed rotation runs (don't accept interactions)
    private Timer timer;
    private boolean enabled = true;     // True if the user can initiate a rotation

    // Screen size
    private int screenWidth = -1;
    private int screenHeight = -1;

    /**
     * Keeps track of the visibility of frontView and backView, so that
     * #setVisibility is only called on them when the visible side changes.
     */
    private int visibleState = SIDE_A;

    /** Current visible angle on the X axis */
    private float angleX = 0;

    /** Current visible angle on the Y axis */
    private float angleY = 0;

    // The location of the user's last touch event
    private float lastTouchX;
    private float lastTouchY;
    private float currentTouchX; //紧随lastTouch的后赋值
    private float currentTouchY;

    private float maxWidthAngle = -1; // The largest possible drag distance on X, -1 while not measured
    private float maxHeightAngle = -1; // The largest possible drag distance on Y, -1 while not measured


    /**
     * Handler holding only a WeakReference to the Rotatable; it receives the timer's
     * ticks and starts the next rotation.
     */
    final Handler handler = new RotateHandler(this);

    /**
     * Each timer tick starts the next half turn.
     */
    void handleMessage(Message msg) {
        snapToHalfTurn();
    }

    private static class RotateHandler extends Handler {
        private final WeakReference<Rotatable> rotatableRef;

        RotateHandler(Rotatable rotatable) {
            super();
            this.rotatableRef = new WeakReference<>(rotatable);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Rotatable rotatable = rotatableRef.get();
            if (rotatable != null) {
                super.handleMessage(msg);
                rotatable.handleMessage(msg);
            }
        }
    }

    /**
     * A Builder value of -1 means "not set", so -1 cannot be used as a pivot or view id.
     */
    Rotatable(Builder builder) {
        // Set all required and optional fields which are/have been set by user
        this.rootView = builder.root;
        this.duration = builder.duration;

        this.defaultPivotX = rootView.getPivotX();
        this.defaultPivotY = rootView.getPivotY();

        this.rotateListener = builder.rotateListener;

        if (builder.pivotX != -1) {
            rootView.setPivotX(builder.pivotX);
        }

        if (builder.pivotY != -1) {
            rootView.setPivotY(builder.pivotY);
        }

        if (builder.viewIdA != -1) {
            frontView = rootView.findViewById(builder.viewIdA);
        }

        if (builder.viewIdB != -1) {
            backView = rootView.findViewById(builder.viewIdB);
        }

        this.rotation = builder.rotation;
        this.ratioX = builder.ratioX;
        this.ratioY = builder.ratioY;

        // Face switching only runs when both ids resolve to views under rootView.
        this.bothViewsSet = (frontView != null && backView != null);

        // This replaces any touch listener already set on rootView.
        rootView.setOnTouchListener(this);

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void animateToAngle(@Direction int rotation, float angle) {
        animateToAngleWithDuration(rotation, angle, duration);
    }

    private void animateToAngleWithDuration(@Direction int rotation, float angle,
            long durationMillis) {
        animateRotation(rotation, angle, durationMillis, null);
    }

    /**
     * The X and Y animators play together with linear timing. On end the angles are re-read and
     * the listener is notified. An unknown direction yields an empty set.
     */
    private void animateRotation(@Direction int rotation, float angle, long durationMillis,
            Animator.AnimatorListener listener) {
        AnimatorSet rotateAnimator = new AnimatorSet();

        rotateAnimator.setDuration(durationMillis);
        rotateAnimator.setInterpolator(new LinearInterpolator());

        ArrayList<Animator> animators = new ArrayList<>();

        if (rotation == ROTATE_X || rotation == ROTATE_BOTH) {
            animators.add(createRotationAnimator(View.ROTATION_X, rotation, angle));
        }

        if (rotation == ROTATE_Y || rotation == ROTATE_BOTH) {
            animators.add(createRotationAnimator(View.ROTATION_Y, rotation, angle));
        }

        if (listener != null) {
            rotateAnimator.addListener(listener);
        }

        rotateAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                updateAngles(true);
            }

        });

        rotateAnimator.playTogether(animators);
        rotateAnimator.start();
    }

    /**
     * The target is the next multiple of 180 past a half turn. For example, 30 becomes 210 and
     * then 360, while 180 becomes exactly 360. Targets are never wrapped, so repeated ticks keep
     * growing.
     */
    private void snapToHalfTurn() {
        float angle;

        // Determines starting angle of animation (based on current angle)
        switch (rotation) {
            case ROTATE_X:
                angle = rootView.getRotationX();
                break;

            case ROTATE_Y:
                angle = rootView.getRotationY();
                break;

            // ROTATE_BOTH reads the Z rotation, although the animation drives X and Y.
            default:
                angle = rootView.getRotation();
                break;
        }

        angle += 180;

        // Snap the target angle to the next multiple of 180
        if (angle % 180 != 0) {
            angle += (180 - (angle % 180));
        }

        animateToAngle(rotation, angle);
    }

    /**
     * The first tick fires immediately, then one every duration ms, matching the animation length
     * so half turns run back to back. Ticks run on the Timer thread and are posted to the handler,
     * so animations start on the thread that created the Rotatable. Calling start again while
     * running does nothing.
     */
    public void start() {
        if (!isLoading) {
            isLoading = true;
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            };
            timer.schedule(timerTask, 0, duration);
        }
    }

    /**
     * This does not cancel a running animation, and a tick already posted to the handler still
     * runs.
     */
    public void stop() {
        isLoading = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Despite its name, side receives a direction constant.
     */
    private Animator createRotationAnimator(Property property,
            final @Direction int side, float angle) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, property, angle);

        // If both frontView and backView views are set to something, we will need to keep checking and updating their visibility (because of the fancy rotation animations)
        if (bothViewsSet) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The angles are refreshed every frame so the faces swap as the view crosses
                    // 90 degrees mid-animation.
                    updateAngles(false); // update all coordinate angles of the viewport
                    updateVisibility(side); // update the visibility of frontView and backView if necessary
                }
            });
        }

        return animator;
    }

    void updateAngles(boolean notify) {
        // Set the angleX and angleY
        angleX = rootView.getRotationX();
        angleY = rootView.getRotationY();

        if (notify) {
            notifyListener();
        }
    }

    /**
     * Handles touch events on the entire viewport.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while disabled or auto-rotating lets the view handle the touch normally.
        boolean handled = false;

        // Only handle touch events if enabled is set to true and the rootView isn't rotating
        if (enabled && !isLoading) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recordTouchStart(event);
                    handled = true;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    snapToNearest();
                    handled = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    trackTouchMove(event);
                    // Order matters: positions are converted first, then applied, and visibility
                    // and the listener then see the new angles.
                    applyRotationDelta();

                    if (bothViewsSet) {
                        updateVisibility(rotation);
                    }

                    notifyListener();
                    handled = true; // Indicate that we've handled the event
                    break;

                default:
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Constructs the Rotatable Builder.
     */
    public static class Builder {
        final View root;

        int viewIdA = -1;
        int viewIdB = -1;


        @Direction
        int rotation = ROTATE_Y;

        /**
         * Default length of one timed half turn, in ms.
         */
        long duration = 500;

        int pivotX = -1;
        int pivotY = -1;

        float ratioX = -1;
        float ratioY = -1;

        OnRotateListener rotateListener;

        /**
         * Initializes the Builder.
         *
         * @param root The root view which will be rotated.
         * All {@link View} children of this root view (and the view itself) will also rotate.
         */
        public Builder(View root) {
            this.root = root;
        }

        /**
         * Sets the id of the front and backView views.
         *
         * @param a The id of the frontView view (side a) (in the rootView view)
         * @param b The id of the backView view (side b) (in the rootView view)
         * @return The builder object, join with #build to make a call on the builder object.
         */
        public Builder setViewIds(int a, int b) {
            this.viewIdA = a;
            this.viewIdB = b;

            return this;
        }

        /**
         * Sets the duration of each rotation.
         *
         * @param durationMillis The duration
         * @return The builder object, join with #build to make a call on the builder object.
         */
        public Builder setDuration(long durationMillis) {
            this.duration = durationMillis;

            return this;
        }

        /**
         * Creates the new Rotatable.
         *
         * @return The new instance of Rotatable
         */
        public Rotatable build() { //创建一个新Rotate实例
            // Check that a valid direction was set
            if (rotation == -1 || !isValidDirection(rotation)) {
                throw new IllegalArgumentException("You must specify a direction!");
            }

            return new Rotatable(this);
        }

    }

    /**
     * The start point is stored already converted. With the ratios unset, 1 px maps to 1 degree.
     */
    private void recordTouchStart(MotionEvent event) {

        if(isRotatingX()) {
            lastTouchY = deltaYToAngle(event.getRawY());
        }

        if(isRotatingY()) {
            lastTouchX = deltaXToAngle(event.getRawX());
        }

    }

    /**
     * With ratioX and a measured span, the drag covers ratioX half turns over the span. For
     * example, ratioX 1, span 540 px and 270 px give 90 degrees. With only ratioY set, ratioY px
     * make 180 degrees.
     */
    private float deltaXToAngle(float originalYDelta) {
        float ret;
        // 旋转角度 = 偏移距离 * 180度/最大偏移边
        if(ratioX != -1 && maxWidthAngle != -1) {
            ret = (ratioX * originalYDelta * 180) / maxWidthAngle;
        } else if(ratioY != -1) {
            ret = (originalYDelta * 180) / ratioY;
        } else {ret = originalYDelta;}
        return ret;
    }

    private float deltaYToAngle(float originalYDelta) {
        float ret;
        // 旋转角度 = 偏移距离 * 180度/最大偏移边
        if(ratioX != -1 && maxHeightAngle != -1) {
            ret = (ratioX * originalYDelta * 180) / maxHeightAngle;
        } else if(ratioY != -1) {
            ret = (originalYDelta * 180) / ratioY;
        } else { ret = originalYDelta; }
        return ret;
    }


    /**
     * On the first move with ratioX set, the span is the distance from the start point to the
     * screen edge in the drag direction. For example, height 1920, start 600 and moving down give
     * 1320. The stored start is then converted with that span.
     */
    private void trackTouchMove(MotionEvent event) {
        if(isRotatingX()) {
            if(ratioX != -1 && maxHeightAngle == -1) {
                maxHeightAngle = (event.getRawY() - lastTouchY) > 0 ? getScreenHeight() - lastTouchY : lastTouchY;
                // 手指位置转为对应旋转角度
                lastTouchY = deltaYToAngle(lastTouchY);
            }
            currentTouchY = deltaYToAngle(event.getRawY());
        }

        if(isRotatingY()) {
            if(ratioX != -1 && maxWidthAngle == -1) {
                maxWidthAngle = (event.getRawX() - lastTouchX) > 0 ? getScreenWidth() - lastTouchX : lastTouchX;
                lastTouchX = deltaXToAngle(lastTouchX);
            }
            currentTouchX = deltaXToAngle(event.getRawX());
        }
    }


    /**
     * @return The width of the screen
     */
    private int getScreenWidth() {
        // The size is loaded once. If no WindowManager is available it stays -1 and is retried on
        // each call.
        if (screenWidth == -1) {
            loadScreenSize();
        }

        return screenWidth;
    }

    /**
     * @return The height of the screen
     */
    private int getScreenHeight() {
        if (screenHeight == -1) {
            loadScreenSize();
        }

        return screenHeight;
    }

    private void loadScreenSize() {
        WindowManager windowManager = (WindowManager) rootView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();

            display.getMetrics(outMetrics);

            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }
    }

    private boolean isRotatingX() {
        return rotation == ROTATE_X || rotation == ROTATE_BOTH;
    }

    private boolean isRotatingY() {
        return rotation == ROTATE_Y || rotation == ROTATE_BOTH;
    }

    private void applyRotationDelta() {

        if(isRotatingX()) { //判断是否需要x轴上的偏移旋转
            // Dragging down lowers rotationX. Java's % keeps the sign, so the result stays in
            // (-360, 360).
            float angleDeltaY = (rootView.getRotationX() + (lastTouchY - currentTouchY)) % 360;
            // 旋转rootView后，内部view也会跟着旋转
            rootView.setRotationX(angleDeltaY);
            angleX = angleDeltaY;
            lastTouchY = currentTouchY;
        }

        if(isRotatingY()) {
            // 背面朝向时，水平拖动的旋转方向取反
            float angleDeltaX;
            // When the X axis shows the back face, horizontal drags would otherwise look mirrored,
            // so the delta is reversed.
            if(isFrontFacing(angleX)) {
                angleDeltaX = (rootView.getRotationY() + (currentTouchX - lastTouchX)) % 360;
            } else {
                angleDeltaX = (rootView.getRotationY() - (currentTouchX - lastTouchX)) % 360;
            }
            rootView.setRotationY(angleDeltaX);
            angleY = angleDeltaX % 360;
            lastTouchX = currentTouchX;
        }
    }

    /**
     * Indicates if the user is facing the front (side A) when given the angle.
     *
     * A big help when we are trying to determine whether the user is facing side A or side B.
     *
     * @param angle The angle to make the calculation (around either the X or Y axis)
     * @return <code>true</code> if the user is facing side A, <code>false</code> if the user is facing side B
     */
    private boolean isFrontFacing(float angle) {
        // Facing front when the angle is within 90 degrees of a full turn (0, -360 or 360)
        return (angle <= -270 && angle >= -360) || (angle >= -90 && angle <= 90) || (angle >= 270 && angle <= 360);
    }

    /**
     * Updates the visibility of frontView and backView views based on current
     * coordinates.
     *
     * @param side
     *            The direction to determine visibility. Could be <code>ROTATE_X</code>
     *            , <code>ROTATE_Y</code>, or <code>ROTATE_BOTH</code>.
     */
    void updateVisibility(@Direction int side) {
        boolean visible = false; // Visibility of frontView
        float relevantAngle = 0;

        // Keep angleY within (-360, 360); the sign is kept to detect the direction
        angleY %= 360;

        // Determine the visibility of frontView based on current angle
        switch (side) {
            case ROTATE_Y:
                relevantAngle = angleY;
                visible = isFrontFacing(relevantAngle);

                if (!isFrontFacing(angleX)) {
                    // Special case : facing backwards with X axis
                    visible = !visible; // Reverse !
                }
                break;

            case ROTATE_X:
                relevantAngle = angleX;
                visible = isFrontFacing(relevantAngle);

                if (!isFrontFacing(angleY)) {
                    // Special case : facing backwards with Y axis
                    visible = !visible; // Reverse !
                }
                break;

            // Special case : ROTATE_BOTH
            case ROTATE_BOTH:
                // Simple check : if both angles are between -90 and + 90 (or both in between other values, same below), we're facing front
                visible = (angleX > -90 && angleX < 90 && angleY > -90 && angleY < 90)
                        || (angleX > -90 && angleX < 90 && angleY > -360 && angleY < -270)
                        || (angleX > -360 && angleX < -270 && angleY > -90 && angleY < 90)
                        || (angleX > -90 && angleX < 90 && angleY > 270 && angleY < 360)
                        || (angleX > 270 && angleX < 360 && angleY > -90 && angleY < 90)
                        || (angleX > 90 && angleX < 270 && angleY > -270 && angleY < -90)
                        || (angleX > -270 && angleX < -90 && angleY > 90 && angleY < 270)
                        || (angleX > 90 && angleX < 270 && angleY > 90 && angleY < 270)
                        || (angleX > -270 && angleX < -90 && angleY > -270 && angleY < -90);
                break;
        }

        // Update visibility of frontView as necessary : check if it actually needs updating
        boolean change = visible && visibleState == SIDE_B;
        change = change || (!visible && visibleState == SIDE_A); // If the view is not visible and currently set to visible, we must update
        // Only update if something has actually changed - we don't want to update every time
        if (change) {
            frontView.setVisibility(visible ? View.VISIBLE : View.GONE);
            backView.setVisibility(visible ? View.GONE : View.VISIBLE);
            visibleState = visible ? SIDE_A : SIDE_B;
        }
    }

    /**
     * Notifies the user (the {@link com.baidu.hi.widget.Rotatable.OnRotateListener}) of the new rotation angles.
     */
    private void notifyListener() {
        if (rotateListener != null) {
            rotateListener.onRotate(angleX, angleY);
        }
    }

    /**
     * Snaps the motion when the user stops touching the rootView.
     * This only works when {@link android.view.MotionEvent#ACTION_UP} and {@link android.view.MotionEvent#ACTION_CANCEL} are fired.
     */
    private void snapToNearest() { //松手时回弹的动画
        AnimatorSet anim = new AnimatorSet();

        // The snap always takes 300 ms, independent of the Builder duration.
        anim.setDuration(300);
        anim.setInterpolator(new LinearInterpolator());

        ArrayList<Animator> animations = new ArrayList<>();

        if (isRotatingY()) {
            animations.add(ObjectAnimator.ofFloat(rootView, View.ROTATION_Y, snapAngle(rootView.getRotationY())));
        }

        if (isRotatingX()) {
            animations.add(ObjectAnimator.ofFloat(rootView, View.ROTATION_X, snapAngle(rootView.getRotationX())));
        }

        anim.playTogether(animations);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                updateAngles(true);
            }
        });

        anim.start();

        // Reset the touch event indicators
        maxWidthAngle = -1;
        maxHeightAngle = -1;
    }


    /**
     * Snaps a specific angle of the rootView to the nearest half turn
     *
     * @param angle The current angle to snap
     * @return The nearest angle to snap to (one of -360/-180/0/180/360)
     */
    private float snapAngle(float angle) { //计算回弹的角度
        // Exact ±90 snap to 0 and exact ±270 snap to ±360. For
        // example, 300 gives 360 and -300 gives -360.
        return angle <= -270 ? -360 : angle < -90 ? -180
                : angle <= 90 ? 0 :
                        angle < 270 ? 180 : 360;
    }

    interface OnRotateListener {

        /**
         * Called when the coordinates of the rootView have changed.
         * This event is executed at the same time that the new angles are stored.
         *
         * @param x The new x coordinate
         * @param y The new y coordinate
         */
        void onRotate(float x, float y);

    }

    /**
     * Checks for validity of the direction.
     * Validity is determined by checking to see if it is in the set of predefined values.
     *
     * @param direction The direction, could be <code>ROTATE_X</code>, <code>ROTATE_Y</code>, or <code>ROTATE_BOTH</code>.
     * @return True if the direction is valid, false otherwise
     */
    static boolean isValidDirection(int direction) {
        return direction == ROTATE_X
                || direction == ROTATE_Y
                || direction == ROTATE_BOTH;
    }

}
