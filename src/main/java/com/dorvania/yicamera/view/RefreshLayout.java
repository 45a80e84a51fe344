/*
 * Pull-to-refresh container: a header with an animated drawable and a refresh-time label sits
 * above one content child. A downward drag that starts while the content is at its top pulls the
 * content down by half the finger travel. onInterceptTouchEvent claims the gesture after 8 px of
 * downward movement, and onTouchEvent then moves content and header directly with layout() and
 * passes the pull distance to the drawable as progress. On release, the drawable's last drawn
 * sweep angle decides between starting a refresh and springing back, both run by main-thread
 * Handlers that share the refreshing flag with the touch code.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义下拉刷新界面
 */
public class RefreshLayout extends ViewGroup {
	/** 默认刷新图片高度 **/
	private static int refreshHeadHeight = DensityUtil.dp2px(60);
	private View headerView;
	private View contentView;
	private ImageView refreshImage;
	private TextView refreshTimeView;
	private RefreshDrawable progressDrawable;
	private boolean ignoreTouch;
	/**
	 * True from the moment a refresh starts until restoreHandler's finish animation brings the
	 * content back to top 0; while it is set, both touch handlers refuse every event.
	 */
	private boolean refreshing;
	/** 触摸的下拉起始位置 **/
	private float dragStartY;
	private float initialDownY;
	/** 当前触摸点ID **/
	private int activePointerId;
	private boolean isDragging; // 正在下拉标志
	private OnRefreshListener refreshListener;

	public RefreshLayout(Context context) {
		super(context);
		initViews();
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_refresh_head, null);
		headerView.setVisibility(View.GONE);
		refreshImage = (ImageView) headerView.findViewById(R.id.ivRefresh);
		refreshTimeView = (TextView) headerView.findViewById(R.id.tvRefreshTime);
		progressDrawable = new RefreshDrawable();
		refreshImage.setImageDrawable(progressDrawable);
		addView(headerView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		if (getChildCount() == 0) {
			return;
		}
		// 遍历上下拉的View，这里的作用是找到contentView
		if (contentView == null) {
			findContentView();
		}
		if (contentView == null) {
			return;
		}

		final View child = contentView;
		final int childLeft = getPaddingLeft();
		// Keeps the content's current top when it lies below the padding, so a layout pass during
		// a drag or refresh does not snap pulled-down content back up.
		final int childTop = Math.max(getPaddingTop(), child.getTop());
		final int childWidth = width - getPaddingLeft() - getPaddingRight();
		final int childHeight = height - getPaddingTop() - getPaddingBottom();
		headerView.layout(0, 0, width, refreshHeadHeight);
		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (contentView == null) {
			findContentView();
		}

		if (contentView == null) {
			return;
		}

		// Both children get exact sizes whatever their layout params say: the content fills the
		// padded area, and the header spans the full width at refreshHeadHeight.
		contentView.measure(
				MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		headerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(refreshHeadHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * 找到contentView
	 */
	private void findContentView() {
		if (contentView == null) {
			for (int loop = 0; loop < getChildCount(); loop++) {
				View localView = getChildAt(loop);
				if (!localView.equals(headerView)) {
					contentView = localView;
					return;
				}
			}
		}
	}

	public void updateRefreshTime() {
		// The pattern follows the app-wide 12/24-hour setting, and the formatted time fills the
		// placeholder in the camera_refresh_time string.
		SimpleDateFormat simpleDateFormat = AppConfig.is12HourFormat ? new SimpleDateFormat("hh:mm:ssa") : new SimpleDateFormat("HH:mm:ss");
		String currentTime = simpleDateFormat.format(new Date());
		refreshTimeView.setText(String.format(getContext().getString(R.string.camera_refresh_time), currentTime));
	}

	/**
	 * 设置刷新状态
	 * 
	 * @param refreshing
	 *            刷新标志
	 */
	public void setRefreshing(boolean refreshing) {
		// A call with the current state does nothing. contentView is found on the first measure,
		// so this must not run before the view has been measured.
		if (this.refreshing != refreshing) {
			if (refreshing) {
				this.refreshing = true;
				headerView.setVisibility(View.VISIBLE);
				contentView.layout(contentView.getLeft(), refreshHeadHeight, contentView.getRight(), getMeasuredHeight());
				// 30 dp is above the drawable's 17 dp threshold, so draw takes the ring branch
				// and, with refreshing set, plays the loading animation instead of the fill arc.
				progressDrawable.setProgress(DensityUtil.dp2px(30));
				progressDrawable.invalidateHandler.sendEmptyMessage(2);
			} else {
				progressDrawable.finishLoading();
			}

		}
	}

	/**
	 * Stops the header's loading animation from redrawing. Call it with setRefreshing(false),
	 * which springs the header back.
	 */
	public void stopLoading() {
		progressDrawable.invalidateHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 设置刷新监听器
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * 检测子View是否可以继续滑动
	 * 
	 * @return true 表示子View可以向上滑动
	 */
	public boolean canChildScrollUp() {
		// Direction -1 asks whether the content can still scroll toward its top; true means it is
		// not at the top yet, so a downward drag belongs to the content.
		return ViewCompat.canScrollVertically(contentView, -1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		findContentView();
		final int action = MotionEventCompat.getActionMasked(ev);

		if (ignoreTouch && action == MotionEvent.ACTION_DOWN) {
			ignoreTouch = false;
		}

		if (!isEnabled() || ignoreTouch || canChildScrollUp() || refreshing) {
			// 当contentView可以继续滑动、或者没有内容使能情况下不进行滑动处
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			isDragging = false;
			final float initialDownY = getPointerY(ev, activePointerId);
			if (initialDownY == -1) {
				return false;
			}
			this.initialDownY = initialDownY;
			break;

		case MotionEvent.ACTION_MOVE:
			if (activePointerId == -1) {
				return false;
			}
			final float y = getPointerY(ev, activePointerId);
			if (y == -1) {
				return false;
			}
			final float yDiff = y - this.initialDownY;
			// Claims the gesture once the finger is more than 8 px (raw pixels, not dp) below the
			// down point. dragStartY is set at the slop edge so the pull starts from zero instead
			// of jumping by 8 px. After true is returned, the rest of the gesture goes to
			// onTouchEvent.
			if (yDiff > 8.0f && !isDragging) {
				dragStartY = this.initialDownY + 8.0f;
				isDragging = true;
			} else {
				isDragging = false;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			activePointerId = -1;
			break;
		case MotionEventCompat.ACTION_POINTER_UP:
			handlePointerUp(ev);
			break;
		}

		ret = isDragging;
		return ret;
	}

	/**
	 * 获取此时的Y位置
	 */
	private float getPointerY(MotionEvent ev, int pointerId) {
		final int index = MotionEventCompat.findPointerIndex(ev, pointerId);
		if (index < 0) {
			return -1f;
		}
		return MotionEventCompat.getY(ev, index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		final int action = MotionEventCompat.getActionMasked(event);
		if (ignoreTouch && action == MotionEvent.ACTION_DOWN) {
			ignoreTouch = false;
		}
		if (!isEnabled() || ignoreTouch || canChildScrollUp() || refreshing) {
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			isDragging = false;
			break;

		case MotionEvent.ACTION_MOVE: {
			int index = MotionEventCompat.findPointerIndex(event, activePointerId);
			if (index < 0) {
				return false;
			}

			if (isDragging) {
				final float pY = MotionEventCompat.getY(event, index);
				// The content moves half the finger travel past dragStartY, truncated to whole
				// pixels. Example at density 2 (header 120 px): a finger 360 px past dragStartY
				// gives moveDelta 180.
				int moveDelta = (int) (pY - dragStartY);
				moveDelta = (int) (0.5 * moveDelta);
				// Moves beyond 200 dp, or at or above the start point, are not consumed, and the
				// layout keeps its last position.
				if (moveDelta > DensityUtil.dp2px(200) || moveDelta <= 0) {
					return ret;
				}
				if (isDragging) {
					if (headerView.getVisibility() != View.VISIBLE) {
						headerView.setVisibility(View.VISIBLE);
					}
					contentView.layout(contentView.getLeft(), moveDelta, contentView.getRight(), getMeasuredHeight());
					// Past the header height, the excess becomes progress and the header stretches
					// with the content, with the time label held at its bottom; moveDelta 180 with
					// a 120 px header gives progress 60.
					if (moveDelta > refreshHeadHeight) {
						progressDrawable.setProgress(moveDelta - refreshHeadHeight);
						headerView.layout(0, 0, headerView.getRight(), moveDelta);
						refreshTimeView.layout(refreshTimeView.getLeft(), headerView.getHeight() - refreshTimeView.getHeight(),
								headerView.getRight(), headerView.getHeight());
					} else {
						progressDrawable.setProgress(0);
						headerView.layout(0, 0, headerView.getRight(), refreshHeadHeight);
					}
				}
			} else {
				return false;
			}
			ret = true;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (activePointerId != -1) {
				final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
				final float y = MotionEventCompat.getY(event, pointerIndex);
				// On release, the outcome comes from the last drawn sweep angle, not from this
				// event's position.
				progressDrawable.checkRefreshComplete();
				isDragging = false;
				activePointerId = -1;
			}
			return ret;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(event);
			activePointerId = MotionEventCompat.getPointerId(event, index);
			break;
		}
		case MotionEventCompat.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		}

		return true;
	}

	private void handlePointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (pointerId == activePointerId) {
			// When the tracked pointer lifts, tracking moves to index 1 if it was index 0,
			// otherwise to index 0; the event still lists the lifting pointer, so the other index
			// exists.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		}
	}

	/**
	 * 下拉刷新回调接口
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 下拉刷新图片绘制类
	 * */
	private class RefreshDrawable extends Drawable {
		/**
		 * Written by angleForProgress during draw; checkRefreshComplete reads it on release, and a
		 * value of 360 or more starts a refresh.
		 */
		private int sweepAngle = 0; // 旋转角度
		private final int startRadius = DensityUtil.dp2px(4);
		/**
		 * Bounding box of the fill arc and the fading oval; the fade animation grows it, and
		 * restoreHandler resets it when a refresh ends.
		 */
		private int ovalWidth = DensityUtil.dp2px(26);
		private int ovalHeight = DensityUtil.dp2px(30);
		private float strokeSize = DensityUtil.dp2px(1);
		private int currentRadius = startRadius;
		private final int progressThreshold = DensityUtil.dp2px(17);
		private Paint paint;
		private int progress;
		/**
		 * Message 1 redraws every 50 ms while the paint alpha is above 0, then hands over to
		 * message 2. Message 2 redraws every 100 ms and stops on its own once refreshing is false.
		 * Each refreshing draw with nonzero alpha lowers it by 51, so from 255 the 50 ms phase
		 * lasts five frames.
		 */
		private Handler invalidateHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					if (paint.getAlpha() != 0) {
						invalidateSelf();
						sendEmptyMessageDelayed(1, 50);
					} else {
						invalidateHandler.sendEmptyMessage(2);
					}
				} else if (msg.what == 2 && refreshing) { // 刷新
					invalidateSelf();
					invalidateHandler.sendEmptyMessageDelayed(2, 100);
				}
			}
		};
		/**
		 * Moves content and header up by 20 px every 20 ms. Message 1 ends a refresh at top 0, and
		 * any other message settles at refreshHeadHeight. Example with a 120 px header, message 2
		 * and content at 180: tops 160, 140, 120, then it stops. If the content top is already
		 * above the target, nothing happens.
		 */
		private Handler restoreHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int finalTop;
				if (msg.what == 1) { // 结束刷新
					finalTop = 0;
				} else {
					finalTop = refreshHeadHeight;
				}
				if (contentView.getTop() >= finalTop) {
					final int newTop = Math.max(finalTop, contentView.getTop() - 20);
					// The header shrinks with the content but never below its base height, so it
					// stays drawn until message 1 hides it at the end.
					int newTop1 = Math.max(refreshHeadHeight, headerView.getBottom() - 20);
					contentView.layout(contentView.getLeft(), newTop, contentView.getRight(), getMeasuredHeight());
					headerView.layout(headerView.getLeft(), 0, headerView.getRight(), newTop1);
					refreshTimeView.layout(refreshTimeView.getLeft(), headerView.getHeight() - refreshTimeView.getHeight(), headerView.getRight(),
							headerView.getHeight());
					if (msg.what == 1 && newTop1 >= refreshHeadHeight) {
						setProgress(progress - 20);
					}
					if (newTop == finalTop) {
						// Resets alpha, oval size and pulse radius so the next pull starts from
						// the same look.
						if (msg.what == 1) { // 结束刷新
							refreshing = false;
							headerView.setVisibility(View.GONE);
							paint.setAlpha(255);
							ovalWidth = DensityUtil.dp2px(26);
							ovalHeight = DensityUtil.dp2px(30);
							currentRadius = startRadius;
						}
					} else {
						sendEmptyMessageDelayed(msg.what, 20);
					}
				}
			}
		};

		public RefreshDrawable() {
			paint = new Paint();
			paint.setColor(0xff019d92);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(DensityUtil.dp2px(2));
		}

		@Override
		public void draw(Canvas canvas) {
			// Dot phase: the radius grows linearly from 0 to startRadius. Example at density 2
			// (threshold 34, startRadius 8): progress 17 gives 17 * 8 / 34 = 4 px.
			if (progress <= progressThreshold) {
				canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, progress * startRadius / progressThreshold, paint);
			} else {
				int alpha = paint.getAlpha();
				Paint ringPaint = new Paint();
				ringPaint.setColor(0xff019d92);
				ringPaint.setAntiAlias(true);
				ringPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setStrokeWidth(DensityUtil.dp2px(2));
				// Past the threshold, a fixed ring of startRadius is drawn first with its own
				// paint, so the fading alpha of paint does not touch it.
				canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, startRadius, ringPaint);
				int left = refreshImage.getWidth() / 2 - ovalWidth / 2;
				int top = refreshImage.getHeight() / 2 - ovalHeight / 2;
				top += DensityUtil.dp2px(2);
				final RectF oval = new RectF(left, top, left + ovalWidth, top + ovalHeight);
				if (refreshing) { // 正在刷新动画的绘制代码
					// Alpha 0 means the fade has finished. From then on, each frame grows the
					// inner circle by 3 px until it passes 7 dp, then alternates the stroke width
					// of the center ring to make it pulse.
					if (alpha == 0) { // 中间小圆缓慢变大动画
						ringPaint.setStrokeWidth(DensityUtil.dp2px(1));
						canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, currentRadius, ringPaint);
						if (currentRadius <= DensityUtil.dp2px(7)) {
							currentRadius += 3;
						} else {
							if (strokeSize == DensityUtil.dp2px(1)) {
								strokeSize = DensityUtil.dp2px(3);
							} else {
								strokeSize = DensityUtil.dp2px(1);
							}
							ringPaint.setStrokeWidth(strokeSize);
							canvas.drawCircle(refreshImage.getWidth() / 2, refreshImage.getHeight() / 2, startRadius, ringPaint);
						}
					} else { // 外轮廓变大和透明度渐变动画
						alpha -= 51;// 每次减少alpha，其值为最大255，共需循环5次完成动画
						if (alpha < 0) {
							alpha = 0;
						}
						paint.setAlpha(alpha);// 设置画笔透明度
						// Growth per frame rises with the frames done: alphas 204, 153, 102, 51
						// and 0 give increases of 2, 4, 6, 8 and 10 px, so the oval ends 30 px
						// wider and taller.
						int increase = (int) ((255 - alpha) / 51) * 2;
						ovalWidth = ovalWidth + increase;
						ovalHeight = ovalHeight + increase;
						left = refreshImage.getWidth() / 2 - ovalWidth / 2;
						top = refreshImage.getHeight() / 2 - ovalHeight / 2;
						RectF oval2 = new RectF(left, top, left + ovalWidth, top + ovalHeight);
						canvas.drawOval(oval2, paint);// 画椭圆
					}
				} else { // 圆圈填充动画的绘制代码
					canvas.drawArc(oval, -90, angleForProgress(progress - progressThreshold), false, paint);
				}
			}
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {
			return 0;
		}

		public void setProgress(int newProgress) {
			if (newProgress < 0) {
				newProgress = 0;
			}
			if (progress != newProgress) {
				progress = newProgress;
				invalidateSelf();
			}
		}

		private float angleForProgress(int progress) {
			// Integer arithmetic, so a full 360 needs progress equal to ovalHeight, meaning a pull
			// 17 dp + 30 dp past the header height. Example at density 2 (ovalHeight 60): progress
			// 26 gives 9360 / 60 = 156 degrees.
			sweepAngle = (int) (360 * progress / (ovalHeight));
			return sweepAngle;
		}

		/**
		 * 开始进入加载动画
		 * */
		private void startLoading() {
			restoreHandler.sendEmptyMessage(2);
			invalidateHandler.sendEmptyMessage(1);
		}

		/**
		 * 结束刷新动画
		 * */
		private void finishLoading() {
			restoreHandler.sendEmptyMessage(1);
		}

		/**
		 * A full circle sets refreshing, calls the listener, clears sweepAngle for the next pull
		 * and starts the animations. Anything less springs the content back to top 0 without
		 * calling the listener.
		 */
		public void checkRefreshComplete() {
			if (sweepAngle >= 360) {
				sweepAngle = 0;
				refreshing = true;
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
				startLoading();
			} else {
				restoreHandler.sendEmptyMessage(1);
			}
		}
	}
}
