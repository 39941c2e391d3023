// Stand-in for CameraX's PreviewView: a frame layout showing the last frame the stand-in camera was given.
package androidx.camera.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider =
            frame -> post(() -> setBackground(new BitmapDrawable(getResources(), frame)));

    public PreviewView(Context context) { super(context); }

    public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
