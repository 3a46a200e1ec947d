/*
 * Lists the files of a browsed folder, switching between a new-folder row and a file row, and
 * loads file icons lazily into a cache shared by all instances. For a missing icon index, getView
 * marks it PENDING, shows a default icon and starts a loader through IconLoaderTaskFactory with
 * this adapter as its IconCache. The loader reports back through put or putError, and put asks the
 * BrowserInterface callback to redraw so the next getView finds the bitmap. Soft references let
 * the system reclaim bitmaps, and onLowMemory empties the cache and stops showing icons.
 */
package com.welletro.pocketcloudfree.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.asynctask.IconLoaderTaskFactory;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.filebrowser.utils.Utils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<JSONFile> implements IconCache {
  
  private          LayoutInflater             inflater;
  private          int                        rowResId;
  /**
   * Static, yet replaced by each new adapter, so the newest instance's cache is the one every
   * instance uses. Keys are icon indexes.
   */
  private static   SparseArray<SoftReference<Bitmap>> cache;
  private static   ArrayList<Integer>            cacheErr;
  private          BrowserInterface           callback;
  /**
   * Its referent is always null, so it never counts as a ready bitmap; it is compared by identity
   * to mark an index whose load has started.
   */
  private static final SoftReference<Bitmap>  PENDING = new SoftReference<Bitmap>(null);

  /**
   * Set by onLowMemory and never reset in this class; once true, getView hides icons.
   */
  boolean lowMemory = false;

  public FileArrayAdapter(Context context, int textViewResourceId, BrowserInterface callback) {
    super(context, textViewResourceId);
    inflater = LayoutInflater.from(context);
    rowResId = textViewResourceId;

    cache = new SparseArray<SoftReference<Bitmap>>();
    cacheErr = new ArrayList<Integer>();
    this.callback = callback;
  }

  
  /**
   * Also empties both caches, so the icon indexes of the next listing trigger fresh loads.
   */
  @Override
  public void clear() {
    super.clear();
    cacheErr.clear();
    cache.clear();
  }

  /**
   * Always inflates a new view, ignoring the one passed in. A new-folder row stores no child views
   * in the holder, so those fields are used only for file items.
   */
  private View setUpView(View convertView, ViewHolder holder, JSONFile f) {

    if (f.isNewFolderItem()) {
      holder.isNewFolder = true;
      convertView = inflater.inflate(R.layout.row_new_folder, null);
      
    } else {
      holder.isNewFolder = false;
      convertView = inflater.inflate(rowResId, null);
      
      convertView.findViewById(R.id.connection_content).getBackground().setAlpha(220);
      holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
      holder.icon.setTag(f.getII());			
      holder.text = (TextView) convertView.findViewById(R.id.file_name);
      holder.size = (TextView) convertView.findViewById(R.id.file_size);
      holder.date = (TextView) convertView.findViewById(R.id.file_date);
      holder.arrow = (ImageView) convertView.findViewById(R.id.file_arrow);
    }
    convertView.setTag(holder);
    return convertView;
  }
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    ViewHolder holder;
    
    // Returns the recycled view, possibly null, for a position past the end.
    if (position > getCount() - 1) {
      // This really should never happen...
      return convertView;
    }
    
    JSONFile f = getItem(position);
    
    
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = setUpView(convertView, holder, f);
      convertView.setTag(holder);
      
    } else {
      
      holder = (ViewHolder) convertView.getTag();
      // A recycled row is rebuilt when its layout kind differs from the item's, since the two
      // layouts have different children.
      boolean requiresViewSwitch = false;
      
      if (holder.isNewFolder && !f.isNewFolderItem()) {
        requiresViewSwitch = true;
        
      } else if (!holder.isNewFolder && f.isNewFolderItem()) {
        requiresViewSwitch = true;
      }
      
      if (requiresViewSwitch) {				
        holder = new ViewHolder();
        convertView = setUpView(convertView, holder, f);
        convertView.invalidate();
      }
      
    }
    
    if (f != null && f.fullJID() != null && !f.isNewFolderItem()) {
      
      // A type of 1 turns the row into a "request more" entry with only its text visible.
      if (f.getFT() == 1) {
        
        holder.text.setText(R.string.request_more);
        holder.size.setVisibility(View.INVISIBLE);
        holder.date.setVisibility(View.INVISIBLE);
        holder.icon.setVisibility(View.INVISIBLE);
        holder.arrow.setVisibility(View.INVISIBLE);
        
      } else {
        
        holder.text.setText(f.getFN());
        
        // Type 3 rows are folders (setDefaultIcon gives them the folder icon), so they show no
        // size and, further down, show the arrow.
        if (f.getFT() == 3) {
          holder.size.setVisibility(View.GONE);
        } else {
          holder.size.setVisibility(View.VISIBLE);
          holder.size.setText("" + Utils.getConversion(f.getFS()));
        }

        if (f.getDate() != null) {
          DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
          holder.date.setText(df.format(f.getDate()));
        } else {
          holder.date.setText("");
        }
        
        // The date view is hidden only when there is neither a date nor a size. Otherwise it is
        // made visible again, because a recycled row may have hidden it.
        if ((f.getDate() == null) && (f.getFS() == 0)) {
          convertView.findViewById(R.id.file_date).setVisibility(View.GONE);								
        } else {
          holder.date.setVisibility(View.VISIBLE);
        }
        
        if (f.getFT() != 3) {
          holder.arrow.setVisibility(View.INVISIBLE);
              
        } else {
          holder.arrow.setVisibility(View.VISIBLE);					
        }
        
        // This is what causes the internal cache to be loaded.
        if ( (lowMemory) || (Conf.LOW_MEMORY) ) {
          Log.w("PocketCloud", "The system is low on memory. Entering low-memory mode." );
          holder.icon.setVisibility(View.INVISIBLE);
          
        } else {
          
          // Icons are fetched only for items flagged as having one and not from the "local"
          // source; all others get the default icon.
          if ( (f.hasIcon()) && (!f.fullJID().equals("local")) ) {
            
            synchronized( cache ) {
              
              // An entry still pending its load starts no new load and shows the default icon;
              // a bitmap that was reclaimed is loaded again.
              if (cache.get(f.getII()) != null
                  && (isBitmapReady(f.getII()) || cache.get(f.getII()) == PENDING)) {
                
                // Do we already have it loaded in the cache?
                if (isBitmapReady(f.getII())) {
                  holder.icon.setVisibility(View.VISIBLE);
                  holder.icon.setImageBitmap(cache.get(f.getII()).get());
                } else {
                  setDefaultIcon(holder, f);
                }
                
              } else {
                // Need to start a new thread to load the icon.
                cache.put(f.getII(), PENDING);
                setDefaultIcon(holder, f);
                // The loader receives this adapter as the IconCache to report into. The PENDING
                // entry stops later getView calls from starting a second load.
                IconLoaderTaskFactory.executeFileIconLoader(this, f.getII());
              }
            } 
          } else {						
            setDefaultIcon(holder, f);
          }			
        }
      }
    }    
    
    return convertView;        
  }
  
  /**
   * True only when an entry exists and its soft reference still holds a bitmap; false for PENDING
   * and for reclaimed bitmaps.
   */
  private boolean isBitmapReady(Integer index) {
    return cache.get(index) != null && cache.get(index).get() != null;
  }
  
  private void setDefaultIcon(ViewHolder holder, JSONFile f) {
    holder.icon.setVisibility(View.VISIBLE);
    if (f.getFT() == 3) {
      holder.icon.setImageResource(R.drawable.fb_mobile_folder_icon);
    } else {
      holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
    }
  }
  
  public void addAll(List<JSONFile> l) {
    for(JSONFile f : l) {
      super.add(f);
    }
  }

  /**
   * A key that already holds a live bitmap is left as it is and logged. Any earlier error for the
   * key is dropped; since key is an Integer, remove(Object) is called, which removes that value
   * rather than an index. The redraw request runs while the cache lock is held.
   */
  @Override
  public void put(Integer key, SoftReference<Bitmap> value) {
    synchronized(cache) {
      // Sanity check
      if(hasBitmap(key)) {
        LogWrapper.w("Collision detected for icon cache!");
      } else {
        // An empty result stays pending, so the default icon shows and no new load starts.
        cache.put(key, value.get() != null ? value : PENDING);
      }
      if(cacheErr.contains(key)) {
        LogWrapper.w("Removed previously cached error.");
        cacheErr.remove(key);
      }
      callback.notifyChanges();
    }
  }
  
  @Override
  public void putError(Integer key) {
    synchronized(cacheErr) {
      cacheErr.add(key);
    }
  }
  
  /**
   * Besides emptying both caches, it turns on low-memory mode, so later rows show no icon instead
   * of reloading one.
   */
  @Override
  public void onLowMemory() {
    synchronized(cache) {
      LogWrapper.w("Cache was causing system to run low on memory, clearing cache.");
      lowMemory = true;
      cacheErr.clear();
      cache.clear();
    }
  }

  @Override
  public boolean containsKey(Integer key) {
    synchronized(cache) {
      return cache.get(key) != null;
    }
  }

  @Override
  public boolean hasBitmap(Integer key) {
    synchronized(cache) {
      return cache.get(key) != null &&
          cache.get(key).get() != null;
    }
  }

  /**
   * isNewFolder records which layout the row was inflated from, letting getView tell whether a
   * recycled row fits the item.
   */
  class ViewHolder implements IconHolder {
    boolean    isNewFolder = false;
    ImageView  icon;
    TextView   text;
    TextView   size;
    TextView   date;
    ImageView  arrow;
    
    @Override
    public ImageView getIcon() { 
      return icon;
    }
  }
}
