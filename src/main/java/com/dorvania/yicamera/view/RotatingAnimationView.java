/*
 * Animated scanning ring: a dashed tick ring and a thin circle share a sweep-gradient shader whose
 * rotation advances 14.4 degrees per frame, so one turn takes 25 frames. A background thread posts
 * message 0 to a main-thread Handler every 40 ms, about a second per turn. The Handler only
 * invalidates, so drawing and rotation changes stay on the UI thread. The thread runs while
 * running is true and animThread still points to it; detaching or stop() ends it, and stop() also
 * switches drawing to a static white ring.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dorvania.yicamera.util.DensityUtil;

/**
 * 环形旋转扫描动画View
 */
public class RotatingAnimationView extends View {
	private float centerPoint;
	private boolean running;
	private float rotation;
	private Paint dashedPaint;
	private Paint arcPaint;
	private Shader sweepShader;
	private Matrix shaderMatrix = new Matrix();
	private RectF arcBounds;
	/**
	 * Volatile because the animation thread compares itself against this field on every loop;
	 * replacing or nulling the field ends the old thread.
	 */
	private volatile AnimationThread animThread;

	/** 界面重绘handler，内部发送 **/
	private Handler repaintHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			invalidate(); // 重绘界面，这个方法会导致onDraw方法被调用
		}
	};

	public RotatingAnimationView(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param attrs
	 *            属性
	 */
	public RotatingAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	/**
	 * 初始化画笔
	 */
	private void initPaints() {
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);
		arcPaint.setStrokeWidth(DensityUtil.dp2pxStroke(1));
		// Dashes 1 dp on and 3 dp off with phase 1; on the wide stroke set below, they draw the
		// ring as short ticks.
		DashPathEffect effects = new DashPathEffect(new float[] { DensityUtil.dp2px(1), DensityUtil.dp2px(3), DensityUtil.dp2px(1), DensityUtil
				.dp2px(3) }, 1);
		dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashedPaint.setPathEffect(effects);
		arcPaint.setAntiAlias(true);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeWidth(DensityUtil.dp2pxStroke(11));
		rotation = 0;
		running = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the smaller side is used, so in a non-square view the ring sits in the top-left
		// square.
		int avalibleD = (h > w) ? w : h; // 取宽高中较小者
		centerPoint = avalibleD / 2;
		int strokeW = DensityUtil.dp2px(16);
		arcBounds = new RectF(strokeW, strokeW, avalibleD - strokeW, avalibleD - strokeW);
		// Colors run from fully transparent white to opaque white around the center, so the rings
		// fade in along their circumference.
		sweepShader = new SweepGradient(centerPoint, centerPoint, new int[] { 0xffffff, 0xffffffff }, null);
		// A new thread starts on every size change and replaces the old one, which then ends its loop.
		animThread = new AnimationThread();
		animThread.start(); // 启动绘制线程
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts after a reattach only if stop() was not called and a size is already known,
		// since drawing needs arcBounds and the shader.
		if (running && arcBounds != null && animThread == null) {
			animThread = new AnimationThread();
			animThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		animThread = null;
		// Drops a repaint the thread has already queued.
		repaintHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawFrame(canvas); // 绘制当前某一帧画面
	}

	/**
	 * 绘制一帧画面
	 */
	private void drawFrame(Canvas canvas) {
		if (running) {
			shaderMatrix.setRotate(rotation, centerPoint, centerPoint); // 旋转矩阵
			sweepShader.setLocalMatrix(shaderMatrix); // 将矩阵设置到着色器中
			dashedPaint.setShader(sweepShader);
			arcPaint.setShader(sweepShader);
			drawRing(canvas, centerPoint, centerPoint, centerPoint, centerPoint - DensityUtil.dp2px(8), rotation, rotation + 360, dashedPaint);
			canvas.drawArc(arcBounds, rotation, 360, false, arcPaint);
			// 14.4 degrees per frame gives 25 frames per turn; the value wraps to stay within 0 to
			// 360.
			rotation += 14.4;
			if (rotation > 360) {
				rotation -= 360;
			}
		} else {
			dashedPaint.setShader(null);
			arcPaint.setShader(null);
			dashedPaint.setColor(0x99ffffff);
			arcPaint.setColor(0xffffffff);
			drawRing(canvas, centerPoint, centerPoint, centerPoint, centerPoint - DensityUtil.dp2px(8), 0, 360, dashedPaint);
			canvas.drawArc(arcBounds, 0, 360, false, arcPaint);
		}
	}

	/**
	 * 画扇形
	 */
	private void drawRing(Canvas canvas, float centerX, float centerY, float radius, float radius2, float angle1, float angle2, Paint paint) {
		// Clips the canvas to the wedge from angle1 to angle2 around the center and draws a circle
		// of radius2 inside it; with a 360 degree span the wedge is the whole disc. The clip stays
		// on the canvas for the rest of the frame.
		RectF rectf = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		Path path = new Path();
		path.moveTo(centerX, centerY);
		path.lineTo((float) (centerX + radius * Math.cos(angle1 * Math.PI / 180)), (float) (centerY + radius * Math.sin(angle1 * Math.PI / 180)));
		path.lineTo((float) (centerX + radius * Math.cos(angle2 * Math.PI / 180)), (float) (centerY + radius * Math.sin(angle2 * Math.PI / 180)));
		path.addArc(rectf, angle1, angle2 - angle1);
		canvas.clipPath(path);
		canvas.drawCircle(centerX, centerY, radius2, paint);
	}

	/**
	 * 停止绘制
	 */
	public void stop() {
		// The thread leaves its loop at its next check, and the next redraw shows the static ring.
		running = false;
		animThread = null;
	}

	/**
	 * 动画线程
	 */
	private final class AnimationThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Ends when stopped, or when animThread has been replaced by another thread or by
			// null.
			while (running && animThread == this) {
				try {
					Thread.sleep(40L); // 40ms的速度刷新
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				repaintHandler.sendEmptyMessage(0);
			}
		}
	}

}
