/*
 * Caches a sticker row's ImageView so that recycled rows skip the view lookup.
 */
package net.zalsano.collagemaker;

import android.widget.ImageView;

class StickerHolder {
    ImageView imageView;
}
