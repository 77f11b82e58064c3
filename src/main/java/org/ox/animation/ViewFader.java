/*
 * Shows or hides a loading image on an ImageView; a null view makes both calls no-ops.
 */
package org.ox.animation;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 登录按钮上的加载动画：显示加载图片并播放动画，或隐藏
 */
public class ViewFader {

    private final ImageView view;
    private final int drawableResId;
    private final int animResId;

    public ViewFader(ImageView view, int drawableResId, int animResId) {
        this.view = view;
        this.drawableResId = drawableResId;
        this.animResId = animResId;
    }

    public void show() {
        if (view == null) {
            return;
        }
        // A resource id of 0 keeps the current image, and an animation id of 0 shows the view
        // without animating.
        if (drawableResId != 0) {
            view.setImageResource(drawableResId);
        }
        view.setVisibility(View.VISIBLE);
        if (animResId != 0) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animResId));
        }
    }

    public void hide() {
        if (view == null) {
            return;
        }
        // Clearing first stops the animation instead of leaving it attached to the hidden view.
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }
}
