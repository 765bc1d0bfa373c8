/*
 * A single cell view for the fixed-header table: it inflates one text item, colours it from the
 * text-colour preference and acts as the binder for each cell kind it implements. The corner,
 * column-header and first-column binders write one string and centre it, while body cells
 * right-align theirs.
 */
package com.user.derekpoon.networkusage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

class BasicCellViewGroup extends FrameLayout implements TableFixHeaderAdapter.FirstHeaderBinder<String>, TableFixHeaderAdapter.HeaderBinder<String>, TableFixHeaderAdapter.FirstBodyBinder<List<String>>, TableFixHeaderAdapter.BodyBinder<List<String>>, TableFixHeaderAdapter.SectionBinder<List<String>> {

	public TextView mTextView;
	
	public BasicCellViewGroup(@NonNull Context context) {
		super(context);        
		LayoutInflater.from(context).inflate(R.layout.item, this, true);
		mTextView = findViewById(R.id.itemView);
		mTextView.setTextColor(Helper.getPreferenceTextColor(context));
	}

	@Override
	public void bindBody(List<String> itemModel, int sectionPosition, int itemPosition) {
		// The row model holds one string per column, so itemPosition indexes straight into it.
		// Index 0 is the value that bindFirstBody already shows in the fixed first column.
		mTextView.setText(itemModel.get(itemPosition));
		mTextView.setGravity(Gravity.END);
	}

	@Override
	public void bindHeader(String headerModel, int headerPosition) {
		mTextView.setText(headerModel);
		mTextView.setGravity(Gravity.CENTER);
	}

	@Override
	public void bindFirstBody(List<String> rowModel, int sectionPosition) {
		mTextView.setText(rowModel.get(0));
		mTextView.setGravity(Gravity.CENTER);
	}

	@Override
	public void bindSection(List<String> rowModel, int sectionPosition, int rowPosition) {

	}

	@Override
	public void bindFirstHeader(String headerModel) {
		mTextView.setText(headerModel);
		mTextView.setGravity(Gravity.CENTER);
	}
}
