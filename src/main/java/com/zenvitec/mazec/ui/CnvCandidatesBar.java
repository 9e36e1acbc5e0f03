/*
 * Horizontal bar that shows conversion candidates in a scrollable CnvCandidatesBarPanel, plus a
 * "more" button that asks the Listener to open the full candidates view. init must run first,
 * because it looks up the scroller, panel and button that the other methods use. New results
 * arrive through setCnvResult, either called directly or from the MazecEventListener attached with
 * registerAsLister. setCnvResult scrolls back to the start, lets the panel lay out the candidates,
 * and shows the more button only when they are wider than the bar. Candidate navigation and commit
 * calls go straight to the panel.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;

public class CnvCandidatesBar extends LinearLayout
{
	public interface Listener extends CnvCandidatesBarPanel.Listener {
		void onConvertResultUpdate(ConvertResult cnvResult);
		boolean onRequestCandidatesViewOpen();
		boolean onRequestCandidatesViewClose();
	}

	private static final int FAIDING_EDGE_LENGTH = 4;
	
	private CnvCandidatesBarPanel mCandsPanel;
	private ExtHorizontalScrollView mScrollView;
	private ImageView mButtonMore;
	private Listener mListener;

	public CnvCandidatesBar(Context context) {
		super(context);
	}

	public CnvCandidatesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void init(MazecIms mazecIms) {
		mScrollView = (ExtHorizontalScrollView)findViewById(RHelper.getResource("id.cnv_candidates_bar_scroller"));
		if (mScrollView != null) {
			mScrollView.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener() {
				@Override
				public void onScrollChanged(ExtHorizontalScrollView view, int l, int t, int oldl, int oldt) {
					// Panel layout depends on the scroll position, as onLayout also shows, so it
					// is redone on each horizontal scroll.
					mCandsPanel.layoutCandidates();
				}

				@Override
				public void onLayouting(ExtHorizontalScrollView view) {
				}
			});
		}

		mCandsPanel = (CnvCandidatesBarPanel)findViewById(RHelper.getResource("id.cnv_candidates_bar_panel"));
		if (mCandsPanel != null) {
			mCandsPanel.init(mazecIms);
		}

		mButtonMore = (ImageView)findViewById(RHelper.getResource("id.cnv_candiates_more_button"));
		if (mButtonMore != null) {
			mButtonMore.setOnTouchListener(new OnTouchListener() {
				// Set on ACTION_DOWN so that MOVE events change the pressed look only for a touch
				// that began on this button.
				private boolean mTouched = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();
					boolean inBounds = (0 <= x && x < v.getWidth() && 0 <= y && y < v.getHeight());
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						mTouched = true;
						v.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						if (mTouched) {
							v.setPressed(inBounds);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setPressed(false);
						mTouched = false;
						// The candidates view opens only for an UP inside the button; a CANCEL, or
						// lifting outside, just clears the pressed state.
						if (action == MotionEvent.ACTION_UP && inBounds)
							openCandidatesView();
						break;
					}
					return true;
				}
			});
		}
	}

	public int getPreferableHeight() {
		return this.mCandsPanel.getPreferableHeight();
	}

	public void setCnvResult(ConvertResult result) {
		setCnvResult(result, getCandidateTypes());
	}

	public void setCnvResult(ConvertResult result, int[] candidateTypes) {
		this.mScrollView.scrollTo(0, 0);
		int width = getWidth();
		// The panel's setCnvResult returns a width. When it exceeds the bar's width, for example
		// 900 against 720, the more button is shown; otherwise it is set to GONE.
		boolean hasMore = 
			(this.mCandsPanel.setCnvResult(result, candidateTypes, width) > width);
		this.mButtonMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		if (this.mListener != null) {
			// The listener hears every update, including the null result sent by onStarting and
			// onContentsCleared.
			this.mListener.onConvertResultUpdate(result);
		}
	}

    static int[] getCandidateTypes() {
        return getCandidateTypes(false);
    }
    
    static int[] getCandidateTypes(boolean inReedit) {
        if (inReedit) {
            // In reedit mode, types 1 and 3 swap places; the other positions keep the normal
            // order.
            return new int[] { 0, 3, 2, 1, 4 };
        }
        
        return new int[] { 0, 1, 2, 3, 4 };
    }

	private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
		public void onContentsCleared(MazecIms mazecIms) {
			CnvCandidatesBar.this.setCnvResult((ConvertResult)null);
		}
		public void onConvertResultUpdated(MazecIms mazecIms, ConvertResult cnvResult) {
			// The type order follows whether the IME is in reedit at the time of each update.
			CnvCandidatesBar.this.setCnvResult(cnvResult, getCandidateTypes(mazecIms.isInReedit()));
		}
	};

	public void registerAsLister(MazecIms mazecIms) {
		mazecIms.addMazecEventListener(mMazecEventListener);
	}

	public void unregisterFromLister(MazecIms mazecIms) {
		mazecIms.removeMazecEventListener(mMazecEventListener);
	}

	void onStarting() {
		setCnvResult(null);
	}

	public void setListener(Listener listener) {
		// The same listener also goes to the panel, since Listener extends
		// CnvCandidatesBarPanel.Listener.
		this.mCandsPanel.setListener(listener);
		this.mListener = listener;
	}

	public boolean commitCurrentCandidate() {
		return this.mCandsPanel.commitCurrentCandidate();
	}

	public boolean hasCurrentCandidate() {
		return this.mCandsPanel.hasCurrentCandidate();
	}

	public void setCurrentCandidateToNext() {
		this.mCandsPanel.setCurrentCandidateToNext();
	}

	public void resetCurrentCandidate() {
		this.mCandsPanel.resetCurrentCandidate();
	}

	public boolean openCandidatesView() {
		if (this.mListener != null) {
			return (this.mListener.onRequestCandidatesViewOpen());
		}
		return false;
	}

	public boolean closeCandidatesView() {
		if (this.mListener != null) {
			return (this.mListener.onRequestCandidatesViewClose());
		}
		return false;
	}

	public boolean hasCandidates() {
		return this.mCandsPanel.hasCandidates();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = getWidth();
		// Overflow is first judged by the panel's measured width. If the panel fits, it is laid
		// out within the visible width plus the scroll offset, and a wider result still counts as
		// overflow.
		boolean hasMore = (this.mCandsPanel.getWidth() > width);
		if (!hasMore) {
			int scrollX = this.mScrollView.getScrollX();
			if (this.mCandsPanel.layoutCandidatesInWidth(width + scrollX) > width)
				hasMore = true;
		}

		// Visibility is written only when it must change, which avoids repeated setVisibility
		// calls during layout.
		if (this.mButtonMore.getVisibility() != View.VISIBLE) {
			if (hasMore)
				this.mButtonMore.setVisibility(View.VISIBLE);
		} else {
			if (!hasMore)
				this.mButtonMore.setVisibility(View.GONE);
		}
	}
}
