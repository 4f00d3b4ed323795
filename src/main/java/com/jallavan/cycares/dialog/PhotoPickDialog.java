/*
 * A dialog anchored at the bottom whose items forward clicks to the matching listener method,
 * passing the dialog so the listener can dismiss it. create is the way to get one: it builds the
 * dialog and then sets the listener.
 */
package com.jallavan.cycares.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.jallavan.cycares.R;

/**
 * Where a picture comes from: the camera or the gallery; for a picture already there, also
 * preview (item 1) and delete (item 2), which the caller shows or hides.
 */
public class PhotoPickDialog extends Dialog implements View.OnClickListener {

    /**
     * This order gives the indexes for setItemVisibility: 0 title, 1 preview, 2 delete, 3 camera,
     * 4 gallery, 5 cancel.
     */
    private static final int[] ITEM_IDS = {R.id.tv_photo_pick_title, R.id.tv_photo_pick_preview,
            R.id.tv_photo_pick_delete, R.id.tv_photo_pick_camera, R.id.tv_photo_pick_gallery,
            R.id.tv_photo_pick_cancel};

    private PhotoPickListener listener;

    private PhotoPickDialog(Context context) {
        super(context, R.style.AlertDialog);
        setContentView(R.layout.dialog_photo_pick);
        getWindow().setGravity(Gravity.BOTTOM);
        for (int id : ITEM_IDS) {
            // The title gets the click listener too, but onClick has no branch for it, so tapping
            // it does nothing.
            findViewById(id).setOnClickListener(this);
        }
    }

    public static PhotoPickDialog create(Context context, PhotoPickListener listener) {
        PhotoPickDialog dialog = new PhotoPickDialog(context);
        dialog.listener = listener;
        return dialog;
    }

    public void setItemVisibility(int index, int visibility) {
        findViewById(ITEM_IDS[index]).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Nothing here dismisses the dialog; each callback, cancel included, decides that.
        int id = v.getId();
        if (id == R.id.tv_photo_pick_preview) {
            listener.onPreview(this);
        } else if (id == R.id.tv_photo_pick_delete) {
            listener.onDelete(this);
        } else if (id == R.id.tv_photo_pick_camera) {
            listener.onCamera(this);
        } else if (id == R.id.tv_photo_pick_gallery) {
            listener.onGallery(this);
        } else if (id == R.id.tv_photo_pick_cancel) {
            listener.onCancel(this);
        }
    }

    public interface PhotoPickListener {
        void onCancel(PhotoPickDialog dialog);

        void onPreview(PhotoPickDialog dialog);

        void onDelete(PhotoPickDialog dialog);

        void onCamera(PhotoPickDialog dialog);

        void onGallery(PhotoPickDialog dialog);
    }
}
