/*
 * Renders SharedFile items as list rows. getView inflates the row layout only when no recycled
 * view is passed in, caches its child views in a ViewHolder tag, and fills in the name, size, date
 * and a cloud-or-computer icon. addAll adds items one at a time and notifies once when the
 * collection is non-empty, while clear always notifies.
 */
package com.welletro.pocketcloudfree.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.filebrowser.utils.Utils;

import java.util.Collection;

public class SharedFileAdapter extends ArrayAdapter<SharedFile>{
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView fileDate;
		ImageView cloudIndicator;
	}
	
	private LayoutInflater li;
	/**
	 * The same layout id is also passed to ArrayAdapter as its text view resource id.
	 */
	private int row_resource_id;
	
	public SharedFileAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.li = LayoutInflater.from(context);
		this.row_resource_id = textViewResourceId;
	}

	/** Adds collection of files to this adapter.
	 * @param c shared files */
	@Override
	public void addAll(Collection<? extends SharedFile> c)
	{
		for (SharedFile f : c) {
			// super.add bypasses this class's synchronized add.
			super.add(f);
		}
		
		if (c.size() > 0){
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public void clear()
	{
		super.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public void add(SharedFile object) 
	{
		// Locks on the adapter instance, so concurrent adds through this method run one at a time.
		synchronized(this) {
			super.add(object);
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		final SharedFile f = this.getItem(position);
		
		// A null item returns convertView as it was passed in.
		if (f != null) {
			if (convertView == null){
				convertView = li.inflate(row_resource_id, null);
				// Sets alpha 220 out of 255 once, at inflation; recycled rows keep that
				// background.
				convertView.findViewById(R.id.connection_content).getBackground().setAlpha(220); //semi transparent
				
				holder = new ViewHolder();
	
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
				holder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
				holder.cloudIndicator = (ImageView) convertView.findViewById(R.id.public_icon);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
		
			holder.fileName.setText(f.getFileName());
			
			//Show the file size
			holder.fileSize.setVisibility(View.VISIBLE);
			// Unboxed, so every file shown must have a fileSize.
			int sizeInBytes = f.getFileSize();
			holder.fileSize.setText(""+Utils.getConversion(sizeInBytes));
			
			//Show file date
			if (f.getFileDate() != null) {
				holder.fileDate.setVisibility(View.VISIBLE);
				holder.fileDate.setText(f.getFileDate());
			} else {
				convertView.findViewById(R.id.file_date).setVisibility(View.GONE);
			}
			
			//Adjust Icon asset to reflect cloud copy
			if (f.isCloudCopy()) {
				holder.cloudIndicator.setBackgroundResource(R.drawable.share_cloud_icon);
			} else {
				holder.cloudIndicator.setBackgroundResource(R.drawable.share_computer_icon);
			}
		}
		return convertView;
	}
}
