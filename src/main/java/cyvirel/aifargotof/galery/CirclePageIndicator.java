/*
 * Draws a row of page dots for a ViewPager and keeps the marked dot in step with it. setViewPager
 * must come first: it requires an adapter, makes the indicator the pager's page-change listener
 * and requests layout, after which onMeasure and onDraw place one circle per adapter page.
 * onPageSelected stores the page and redraws, and every page-change callback is passed on to the
 * listener set by setOnPageChangeListener.
 */
package cyvirel.aifargotof.galery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager: the current page's circle filled, the others
 * outlined in a lighter colour.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4 dp in pixels, for example 8 px at density 2; the stroke width and all spacing derive
		// from it.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaintPage.setStyle(Paint.Style.STROKE);
		mPaintPage.setStrokeWidth(mRadius / 2);
		mPaintPage.setColor(0xFF90A4AE);
		mPaintFill.setColor(0xFF37474F);
	}

	private int getCount() {
		// Zero until a pager is bound, so the view measures and draws empty before setViewPager.
		return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// Circles are spaced three radii apart and centred in the space between the paddings.
		float step = 3 * mRadius;
		// For width 200, no padding, radius 8 (step 24) and 3 pages: x = (200 - 48) / 2 = 76, so
		// centres fall at 76, 100 and 124 around the middle at 100.
		float x = (getPaddingLeft() + getWidth() - getPaddingRight() - step * (count - 1)) / 2;
		float y = getPaddingTop() + step / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * step, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float step = 3 * mRadius;
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + step * getCount());
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + step);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have an adapter.");
		}
		mViewPager = view;
		// Replaces any listener already on the pager; callers must register theirs through
		// setOnPageChangeListener to keep receiving events.
		mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The page count may have changed, so both size and drawing are redone.
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
