/*
 * Supplies the fixed-header table with cells and sizes. Each cell kind is a new BasicCellViewGroup
 * built on the stored context. The column widths and the header and body heights are the values
 * passed in at construction, so the number of columns follows the length of the width array.
 * isSection returns false for every row, so no row is laid out as a section.
 */
package com.user.derekpoon.networkusage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

public class BasicTableFixHeaderAdapter extends TableFixHeaderAdapter<String, BasicCellViewGroup, String, BasicCellViewGroup, List<String>, BasicCellViewGroup, BasicCellViewGroup, BasicCellViewGroup> {

	private final Context mContext;
	private final int[] mItemWidth;
	private final int mItemHeight;
	private final int mHeaderHeight;
	
	public BasicTableFixHeaderAdapter(Context context, int[] itemWidth, int itemHeight, int headerHeight) {
		super(context);
		mContext = context;
		mItemWidth = itemWidth;
		mItemHeight = itemHeight;
		mHeaderHeight = headerHeight;
	}

	@Override
	protected BasicCellViewGroup inflateFirstHeader() {
		return new BasicCellViewGroup(mContext);
	}

	@Override
	protected BasicCellViewGroup inflateHeader() {
		return new BasicCellViewGroup(mContext);
	}

	@Override
	protected BasicCellViewGroup inflateFirstBody() {
		return new BasicCellViewGroup(mContext);
	}

	@Override
	protected BasicCellViewGroup inflateBody() {
		return new BasicCellViewGroup(mContext);
	}

	@Override
	protected BasicCellViewGroup inflateSection() {
		return new BasicCellViewGroup(mContext);
	}

	@Override
	protected List<Integer> getHeaderWidths() {
		// Copies the widths in order, one entry per column. For example, {200, 150, 150} becomes
		// [200, 150, 150].
		List<Integer> headerWidths = new ArrayList<>();
		for (int i : mItemWidth) {
			headerWidths.add(i);
		}
		return headerWidths;
	}

	@Override
	protected int getHeaderHeight() {
		return mHeaderHeight;
	}

	@Override
	protected int getSectionHeight() {
		return 100;
	}

	@Override
	protected int getBodyHeight() {
		return mItemHeight;
	}

	/**
	 * Always false, so each row model is bound as a normal body row and the fixed section height
	 * never applies to any row.
	 */
	@Override
	protected boolean isSection(List<List<String>> rowModels, int row) {
		return false;
	}
}
