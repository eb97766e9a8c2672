/*
 * Animates a view's layout height over the given duration and requests a layout on each frame.
 * Type 0 measures the target height and starts the view at height 0 and visible; any other type
 * starts from the current height. On the last frame the height returns to WRAP_CONTENT, and a
 * closing view is also hidden.
 */
package com.priverix.pololink.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (type 0) or closes (type 1) a view by animating its height. A closed view ends GONE, an
 * opened one ends at its natural height.
 */
public class ExpandCollapseAnimation extends Animation {

	private View animatedView;
	private int fullHeight;
	private int type;

	public ExpandCollapseAnimation(View view, int duration, int type) {
		setDuration(duration);
		this.animatedView = view;
		this.type = type;
		if (type == 0) {
			// Measured with the parent's width as the upper limit and no height limit, so
			// fullHeight is the height the content asks for at that width.
			view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			fullHeight = view.getMeasuredHeight();
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		} else {
			fullHeight = view.getHeight();
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = animatedView.getLayoutParams();
		if (interpolatedTime < 1.0f) {
			float shown = type == 0 ? interpolatedTime : 1.0f - interpolatedTime;
			// With fullHeight 200 at interpolatedTime 0.25, opening sets 50 px and closing sets
			// 150 px.
			params.height = (int) (fullHeight * shown);
		} else if (type == 0) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			animatedView.setVisibility(View.GONE);
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		animatedView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
