/*
 * Loads an .obj model and a PNG texture into GPU buffers once and draws them each frame with
 * lighting and ARCore colour correction; the static createProgram and loadTexture helpers are also
 * called by the other renderers. createOnGlThread goes first on the GL thread: it loads the
 * texture, reads the model through readObj, packs positions, texture coordinates and normals into
 * one array buffer and the indices into an element buffer, and compiles the program.
 * updateModelMatrix sets the pose and scale that the next draw uses; without it the model sits at
 * the identity pose. draw combines that matrix with the camera view and projection and issues one
 * indexed draw.
 */
package com.galtarel.pumpkin.common.ar.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/** Draws a textured, lit .obj model at a pose. */
public class ObjectRenderer {
    /**
     * Log tag for shader compile and program link errors.
     */
    private static final String TAG = "ObjectRenderer";

    /** How the model's colour is combined with what is already drawn. */
    public enum BlendMode {
        /** Darkens what is behind by the texture's alpha. */
        Shadow,
        /** Normal transparency by the texture's alpha. */
        AlphaBlending
    }

    /**
     * The view-space position is passed on so the fragment shader can point its specular term at
     * the camera, which is at the view-space origin.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelView;\n"
                    + "uniform mat4 u_ModelViewProjection;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec3 a_Normal;\n"
                    + "attribute vec2 a_TexCoord;\n"
                    + "varying vec3 v_ViewPosition;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "    v_ViewPosition = (u_ModelView * a_Position).xyz;\n"
                    + "    v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);\n"
                    + "    v_TexCoord = a_TexCoord;\n"
                    + "    gl_Position = u_ModelViewProjection * a_Position;\n"
                    + "}\n";

    /**
     * Ambient plus half-Lambert diffuse plus Phong specular, scaled by ARCore's colour correction
     * (its alpha is the average intensity, 0.466 being middle grey). A non-zero objColor alpha
     * mixes that colour over the texture.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D u_Texture;\n"
                    + "uniform vec4 u_LightingParameters;\n"
                    + "uniform vec4 u_MaterialParameters;\n"
                    + "uniform vec4 u_ColorCorrectionParameters;\n"
                    + "uniform vec4 u_ObjColor;\n"
                    + "varying vec3 v_ViewPosition;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "    vec4 color = texture2D(u_Texture, v_TexCoord);\n"
                    + "    color.rgb = mix(color.rgb, u_ObjColor.rgb * color.a, u_ObjColor.a);\n"
                    + "    vec3 normal = normalize(v_ViewNormal);\n"
                    + "    vec3 light = u_LightingParameters.xyz;\n"
                    + "    float diffuse = u_MaterialParameters.y * (0.5 * dot(normal, light) + 0.5);\n"
                    + "    vec3 reflected = reflect(-light, normal);\n"
                    + "    float specular = u_MaterialParameters.z * pow(max(0.0,"
                    + " dot(-normalize(v_ViewPosition), reflected)), u_MaterialParameters.w);\n"
                    + "    color.rgb = color.rgb * (u_MaterialParameters.x + diffuse) + specular * color.a;\n"
                    + "    color.rgb *= u_ColorCorrectionParameters.rgb"
                    + " * (u_ColorCorrectionParameters.a / 0.466);\n"
                    + "    gl_FragColor = color;\n"
                    + "}\n";

    /** Direction towards the light in world space (above and in front). */
    private static final float[] LIGHT_DIRECTION = {0.250f, 0.866f, 0.433f, 0.0f};

    /**
     * Identity from createOnGlThread until updateModelMatrix replaces it with pose times scale.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];
    /**
     * LIGHT_DIRECTION turned into view space by draw; only xyz reaches the shader.
     */
    private final float[] viewLightDirection = new float[4];

    /**
     * Client-side copies from readObj; createOnGlThread uploads them to the GPU buffers.
     */
    private FloatBuffer vertices;
    private FloatBuffer texCoords;
    private FloatBuffer normals;
    private ShortBuffer indices;
    private int indexCount;

    /**
     * Byte offsets of each attribute block inside the single array buffer, set in createOnGlThread
     * and passed to glVertexAttribPointer in draw.
     */
    private int vertexBufferId;
    private int indexBufferId;
    private int verticesBaseAddress;
    private int texCoordsBaseAddress;
    private int normalsBaseAddress;
    private int textureId;

    private int program;
    private int positionAttribute;
    private int normalAttribute;
    private int texCoordAttribute;
    private int modelViewUniform;
    private int modelViewProjectionUniform;
    private int textureUniform;
    private int lightingParametersUniform;
    private int materialParametersUniform;
    private int colorCorrectionParameterUniform;
    private int colorUniform;

    private float ambient = 0.3f;
    private float diffuse = 1.0f;
    private float specular = 1.0f;
    private float specularPower = 6.0f;
    /**
     * Null means opaque drawing with blending left off.
     */
    private BlendMode blendMode;

    /**
     * Reads the model and its texture and uploads them; must run on the GL thread with a current
     * context.
     */
    public void createOnGlThread(Context context, String objAssetName, String diffuseTextureAssetName)
            throws IOException {
        // The texture loads before the model; an exception from either leaves no GPU buffers or
        // program created.
        textureId = loadTexture(context, diffuseTextureAssetName);
        readObj(context, objAssetName);

        // One array buffer holds the positions, then the texture coordinates, then the normals.
        int[] buffers = new int[2];
        // One id for the interleaved-by-block vertex data and one for the indices.
        GLES20.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];
        verticesBaseAddress = 0;
        // Example: 100 vertices give 300 position floats, so texture coordinates start at byte
        // 1200; their 200 floats put normals at 2000; 300 normal floats make totalBytes 3200.
        texCoordsBaseAddress = verticesBaseAddress + 4 * vertices.limit();
        normalsBaseAddress = texCoordsBaseAddress + 4 * texCoords.limit();
        int totalBytes = normalsBaseAddress + 4 * normals.limit();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Storage is reserved with no data first, then each block is copied into its offset.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * vertices.limit(), vertices);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * texCoords.limit(), texCoords);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * normals.limit(), normals);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        // Two bytes per short index.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
        lightingParametersUniform = GLES20.glGetUniformLocation(program, "u_LightingParameters");
        materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");
        colorCorrectionParameterUniform = GLES20.glGetUniformLocation(program, "u_ColorCorrectionParameters");
        colorUniform = GLES20.glGetUniformLocation(program, "u_ObjColor");

        // Resets the pose so a draw before any updateModelMatrix uses the model's own coordinates.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Reads the .obj asset into the vertex, texture coordinate, normal and index buffers. Makes no
     * GL calls, so it also runs without a GPU.
     */
    void readObj(Context context, String objAssetName) throws IOException {
        // The asset stream is closed by try-with-resources, even when parsing fails.
        Obj obj;
        try (InputStream in = context.getAssets().open(objAssetName)) {
            // One index per vertex for positions, texture coordinates and normals alike.
            obj = ObjUtils.convertToRenderable(ObjReader.read(in));
        }
        // Three indices per face, so every face is drawn as one triangle.
        IntBuffer wideIndices = ObjData.getFaceVertexIndices(obj, 3);
        // Three floats per vertex, which getVertexCount relies on.
        vertices = ObjData.getVertices(obj);
        // OBJ's v runs bottom to top, the uploaded bitmap's rows top to bottom.
        texCoords = ObjData.getTexCoords(obj, 2, true);
        // Indexed like the positions, so normal i belongs to vertex i.
        normals = ObjData.getNormals(obj);

        // Indices are narrowed to shorts; GL reads them as unsigned, so values up to 65535 survive
        // (40000 is stored as -25536 and read back as 40000).
        indexCount = wideIndices.limit();
        indices = ByteBuffer.allocateDirect(2 * indexCount)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < indexCount; i++) {
            // Absolute put leaves the buffer's position at 0, where glBufferData starts reading.
            indices.put(i, (short) wideIndices.get(i));
        }
    }

    /** The number of vertices read by readObj. */
    int getVertexCount() {
        // Example: 300 position floats give 100 vertices.
        return vertices.limit() / 3;
    }

    /** The number of triangle indices read by readObj (three per face). */
    int getIndexCount() {
        // Triangles times three; used as the draw count.
        return indexCount;
    }

    /** Sets the lighting of the model; all but specularPower are factors from 0 to 1. */
    public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
        // Stored only; draw sends them as one vec4 uniform.
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    /**
     * Null turns blending off; set before draw.
     */
    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    /** Places the model at modelMatrix, scaled uniformly by scaleFactor. */
    public void updateModelMatrix(float[] modelMatrix, float scaleFactor) {
        // A new scale matrix on each call; the diagonal entries 0, 5 and 10 scale x, y and z.
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        scaleMatrix[0] = scaleFactor;
        scaleMatrix[5] = scaleFactor;
        scaleMatrix[10] = scaleFactor;
        // The scale is applied first, in model space, so a scaleFactor of 0.5 halves the model
        // about its own origin before the pose moves it.
        Matrix.multiplyMM(this.modelMatrix, 0, modelMatrix, 0, scaleMatrix, 0);
    }

    /**
     * Draws the model at the last updateModelMatrix pose. objColor (RGBA, 0 to 1) is mixed over
     * the texture by its alpha.
     */
    public void draw(float[] cameraView, float[] cameraPerspective, float[] colorCorrectionRgba, float[] objColor) {
        // View times model, then projection times that, so vertices go model, then world, then
        // view, then clip.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        GLES20.glUseProgram(program);

        // w = 0 rotates the direction without moving it; LIGHT_DIRECTION has length sqrt(0.0625 +
        // 0.75 + 0.1875) = 1.
        Matrix.multiplyMV(viewLightDirection, 0, cameraView, 0, LIGHT_DIRECTION, 0);
        // Dividing by the length keeps the direction a unit vector even if cameraView carries a
        // scale.
        float length = Matrix.length(viewLightDirection[0], viewLightDirection[1], viewLightDirection[2]);
        GLES20.glUniform4f(lightingParametersUniform, viewLightDirection[0] / length,
                viewLightDirection[1] / length, viewLightDirection[2] / length, 1.0f);
        GLES20.glUniform4fv(colorCorrectionParameterUniform, 1, colorCorrectionRgba, 0);
        GLES20.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);
        // objColor alpha 0 leaves the texture colour as is; alpha 1 replaces it with objColor
        // times the texture's alpha.
        GLES20.glUniform4fv(colorUniform, 1, objColor, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUniform, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // With an array buffer bound, the last argument is a byte offset into it instead of a
        // client pointer.
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, verticesBaseAddress);
        GLES20.glVertexAttribPointer(normalAttribute, 3, GLES20.GL_FLOAT, false, 0, normalsBaseAddress);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoordsBaseAddress);
        // Unbinding after the pointer calls keeps the pointers, which remember the buffer that was
        // bound when they were set.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(normalAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        // Blending is enabled only for a chosen mode and disabled again after the draw.
        if (blendMode != null) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmaps are uploaded with premultiplied alpha.
            if (blendMode == BlendMode.Shadow) {
                // Shadow mode: the model's colour is discarded and the background is darkened; a
                // texel of alpha 0.4 leaves 0.6 of what was there.
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                // AlphaBlending: premultiplied source over the background.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        // Offset 0 into the bound element buffer; indexCount shorts are read.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        if (blendMode != null) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(normalAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Compiles and links a program; failures are logged. Used by the other AR renderers too. */
    public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
        // Takes shader source, compiles both stages and links them into a new program.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            // The program is returned whether or not linking succeeded; the log is the only
            // signal.
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Callers query attribute and uniform locations from this handle.
        return program;
    }

    private static int compileShader(int type, String code) {
        // Returns the shader handle even when compilation fails, after logging why.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Uploads a PNG asset as a 2D texture and returns its name. Used by the other AR renderers too. */
    public static int loadTexture(Context context, String assetName) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(assetName)) {
            // Decoded with the default options, under which Android premultiplies alpha, matching
            // the blend functions used in draw.
            bitmap = BitmapFactory.decodeStream(in);
        }
        // Generates one texture name and binds it so the parameters and image below apply to it.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // No mipmaps and clamped edges, so textures of any size work under OpenGL ES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Level 0 only; the target's format comes from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // GL keeps its own copy of the pixels, so the bitmap is freed right after upload.
        bitmap.recycle();
        return textures[0];
    }
}
