/*
 * Looks up the child views of one saved-record row once, in the constructor, and keeps them. This
 * lets the row's checkbox, id, title, time and enter button be reached without repeated
 * findViewById calls.
 */
package com.pelvetia.acetech.savedrecord;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import android.widget.ImageButton;

import com.pelvetia.acesoft.R;

public class RecordViewHolder {
	CheckBox checkBox;
	TextView idText, titleText, timeText;
	ImageButton enterButton;

	
	/**
	 * initialize the view holder
	 * @param rowBase Row 
	 */
	public RecordViewHolder ( View rowBase ) {
		// A field stays null if the row layout lacks that id; idText has no getter and is read
		// only within the package.
		this.idText     = rowBase.findViewById ( R.id._id );
		this.titleText  = rowBase.findViewById ( R.id.title );
		this.timeText   = rowBase.findViewById ( R.id.time );
		this.enterButton = rowBase.findViewById ( R.id.enter );
		checkBox = rowBase.findViewById ( R.id.checkbox );
	}

	
	public CheckBox getCheckBox ( ) {
		return checkBox;
	}

	
	public ImageButton getEnterButton ( ) {
		return enterButton;
	}

	
	public TextView getTimeText ( ) {
		return timeText;
	}

	
	public TextView getTitleText ( ) {
		return titleText;
	}
	
}
