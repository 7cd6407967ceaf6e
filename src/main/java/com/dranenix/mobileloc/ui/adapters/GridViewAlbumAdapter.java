/*
 * Feeds a grid of album photos, drawing each cell from a locally cached thumbnail or, when none
 * exists, from a 256 by 256 thumbnail cut from the cached original. A friend's album shows one
 * cell per photo; in the user's own album the count is capped at 8, so 3 photos give 4 cells with
 * the add cell at position 3, and 10 photos give 8 photo cells.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.PixUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.utils.AvatarUtil;

import java.io.File;
import java.util.List;

public class GridViewAlbumAdapter extends BaseAdapter {
    private Activity ctx;
    private List<String> mPhotoUris;

    private boolean mIsFriendAlbum;

    public GridViewAlbumAdapter(Activity ctx, List<String> photoUris,boolean isFriendAlbum) {
        this.ctx = ctx;
        this.mPhotoUris = photoUris;
        this.mIsFriendAlbum = isFriendAlbum;
    }

    @Override
    public int getCount() {
        // own album shows an extra "add" cell while fewer than 8 photos exist
        return  mIsFriendAlbum ? mPhotoUris.size() :(mPhotoUris.size() < 8 ? mPhotoUris.size() + 1 : 8);
    }

    @Override
    public Object getItem(int position) {
        // Maps a position to the absolute path of the cached original, named by the uri's last
        // path segment; the position right after the last photo, the add cell, returns null.
        return position == mPhotoUris.size() ? null : new File(VLib.getSdcardDir(),FileStorage.buildCachePath(mPhotoUris.get(position).substring(
                mPhotoUris.get(position).lastIndexOf("/") + 1))).getAbsolutePath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getAlbumPhotoUri(int position) {
        return position == mPhotoUris.size() ? null : mPhotoUris.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int width = SysUtil.getDisplayMetrics().widthPixels;
        ImageView iv = null;
        if (convertView == null) {
            iv = new ImageView(ctx);
            // Cells are square at a quarter of the screen width, so a 1080-pixel-wide screen gives
            // 270-pixel cells, inset by 5 dp of padding.
            iv.setLayoutParams(new AbsListView.LayoutParams(width/4, width/4));
            int px5 = PixUtil.dp2px(5.0F);
            iv.setPadding(px5, px5, px5, px5);
        } else {
            iv = (ImageView) convertView;
        }

        // A cell is a photo unless the album is the user's own, holds fewer than 8 photos and this
        // is the last position.
        if (mIsFriendAlbum || mPhotoUris.size()>=8 || position!=getCount()-1) {
            String uri = getAlbumPhotoUri(position);
            String picName = uri.substring(uri.lastIndexOf("/")+1);
            picName = AvatarUtil.toThumbJpgSuffix(picName);
            File thumbnailCacheFile = new File(VLib.getSdcardDir(), FileStorage.buildThumbnailPath(picName) ) ;

            Bitmap bitmap = null;
            if(!thumbnailCacheFile.exists()) {
                File originalCacheFile =  new File(VLib.getSdcardDir(), FileStorage.buildCachePath(uri.substring(uri
                        .lastIndexOf("/") + 1)));
                // ThumbnailUtils.extractThumbnail scales and center-crops the decoded original to
                // 256 by 256.
                bitmap = ThumbnailUtils.extractThumbnail(AvatarUtil.getBitmapFromFile(originalCacheFile
                        .getAbsolutePath()), 256, 256);

            }else {
                bitmap = AvatarUtil.getBitmapFromFile(thumbnailCacheFile.getAbsolutePath());
            }

            // The bitmap is scaled to the cell size and given corners of radius 10.
            Bitmap dstBitmap = AvatarUtil.zoomImage(bitmap, width / 4, width / 4);
            dstBitmap = AvatarUtil.toRoundCorner(dstBitmap, 10);
            iv.setImageBitmap(dstBitmap);
            // A null tag marks a photo cell and a non-null tag the add cell, so the tag is reset
            // each time a recycled view changes role.
            iv.setTag(null);

        } else {
            iv.setImageResource(R.drawable.selector_add_album_bg);
            iv.setTag(new Object());
        }
        return iv;
    }

}
