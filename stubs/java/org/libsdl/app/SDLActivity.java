package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for the SDL engine's activity. It keeps the members the Java layer uses: the singleton,
 * the content layout, layout operations run on the UI thread, immersive mode and the arguments.
 * Like SDL, it runs the game's native main (libhero) on its own thread from the first resume; on
 * destroy it asks the game to quit, waits for it and hands the result to onNativeFinished.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;
    protected static ViewGroup mLayout;

    private Thread mSDLThread;

    /**
     * Work on the content layout, run on the UI thread by postLayoutOperation.
     */
    public interface LayoutOperation {
        void handleLayout(ViewGroup layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSDLThread == null) {
            mSDLThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = nativeRunMain(getArguments());
                    Log.v(TAG, "SDL main finished with " + result);
                    onNativeFinished(result);
                }
            }, "SDLThread");
            mSDLThread.setDaemon(true);
            mSDLThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (mSDLThread != null) {
            nativeQuit();
            try {
                mSDLThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
            mSDLThread = null;
        }
        super.onDestroy();
    }

    /**
     * The arguments the game's main gets; none here.
     */
    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * Called on the game's thread with the result of its main.
     */
    protected void onNativeFinished(int result) {
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static void postLayoutOperation(final LayoutOperation operation) {
        mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                operation.handleLayout(mLayout);
            }
        });
    }

    public static void enterImmersiveMode() {
        mSingleton.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static native int nativeRunMain(String[] arguments);

    public static native void nativeQuit();
}
