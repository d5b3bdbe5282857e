/*
 * A ListView whose rows the user can drag to a new position. On a touch down inside a row's
 * grabber, onInterceptTouchEvent snapshots the row into a bitmap and shows it in a separate window
 * overlay. onTouchEvent then moves that overlay with the finger, resizes rows to open a gap at the
 * target slot, and auto-scrolls near the top and bottom edges. On release it removes the overlay,
 * reports source and target positions to the reorder listener and restores every row's height. The
 * drag state fields are set on touch down and read by each later move event.
 */
package com.tormevan.android.DoItTomorrow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * This ListView implements the ability to reorder items by dragging them.
 */
public class TaskListView extends ListView {
	private ImageView dragView; // Image of the item being displayed while dragging
	private WindowManager.LayoutParams dragLayoutParams;
	private int touchOffsetY; // Distance from the top of item and the touch event (y coordinate)
	private int rawOffsetY; // Offset between screen and list coordinates of the touch event (y coordinate)
	private WindowManager windowManager;
	private Bitmap dragBitmap; // Bitmap holder of item being dragged
	/**
	 * Scratch rectangle reused by both touch handlers instead of allocating one per event.
	 */
	private Rect tempRect = new Rect();
	
	private int dragPosition, sourcePosition; // Item being dragged, and where it was dragged from
	private int touchSlop;
	/**
	 * Row height in pixels, computed in initMetrics; given to every row during a drag and restored
	 * on release.
	 */
	private int itemHeight = -1;
	private int topScrollBound, bottomScrollBound; // Boundaries of auto scroll zone
	private int listHeight;
	private int grabberId = -1; // ID of a view, which may be dragged, defaults to the entire item
	private int dragBackgroundColor = 0xDDF0F0F0; // Color for the "overlay", while dragging, in ARGB format
	/**
	 * Height given to the row at the target slot so that a visible gap opens there.
	 */
	private int gapHeight = -1;
	
	private int mode = 1;
	
	private Context context;
	
	private TaskListViewListener positionListener;
	private TaskListViewCallback reorderListener;
	
	public TaskListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initMetrics();
	}
	
	public TaskListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		initMetrics();
	}
	
	private void initMetrics() {
		// Used to widen the initial auto-scroll bounds around the touch-down point.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts 40.8 dp to pixels, rounding to nearest: at density 2.0, 81.6 + 0.5 truncates to
		// 82, and gapHeight becomes 147.
		itemHeight = (int) (40.8f * scale + 0.5f);
		gapHeight = (int) (itemHeight * 1.8f);
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * The adapter must be a TaskAdapter or the cast throws; notifyDataSetChanged makes the rows
	 * rebind so they reflect the new flag.
	 */
	public final boolean enableDragMode() {
		TaskAdapter adapter = (TaskAdapter) getAdapter();
		adapter.setDragEnabled(true);
		adapter.notifyDataSetChanged();
		return true;
	}
	
	public final boolean disableDragMode() {
		TaskAdapter adapter = (TaskAdapter) getAdapter();
		adapter.setDragEnabled(false);
		adapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	* When a touch starts on an item's grabber, the drag image is created and shown, and the
	* event is left for onTouchEvent to process
	*/
	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		// Drag handling only happens when at least one listener is registered; otherwise the list
		// behaves normally.
		if (positionListener != null || reorderListener != null) {
			int action = evt.getAction();
			
	        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            int x = (int) evt.getX();
	            int y = (int) evt.getY();
	            int itemPosition = this.pointToPosition(x, y);
	            if (itemPosition == ListView.INVALID_POSITION)
	                break;
	            // pointToPosition gives an adapter position, so subtracting the first visible
	            // position turns it into a child index.
	            ViewGroup item = (ViewGroup) this.getChildAt(itemPosition - this.getFirstVisiblePosition());
	            // touchOffsetY keeps the finger at the same point on the overlay; rawOffsetY
	            // converts list y coordinates into screen coordinates for the overlay window.
	            touchOffsetY = y - item.getTop();
	            rawOffsetY = (int) evt.getRawY() - y;
	            View dragger = item.findViewById(grabberId);
	            // When no grabber view is found, the whole row acts as the grabber.
	            if (dragger == null)
	                dragger = item;
	            Rect r = tempRect;
	            r.left = dragger.getLeft();
	            r.right = dragger.getRight();
	            r.top = dragger.getTop();
	            r.bottom = dragger.getBottom();
	            // Only the horizontal span is checked; a touch outside it leaves dragView null, so
	            // onTouchEvent falls back to ordinary list handling.
	            if (r.left >= x || x >= r.right) {
	            	dragView = null;
	            	break;
	            }
	            ViewParent parent = getParent();
	            // Stops enclosing views from taking over the gesture while the row is dragged.
	            if (parent != null)
	                parent.requestDisallowInterceptTouchEvent(true);
	            
	            // Create and show the "overlay"
	            item.setDrawingCacheEnabled(true);
	            // The row's drawing cache becomes the overlay image; it is kept in dragBitmap so
	            // removeDragView can recycle it.
	            Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
	            // Clears any overlay left from an earlier drag before a new one is added.
	            removeDragView();
	            WindowManager.LayoutParams lp = dragLayoutParams = new WindowManager.LayoutParams();
	            lp.gravity = Gravity.TOP;
	            lp.x = 0;
	            // y - touchOffsetY equals the row's top, so the overlay starts exactly over the
	            // row on screen.
	            lp.y = y - touchOffsetY + rawOffsetY;
	            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
	            // The overlay takes neither focus nor touches, so the touch events keep reaching
	            // the list.
	            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	            lp.format = PixelFormat.TRANSLUCENT;
	            lp.windowAnimations = 0;
	
	            ImageView v = new ImageView(getContext());
	            v.setBackgroundColor(dragBackgroundColor);
	            v.setImageBitmap(bm);
	            dragBitmap = bm;
	
	            windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	            windowManager.addView(v, lp);
	            dragView = v;
	            
	            dragPosition = itemPosition;
	            sourcePosition = dragPosition;

	            listHeight = getHeight();
	            // The top zone is the top fifth of the list, shrunk when the drag starts inside
	            // it: height 1000, y 100, slop 16 gives min(84, 200) = 84, so the list does not
	            // scroll at once.
	            topScrollBound = Math.min(y - touchSlop, listHeight / 5);
	            bottomScrollBound = Math.max(y + touchSlop, listHeight * 4 / 5);
	            // The event is not intercepted; the following events reach onTouchEvent, which now
	            // finds a non-null dragView.
	            return false;
	        }
		}
		// Reached for other actions, for touches on no row, and for touches outside the grabber.
		return super.onInterceptTouchEvent(evt);
	}
	
	/**
	* Draws the GUI guide lines below the last item of the list
	*/
	@Override
	public void onDraw(Canvas canvas) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int itemHeight = (int) (40.8f * scale + 0.5f);
		// Lines start below the last visible row, or at the top of an empty list. For example,
		// with a bottom of 300, a height of 500 and itemHeight 82, lines are drawn at 382, 464 and
		// 546 before top passes 500.
		int top = getChildCount() > 0 ? getChildAt(getChildCount()-1).getBottom() : 0;
		
		int bottom = getHeight();
		while (top <= bottom) { // Lines denoting where items can be freely moved to
			Paint paint = new Paint();
			paint.setColor(Color.parseColor("#cccccc"));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, paint);
			top += itemHeight;
		}
	}

	/**
	* Allows reordering if a listener is bound and a drag image was generated to "shadow" the
	* items being reordered.
	*/
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result;
		// Falls back to default scrolling and clicking when there is no listener or no drag was
		// started.
		if ((positionListener == null && reorderListener == null) || dragView == null) {
			result = super.onTouchEvent(ev);
		} else {
			int action = ev.getAction();
	        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_MOVE:
	            int y = (int) ev.getY();
	
	            // Keep the overlay with the item
	            WindowManager.LayoutParams p = dragLayoutParams;
	            p.y = y - touchOffsetY + rawOffsetY;
	            windowManager.updateViewLayout(dragView, p);
	
	            // Bounds for the dragged item's position
	            int slot;
	            // y - touchOffsetY is the dragged row's top; this probe point, shifted upward,
	            // decides which row it is over.
	            int maxTouchY = y - touchOffsetY - 32;
	            Rect r = tempRect;
	            
	            final int N = getChildCount();
	            // Scans the visible rows from the bottom up. On a hit, slot becomes an adapter
	            // position; with no hit, the loop leaves slot at -1.
	            for (slot = N - 1; slot >= 0; slot--) {
	                View item = getChildAt(slot);
	                item.getHitRect(r);
	                if (r.contains(0, maxTouchY)) {
	                    slot += getFirstVisiblePosition();
	                    break;
	                }
	            }
	            
	            if (slot >= 0) {
	                // The row is dropped below the row it hovers over. With source 5, hovering row
	                // 2 gives target 3, while row 7 stays 7 because the source's removal shifts
	                // the later rows up.
	                if (slot <= sourcePosition)
	                    slot++;
	
	            } else {
	                // Above the list the target becomes 0; below all rows slot stays -1 and
	                // nothing is updated.
	                if (maxTouchY < 0)
	                	slot = 0;
	            }
	
	            if (slot >= 0) {
	                // Row sizes are recomputed only on the first event or when the target changes,
	                // not on every move.
	                if (action == MotionEvent.ACTION_DOWN || slot != dragPosition) {
	                    if (positionListener != null)
	                        positionListener.onDragPositionChanged();
	                    
	                    dragPosition = slot;
	                    
	                    int topItemPosition = getFirstVisiblePosition();
	                    // Turns the target into a child index; when moving down it is shifted by
	                    // one because the source row is still present as a child.
	                    slot -= topItemPosition;
	                    if (dragPosition > sourcePosition)
	                        slot++;
	                    
	                    View firstActiveItem = getChildAt(sourcePosition - topItemPosition);
	                    
	                    int i = 0;
	                    for (View item = getChildAt(i); (item != null); item = getChildAt(++i)) {
	                        int visibility = View.VISIBLE;
	                        int height = itemHeight;
	                        // The source row is hidden while over its own place and otherwise
	                        // collapsed to 1 px, the row at the target index gets the gap height,
	                        // and all others get the normal height.
	                        if (item.equals(firstActiveItem)) {
	                            if (dragPosition == sourcePosition) {
	                            	visibility = View.INVISIBLE;
	                            } else {
	                                height = 1;
	                            }
	                        } else if (i == slot && dragPosition < this.getCount()) {
	                            height = gapHeight;
	                        }
	                        
	                        ViewGroup.LayoutParams params = item.getLayoutParams();
	                        params.height = height;
	                        item.setLayoutParams(params);
	                        item.setVisibility(visibility);
	                    }
	                }
	                
	                // Once the finger leaves the starting zone, the bounds revert to the quarter
	                // lines; at height 1000 these are 250 and 750.
	                if (y >= listHeight / 4)
	                	topScrollBound = listHeight / 4;
	                if (y <= listHeight * 3 / 4)
	                	bottomScrollBound = listHeight * 3 / 4;
	                int scrollDir = 0;
	                
	                // Speed depends on depth into the zone: with bound 750 and height 1000 the
	                // midpoint is 875, so y 800 scrolls 4 px and y 900 scrolls 30 px.
	                if (y > bottomScrollBound) {
	                    if (y > (listHeight + bottomScrollBound) / 2) {
	                    	scrollDir = 30;
	                    } else {
	                    	scrollDir = 4;
	                    }
	                } else if (y < topScrollBound) {
	                    if (y < topScrollBound / 2) {
	                    	scrollDir = -30;
	                    } else {
	                    	scrollDir = -4;
	                    }
	                }
	
	                if (scrollDir != 0) {
	                    // Anchors on the row at the middle of the list, or one row further when
	                    // the middle falls on a divider; moving its top by scrollDir scrolls the
	                    // list.
	                    int pos = pointToPosition(0, listHeight / 2);
	                    if (pos == ListView.INVALID_POSITION)
	                        pos = pointToPosition(0, listHeight / 2 + getDividerHeight() + itemHeight);
	                    
	                    View v = getChildAt(pos - getFirstVisiblePosition());
	                    if (v != null)
	                        setSelectionFromTop(pos, v.getTop() - scrollDir);
	                }
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	            r = tempRect;
	            dragView.getDrawingRect(r);
	            // The overlay is removed before the listener runs, so the drag image is gone even
	            // when the callback is skipped.
	            removeDragView();
	            if (reorderListener != null) {
	                // The listener receives adapter positions and only when the target lies within
	                // the adapter's range.
	                if (dragPosition >= 0 && dragPosition < getCount()) {
	                    reorderListener.onItemMoved(sourcePosition, dragPosition);
	                }
	            }
	            // Restore every item, laying out the children again when one is missing
	            int i = 0;
	            // Restores every child; when a child is missing, the children are laid out once
	            // more and the loop ends only if it is still missing.
	            while (true) {
	            	View item = getChildAt(i);
	            	if (item == null) {
	            		layoutChildren();
	            		item = getChildAt(i);
	            		if (item == null)
	            			break;
	            	}
	            	ViewGroup.LayoutParams params = item.getLayoutParams();
	                params.height = itemHeight;
	                item.setLayoutParams(params);
	                item.setVisibility(View.VISIBLE);
	                i++;
	            }
	            break;
	        default:
	        	break;
	        }
	        // All events are consumed while a drag is active.
	        result = true;
		}
		return result;
	}

	/**
	* Removes the drag image used to "shadow" the items.
	*/
	private void removeDragView() {
		// Each part is guarded, so calling this without an active drag does nothing.
		if (dragView != null) {
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}
	
	public final void setPositionListener(TaskListViewListener listener) {
		positionListener = listener;
	}
	
	public final void setReorderListener(TaskListViewCallback listener) {
		reorderListener = listener;
	}
	
	/**
	 * From then on a drag starts only from touches inside the grabber view's left and right edges.
	 */
	public final void setGrabberId() {
		grabberId = R.id.grabber;
	}

}
