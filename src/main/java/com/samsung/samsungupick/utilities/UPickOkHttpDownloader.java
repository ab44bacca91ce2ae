/*
 * Picasso downloader based on OkHttp that adds a way to clear its HTTP disk cache.
 */
package com.samsung.samsungupick.utilities;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;

import java.io.IOException;

public class UPickOkHttpDownloader extends OkHttpDownloader {
    public UPickOkHttpDownloader(Context context) {
        super(context);
    }

    /**
     * Flushes pending cache writes, then deletes the client's cache, logging any IOException.
     */
    public void delete(){
        try {
            this.getClient().getCache().flush();
            this.getClient().getCache().delete();
        } catch (IOException e) {
            LogUtil.log(e);
        }
    }
}
