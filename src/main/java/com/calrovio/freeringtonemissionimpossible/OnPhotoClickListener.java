package com.calrovio.freeringtonemissionimpossible;

/** Opens the photo at a grid position. */
public interface OnPhotoClickListener {
    void openPhotoDetail(int photoIndex);
}
