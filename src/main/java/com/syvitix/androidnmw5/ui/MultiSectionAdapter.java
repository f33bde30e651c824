/*
 * Adapts a set of sections to one flat list. Subclasses give counts, titles and item views by
 * (section, item), and resolveIndex maps each flat position back to that pair by walking the
 * sections in order. Every position-based method of BaseAdapter goes through resolveIndex. Title
 * rows are built and styled here as plain TextViews.
 */
package com.syvitix.androidnmw5.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.androidnmw5.Global;

/**
 * A list of sections, each an optional title row followed by its items. Flat positions count the
 * visible title rows, which are disabled and have their own view type.
 */
public abstract class MultiSectionAdapter extends BaseAdapter{

	/**
	 * Called only for item rows; title rows come from getHeaderView.
	 */
	public abstract View getView(int section, int item, View convertView);
	public abstract String getSectionTitle(int section);
	public abstract int getSectionCount();
	public abstract int getItemCount(int section);
	public abstract long getItemId(int section, int item);
	/**
	 * A section with a hidden title adds only its items; an empty section with a visible title
	 * still shows its title.
	 */
	public abstract boolean isSectionHeaderVisible(int section);

	/** The object of an item; null unless a subclass says otherwise. */
	public Object getItem(int section, int item){
		return null;
	}

	/** Styles a title row when it is made; subclasses may restyle it. */
	public void setHeaderStyle(TextView t){
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setTextColor(0xff5b6f8a);
		t.setBackgroundColor(0xffeef1f5);
		t.setSingleLine();
		t.setPadding(Global.scale(12), Global.scale(4), Global.scale(12), Global.scale(4));
	}

	/**
	 * {section, item} for a flat position; item is -1 on a title row, and both are -1 past the
	 * end.
	 */
	public int[] resolveIndex(int position){
		// Linear in the number of sections on every call. E.g. section 0 with a visible title and
		// 2 items, section 1 with a hidden title and 3 items: 0 gives {0,-1}, 2 gives {0,1}, 3
		// gives {1,0}, 6 gives {-1,-1}.
		int n=getSectionCount();
		for(int s=0;s<n;s++){
			if(isSectionHeaderVisible(s)){
				if(position==0)
					return new int[]{s, -1};
				position--;
			}
			int count=getItemCount(s);
			if(position<count)
				return new int[]{s, position};
			position-=count;
		}
		return new int[]{-1, -1};
	}

	/** The section of a flat position, as SectionIndexer wants it. */
	public int getSectionForPosition(int position){
		int s=resolveIndex(position)[0];
		// Positions past the end map to the last section, or to 0 when there are no sections.
		return s<0 ? Math.max(0, getSectionCount()-1) : s;
	}

	@Override
	public int getCount(){
		int total=0;
		// Must agree with resolveIndex: each visible title is one row. For the example above, 3+3
		// = 6.
		for(int s=0;s<getSectionCount();s++)
			total+=getItemCount(s)+(isSectionHeaderVisible(s) ? 1 : 0);
		return total;
	}

	@Override
	public Object getItem(int position){
		int[] i=resolveIndex(position);
		return i[1]<0 ? null : getItem(i[0], i[1]);
	}

	@Override
	public long getItemId(int position){
		int[] i=resolveIndex(position);
		return i[1]<0 ? -1 : getItemId(i[0], i[1]);
	}

	@Override
	public int getViewTypeCount(){
		// Type 0 is a title row and type 1 an item, so the list only offers a title row's old view
		// back to getHeaderView.
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		return resolveIndex(position)[1]<0 ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled(){
		// False makes the list ask isEnabled per row, so title rows cannot be tapped or selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position){
		return resolveIndex(position)[1]>=0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		int[] i=resolveIndex(position);
		if(i[1]<0)
			return getHeaderView(i[0], convertView, parent);
		return getView(i[0], i[1], convertView);
	}

	/** The title row of a section, reusing convertView when it is one. */
	View getHeaderView(int section, View convertView, ViewGroup parent){
		TextView t;
		// A reused view keeps the style it got when it was made, so setHeaderStyle runs only for
		// new ones.
		if(convertView instanceof TextView){
			t=(TextView)convertView;
		}else{
			t=new TextView(parent.getContext());
			setHeaderStyle(t);
		}
		t.setText(getSectionTitle(section));
		return t;
	}
}
