package com.galtarel.pumpkin.common.ar.rendering;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the face effects' models, read as the renderer reads them before uploading them. */
@RunWith(RobolectricTestRunner.class)
public class ObjectRendererTest {

    @Test
    public void readsThePlaceholderModelsVerticesAndFaces() throws Exception {
        // Each placeholder is a square of four corners in two triangles.
        for (String model : new String[]{"models/nose.obj", "models/forehead_left.obj", "models/forehead_right.obj"}) {
            ObjectRenderer renderer = new ObjectRenderer();
            renderer.readObj(RuntimeEnvironment.getApplication(), model);
            assertEquals(model, 4, renderer.getVertexCount());
            assertEquals(model, 6, renderer.getIndexCount());
        }
    }
}
