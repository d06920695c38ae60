/*
 * Draws the scan overlay from CameraManager's framing rect, which must exist before the first
 * draw. It paints four mask bands around the rect, a two-pixel border and a three-pixel laser line
 * across the middle. The laser's alpha steps through SCANNER_ALPHA, one value per draw.
 */
package cn.talvora.easyanywhere.module.quickmark.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.module.quickmark.camera.CameraManager;

/**
 * 扫描框: lies over the camera preview, darkens what is outside the framing rect, draws its border
 * and a blinking laser line across its middle.
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 100L;
	/**
	 * Eight steps of ANIMATION_DELAY each make one fade cycle of about 0.8 seconds.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };

	private final Paint paint = new Paint();
	private final int maskColor;
	private final int frameColor;
	private final int laserColor;
	private int scannerAlpha;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.quickmark_viewfinder_mask);
		frameColor = resources.getColor(R.color.quickmark_viewfinder_frame);
		laserColor = resources.getColor(R.color.quickmark_viewfinder_laser);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// 遮罩
		paint.setAlpha(255);
		paint.setColor(maskColor);
		// The top and bottom bands span the full width, and the side bands fill only between
		// frame.top and frame.bottom, so no area is painted twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// 边框
		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 2, paint);
		canvas.drawRect(frame.right - 2, frame.top + 2, frame.right, frame.bottom - 2, paint);
		canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);

		// 激光线
		paint.setColor(laserColor);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		// The index wraps with the modulo, so after 64 the next draw starts again at 0.
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

		// Each draw schedules the next, redrawing only the frame area, so the laser keeps blinking
		// for as long as the view is drawn.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
