/*
 * Maps the flat row index used by ListImageLoaderAdapter onto section and item numbers, for
 * subclasses that report their data per section. getItemCount adds one row for each visible title.
 * resolve walks the sections in order to find where an index falls, so every lookup costs a pass
 * over the sections before it.
 */
package com.syvitix.androidnmw5;

import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;

/**
 * Image source for a list shown through a MultiSectionAdapter. Item indexes are flat positions
 * counting the visible section titles, which have no images, so they match the list rows;
 * imageLoaded gets the flat index.
 */
public abstract class MultiSectionImageLoaderAdapter extends ListImageLoaderAdapter{

	public abstract int getSectionCount();
	public abstract int getItemCount(int section);
	public abstract boolean isSectionHeaderVisible(int section);
	public abstract int getImageCountForItem(int section, int item);
	public abstract String getImageURL(int section, int item, int image);

	@Override
	public int getItemCount(){
		// Section 0 with a visible title and 2 items, plus section 1 with a hidden title and 3
		// items, give 1+2+3 = 6 rows.
		int total=0;
		for(int s=0;s<getSectionCount();s++)
			total+=getItemCount(s)+(isSectionHeaderVisible(s) ? 1 : 0);
		return total;
	}

	@Override
	public int getImageCountForItem(int item){
		int[] i=resolve(item);
		// Title rows and indexes past the end have no images.
		return i[1]<0 ? 0 : getImageCountForItem(i[0], i[1]);
	}

	@Override
	public String getImageURL(int item, int image){
		int[] i=resolve(item);
		return i[1]<0 ? null : getImageURL(i[0], i[1], image);
	}

	/** {section, item} of a flat index; item is -1 on a title row or past the end. */
	private int[] resolve(int position){
		// With the sections above, 0 is section 0's title and 1 and 2 are its items 0 and 1. Index
		// 3 skips those three rows and the hidden title, and becomes section 1, item 0.
		for(int s=0;s<getSectionCount();s++){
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
}
