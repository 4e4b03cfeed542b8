/*
 * Stand-in for the code scanner library, which no registry serves (see CodeScanner).
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** The view that shows the camera preview of a CodeScanner. */
public class CodeScannerView extends FrameLayout {
    final SurfaceView mPreview;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreview = new SurfaceView(context);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
