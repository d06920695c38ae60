/*
 * Turns a view about a vertical axis frame by frame: a Camera rotated about Y supplies each
 * frame's matrix, pivoted on (centerX, centerY). The Camera is made in initialize, which the
 * animation framework calls before the first frame.
 */
package cn.talvora.easyanywhere.common.animal;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY), from one angle to another.
 */
public class Rotate3d extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private Camera mCamera;

	public Rotate3d(float fromDegrees, float toDegrees, float centerX, float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle moves linearly between the ends, e.g. 0 to 90 at interpolatedTime 0.5 gives 45
		// degrees.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's rotation from adding to the one before.
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving the centre to the origin before the turn and back after it makes (centerX,
		// centerY) the pivot.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
