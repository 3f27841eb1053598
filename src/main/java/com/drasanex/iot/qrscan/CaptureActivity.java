package com.drasanex.iot.qrscan;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the scanning screen: shows getLayoutId(), runs a CaptureHelper on the layout's camera
 * surface, and hands each decoded text to onResultCallback.
 */
public abstract class CaptureActivity extends Activity {
    private CaptureHelper captureHelper;

    /**
     * The layout must hold R.id.surfaceView, R.id.viewfinderView and the torch id, since onCreate
     * looks them all up.
     */
    public abstract int getLayoutId();

    /** The id of the torch control in the layout. */
    public int getIvTorchId() {
        return R.id.ivTorch;
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    /** Each decoded text reaches this hook on the main thread; true when it was handled. */
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Built after setContentView because it finds its views in that layout. A missing torch
        // view makes the constructor throw.
        captureHelper = new CaptureHelper(this, findViewById(R.id.surfaceView),
                findViewById(R.id.viewfinderView), findViewById(getIvTorchId()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onPause() {
        // The camera and sensor are released before super.onPause, the reverse of onResume's
        // order.
        captureHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        captureHelper.onDestroy();
        super.onDestroy();
    }
}
