/*
 * ListView with pull-to-refresh at the top and load-more at the bottom, both reported through one
 * OnRefreshListener whose flag tells which: true for refresh, false for more. A header hidden by a
 * negative top padding is revealed as the finger drags down, and the state moves from DONE to PULL
 * to RELEASE and, on lift, to REFRESHING. Stopping a scroll at the bottom, or tapping the footer,
 * starts a load. The caller must call onRefreshComplete when either kind finishes, and
 * setFinish(true) once no pages remain.
 */
package com.meldaria.freight.driver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldaria.freight.driver.R;

/**
 * 下拉刷新、到底加载更多的ListView；头部占第0个位置
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部露出距离之比 */
	private static final float RATIO = 2.5f;

	private View header;
	private TextView headerText;
	private ProgressBar headerProgress;
	/**
	 * Measured once in init; used both to hide the header and as the pull distance at which
	 * release starts a refresh.
	 */
	private int headerHeight;

	private View footer;
	private TextView footerText;
	private ProgressBar footerProgress;

	private int state = DONE;
	/**
	 * True while a load-more runs; it blocks another load and blocks pulling the header.
	 */
	private boolean loading;
	private boolean finish;
	/**
	 * Whether the current gesture is being tracked for a pull, which starts only while the first
	 * row is visible.
	 */
	private boolean recording;
	private float startY;
	/**
	 * Kept up to date by onScroll; 0 means the header row is the first visible row.
	 */
	private int firstItem;
	private boolean atBottom;

	private OnRefreshListener listener;

	public interface OnRefreshListener {
		void onRefresh(boolean top);
	}

	public PullListView(Context context) {
		super(context);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_list_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_header_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_header_progress);
		// UNSPECIFIED measuring gives the header's natural height before any layout, so it can be
		// hidden by a negative top padding of that height.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		// Added in the constructor, so it sits at position 0 ahead of all adapter rows and cannot
		// be selected.
		addHeaderView(header, null, false);

		footer = inflater.inflate(R.layout.pull_list_footer, this, false);
		footerText = (TextView) footer.findViewById(R.id.pull_footer_text);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_footer_progress);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * 刷新或加载结束
	 */
	public void onRefreshComplete() {
		// Clears both loading and the header state, since either a refresh or a load may be
		// ending.
		loading = false;
		setState(DONE);
		updateFooter();
	}

	/**
	 * true：没有更多页了
	 */
	public void setFinish(boolean finish) {
		this.finish = finish;
		updateFooter();
	}

	private void updateFooter() {
		footerProgress.setVisibility(View.GONE);
		footerText.setText(finish ? R.string.pull_load_all : R.string.pull_load_more);
	}

	private void loadMore() {
		// Runs one operation at a time: no load while a refresh runs, a load is running, all pages
		// are in, or no listener is set.
		if (finish || loading || state == REFRESHING || listener == null) {
			return;
		}
		loading = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.pull_loading);
		listener.onRefresh(false);
	}

	private void refresh() {
		setState(REFRESHING);
		if (listener != null) {
			listener.onRefresh(true);
		}
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
		case PULL:
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_down_refresh);
			break;
		case RELEASE:
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_release_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header for as long as the refresh lasts.
			header.setPadding(0, 0, 0, 0);
			headerProgress.setVisibility(View.VISIBLE);
			headerText.setText(R.string.pull_refreshing);
			break;
		default:
			header.setPadding(0, -headerHeight, 0, 0);
			headerProgress.setVisibility(View.GONE);
			headerText.setText(R.string.pull_down_refresh);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tracking starts only when the top row is visible; otherwise a later ACTION_MOVE
			// starts it once the list has scrolled to the top.
			if (firstItem == 0) {
				recording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			if (!recording && firstItem == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING && !loading) {
				// Finger travel is divided by RATIO; e.g. with a 100-pixel header, a 300-pixel
				// drag gives an offset of 120, so the padding becomes 20 and the state RELEASE,
				// while a 200-pixel drag gives 80, padding -20 and PULL.
				int offset = (int) ((y - startY) / RATIO);
				if (offset > 0) {
					header.setPadding(0, offset - headerHeight, 0, 0);
					setState(offset >= headerHeight ? RELEASE : PULL);
					setSelection(0);
					// Consuming the move keeps the list from scrolling while the header is pulled,
					// and setSelection(0) keeps the header row in view.
					return true;
				} else if (state != DONE) {
					// Dragging back above the start point hides the header again.
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			// Lifting in RELEASE starts a refresh; lifting in PULL hides the header.
			if (state == RELEASE) {
				refresh();
			} else if (state == PULL) {
				setState(DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load starts only once scrolling has stopped at the bottom, so one fling leads to one
		// request.
		if (scrollState == SCROLL_STATE_IDLE && atBottom) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItem = firstVisibleItem;
		// totalItemCount counts the header and footer too; the list is at the bottom when the last
		// visible row is the last row, which is the footer.
		atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
