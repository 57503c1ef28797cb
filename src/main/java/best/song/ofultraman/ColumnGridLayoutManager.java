package best.song.ofultraman;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count to the attached RecyclerView's width once that width is known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/** The attached RecyclerView; once it has a width, the spanCount is calculated from it. */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	
	/**
	 * Mirrors the last value passed to setSpanCount and is the starting point for the layout
	 * listener's calculation.
	 */
	protected int spanCount;

	/** The count given to the constructor; each attach calculates from it. */
	private final int initialSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.initialSpanCount = spanCount;
	}

	/**
	 * One-shot listener that removes itself on the first layout pass, then recalculates.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView){
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so the older method is used
            // below that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
        	gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));			
		}
	}

	/*
	 * Picks the span count whose column width best matches the screen's column width.
	 * If the view has no width yet, waits for the next layout pass.
	 */
	protected final int calculateSpanCount(int startingSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return startingSpanCount;
		int recyclerWidth = recyclerView.getWidth();
		// Width is 0 before the first layout, so the count is left unchanged until the listener
		// fires.
		if(recyclerWidth==0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
			return startingSpanCount;
		} else {
			Context context = recyclerView.getContext();
			if(ScreenUtils.isColumnFittingEnabled(context)) {
				// startingSpanCount is a divisor and must be positive. Example: with a 1080 px
				// screen and a start of 3, the target width is 360. A 1440 px view gives diffs
				// 120, 0 and 72 for 3, 4 and 5 spans, so the result is 4.
				int activityMenuColumnWidth = ScreenUtils.getScreenWidth(context)/startingSpanCount;
				int minRowDiff = Integer.MAX_VALUE;
				int optimalSpanCount = startingSpanCount;
				int prevRowDiff = Integer.MAX_VALUE;
				// Only counts from startingSpanCount to startingSpanCount + 8 are tried, never
				// fewer than the start.
				final int maxAdditionalSpanCount = 9;
				for(int i=0; i < maxAdditionalSpanCount; i++) {
					int currentSpanCount = startingSpanCount + i;
					int rowDiff = Math.abs(((recyclerWidth/currentSpanCount)) - activityMenuColumnWidth);
					// The strict comparison keeps the smaller count on a tie.
					if(rowDiff<minRowDiff) {
						minRowDiff = rowDiff;
						optimalSpanCount = currentSpanCount;
					} else if (rowDiff>prevRowDiff) {
						// since it will never get better, we can stop trying
						break;
					}
					prevRowDiff = rowDiff;
				}
				return optimalSpanCount;
			}
		}
		return startingSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference keeps the manager from holding the view. The calculation starts from
		// the constructor value, so a view attached again gets the same count.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		this.setSpanCount(calculateSpanCount(this.initialSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,  RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// While detached, calculateSpanCount returns its input unchanged.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept in sync because the listener calculates from this field.
		this.spanCount = spanCount;
	}

	
}
