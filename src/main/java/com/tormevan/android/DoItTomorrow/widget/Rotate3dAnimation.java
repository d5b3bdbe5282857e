/*
 * The Camera is created in initialize, which must run before any frame is drawn. Each frame builds
 * its matrix from the interpolated angle and depth, then shifts the matrix so the turn happens
 * about the given centre.
 */
package com.tormevan.android.DoItTomorrow.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * while moving it depthZ along the Z axis.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle is linear between the two ends. For example, from 0 to 90 at interpolatedTime
		// 0.5 gives 45 degrees, and the Z offset is then half of depthZ.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		// save and restore leave the camera unchanged between frames, so each frame starts fresh
		// instead of adding to the previous frame's turn and depth.
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Turn about the given centre rather than the view's top left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
