/*
 * Draws an ARCore face mesh each frame with a texture, simple lighting and premultiplied-alpha
 * blending. createOnGlThread must run first, on the GL thread: it loads the texture and compiles
 * the program through ObjectRenderer's static helpers and caches the attribute and uniform
 * locations. draw then reads the face's current mesh buffers, builds the model-view and
 * model-view-projection matrices, sets the uniforms and draws the triangles straight from ARCore's
 * buffers. setMaterialProperties may be called at any time and takes effect on the next draw.
 */
package com.galtarel.pumpkin.arcore.augmentedfaces;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.galtarel.pumpkin.common.ar.rendering.ObjectRenderer;
import com.google.ar.core.AugmentedFace;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** Draws a texture over a detected face's mesh, blended with the camera image. */
public class FaceMeshRenderer {
    /**
     * The normal is transformed with w = 0, so the face's translation is dropped and only rotation
     * applies; it stays perpendicular to the surface as long as modelMatrix has no non-uniform
     * scale.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelView;\n"
                    + "uniform mat4 u_ModelViewProjection;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec3 a_Normal;\n"
                    + "attribute vec2 a_TexCoord;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "    v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);\n"
                    + "    v_TexCoord = a_TexCoord;\n"
                    + "    gl_Position = u_ModelViewProjection * a_Position;\n"
                    + "}\n";

    /**
     * Ambient plus half-Lambert diffuse from a light at the camera, plus a specular rim, scaled
     * by ARCore's colour correction (alpha is the average intensity, 0.466 middle grey).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D u_Texture;\n"
                    + "uniform vec4 u_MaterialParameters;\n"
                    + "uniform vec4 u_ColorCorrectionParameters;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "    vec4 color = texture2D(u_Texture, v_TexCoord);\n"
                    + "    float facing = max(normalize(v_ViewNormal).z, 0.0);\n"
                    + "    float diffuse = u_MaterialParameters.y * (0.5 * facing + 0.5);\n"
                    + "    float specular = u_MaterialParameters.z * pow(facing, u_MaterialParameters.w);\n"
                    + "    color.rgb = color.rgb * (u_MaterialParameters.x + diffuse) + specular * color.a;\n"
                    + "    color.rgb *= u_ColorCorrectionParameters.rgb"
                    + " * (u_ColorCorrectionParameters.a / 0.466);\n"
                    + "    gl_FragColor = color;\n"
                    + "}\n";

    /**
     * Scratch matrices rewritten by every draw call; they hold only the most recent face's values.
     */
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];

    /**
     * GL handles filled in by createOnGlThread; they stay 0 until then.
     */
    private int textureId;
    private int program;
    private int positionAttribute;
    private int normalAttribute;
    private int texCoordAttribute;
    private int modelViewUniform;
    private int modelViewProjectionUniform;
    private int textureUniform;
    private int materialParametersUniform;
    private int colorCorrectionParameterUniform;

    /**
     * Defaults used until setMaterialProperties is called; they go to the shader as one vec4 (x
     * ambient, y diffuse, z specular, w power).
     */
    private float ambient = 0.3f;
    private float diffuse = 1.0f;
    private float specular = 1.0f;
    private float specularPower = 6.0f;

    /** Loads the PNG texture and the shader; must run on the GL thread. */
    public void createOnGlThread(Context context, String textureAssetName) throws IOException {
        // The texture name comes from the shared loader, which clamps edges and skips mipmaps.
        textureId = ObjectRenderer.loadTexture(context, textureAssetName);
        program = ObjectRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Locations can only be queried after createProgram has linked the program; a name the
        // shader does not use gives -1.
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
        materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");
        colorCorrectionParameterUniform = GLES20.glGetUniformLocation(program, "u_ColorCorrectionParameters");
    }

    /** Sets the lighting of the mesh; all but specularPower are factors from 0 to 1. */
    public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    /**
     * Draws the face's current mesh. Its vertices are relative to the face's center pose, which
     * modelMatrix holds.
     */
    public void draw(float[] cameraPerspective, float[] cameraView, float[] modelMatrix,
                     float[] colorCorrectionRgba, AugmentedFace face) {
        // These buffers describe the mesh for the session's current frame, so they are fetched
        // again on every draw.
        FloatBuffer vertices = face.getMeshVertices();
        FloatBuffer normals = face.getMeshNormals();
        FloatBuffer texCoords = face.getMeshTextureCoordinates();
        ShortBuffer indices = face.getMeshTriangleIndices();

        // Column-major matrices apply right to left: model first, then view, then perspective.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);
        // Example with the defaults: a point facing the camera (facing 1) gets 0.3 + 1.0 * (0.5 +
        // 0.5) = 1.3 times its colour plus a specular of 1.0; at facing 0.5, diffuse is 0.75 and
        // specular 0.5^6 ≈ 0.016.
        GLES20.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);
        // colorCorrectionRgba needs at least four floats; an alpha of 0.466 leaves the brightness
        // unscaled.
        GLES20.glUniform4fv(colorCorrectionParameterUniform, 1, colorCorrectionRgba, 0);

        // The sampler uniform is an index of a texture unit, so the texture goes to unit 0 and the
        // uniform gets 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUniform, 0);

        // ARCore's mesh buffers are direct, so they are drawn from client memory each frame. The
        // Buffer casts are there because older Android versions lack FloatBuffer.rewind().
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, ((Buffer) vertices).rewind());
        // rewind returns the buffer at position 0, so GL reads from the first element.
        GLES20.glVertexAttribPointer(normalAttribute, 3, GLES20.GL_FLOAT, false, 0, ((Buffer) normals).rewind());
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, ((Buffer) texCoords).rewind());
        // Arrays are enabled after their pointers are set and disabled again after the draw.
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(normalAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        // Bitmaps are uploaded with premultiplied alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added in full and the background is kept by one minus alpha; a texel of
        // alpha 0.5 gives src + 0.5 * dst.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        ((Buffer) indices).rewind();
        // limit() is the number of shorts, three per triangle; read as unsigned shorts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.limit(), GLES20.GL_UNSIGNED_SHORT, indices);
        // Blending is turned off again so that later draws are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Leaving client-memory arrays enabled would let later draws with other programs read
        // these buffers.
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(normalAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
