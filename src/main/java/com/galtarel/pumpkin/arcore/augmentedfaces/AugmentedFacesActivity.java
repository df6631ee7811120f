package com.galtarel.pumpkin.arcore.augmentedfaces;

import android.Manifest;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtarel.pumpkin.R;
import com.galtarel.pumpkin.common.ar.helpers.DisplayRotationHelper;
import com.galtarel.pumpkin.common.ar.helpers.TrackingStateHelper;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Shows the front camera with the face effect picked from the buttons at the bottom. */
public class AugmentedFacesActivity extends AppCompatActivity {
    private static final int CAMERA_PERMISSION_CODE = 0;
    private static final int[] EFFECT_BUTTON_IDS = {
            R.id.fox_button, R.id.good_fox_button, R.id.cat_button, R.id.rat_button,
            R.id.bat_button, R.id.koala_button, R.id.man_button, R.id.cool_gentleman_button,
            R.id.cool_button, R.id.cool_devil_button, R.id.devil_button, R.id.none_button};

    /** The renderer drawing now; package-private so tests can check the selected effect. */
    volatile AugmentedFaceRenderer renderer;

    private GLSurfaceView surfaceView;
    private DisplayRotationHelper displayRotationHelper;
    private TrackingStateHelper trackingStateHelper;
    private Session session;
    private boolean installRequested;
    private boolean permissionRequested;
    private boolean arUnavailable;
    /** The last effect button clicked, applied again to a renderer that replaces the old one. */
    private int selectedButtonId = View.NO_ID;

    /**
     * AugmentedFaceRenderer keeps the session its constructor got, so once the session exists a
     * new renderer replaces the session-less one made in onCreate. GLSurfaceView accepts a
     * renderer only once, so it draws through this one, which sets up a replaced renderer on the
     * GL thread before its first frame.
     */
    private final GLSurfaceView.Renderer glRenderer = new GLSurfaceView.Renderer() {
        private AugmentedFaceRenderer prepared;
        private EGLConfig config;
        private int width;
        private int height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            this.config = config;
            prepared = renderer;
            prepared.onSurfaceCreated(gl, config);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            prepared.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            AugmentedFaceRenderer current = renderer;
            if (current != prepared) {
                prepared = current;
                current.onSurfaceCreated(gl, config);
                current.onSurfaceChanged(gl, width, height);
            }
            current.onDrawFrame(gl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_augmented_faces);
        surfaceView = findViewById(R.id.surfaceview);
        displayRotationHelper = new DisplayRotationHelper(this);
        trackingStateHelper = new TrackingStateHelper(this);
        renderer = new AugmentedFaceRenderer(this, null, displayRotationHelper, trackingStateHelper);

        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.setRenderer(glRenderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        View.OnClickListener effectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButtonId = v.getId();
                selectEffect(selectedButtonId);
            }
        };
        for (int id : EFFECT_BUTTON_IDS) {
            findViewById(id).setOnClickListener(effectListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session == null && !arUnavailable) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                createSession();
            } else if (!permissionRequested) {
                // onResume runs again when the permission dialog closes.
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_CODE);
            } else {
                showArUnavailable();
            }
        } else if (session != null) {
            try {
                session.resume();
            } catch (Exception e) {
                // The renderer keeps only clearing while the session stays paused.
                showArUnavailable();
            }
        }
        surfaceView.onResume();
        displayRotationHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view's GL thread is paused first so it no longer updates the session.
        displayRotationHelper.onPause();
        surfaceView.onPause();
        if (session != null) {
            session.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            session.close();
            session = null;
        }
        super.onDestroy();
    }

    /**
     * Installs ARCore if needed, then makes and resumes a front camera session with face meshes.
     * Any failure leaves the screen without a session.
     */
    private void createSession() {
        try {
            if (ArCoreApk.getInstance().requestInstall(this, !installRequested)
                    == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                // onResume runs again when the install screen closes.
                installRequested = true;
                return;
            }
            Session newSession = new Session(this);
            CameraConfigFilter filter = new CameraConfigFilter(newSession);
            filter.setFacingDirection(CameraConfig.FacingDirection.FRONT);
            // Throws when the device has no front camera config, like any other failure here.
            newSession.setCameraConfig(newSession.getSupportedCameraConfigs(filter).get(0));
            Config config = new Config(newSession);
            config.setAugmentedFaceMode(Config.AugmentedFaceMode.MESH3D);
            newSession.configure(config);
            newSession.resume();
            session = newSession;
        } catch (Exception e) {
            showArUnavailable();
            return;
        }
        renderer = new AugmentedFaceRenderer(this, session, displayRotationHelper, trackingStateHelper);
        selectEffect(selectedButtonId);
    }

    private void showArUnavailable() {
        arUnavailable = true;
        Toast.makeText(this, "AR is not available on this device", Toast.LENGTH_LONG).show();
    }

    /** Selects the effect of the button with this id on the renderer; other ids do nothing. */
    private void selectEffect(int buttonId) {
        if (buttonId == R.id.fox_button) {
            renderer.selectFox();
        } else if (buttonId == R.id.good_fox_button) {
            renderer.selectGoodFox();
        } else if (buttonId == R.id.cat_button) {
            renderer.selectCat();
        } else if (buttonId == R.id.rat_button) {
            renderer.selectRat();
        } else if (buttonId == R.id.bat_button) {
            renderer.selectBat();
        } else if (buttonId == R.id.koala_button) {
            renderer.selectKoala();
        } else if (buttonId == R.id.man_button) {
            renderer.selectMan();
        } else if (buttonId == R.id.cool_gentleman_button) {
            renderer.selectCoolGentleman();
        } else if (buttonId == R.id.cool_button) {
            renderer.selectCool();
        } else if (buttonId == R.id.cool_devil_button) {
            renderer.selectCoolDevil();
        } else if (buttonId == R.id.devil_button) {
            renderer.selectDevil();
        } else if (buttonId == R.id.none_button) {
            renderer.disableRendering();
        }
    }
}
