/*
 * A ListView of tasks that lets the user reorder rows by drag and drop while the wrapped
 * TaskListAdapter is in editing mode, and draws ruled lines in the empty space below the rows. A
 * long press on a row's drag handle creates a Dragging object, which floats a bitmap copy of the
 * row in its own window. onTouchEvent then moves that copy, works out which row it hovers over,
 * opens a gap there through doExpansion and scrolls near the edges. On release the copy is
 * removed, the drop listener gets the start and target positions, and unExpandViews restores every
 * row's layout.
 */
package com.tormevan.android.DoItTomorrow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.adapter.TaskListAdapter;

public class TaskListView extends ListView {
	public final static String TAG = TaskListView.class.getSimpleName();

	/**
	 * Called when a drag ends over a row; the up/cancel branch of onTouchEvent shows how its
	 * positions are derived.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Called when a drag starts, with both arguments equal to the pressed row's list position.
	 */
	public interface DragListener {
		void drag(int from, int to);
	}

	private DropListener mDropListener;
	private DragListener mDragListener;
	private GestureDetector longPressDetector;
	private static final int END_OF_LIST_POSITION = -2;
	private View mItemView; // original item view
	private Dragging mDragging; // drag all-in-charge obj. this is not supposed
								// to be spawned for each item
	private int mHeight; // Height of the list view
	/**
	 * Scroll thresholds set by adjustScrollBounds; dragging above mUpperBound or below mLowerBound
	 * makes the list scroll.
	 */
	private int mUpperBound;
	private int mLowerBound;
	/**
	 * List position the drag began on; compared with the hover position to choose whether the gap
	 * opens above or below the hovered row.
	 */
	private int mDragStartPosition;
	// Position of the item where it is being dragged out(View will be invisible
	// in actual case, but the slot will remain there)
	private int mDraggingItemHoverPosition;
	/**
	 * Id of the drag-handle view inside each row; when no view with this id is found the whole row
	 * is the handle.
	 */
	private int grabberId = -1;
	private float mScale;
	private int mListViewType = DITSettings.LIST_VIEW_TODAY;
	private Context mContext;

	public int getListViewType() {
		return mListViewType;
	}

	public void setListViewType(int mListViewType) {
		this.mListViewType = mListViewType;
	}

	public TaskListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public TaskListView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		init();
	}

	public TaskListView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	protected void init() {
		ViewConfiguration.get(mContext).getScaledTouchSlop();
		mScale = mContext.getResources().getDisplayMetrics().density;
		// Zero before the view is laid out, which is why the long-press handler reads the height
		// again when a drag starts.
		mHeight = getHeight();
		longPressDetector = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {
					public void onLongPress(MotionEvent e) {
						HeaderViewListAdapter headerAdapter = ((HeaderViewListAdapter) TaskListView.this
								.getAdapter());
						TaskListAdapter adapter = (TaskListAdapter) headerAdapter
								.getWrappedAdapter();
						// A drag starts only in editing mode and only when both listeners are set.
						if (mDragListener != null && mDropListener != null
								&& adapter.getIsEditingMode()) {
							int x = (int) e.getX();
							int y = (int) e.getY();
							int itemnum = pointToPosition(x, y);
							if (itemnum == AdapterView.INVALID_POSITION)
								return;
							// A drag left from an earlier press is stopped first, so only one
							// floating copy exists at a time.
							if (mDragging != null) {
								mDragging.stop();
								mDragging = null;
								mItemView = null;
							}
							// pointToPosition gives a list position while getChildAt wants an
							// index among visible children, hence the subtraction.
							mItemView = getChildAt(itemnum
									- getFirstVisiblePosition());
							View dragHandler = mItemView
									.findViewById(grabberId);
							dragHandler = (dragHandler != null) ? dragHandler
									: mItemView;

							// Only when long-pressing on the drag handler
							// region, we start the dragging operation
							mHeight = getHeight();
							Rect r = new Rect();
							r.left = dragHandler.getLeft();
							r.right = dragHandler.getRight();
							r.top = dragHandler.getTop();
							r.bottom = dragHandler.getBottom();
							// Only the handle's horizontal extent is tested, so a press anywhere
							// in that column of the row starts the drag.
							if ((r.left < x) && (x < r.right)) {
								ViewParent parent = getParent();
								if (parent != null) {
									// Keeps an enclosing scrolling parent from taking the
									// following move events.
									parent.requestDisallowInterceptTouchEvent(true);
								}
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								mDragging = new Dragging(mContext);
								int lvbottom = getBottom();
								int lvtop = getTop();
								int bottom = 0;
								// With more than one child, the lower limit for the copy becomes
								// the last row's bottom when that is above the list's own bottom.
								if (getChildCount() > 1)
									bottom = getChildAt(getChildCount() - 1)
											.getBottom();
								if (bottom < lvbottom)
									lvbottom = bottom;

								// The copy is placed 25 dp from the left; rawY minus y is the
								// list's distance from the screen top, used to turn list
								// coordinates into window coordinates.
								mDragging.start((int) (25 * mScale), y,
										(int) e.getRawY() - y, mItemView,
										lvtop, lvbottom);
								mDraggingItemHoverPosition = itemnum;
								mDragStartPosition = mDraggingItemHoverPosition;
								if (mDragListener != null) {
									mDragListener.drag(mDragStartPosition,
											mDraggingItemHoverPosition);
								}
							}
						}
					}
				});
	}

	@Override
	public void onDraw(Canvas canvas) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Ruled lines are spaced one row height minus 1 px apart.
		int line_height_px = (int) (DITSettings.TASK_ROW_HEIGHT * scale) - 1;

		int bottom = 0;

		int maxHeight = getHeight();

		if (getChildCount() > 0) {
			bottom = getChildAt(getChildCount() - 1).getBottom();
		}

		// draw ruled lines below the last item down to the bottom of the view
		for (; (bottom <= maxHeight); bottom += line_height_px) {
			Paint p = new Paint();
			p.setColor(Color.parseColor("#cccccc"));
			p.setStyle(Paint.Style.STROKE);

			// Each line goes one spacing below the current mark: with the last row ending at 400,
			// spacing 79 and height 600, lines fall at 479, 558 and 637, the last outside the
			// view.
			float y = bottom + line_height_px;

			canvas.drawLine(0, y, this.getWidth(), y, p);

		}
	}

	private void doExpansion() {
		// Both values become visible-child indices so they can be compared with the loop counter.
		int expandItemViewIndex = mDraggingItemHoverPosition
				- getFirstVisiblePosition();
		int originalItemIndex = mDragStartPosition - getFirstVisiblePosition();

		// Child 0 is skipped here, as in unExpandViews and myPointToPosition.
		int i = 1;
		View draggingItemOriginalView = getChildAt(originalItemIndex);

		View vv;
		while (true) {
			vv = getChildAt(i);
			if (vv == null) {
				break;
			}

			View c = vv.findViewById(R.id.task_container);

			ViewGroup.LayoutParams parentParams = vv.getLayoutParams();
			ViewGroup.MarginLayoutParams cp = (MarginLayoutParams) c
					.getLayoutParams();
			// set everything back to normal
			int h = ViewGroup.LayoutParams.WRAP_CONTENT;
			int v = View.VISIBLE;
			int topMargin = 0;
			int bottomMargin = 0;

			// Each row is first reset to normal, so only the current hover row keeps a gap from
			// earlier calls.
			if (vv.equals(draggingItemOriginalView)) {
				// Hovering over its own slot, the original row keeps its height but is hidden,
				// leaving an empty space the size of the copy.
				if (mDragStartPosition == mDraggingItemHoverPosition) {
					topMargin = bottomMargin = 0;
					h = ViewGroup.LayoutParams.WRAP_CONTENT;
					v = View.INVISIBLE;
				} else {
					Log.i(TAG, String.format(
							"mDragStartPosition %d mDraggingItemHoverPosition %d",
							mDragStartPosition, mDraggingItemHoverPosition));
					// Once the copy moves elsewhere the original row collapses to 1 px, so the gap
					// at the hover row is the only empty space.
					h = 1; // minimum values
					v = View.INVISIBLE;
				}
			} else if (i == expandItemViewIndex
					&& mDraggingItemHoverPosition >= 0
					&& mDraggingItemHoverPosition <= getCount() - 1) {
				// Dragging down opens the gap below the hovered row, dragging up opens it above,
				// each as tall as the dragged row.
				if (mDragStartPosition < mDraggingItemHoverPosition) {
					bottomMargin = mDragging.getDraggingItemHeight();
				} else {
					if (mDragStartPosition > mDraggingItemHoverPosition) {
						topMargin = mDragging.getDraggingItemHeight();
					}
				}
			}

			parentParams.height = h;
			vv.setLayoutParams(parentParams);
			vv.setVisibility(v);
			cp.topMargin = topMargin;
			cp.bottomMargin = bottomMargin;
			c.setLayoutParams(cp);
			i++;
		}
	}

	private void unExpandViews() {
		int i = 1;
		while (true) {
			View v = getChildAt(i);
			if (v == null) {
				// A missing child triggers one layoutChildren pass before the loop ends; an
				// IllegalStateException from it is ignored and the loop stops if the child is
				// still missing.
				try {
					layoutChildren();
					v = getChildAt(i);
				} catch (IllegalStateException ex) {

				}
				if (v == null) {
					break;
				}
			}

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			v.setLayoutParams(params);
			View c = v.findViewById(R.id.task_container);
			ViewGroup.MarginLayoutParams cp = (MarginLayoutParams) c
					.getLayoutParams();
			cp.topMargin = 0;
			cp.bottomMargin = 0;
			c.setLayoutParams(cp);
			v.setVisibility(View.VISIBLE);
			i++;

		}
	}

	private void adjustScrollBounds(int y) {
		int height = getHeight();
		// With a height of 600 the bounds are 100 and 500; each is set only while the finger is on
		// its inner side, otherwise the earlier value stays.
		if (y >= height / 6) {
			mUpperBound = height / 6;
		}
		if (y <= height * 5 / 6) {
			mLowerBound = height * 5 / 6;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// get the actual adapter instance of the TaskListView
		HeaderViewListAdapter headerAdapter = ((HeaderViewListAdapter) getAdapter());
		TaskListAdapter adapter = (TaskListAdapter) headerAdapter
				.getWrappedAdapter();

		// In editing mode each event goes to the long-press detector first; if it handles the
		// event nothing more happens.
		if (adapter.getIsEditingMode() && longPressDetector.onTouchEvent(ev)) {
			return true;
		} else if (!adapter.getIsEditingMode()
				|| (mDragListener == null && mDropListener == null)
				|| mDragging == null) {
			// Without editing mode, listeners or an active drag, the list scrolls and clicks as
			// usual.
			return super.onTouchEvent(ev);
		}

		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging.stop();
			dispatchSetPressed(false);
			mDragging = null;
			if (mDropListener != null) {
				int to;
				if (mDraggingItemHoverPosition == END_OF_LIST_POSITION) {
					to = getCount() - 1;
					mDropListener.drop(mDragStartPosition, to);
				} else if (mDraggingItemHoverPosition != AdapterView.INVALID_POSITION) {
					// Both positions are shifted down by one, the target clamped at zero: a drag
					// from 3 to 5 is reported as drop(2, 4).
					to = mDraggingItemHoverPosition - 1 < 0 ? 0
							: mDraggingItemHoverPosition - 1;
					mDropListener.drop(mDragStartPosition - 1, to);
				}
			}
			// Layout is restored on every release or cancel, even when no drop was reported.
			unExpandViews();
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			mDragging.drag(x, y);

			int itemnum = mDragging.calculateHoverPosition(); 
			boolean expansive = itemnum != AdapterView.INVALID_POSITION;

			if (expansive) {
				// Rows are relaid out only on a press or when the hovered row changes.
				if (action == MotionEvent.ACTION_DOWN
						|| itemnum != mDraggingItemHoverPosition) {
					mDraggingItemHoverPosition = itemnum;
					doExpansion();
				}
				adjustScrollBounds(y);

				int speed = 0;
				if (y > mLowerBound) {
					// scroll the list up a bit
					if (getLastVisiblePosition() < getCount() - 1) {
						// Near the bottom, with height 600 and lower bound 500, the list moves 16
						// px per event past y 550 and 4 px between 500 and 550; at the end of the
						// data it creeps 1 px.
						speed = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
					} else {
						speed = 1;
					}
				} else if (y < mUpperBound) {
					// scroll the list down a bit
					speed = y < mUpperBound / 2 ? -16 : -4;
					// Scrolling up stops once the first row shows with its top at the padding.
					if (getFirstVisiblePosition() == 0
							&& getChildAt(0).getTop() >= getPaddingTop())
						speed = 0;
				}
				if (speed != 0) {
					// Scrolling moves a reference row near the middle; if the midpoint falls
					// between rows, a point one row plus a divider lower is tried.
					int ref = pointToPosition(0, mHeight / 2);
					if (ref == AdapterView.INVALID_POSITION) {
						// we hit a divider or an invisible view, check
						// somewhere else
						ref = pointToPosition(0,
								mHeight / 2 + getDividerHeight()
										+ (int) (DITSettings.TASK_ROW_HEIGHT * mScale));
					}
					View v = getChildAt(ref - getFirstVisiblePosition());
					if (v != null) {
						int pos = v.getTop();
						// Moving the reference row up by speed pixels scrolls content up for a
						// positive speed and down for a negative one.
						setSelectionFromTop(ref, pos - speed);
					}
				}
			}

			break;
		}

		// While a drag is active every event is consumed so the ListView does not scroll on its
		// own.
		return true;
	}

	// Set the listener for drop events.
	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	// Sets the listener for drag events
	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDragView(int viewId) {
		grabberId = viewId;
	}

	/**
	 * Owns the floating copy: start adds it as a separate window, drag moves it, stop removes it
	 * and frees its bitmap; it also keeps the last two y values so the direction of travel is
	 * known.
	 */
	class Dragging {
		private WindowManager mWindowManager;
		private WindowManager.LayoutParams mWindowParams;
		private int mDragPoint; // Offset from first touch to top of item
		private int mDraggingItemHeight;
		private int mCoordOffset; // Offset to screen-relative coordinates
		private ImageView mDragView; // The image (bitmap to be moved around)
		private int mBackgroundColor = 0xBBCCCCCC;
		private Context mContext;

		// The window-relative x and y
		private int x;
		private int y;
		private int lastY;
		private int mListViewTop;
		private int mListViewDataBottom;
		private Bitmap mDragBitmap;

		public Dragging(Context c) {
			mContext = c;
			mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
		}

		public void start(int x, int y, int offset, View view, int lvTop,
				int lvbottom) {
			this.x = x;
			this.lastY = this.y = y;
			mCoordOffset = offset;
			mListViewTop = lvTop;
			mListViewDataBottom = lvbottom;
			mDragPoint = y - view.getTop(); // the y position of the item within
											// the LV
			mDraggingItemHeight = view.getHeight();
			mDragView = new ImageView(mContext);
			mDragView.setBackgroundColor(mBackgroundColor);
			view.setDrawingCacheEnabled(true);
			mDragBitmap = Bitmap.createBitmap(view.getDrawingCache());
			mDragView.setImageBitmap(mDragBitmap);

			mWindowParams = new WindowManager.LayoutParams();
			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
			// set it to the top of the LV item being dragged upstairs
			// mCoordOffset will change as the item is getting dragged up/down
			// x of the view does not have to change
			mWindowParams.x = x;
			// A press at y 300 on a row whose top is 280, with an offset of 150, gives mDragPoint
			// 20 and a window y of 430, the row's own top on screen.
			mWindowParams.y = y - mDragPoint + mCoordOffset;

			mWindowParams.height = LayoutParams.WRAP_CONTENT;
			mWindowParams.width = LayoutParams.WRAP_CONTENT;
			// The window takes no focus or touches, so events keep reaching the list underneath.
			mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mWindowParams.format = PixelFormat.TRANSLUCENT;
			mWindowParams.windowAnimations = 0;

			mWindowManager.addView(mDragView, mWindowParams);
		}

		public void drag(int x, int y) {
			lastY = this.y;
			this.x = x;
			this.y = y;
			// Only the local copy is clamped; the stored y keeps negative values, which
			// myPointToPosition handles.
			if (y < 0)
				y = 0;

			// When the dragging item reaches the bottom of a list, stop
			// moving it further down
			int t = y;
			// The copy goes no lower than half a row past the last data row.
			if (t > mListViewDataBottom + mDraggingItemHeight / 2)
				t = mListViewDataBottom + mDraggingItemHeight / 2;

			mWindowParams.y = t - mDragPoint + mCoordOffset;
			mWindowManager.updateViewLayout(mDragView, mWindowParams);
		}

		public void stop() {
			if (mDragView != null) {
				mWindowManager.removeView(mDragView);
				mDragView.setImageDrawable(null);
				mDragView = null;
			}

			if (mDragBitmap != null) {
				mDragBitmap.recycle();
				mDragBitmap = null;
			}
		}

		public int getDraggingItemHeight() {
			return mDraggingItemHeight;
		}

		public int calculateHoverPosition() {

			// Signum takes in negative/positive number and returns -1/+1
			int adjustedY = (int) (y + Math.signum(y - lastY)
					* mDraggingItemHeight / 2f);

			// The probe moves half the dragged row's height ahead: moving down at y 200 with an 80
			// px row probes 240, moving up probes 160, no movement probes 200.
			return myPointToPosition(0, adjustedY);
		}
	}

	private int myPointToPosition(int x, int y) {
		// 41dp is used as the fixed row height
		if (y < 0) {
			int hh = (int) (DITSettings.TASK_ROW_HEIGHT * mScale);
			int pos = myPointToPosition(x, y + hh);
			if (pos > 0)
				return pos - 1;
		}
		Rect frame = new Rect();
		final int count = getChildCount();
		for (int i = 1; i < count; i++) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				// Returns a list position, matching the positions compared in doExpansion.
				return getFirstVisiblePosition() + i;

			}

		}
		return INVALID_POSITION;
	}

}
