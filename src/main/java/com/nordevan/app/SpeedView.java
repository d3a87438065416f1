/*
 * Draws a round connect button whose look follows a string state and a progress value that
 * setState animates toward 1 for "running" or "starting" and toward 0 otherwise. Each onDraw
 * blends the core circle's color by progress, cross-fades the start icon into a status text, draws
 * a grey ring with a rotating sweep gradient over it, and adds expanding pulse rings while
 * running. onSizeChanged builds the gradient around the view's center, and onDraw keeps requesting
 * frames while running or starting.
 */
package com.nordevan.app;

import app.proxy.SpeedAnimationListener;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class SpeedView extends View {
    public static final int DEFAULT_VALUE = 0;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public final Drawable startIcon;
    public final int themeColor;
    /**
     * Null until the first onSizeChanged, and rebuilt on each resize so its center matches the
     * view's.
     */
    public SweepGradient ringGradient;

    /**
     * Only "running" and "starting" are matched, so any other value gets the idle or disconnecting
     * look.
     */
    public String state = "stopped";
    public float progress;
    public ValueAnimator animator;

    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startIcon = context.getDrawable(R.drawable.ic_start_acceler);
        themeColor = context.getColor(R.color.themeColor);
        startIcon.setTint(themeColor);
    }

    /**
     * Multiplies by the display density, so at density 2 a 3 dp margin becomes 6 px.
     */
    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelling stops further animation updates from reaching a view that has left the
        // window.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 300x300 view at density 2, the outer radius is 150-6=144, the core 144-56=88 and
        // the ring 88+28=116 px.
        float savedOuterRadius = Math.min(cx, cy) - dpToPx(3f);
        float coreRadius = savedOuterRadius - dpToPx(28f);
        float ringRadius = coreRadius + dpToPx(14f);
        boolean running = "running".equals(state);
        boolean starting = "starting".equals(state);
        long now = SystemClock.uptimeMillis();

        // One Paint is reused across passes and frames, so its shader, style and alpha are reset
        // before each pass.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor((int) colorEvaluator.evaluate(
                progress,
                getContext().getColor(R.color.before_speed_circle),
                getContext().getColor(R.color.connectedCircle)
        ));
        canvas.drawCircle(cx, cy, coreRadius, paint);

        if (progress < 1f) {
            // A core of 88 gives a half-size of 18, so the icon fills a 36 px square, and its
            // alpha falls as progress rises, to 191 at progress 0.25.
            int iconHalf = Math.round(coreRadius / 5f);
            startIcon.setBounds(
                    Math.round(cx) - iconHalf,
                    Math.round(cy) - iconHalf,
                    Math.round(cx) + iconHalf,
                    Math.round(cy) + iconHalf
            );
            startIcon.setAlpha(Math.round((1f - progress) * 255f));
            startIcon.draw(canvas);
        }

        if (progress > 0f) {
            paint.setColor(themeColor);
            paint.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAlpha(Math.round(progress * 255f));
            paint.getFontMetrics(fontMetrics);
            String hint = running ? "断开连接" : (starting ? "正在连接…" : "正在断开…");
            // Ascent is negative, so subtracting half of ascent plus descent puts the text's
            // visual middle on cy.
            canvas.drawText(hint, cx, cy - (fontMetrics.ascent + fontMetrics.descent) / 2f, paint);
        }

        // The text pass left the alpha lowered, so it is reset before the full-opacity grey ring.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(3.2f));
        paint.setColor(getContext().getColor(R.color.before_speed_circle));
        canvas.drawCircle(cx, cy, ringRadius, paint);

        if (progress > 0f) {
            long ringPeriodMs = 2400;
            // The ring makes one turn every 2400 ms of uptime, so at a remainder of 600 it is
            // rotated 90 degrees.
            float ringDegrees = (now % ringPeriodMs) * 360f / ringPeriodMs;
            canvas.save();
            canvas.rotate(ringDegrees, cx, cy);
            paint.setShader(ringGradient);
            paint.setAlpha(Math.round(progress * 255f));
            canvas.drawCircle(cx, cy, ringRadius, paint);
            canvas.restore();
            // Cleared so that the pulse rings draw in flat themeColor.
            paint.setShader(null);
        }

        if (running) {
            paint.setColor(themeColor);
            paint.setStrokeWidth(dpToPx(1f));
            for (int i = 0; i < 3; i++) {
                // Offsets of 900 ms in a 2700 ms cycle keep the three rings a third apart, and at
                // phase 0.5 a ring sits halfway to the outer radius with alpha 55.
                float phase = ((now + i * 900L) % 2700L) / 2700f;
                float radius = coreRadius + (savedOuterRadius - coreRadius) * phase;
                paint.setAlpha((int) ((1f - phase) * 110f));
                canvas.drawCircle(cx, cy, radius, paint);
            }
            paint.setAlpha(255);
        }

        if (running || starting) {
            // The frame loop runs only while running or starting, and other states redraw only
            // when invalidated elsewhere.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        ringGradient = new SweepGradient(width / 2f, height / 2f, new int[]{
                getContext().getColor(R.color.startColor),
                getContext().getColor(R.color.midColor),
                getContext().getColor(R.color.gradientFade),
                getContext().getColor(R.color.endColor)
        }, null);
    }

    public void setState(String state) {
        if (this.state.equals(state)) {
            return;
        }
        this.state = state;
        // 状态切换时同步一次无障碍描述（此 View 是自绘，没有文本子项）。
        setContentDescription("running".equals(state) ? "断开 VPN" : ("starting".equals(this.state) ? "正在连接" : "连接 VPN"));
        // Cancel first so two animators never drive progress at once, and start from the current
        // progress so a reversed fade continues from where it stands.
        if (animator != null) {
            animator.cancel();
        }
        float target = ("running".equals(this.state) || "starting".equals(this.state)) ? 1f : 0f;
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(220);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each animation frame is handed to a SpeedAnimationListener holding this view.
        animator.addUpdateListener(new SpeedAnimationListener(this));
        animator.start();
    }


}
