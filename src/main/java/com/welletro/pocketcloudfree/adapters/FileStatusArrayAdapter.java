/*
 * Fills the list of active file transfers, one row per ActiveFile, with its name, a progress bar,
 * a so-far/total label, and direction and file icons. Rows are recycled through a ViewHolder, and
 * getView reads each item straight from the list handed to the constructor. Filling is skipped
 * when that list has shrunk below the position. Download rows show a stored icon from IOUtils when
 * the file's icon index has one.
 */
package com.welletro.pocketcloudfree.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.filebrowser.utils.Utils;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.helper.IOUtils;

import java.util.List;

/**
 * An array adapter used to populate the list of active file transfers.
 */
public class FileStatusArrayAdapter extends ArrayAdapter<ActiveFile> {
  private Context con;

  private LayoutInflater li;

  /**
   * The same list passed to ArrayAdapter, kept so getView can check its current size before
   * reading.
   */
  private List<ActiveFile> files;

  private int row_resource_id;

  public FileStatusArrayAdapter(Context context, int textViewResourceId, List<ActiveFile> objects) {
    super(context, textViewResourceId, objects);
    con = context;

    files = objects;

    // get a layout inflater instance.
    li = LayoutInflater.from(context);

    // save the row resource so we can inflate rows without specifying the id all the time.
    row_resource_id = textViewResourceId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    if (convertView == null) {
      convertView = li.inflate(this.row_resource_id, null);
      holder = new ViewHolder();
      holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
      holder.text = (TextView) convertView.findViewById(R.id.file_name);
      holder.action_name = (TextView) convertView.findViewById(R.id.action_name);
      holder.action_icon = (ImageView) convertView.findViewById(R.id.action_icon);
      holder.percentageLabel = (TextView) convertView.findViewById(R.id.amount_id);
      holder.pb = (ProgressBar) convertView.findViewById(R.id.progress_bar_id);

      // Set once per inflated row, so recycled rows keep the custom progress drawable.
      Drawable pbardraw = con.getResources().getDrawable(R.drawable.progressbar);
      holder.pb.setProgressDrawable(pbardraw);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // When the list is shorter, the recycled row is returned as it was.
    if (files.size() > position) {// could be an outdated list while the user is focusing on it.
      ActiveFile f = files.get(position);

      holder.percentageLabel.setVisibility(View.VISIBLE);
      // Failed and offline transfers show only a status text and leave the progress bar unchanged.
      if (f.getFileState() == ActiveFile.FileState.FAILED) {
        holder.percentageLabel.setText(R.string.transfer_error);

      } else if (f.getFileState() == ActiveFile.FileState.OFFLINE) {
        holder.percentageLabel.setText(f.getFileStateAsString());
      } else {
        long filesize = 0;
        // Download progress comes from the download percentage, truncated to an int. The size
        // label needs the file info from getJfi and is hidden without it.
        if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
          holder.pb.setProgress((int) f.getDownloadPercentage());
          if (f.getJfi() != null) {
            filesize = f.getJfi().getSize();
            holder.percentageLabel.setText("("
                + Utils.getConversion(f.getSoFarDownload())
                + "/"
                + Utils.getConversion(filesize) + ")");
            holder.percentageLabel.setVisibility(View.VISIBLE);
          } else {
            holder.percentageLabel.setVisibility(View.GONE);
          }
        } else {
          // Uploads always show the label, with the total taken from the upload file size.
          filesize = f.getUpLoadFileSize();
          holder.percentageLabel.setText("("
              + Utils.getConversion(f.getSoFarUpload())
              + "/"
              + Utils.getConversion(filesize) + ")");
          holder.pb.setProgress((int) f.getUploadPercentage());
        }
      }

      holder.text.setText(f.getFileName());

      if (f.getFileState() == ActiveFile.FileState.COMPLETED) {
        holder.action_name.setText(R.string.completed);
      } else {
        holder.action_name.setText(f.getAction_name());
      }

      // The action name is filled in above, but the view is hidden here for every row.
      holder.action_name.setVisibility(View.GONE);
      holder.icon.setVisibility(View.VISIBLE);

      // TODO: create a special icon for Email.
      if (f.getAction_name() == R.string.action_emailing) {
        holder.action_icon.setImageResource(R.drawable.fb_download_activity_icon);
      } else if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
        holder.action_icon.setImageResource(R.drawable.fb_download_activity_icon);
      } else {
        holder.action_icon.setImageResource(R.drawable.fb_upload_activity_icon);
      }

      // does it have an icon already ?
      if (f.getOperation() == ActiveFile.Operation.DOWNLOAD) {
        // An index of -1, or one with no stored icon, falls back to the generic file icon, as does
        // a stored bitmap that comes back null.
        if ((f.getIconIndex() == -1) || (!IOUtils.hasIcon(f.getIconIndex() + ""))) {
          // By setting this with the code, it makes sure they show correctly for the second
          // download.
          holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
        } else {
          Bitmap b = IOUtils.getIcon(f.getIconIndex() + "");
          if (b != null) {// null when the icon wasn't stored properly.
            holder.icon.setImageBitmap(IOUtils.getIcon(f.getIconIndex() + ""));
          } else {
            holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
          }
        }
      } else {
        // Uploads always show the generic file icon.
        holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
      }
    }

    return convertView;
  }

  /**
   * getIcon exposes the file icon to IconHolder users.
   */
  public static class ViewHolder implements IconHolder {
    ImageView icon;

    TextView text;

    TextView percentageLabel;

    TextView action_name;

    ImageView action_icon;

    ProgressBar pb;

    @Override
    public ImageView getIcon() {
      return icon;
    }
  }
}
