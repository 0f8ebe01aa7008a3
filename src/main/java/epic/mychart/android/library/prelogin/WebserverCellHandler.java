package epic.mychart.android.library.prelogin;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AsyncListenerServerList;
import epic.mychart.android.library.utilities.CustomAsyncTask;

/**
 * Handles showing the variable sections of the list items for web servers.
 */
public class WebserverCellHandler {
    private boolean _editMode;
    private String _draggingId = "";

    /**
     * Displays the web server data in the provided viewholders.
     *
     * @param convertView The cached view in the listview.
     * @param data The web server to display.
     */
    public void setView(View convertView, WebServer data) {
        // getViewHolder also stores this server's image handle on the holder, and the image
        // callback checks it.
        ViewHolder viewHolder = getViewHolder(convertView, data);
        // In a branded app, the branding organization's own row cannot be deleted or dragged.
        // Every row is editable otherwise.
        boolean editable = !MyChartManager.isBrandedApp() || !convertView.getContext().getString(R.string.Branding_OrganizationID).equals(data.getOrgId());
        if (data.getImage() != null) {
            // A bitmap already cached on the server is shown without a new fetch.
            setImage(viewHolder.loadingView, viewHolder.bannerView, data.getImage());
        } else {
            hideImage(viewHolder);
            getImageForServerAndView(convertView, viewHolder.loadingView, viewHolder.bannerView, data);
        }

        viewHolder.titleView.setText(data.getMyChartBrandName());
        viewHolder.nameView.setText(data.getName());
        viewHolder.deleteView.setVisibility(isEditMode() && editable ? View.VISIBLE : View.INVISIBLE);
        viewHolder.draggableView.setVisibility(isEditMode() && editable ? View.VISIBLE : View.INVISIBLE);

        // Both branches are set because recycled views keep their last enabled state.
        if (isEditMode() && !editable) {
            convertView.setEnabled(false);
        } else {
            convertView.setEnabled(true);
        }

        // If this row is being dragged, we'll set the visibility to INVISIBLE so it can (kinda) be put in the
        // proper place in the list when released.
        convertView.setVisibility(data.getOrgId().equals(_draggingId) ? View.INVISIBLE : View.VISIBLE);
    }

    protected void setImage(View loadingView, ImageView bannerView, Bitmap bitmap) {
        bannerView.setImageBitmap(bitmap);
        bannerView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    protected void getImageForServerAndView(final View v, final View loadingView, final ImageView bannerView, final WebServer webServerItem) {
        loadingView.setVisibility(View.VISIBLE);
        CustomAsyncTask<Bitmap> task = new CustomAsyncTask<>(new AsyncListenerServerList<Bitmap>(v, webServerItem) {
            @Override
            public void onTaskCompleted(Bitmap bitmap) {
                boolean success = false;
                if (bitmap != null) {
                    // The bitmap is cached on the server even if this view has moved on, so the
                    // next bind can show it directly.
                    item.setImage(bitmap);
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // If the view was recycled for another server while loading, the handles
                    // differ and this bitmap is not drawn.
                    if (holder != null && !StringUtils.isNullOrWhiteSpace(holder.imageUrl) && holder.imageUrl.equals(item.getImageHandle())) {
                        setImage(loadingView, bannerView, bitmap);
                        success = true;
                    }
                }
                if (!success && isBoundTo(v, webServerItem)) {
                    removeImage(loadingView, bannerView);
                }
            }

            @Override
            public void onTaskFailed(final CallInformation callInformation) {
                if (isBoundTo(v, webServerItem)) {
                    removeImage(loadingView, bannerView);
                }
            }
        });
        // The requested height comes from the banner dimension resource.
        task.getImageFromUrl(webServerItem.getImageHandle(), -1,
                v.getContext().getResources().getDimensionPixelSize(R.dimen.wp_server_banner_image_height));
    }

    private boolean isBoundTo(View v, WebServer server) {
        ViewHolder holder = (ViewHolder) v.getTag();
        return holder != null && TextUtils.equals(holder.imageUrl, server.getImageHandle());
    }

    private void removeImage(View loadingView, ImageView bannerView) {
        // INVISIBLE rather than GONE keeps the banner's space, so the row height stays the same.
        bannerView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Hides the image and shows a loading spinner.
     *
     * @param viewHolder The view holder containing the appropriate views to hide.
     */
    public void hideImage(ViewHolder viewHolder) {
        viewHolder.bannerView.setVisibility(View.INVISIBLE);
        viewHolder.loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Set the edit mode of the edit menu for each of the list items.
     *
     * @param editMode The current edit mode of the edit menu for this list.
     */
    public void setEditMode(boolean editMode) {
        _editMode = editMode;
    }

    /**
     * Whether this list is in edit mode.
     *
     * @return True if the list is in edit mode and false otherwise.
     */
    private boolean isEditMode() {
        return _editMode;
    }

    private ViewHolder getViewHolder(View convertView, WebServer data) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Views are looked up only once per inflated row, and the holder is cached in the view's
        // tag.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.bannerView = (ImageView) convertView.findViewById(R.id.ListItem_Banner);
            viewHolder.deleteView = convertView.findViewById(R.id.WebServerListItem_Delete);
            viewHolder.draggableView = convertView.findViewById(R.id.ListItem_Draggable);
            viewHolder.loadingView = convertView.findViewById(R.id.WebServerListItem_Loading);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.WebServerListItem_Name);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.ListItem_Title);

            convertView.setTag(viewHolder);
        }
        // Refreshed on every bind, because a reused holder may belong to a different server now.
        viewHolder.imageUrl = data.getImageHandle();
        return viewHolder;
    }

    /**
     * View holder for the list item.
     */
    private static class ViewHolder {
        ImageView bannerView;
        View deleteView;
        View draggableView;
        View loadingView;
        TextView nameView;
        TextView titleView;

        /**
         * Image handle of the server last bound to this row.
         */
        String imageUrl;
    }

    /**
     * Set a drag indicator on one of the items in the list.
     *
     * @param orgId The ID for the web server we want to show as dragging.
     */
    public void setDragging(String orgId) {
        _draggingId = orgId;
    }
}
