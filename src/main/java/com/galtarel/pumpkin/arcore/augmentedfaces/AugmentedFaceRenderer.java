/*
 * Draws the live camera image and then, on each tracked face, one selectable face effect built
 * from a textured face-mesh overlay and optional 3D pieces placed at forehead or nose regions. The
 * GL thread calls onSurfaceCreated to load every texture and model, onSurfaceChanged to size the
 * viewport, and onDrawFrame once per frame. The select methods write the shared selectedEffect
 * string and renderingEnabled flag, and onDrawFrame reads both. Each frame updates the ARCore
 * session, draws the background, reports camera tracking state, then switches on the effect string
 * to choose which renderers draw.
 */
package com.galtarel.pumpkin.arcore.augmentedfaces;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.galtarel.pumpkin.common.ar.helpers.DisplayRotationHelper;
import com.galtarel.pumpkin.common.ar.helpers.TrackingStateHelper;
import com.galtarel.pumpkin.common.ar.rendering.BackgroundRenderer;
import com.galtarel.pumpkin.common.ar.rendering.ObjectRenderer;
import com.google.ar.core.AugmentedFace;
import com.google.ar.core.AugmentedFace.RegionType;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renders the camera image and the selected face effect on detected faces. */
public class AugmentedFaceRenderer implements GLSurfaceView.Renderer {
    /**
     * Log tag used for the draw-loop exception and the asset-loading failure.
     */
    private static final String TAG = "MyGLRenderer";
    /**
     * Passed unchanged as the last argument of every ObjectRenderer.draw call in onDrawFrame.
     */
    private static final float[] ZERO_VECTOR = {0.0f, 0.0f, 0.0f, 0.0f};


    /**
     * Owns the camera texture that is handed to the session before each update, and draws the
     * camera image behind the effects.
     */
    private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();


    /**
     * Face-mesh texture used only by the "fox" effect, together with noseRenderer and the two
     * forehead renderers below.
     */
    private final FaceMeshRenderer frecklesMesh = new FaceMeshRenderer();

    /**
     * Only renderer placed at the NOSE_TIP region, so only "fox" uses the nose-tip pose.
     */
    private final ObjectRenderer noseRenderer = new ObjectRenderer();

    private final ObjectRenderer rightForeheadRenderer = new ObjectRenderer();

    private final ObjectRenderer leftForeheadRenderer = new ObjectRenderer();

    /**
     * Mesh and ear pair for the "goodfox" effect; the ears reuse the forehead models with a
     * different texture.
     */
    private final FaceMeshRenderer redFoxFaceMesh = new FaceMeshRenderer();
    private final ObjectRenderer redFoxRightEar = new ObjectRenderer();
    private final ObjectRenderer redFoxLeftEar = new ObjectRenderer();



    // cat
    private final FaceMeshRenderer catFaceMesh = new FaceMeshRenderer();
    /**
     * Ear pair for the "cat" effect, placed at the right and left forehead regions.
     */
    private final ObjectRenderer catRightEar = new ObjectRenderer();
    private final ObjectRenderer catLeftEar = new ObjectRenderer();

    // mustache
    private final FaceMeshRenderer mustacheMesh = new FaceMeshRenderer();
    /**
     * Hat for the "man" effect, anchored only to the FOREHEAD_LEFT pose.
     */
    private final ObjectRenderer hatRenderer = new ObjectRenderer();


    //bat
    private final FaceMeshRenderer batNoseMesh = new FaceMeshRenderer();
    /**
     * Ear pair for the "bat" effect.
     */
    private final ObjectRenderer batRightEar = new ObjectRenderer();
    private final ObjectRenderer batLeftEar = new ObjectRenderer();


    // rat
    private final FaceMeshRenderer ratFaceMesh = new FaceMeshRenderer();
    /**
     * Ear pair for the "rat" effect.
     */
    private final ObjectRenderer ratRightEar = new ObjectRenderer();
    private final ObjectRenderer ratLeftEar = new ObjectRenderer();


    //koala
    private final FaceMeshRenderer koalaFaceMesh = new FaceMeshRenderer();
    /**
     * Ear pair for the "koala" effect.
     */
    private final ObjectRenderer koalaRightEar = new ObjectRenderer();
    private final ObjectRenderer koalaLeftEar = new ObjectRenderer();

    // sunglasses
    private final FaceMeshRenderer sunglassesMesh = new FaceMeshRenderer();


    //devil horns
    private final ObjectRenderer devilHornRightRenderer = new ObjectRenderer();
    /**
     * The horn pair is drawn by both "Devil" and "coolDevil", and sunglassesMesh by both "cool"
     * and "coolDevil", so changing one of these renderers changes two effects.
     */
    private final ObjectRenderer devilHornLeftRenderer = new ObjectRenderer();

    //second mustache
    private final FaceMeshRenderer secondMustacheMesh = new FaceMeshRenderer();
    /**
     * Hat for "coolGentleman"; it loads the same model and texture as hatRenderer but is a
     * separate instance with its own model matrix.
     */
    private final ObjectRenderer secondHatRenderer = new ObjectRenderer();


    // Temporary matrix allocated here to reduce number of allocations for each frame.
    private final float[] noseTipMatrix = new float[16];
    /**
     * Each draw case overwrites these matrices from the face's region pose just before using them,
     * so contents left from an earlier face or frame are never read.
     */
    private final float[] rightForeheadMatrix = new float[16];
    private final float[] leftForeheadMatrix = new float[16];

    /**
     * Needed only in onSurfaceCreated to read model and texture assets.
     */
    private Context context;
    /**
     * When false, onDrawFrame still draws the camera image and updates tracking state but skips
     * every face effect; any select method sets it back to true.
     */
    private boolean renderingEnabled = true;
    /**
     * May be null; onDrawFrame then clears the screen and returns without drawing.
     */
    private Session session;

    private DisplayRotationHelper displayRotationHelper;
    private TrackingStateHelper trackingStateHelper;
    /**
     * Matched exactly, case included, by the switch in onDrawFrame; a string with no matching case
     * draws nothing. Starts as "fox", so that effect shows before any select call.
     */
    private String selectedEffect = "fox";

    /**
     * Stores the collaborators only; no GL work is done here because the GL context belongs to the
     * renderer thread and exists only from onSurfaceCreated onward.
     */
    AugmentedFaceRenderer(Context context,  Session session, DisplayRotationHelper displayRotationHelper, TrackingStateHelper trackingStateHelper) {
        this.context = context;
        this.session = session;
        this.displayRotationHelper = displayRotationHelper;
        this.trackingStateHelper = trackingStateHelper;
    }

    /**
     * Hides the effects from the next frame on; the camera background keeps rendering.
     */
    public void disableRendering() {
        renderingEnabled = false;
    }

    /**
     * Each select method follows this same pattern: it re-enables rendering and stores the key
     * that onDrawFrame's switch reads on its next frame.
     */
    public void selectBat() {
        try {
            renderingEnabled = true;
            selectedEffect = "bat";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void selectCat() {
        try {
            renderingEnabled = true;
            selectedEffect = "cat";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectCool() {
        try {
            renderingEnabled = true;
            selectedEffect = "cool";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectCoolDevil() {
        try {
            renderingEnabled = true;
            // The key "coolDevil" combines the sunglasses mesh with both horns.
            selectedEffect = "coolDevil";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectCoolGentleman() {
        try {
            renderingEnabled = true;
            selectedEffect = "coolGentleman";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void selectDevil() {
        try {
            renderingEnabled = true;
            // Capital D here must match the "Devil" case label, or that effect would fall through
            // to the default case and draw nothing.
            selectedEffect = "Devil";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void selectFox() {
        try {
            renderingEnabled = true;
            selectedEffect = "fox";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void selectMan() {
        try {
            renderingEnabled = true;
            selectedEffect = "man";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The key "goodfox" selects the red-fox mesh and ears, which is a different case from "fox".
     */
    public void selectGoodFox() {
        try {
            renderingEnabled = true;
            selectedEffect = "goodfox";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void selectKoala() {
        try {
            renderingEnabled = true;
            selectedEffect = "koala";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void selectRat() {
        try {
            renderingEnabled = true;
            selectedEffect = "rat";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes before the session check so a frame without a session still shows the
        // clear color instead of leftover content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Without a session there is no frame to draw, so everything below is skipped.
        if (session == null) {
            return;
        }
        // Let the display rotation helper update the session before this frame.
        displayRotationHelper.updateSessionIfNeeded(session);

        try {
            // Obtain the current frame from the ARCore session.
            session.setCameraTextureName(backgroundRenderer.getTextureId());
            // ARCore needs the camera texture name set before update, because update writes the
            // new camera image into that texture.
            Frame frame = session.update();
            Camera camera = frame.getCamera();

            // Get projection matrix.
            float[] projectionMatrix = new float[16];
            // Near and far clip planes in meters: geometry closer than 0.1 or farther than 100
            // from the camera is clipped.
            camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100.0f);

            // Get camera matrix.
            float[] viewMatrix = new float[16];
            camera.getViewMatrix(viewMatrix, 0);

            // Compute lighting from average intensity of the image.
            // The first three components are color scaling factors.
            // The last one is the average pixel intensity in gamma space.
            final float[] colorCorrectionRgba = new float[4];
            // The same four values are passed to every effect drawn in this frame, so all overlays
            // share one lighting estimate.
            frame.getLightEstimate().getColorCorrection(colorCorrectionRgba, 0);

            // Draw the camera image as background.
            backgroundRenderer.draw(frame);

            // Pass on the camera tracking state.
            trackingStateHelper.updateTrackingState(camera.getTrackingState());

            // Read once per frame; a select or disable call that lands mid-frame takes effect on
            // this check in the next frame.
            if (renderingEnabled) {
                // Draw the selected effect on each face, stopping at the first one not tracked.
                for (AugmentedFace face : session.getAllTrackables(AugmentedFace.class)) {
                    if (face.getTrackingState() != TrackingState.TRACKING) {
                        break;
                    }

                    // Effect geometry is drawn with depth writes off; the finally block turns them
                    // back on after the loop ends, after a break, or after an exception.
                    GLES20.glDepthMask(false);

                    // Filled only by cases that draw a face mesh, from the face center pose;
                    // "Devil" and the default case leave it unused.
                    float[] modelMatrix = new float[16];
                    // Each case draws at most one face mesh and up to three region-anchored
                    // objects. Because every draw reads the same view, projection and color
                    // values, the cases differ only in which renderers and region poses they use.
                    switch (selectedEffect) {
                        case "fox":


                            // The face mesh is positioned by the face center pose, while the mesh
                            // renderer also receives the face itself to read its geometry.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            frecklesMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            // Each region object follows the same three steps: write the region
                            // pose into the shared matrix, pass it to the renderer with scale 1.0,
                            // then draw with this frame's camera matrices.
                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            rightForeheadRenderer.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            rightForeheadRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            leftForeheadRenderer.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            leftForeheadRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            // Only this case reads NOSE_TIP; the nose is drawn after both forehead
                            // pieces.
                            face.getRegionPose(RegionType.NOSE_TIP).toMatrix(noseTipMatrix, 0);
                            noseRenderer.updateModelMatrix(noseTipMatrix, 1.0f);
                            noseRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;

//-----------------------------------------------------------------------------------------------
                        case "goodfox":


                            // Same layout as "fox" but with no nose piece: one mesh and two
                            // forehead-anchored ears.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            redFoxFaceMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            redFoxRightEar.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            redFoxRightEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            redFoxLeftEar.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            redFoxLeftEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                            case "rat":
                            // Same mesh-plus-two-ears layout, using the rat assets.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            ratFaceMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            ratRightEar.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            ratRightEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            ratLeftEar.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            ratLeftEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        case "cat":


                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            catFaceMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            catRightEar.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            catRightEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            catLeftEar.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            catLeftEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        case "bat":

                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            batNoseMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            batRightEar.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            batRightEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            batLeftEar.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            batLeftEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        case "koala":


                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            koalaFaceMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            koalaRightEar.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            koalaRightEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            koalaLeftEar.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            koalaLeftEar.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;


//-----------------------------------------------------------------------------------------------
                        case "man":
                            // A single object here: the hat sits at FOREHEAD_LEFT only, so the
                            // right forehead pose is never read for this effect.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            mustacheMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            hatRenderer.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            hatRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        case "coolGentleman":
                            // Mirrors "man" with the second mustache texture and the second hat
                            // instance.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            secondMustacheMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            secondHatRenderer.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            secondHatRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;

//-----------------------------------------------------------------------------------------------

                        case "coolDevil":


                            // Draws the sunglasses mesh first, then both horns; "cool" and "Devil"
                            // below each draw one half of this combination.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            sunglassesMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            devilHornRightRenderer.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            devilHornRightRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            devilHornLeftRenderer.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            devilHornLeftRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        case "cool":


                            // Mesh only: no region poses are read and no ObjectRenderer is used.
                            face.getCenterPose().toMatrix(modelMatrix, 0);
                            sunglassesMesh.draw(
                                    projectionMatrix, viewMatrix, modelMatrix, colorCorrectionRgba, face);

                            break;

//-----------------------------------------------------------------------------------------------
                        case "Devil":


                            // Horns only: no face mesh is drawn, so the center pose is not
                            // converted.
                            face.getRegionPose(RegionType.FOREHEAD_RIGHT).toMatrix(rightForeheadMatrix, 0);
                            devilHornRightRenderer.updateModelMatrix(rightForeheadMatrix, 1.0f);
                            devilHornRightRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            face.getRegionPose(RegionType.FOREHEAD_LEFT).toMatrix(leftForeheadMatrix, 0);
                            devilHornLeftRenderer.updateModelMatrix(leftForeheadMatrix, 1.0f);
                            devilHornLeftRenderer.draw(viewMatrix, projectionMatrix, colorCorrectionRgba, ZERO_VECTOR);

                            break;
//-----------------------------------------------------------------------------------------------
                        default:
                            // Unknown keys draw nothing for this face, but the loop still moves on
                            // to the next face.
                            break;

//-----------------------------------------------------------------------------------------------
                    }
                }
            }
        } catch (Exception e) {
            // Any failure from update, pose reads or draws is logged and the rest of this frame is
            // dropped; the next frame tries again from the start.
            Log.e(TAG, "Exception on the OpenGL thread", e);
        }
        finally {
            // Restores depth writes every frame, which the glClear at the start of the next frame
            // needs in order to clear the depth buffer.
            GLES20.glDepthMask(true);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Passes the new surface size to the rotation helper, which onDrawFrame uses to update the
        // session before each frame.
        displayRotationHelper.onSurfaceChanged(width, height);
        // The viewport covers the whole surface, so the background and the effects use the full
        // width and height.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Dark gray clear color shows whenever no camera image is drawn, such as when the session
        // is null.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        try {
            // Create the texture and pass it to ARCore session to be filled during update().
            backgroundRenderer.createOnGlThread(context);


            // Loads only a texture because a face mesh takes its geometry from the tracked face at
            // draw time rather than from a model file.
            frecklesMesh.createOnGlThread(context, "models/freckles.png");
            frecklesMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);

            // Prepare the other rendering objects.
            noseRenderer.createOnGlThread(context, "models/nose.obj", "models/nose_fur.png");
            noseRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            // Alpha blending is set on every ObjectRenderer here; the face-mesh renderers get only
            // material properties, not a blend mode.
            noseRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            rightForeheadRenderer.createOnGlThread(context, "models/forehead_right.obj", "models/ear_fur.png");
            rightForeheadRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            rightForeheadRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            leftForeheadRenderer.createOnGlThread(context, "models/forehead_left.obj", "models/ear_fur.png");
            leftForeheadRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            leftForeheadRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);



            // Every ear pair reuses the same two forehead model files; only the texture differs
            // between effects.
            redFoxFaceMesh.createOnGlThread(context, "models/redfoxface1.png");
            redFoxRightEar.createOnGlThread(context, "models/forehead_right.obj", "models/redfox1.png");
            redFoxLeftEar.createOnGlThread(context, "models/forehead_left.obj", "models/redfox1.png");

            // Material and blend settings are applied after creation; the order within each group
            // does not matter as long as it comes before the first draw.
            redFoxLeftEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            redFoxLeftEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            redFoxRightEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            redFoxRightEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            redFoxFaceMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);


            //----------------------------------------------
            ratFaceMesh.createOnGlThread(context, "models/ratface1.png");
            ratRightEar.createOnGlThread(context, "models/forehead_right.obj", "models/ratear2.png");
            ratLeftEar.createOnGlThread(context, "models/forehead_left.obj", "models/ratear2.png");

            ratLeftEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            ratLeftEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            ratRightEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            ratRightEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            ratFaceMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);



            //------------------------------------------------
            catFaceMesh.createOnGlThread(context, "models/catface.png");
            catRightEar.createOnGlThread(context, "models/forehead_right.obj", "models/catear1.png");
            catLeftEar.createOnGlThread(context, "models/forehead_left.obj", "models/catear1.png");

            catLeftEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            catLeftEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            catRightEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            catRightEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            catFaceMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);

            //-------------------------------------------------

            batNoseMesh.createOnGlThread(context, "models/batnose.png");
            batRightEar.createOnGlThread(context, "models/forehead_right.obj", "models/batear1.png");
            batLeftEar.createOnGlThread(context, "models/forehead_left.obj", "models/batear1.png");

            batLeftEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            batLeftEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            batRightEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            batRightEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            batNoseMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);





            // The mustache mesh is created here but its material properties are set only after the
            // hat is prepared.
            mustacheMesh.createOnGlThread(context, "models/mustache.png");


            hatRenderer.createOnGlThread(context, "models/forehead_left.obj", "models/hat1.png");
            hatRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            hatRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            mustacheMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);

            //-------------------------------------------------
            koalaFaceMesh.createOnGlThread(context, "models/koalaface.png");

            koalaRightEar.createOnGlThread(context, "models/forehead_right.obj", "models/koalaear1.png");
            koalaLeftEar.createOnGlThread(context, "models/forehead_left.obj", "models/koalaear1.png");

            koalaLeftEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            koalaLeftEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            koalaRightEar.setMaterialProperties(0f, 1f, 0.1f, 6f);
            koalaRightEar.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            koalaFaceMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);



            secondMustacheMesh.createOnGlThread(context, "models/mustache2.png");

            // Prepare the other rendering objects.
            secondHatRenderer.createOnGlThread(context, "models/forehead_left.obj", "models/hat1.png");
            secondHatRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            secondHatRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            secondMustacheMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);

            //-------------------------------------------------

            sunglassesMesh.createOnGlThread(context, "models/sunglasses.png");
            //----------------------------------------------------

            devilHornRightRenderer.createOnGlThread(context, "models/forehead_right.obj", "models/devil_horn.png");
            // Both horns share one texture and are created here once, even though two effects draw
            // them.
            devilHornLeftRenderer.createOnGlThread(context, "models/forehead_left.obj", "models/devil_horn.png");

            devilHornLeftRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            devilHornLeftRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            devilHornRightRenderer.setMaterialProperties(0f, 1f, 0.1f, 6f);
            devilHornRightRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending);

            // The sunglasses mesh receives material properties last, after the horn pair.
            sunglassesMesh.setMaterialProperties(0f, 1f, 0.1f, 6f);


        } catch (IOException e) {
            // One catch covers the whole setup sequence, so an IOException from one asset skips
            // every create and configure call after it.
            Log.e(TAG, "Failed to read an asset file", e);
        }
    }
}
