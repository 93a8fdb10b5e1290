package com.galvorio.atomic.ereader.view.asyncimage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvorio.atomic.ereader.util.MyApplication;

public class StubImageView extends ImageView {

    private String mRemote;

    public StubImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StubImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * True once a URI starting with "http" has been accepted.
     */
    public boolean hasSetedResource(){
        return !TextUtils.isEmpty(mRemote);
    }

    /**
     * Null URIs and URIs not starting with "http" after trimming are ignored. They keep the
     * previous mRemote and start no load.
     */
    public void setRemoteURI(String uri) {
        if (uri != null) {
            uri = uri.trim();
            if (uri.startsWith("http")) {
                mRemote = uri;
                loadImage();
            }
        }
    }

    public void loadImage() {
        // The application context must be MyApplication, or this cast throws.
        MyApplication ma = (MyApplication)getContext().getApplicationContext();
        final String uri = mRemote;
        Drawable cacheImage = ma.asyncImageLoader.loadDrawable(mRemote, new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable) {
                // A reused view may have another URI by now; the old URI's late image is then dropped.
                if (TextUtils.equals(uri, mRemote)) {
                    setImageDrawable(imageDrawable);
                }
            }
        });
        // A cache hit is applied synchronously. On a miss the callback sets the image later, if
        // the URI is still this view's.
        if (cacheImage != null) {
            setImageDrawable(cacheImage);
        }
    }
}
