/*
 * List adapter that shows one row per FolderPair with its name and a mount switch, and keeps a set
 * of selected row positions for a multi-select mode. Selection is tracked by position rather than
 * by pair, so setItems clears it whenever the list is replaced. getView recycles rows through
 * ViewHolder and marks selected rows by setting the checked state on the row background.
 */
package com.melrofen.fmount.custom;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrofen.fmount.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderPairAdapter extends ArrayAdapter<FolderPair>{
	private final List<FolderPair> items;
	private final Activity activity;
	/**
	 * Holds row indices into items and is cleared whenever the rows are replaced, since old
	 * indices would point at other pairs.
	 */
	private HashSet<Integer> selectedPositions;
	private boolean selectionMode;

	public FolderPairAdapter(Activity a, List<FolderPair> folderPairList) {
		super(a,R.layout.row_folderpairs, folderPairList);
		activity = a;
		// The same list object is handed to ArrayAdapter, so changing it in place in setItems
		// changes what the adapter shows.
		items = folderPairList;
		selectedPositions = new HashSet<Integer>();
	}

	public void enableSelection()
	{
		selectionMode = true;
		notifyDataSetChanged();
	}

	public void toggleSelected(int position)
	{
		Integer positionI = position;
		if (!selectedPositions.contains(positionI))
		{
			selectedPositions.add(position);
		}
		else
		{
			selectedPositions.remove(positionI);
		}

		notifyDataSetChanged();
	}

	/**
	 * Unlike toggleSelected, this redraws only in selection mode; positions stored outside that
	 * mode still show as selected at the next redraw.
	 */
	public void setSelected(int position,boolean state){
		if (state){
			selectedPositions.add(position);
		}else {
			selectedPositions.remove(position);
		}
		
		if (selectionMode) {
			notifyDataSetChanged();
		}
	}

	public void setItems(ArrayList<FolderPair> normalPairs) {

		items.clear();
		for(int i=0;i<normalPairs.size();i++){
			items.add(normalPairs.get(i));
		}

		selectedPositions.clear();
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return selectedPositions.size();
	}

	public void disableSelection()
	{
		selectedPositions.clear();
		selectionMode = false;

		notifyDataSetChanged();
	}

	/**
	 * Returns the live set held by the adapter; changing it alters the selection without a redraw.
	 */
	public Set<Integer> getSelectedPositions()
	{
		return selectedPositions;
	}

	public List<FolderPair> getItems()
	{
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.row_folderpairs, null);

			// Do some initialization
			ViewHolder holder = new ViewHolder();
			holder.toggle = (SwitchCompat) view.findViewById(R.id.row_button);
			holder.title = (TextView) view.findViewById(R.id.row_title);
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(items.get(position).getName());
		// Listeners are set on every bind because a recycled row may still point at another pair.
		holder.toggle.setOnClickListener(items.get(position));
		holder.toggle.setOnCheckedChangeListener(items.get(position));
		// The listener is already attached here, so a state change calls
		// FolderPair.onCheckedChanged, which does nothing.
		holder.toggle.setChecked(items.get(position).isMounted());


		view.setBackgroundResource(R.drawable.selector_list);
		// Before Honeycomb a solid colour replaces the selector background: the accent colour for
		// selected rows, the light background colour otherwise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			view.setBackgroundColor(activity.getResources().getColor(R.color.background_material_light));
			if (selectedPositions.contains(position))
			{
				view.setBackgroundColor(activity.getResources().getColor(R.color.my_color_accent));
			}
		}

		// Sets the background drawable's state to checked or unchecked so the selector shows the
		// matching look.
		if (selectedPositions.contains(position))
		{ view.getBackground().setState(new int [] { android.R.attr.state_checked });
		} else
		{ view.getBackground().setState(new int [] { -android.R.attr.state_checked }); }

		return view;
	}




}
