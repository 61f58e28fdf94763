/*
 * Supplies an AdapterView with one sticker image per name in bucket_images. Each image is loaded
 * from the app assets under stickers/, joined with folder and the name, through the Universal
 * Image Loader singleton, which must be initialised before displayImage runs.
 */
package net.zalsano.collagemaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class StickerAdapter extends BaseAdapter {

    String[] bucket_images;
    String folder;
    private LayoutInflater inflater;
    private DisplayImageOptions options;


    public StickerAdapter(Context context, String[] bucket_images, String folder) {
        this.bucket_images = bucket_images;
        this.folder = folder;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bucket_images.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the file name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerHolder holder;
        // A new row is inflated only when no recycled view is offered, and each row keeps its
        // StickerHolder in the tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sticker, parent, false);
            holder = new StickerHolder();
            assert convertView != null;
            holder.imageView = convertView.findViewById(R.id.item_sticker);

            convertView.setTag(holder);
        } else {
            holder = (StickerHolder) convertView.getTag();
        }
        try {
            ImageLoader.getInstance().displayImage("assets://stickers/" + folder + bucket_images[position], holder.imageView);
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }
        return convertView;

    }

}
