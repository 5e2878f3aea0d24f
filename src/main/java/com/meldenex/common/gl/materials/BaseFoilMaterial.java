/*
 * Abstract base for a foil surface material: it keeps colour, lights and environment strength from
 * a ColourCard or a yellow default, sets the shared lighting uniforms, and builds and draws one of
 * two meshes over the window in pixel units. Callers use bindGlslProgram, then bindAttributes,
 * then renderFullScreen, passing the same isFxaaRenderPass flag to the last two. False draws a
 * flat quad from client-side arrays; true draws a 16-pixel grid bent along y into a sine wave,
 * held in a VBO and EBO, with V following the curve's arc length. Each mesh is built lazily, once,
 * on first bind, and glslProgram is never assigned in this class.
 */
package com.meldenex.common.gl.materials;

import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.VertexFull;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseFoilMaterial {

    public BaseFoilMaterial fallbackMaterial;

    protected boolean isGlossy;
    /**
     * used to determine how much of environment is visible
     */
    protected float environmentStrength;
    // Only the first value of this map is read here, to size texture coordinates; HashMap order is
    // unspecified, so with several entries which one is used is not fixed.
    protected HashMap<String, Uri> texturesPaths;
    // Set once the flat quad buffers exist; they are not rebuilt if windowSize changes later.
    private boolean flatBuffersCreated = false;

    protected TextureCache textureCache;
    protected ShaderCache shaderCache;
    protected int glslProgram;
    // Only the first light is sent to the shader; an empty list gets a white default in
    // ensureLighting.
    private List<LightData> lights = new ArrayList<>();
    protected float[] diffuseColor = new float[4];//r,g,b,a

    protected float textureScale;

    // Width and height in pixels; both meshes span this area and texture coordinates scale by it.
    protected float[] windowSize;
    private boolean blendBuffersCreated;
    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    private FloatBuffer tangBuffer;
    private FloatBuffer texBuffer;

    // bent and flat attribute buffers and indices
    protected int bendedVbo;             // vertices buffer
    protected int bendedEbo;             // elements buffer
    private float[] vertices;         // vertex data
    private int verticesCount;        // number of vertices in vertex buffer
    private int indicesCount;         // number of elements in index buffer
    private short[] eboBuffer;           // index data


    // Colour channels come from the card with alpha forced to 1; environmentStrength is copied
    // only when in [0, 1), otherwise keeping its default 0, and textureScale is set to 140 here
    // but stays 0 through the other constructor.
    public BaseFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard, float width, float height) {
        this(textureCache, shaderCache, width, height);
        if (colourCard != null) {
            isGlossy = colourCard.glossy;
            diffuseColor[0] = colourCard.getColorRed();
            diffuseColor[1] = colourCard.getColorGreen();
            diffuseColor[2] = colourCard.getColorBlue();
            diffuseColor[3] = 1.0f;
            if (colourCard.lights != null && colourCard.lights.size() > 0) {
                lights.addAll(colourCard.lights);
            }
            if (colourCard.metalizedStrength >= 0 && colourCard.metalizedStrength < 1) {
                environmentStrength = colourCard.metalizedStrength;
            }
        } else {
            // default yellow foil
            diffuseColor[0] = 1;
            diffuseColor[1] = 1;
            diffuseColor[2] = 0;
            diffuseColor[3] = 1;
        }
        this.textureScale = 140.0f;
    }


    public BaseFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, float width, float height) {
        this.windowSize = new float[]{width, height};
        this.texturesPaths = new HashMap<>();
        this.textureCache = textureCache;
        this.shaderCache = shaderCache;
    }


    private void ensureLighting() {
        // The default is added only when no light exists, so a card's lights are never replaced
        // and the default is added at most once.
        if (lights.isEmpty()) {
            LightData light = new LightData();
            light.diffuseRed = light.diffuseGreen = light.diffuseBlue = 1.0f;
            light.specularRed = light.specularGreen = light.specularBlue = 1.0f;
            light.specularExponent = 20.0f;
            lights.add(light);
        }
    }


    public abstract boolean isReady();


    public void loadTexture(Uri path, String channels) {
        if (path != null && channels != null && channels.length() == 0) {
        }
    }


    public abstract void bindMaterialSpecificShaderUniforms(TextureInfo environmentMap,
                                                            TextureInfo perpetualTexture,
                                                            float environmentStrength);


    public abstract void unbindMaterialSpecificShaderUniforms();


    public int bindGlslProgram() {
        GLES20.glUseProgram(glslProgram);
        GLUtils.checkGlErrorWithComment("glUseProgram");

        // Runs before lights.get(0) so the list is never empty there.
        ensureLighting();
        LightData light = lights.get(0);
        // A uniform missing from the program gives location -1, and GL ignores glUniform calls at
        // -1, so a shader may leave out any of these.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(glslProgram, "LIGHT_COLOUR_DIFFUSE"),
                light.diffuseRed, light.diffuseGreen, light.diffuseBlue, 1.0f);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(glslProgram, "LIGHT_COLOUR_SPECULAR"),
                light.specularRed, light.specularGreen, light.specularBlue, 1.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "LIGHT_SPECULAR_EXPONENT"),
                light.specularExponent);

        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "POSITION_SCALE"), 1.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "ENVIRONMENT_STRENGTH"), environmentStrength);
        return glslProgram;
    }


    public void renderFullScreen(boolean isFxaaRenderPass) {
        if (isFxaaRenderPass) {
            GLES20.glDisable(GLES20.GL_BLEND);
            // Reads indices from the element buffer that bindAttributes left bound, at offset 0,
            // with indicesCount from createBlendedBuffers.
            GLES20.glDrawElements(android.opengl.GLES20.GL_TRIANGLE_STRIP, indicesCount, GLES20.GL_UNSIGNED_SHORT, 0);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
            // Draw the rectangle.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLUtils.checkGlErrorWithComment("render foil");

            // The attribute arrays point at client-side buffers, so they are disabled after the
            // draw to keep later draws from reading them.
            GLES20.glDisableVertexAttribArray(GLUtils.AttribVertexPosition);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribNormalPosition);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTangentPosition);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord0Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);
        }
    }


    public void bindAttributes(boolean isFxaaRenderPass) {
        if (isFxaaRenderPass) {
            if (!blendBuffersCreated) {
                // The grid and its indices are computed once; later calls reuse the same arrays.
                createBlendedBuffersForWindowSize();
            }
            GLES20.glUseProgram(glslProgram);
            // Each call deletes the previous VBO if GL still knows it and uploads a fresh one, so
            // the GL buffer is rebuilt on every bind while the data stays the same.
            if (GLES20.glIsBuffer(bendedVbo)) {
                GLES20.glDeleteBuffers(1, new int[]{bendedVbo}, 0);
            }
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer verticesBuffer = bb.asFloatBuffer();
            verticesBuffer.put(vertices);
            verticesBuffer.position(0);
            // create, bind and initialize VBOs
            int[] name = new int[1];
            GLES20.glGenBuffers(1, name, 0);
            bendedVbo = name[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bendedVbo);
            // The size is 4 bytes per float: for the 69 by 121 grid of a 1080 by 1920 window that
            // is 8349 vertices times 11 floats times 4 = 367356 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, verticesBuffer, GLES20.GL_STATIC_DRAW);
            GLUtils.checkGlErrorWithComment("bended foil VBO");
            if (GLES20.glIsBuffer(bendedEbo)) {
                GLES20.glDeleteBuffers(1, new int[]{bendedEbo}, 0);
            }
            bb = ByteBuffer.allocateDirect(eboBuffer.length * 4);
            bb.order(ByteOrder.nativeOrder());
            ShortBuffer indicesBuffer = bb.asShortBuffer(); // unsigned short takes 2 bytes
            indicesBuffer.put(eboBuffer);
            indicesBuffer.position(0);
            // create, bind and initialize EBOs
            GLES20.glGenBuffers(1, name, 0);
            bendedEbo = name[0];
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bendedEbo);
            // Unsigned short indices take 2 bytes each; the EBO stays bound to
            // GL_ELEMENT_ARRAY_BUFFER for the glDrawElements in renderFullScreen.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, eboBuffer.length * 2, indicesBuffer, GLES20.GL_STATIC_DRAW);
            GLUtils.checkGlErrorWithComment("bended foil EBO");

        } else {
            if (!flatBuffersCreated) {
                createFlatBuffersForWindowSize();
            }
            GLES20.glUseProgram(glslProgram);
            //Setup vertices
            GLES20.glEnableVertexAttribArray(GLUtils.AttribVertexPosition);
            // Each stride is the tightly packed size of one element: 3 floats of 4 bytes for
            // position and normal, 4 for the tangent, 2 for texture coordinates.
            GLES20.glVertexAttribPointer(GLUtils.AttribVertexPosition, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
            GLUtils.checkGlErrorWithComment("vertex");

            // Setup normals
            GLES20.glEnableVertexAttribArray(GLUtils.AttribNormalPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribNormalPosition, 3, GLES20.GL_FLOAT, false, 3 * 4, normalBuffer);
            GLUtils.checkGlErrorWithComment("normal");

            // Setup tangents
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTangentPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribTangentPosition, 4, GLES20.GL_FLOAT, false, 4 * 4, tangBuffer);
            GLUtils.checkGlErrorWithComment("tangent");

            // Setup texture coordinates
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTexCoord0Position);
            GLES20.glVertexAttribPointer(GLUtils.AttribTexCoord0Position, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);

            // With these arrays disabled, the shader reads each attribute's constant current value
            // instead of any stale pointer left by another draw.
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);

            GLUtils.checkGlErrorWithComment("texture");
        }
    }


    // Texture coordinates are sized by the first registered texture's GL size when it is loaded;
    // otherwise windowSize is used, which makes U run to 2 and V down to -1.
    private void createFlatBuffersForWindowSize() {
        float[] texSize = null;
        if (!texturesPaths.isEmpty()) {
            GLTexture t = textureCache.getTexture(texturesPaths.values().toArray(new Uri[0])[0], true);
            if (t != null && t.tex != null) {
                texSize = new float[]{t.tex.width, t.tex.height};
            }
        }
        if (texSize == null) {
            texSize = windowSize;
        }
        createFlatBuffers(texSize);
    }


    private void createBlendedBuffersForWindowSize() {
        float[] texSize = null;
        if (!texturesPaths.isEmpty()) {
            GLTexture t = textureCache.getTexture(texturesPaths.values().toArray(new Uri[0])[0], true);
            if (t != null && t.tex != null) {
                texSize = new float[]{t.tex.width, t.tex.height};
            }
        }
        if (texSize == null) {
            texSize = windowSize;
        }
        createBlendedBuffers(texSize);
    }


    // Vertices run top-left, bottom-left, top-right, bottom-right in pixels, so the four-vertex
    // strip gives two triangles covering the window. Each window pixel spans two texels: a
    // 1080-pixel-wide window on a 2160-pixel texture gets U from 0 to 1080 * 2 / 2160 = 1, and V
    // runs from 1 at y = windowSize[1] down to 1 - windowSize[1] * 2 / texSize[1] at y = 0.
    private void createFlatBuffers(float[] texSize) {

        float[] CUBE = {
                0.0f, windowSize[1], 0.0f,
                0.0f, 0.0f, 0.0f,
                windowSize[0], windowSize[1], 0.0f,
                windowSize[0], 0.0f, 0.0f
        };

        float[] NORMALS = {
                0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 1.0f
        };

        float[] TAN = {
                1.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 0.0f, 0.0f, 1.0f
        };

        // To work in pixel dimensions we trim the texture as needed.
        float[] TEXTURE_MAPPING_2D = {
                0.0f, 1.0f, //bottom left
                0.0f, 1.0f - windowSize[1] * 2.0f / texSize[1],//top left
                windowSize[0] * 2.0f / texSize[0], 1.0f,//bottom right
                windowSize[0] * 2.0f / texSize[0], 1.0f - windowSize[1] * 2.0f / texSize[1],//top right
        };

        // Initialize the buffers.
        ByteBuffer bb = ByteBuffer.allocateDirect(CUBE.length * 4);
        // GL reads the arrays passed to glVertexAttribPointer from native memory, so direct
        // buffers in native byte order are used.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(CUBE);
        vertexBuffer.position(0);

        bb = ByteBuffer.allocateDirect(NORMALS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        normalBuffer = bb.asFloatBuffer();
        normalBuffer.put(NORMALS);
        normalBuffer.position(0);

        bb = ByteBuffer.allocateDirect(TAN.length * 4);
        bb.order(ByteOrder.nativeOrder());
        tangBuffer = bb.asFloatBuffer();
        tangBuffer.put(TAN);
        tangBuffer.position(0);

        bb = ByteBuffer.allocateDirect(TEXTURE_MAPPING_2D.length * 4);
        bb.order(ByteOrder.nativeOrder());
        texBuffer = bb.asFloatBuffer();
        texBuffer.put(TEXTURE_MAPPING_2D);
        texBuffer.position(0);

        flatBuffersCreated = true;
    }


    private void createBlendedBuffers(float[] texSize) {
        // Adding 0.5 before the cast rounds to the nearest cell count: a 1080 by 1920 window gives
        // 68 by 120 cells, so 69 by 121 vertices and 8349 in all; the last column, at x = 68 * 16
        // = 1088, lies past the window edge.
        short fxaaWidth = (short) (windowSize[0] / 16.0f + 0.5f);  // grid resolution, one cell per 16 pixels
        // A window height below 8 pixels gives 0 rows of cells, which makes indicesCount negative,
        // so the array allocation throws.
        short fxaaHeight = (short) (windowSize[1] / 16.0f + 0.5f);
        int cols = fxaaWidth + 1;                 // VBO should store vertices on cell boundaries
        int rows = fxaaHeight + 1;                // +1 is for one extra line after the last cell
        verticesCount = cols * rows;
        vertices = new float[verticesCount * 11]; // 11 floats per vertex
        // U coordinate scaler
        float ovwidth = 2.0f * windowSize[0] / texSize[0];
        // V coordinate scaler
        float ovheight = 2.0f * windowSize[1] / texSize[1];

        float TWISTING_DISTANCE = 0.2f;

        // 0.5 * 6.283184 is about pi, so the sine below covers half a period over the window
        // height: z starts at 0, peaks at mid-height and returns near 0.
        final float twistAmount = 6.283184f;
        // the surface follows z = TWISTING_DISTANCE * sin(dense * y / trackWidth * twistAmount) * trackWidth

        final float dense = 0.5f;

        // arc length of the whole wave, used to normalize the 'v' coordinate
        float L0 = sineWaveLengthFrom(0.0f, twistAmount, dense, TWISTING_DISTANCE);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // fill vertex coordinates
                int i = row * cols + col;
                vertices[VertexFull.getX(i)] = col * 16.0f;
                vertices[VertexFull.getY(i)] = row * 16.0f;

                // U is x divided by the window width times ovwidth, which is x * 2 / texSize[0]:
                // with a 2160-pixel texture a vertex at x = 1080 gets U = 1.
                vertices[VertexFull.getU(i)] = vertices[VertexFull.getX(i)] / windowSize[0] * ovwidth;
                vertices[VertexFull.getTX(i)] = 1.0f;
                vertices[VertexFull.getTY(i)] = 0.0f;
                vertices[VertexFull.getTZ(i)] = 0.0f;
                // arc length is precomputed and stored in 'v' texture coordinate
                float arc_length;
                // Z, normal and V depend only on y, so only column 0 computes them and every other
                // column copies them from its left neighbour; the bend runs along y alone.
                if (col > 0) {
                    vertices[VertexFull.getZ(i)] = vertices[VertexFull.getZ(i - 1)]; // sync z and normals with neighbour
                    vertices[VertexFull.getNX(i)] = vertices[VertexFull.getNX(i - 1)];
                    vertices[VertexFull.getNY(i)] = vertices[VertexFull.getNY(i - 1)];
                    vertices[VertexFull.getNZ(i)] = vertices[VertexFull.getNZ(i - 1)];
                    vertices[VertexFull.getV(i)] = vertices[VertexFull.getV(i - 1)];
                } else {
                    float arg = vertices[VertexFull.getY(i)] / windowSize[1] * twistAmount;
                    // For a 1920-pixel height, the row at y = 960 has arg about pi, so z = 0.2 *
                    // sin(pi / 2) * 1920 = 384 pixels.
                    vertices[VertexFull.getZ(i)] = (float) (TWISTING_DISTANCE * Math.sin(dense * arg)) * windowSize[1];

                    float TWISTING_AMOUNT_RATE = 0.1f;
                    vertices[VertexFull.getNX(i)] = 0.0f;
                    // The normal stays in the y-z plane; after the sign flips and normalizing, at
                    // y = 0 it is (0, -0.1, 1) / sqrt(1.01), about (0, -0.0995, 0.995).
                    vertices[VertexFull.getNY(i)] = (float) (TWISTING_AMOUNT_RATE * Math.cos(dense * arg));
                    vertices[VertexFull.getNZ(i)] = -1.0f;

                    arc_length = sineWaveLengthFrom(arg, twistAmount, dense, TWISTING_DISTANCE);
                    // arc_length is the curve length still ahead, from this row to arg =
                    // twistAmount, so V is 1 - ovheight at y = 0 and rises to 1 where arg reaches
                    // twistAmount.
                    vertices[VertexFull.getV(i)] = 1.0f - arc_length / L0 * ovheight;

                    vertices[VertexFull.getNY(i)] *= -1.0f;
                    vertices[VertexFull.getNZ(i)] *= -1.0f;
                    // let's normalize the length (so that the directional light amount of scattering won't depend on twisting)
                    float nlen = (float) Math.sqrt(vertices[VertexFull.getNY(i)] * vertices[VertexFull.getNY(i)]
                            + vertices[VertexFull.getNZ(i)] * vertices[VertexFull.getNZ(i)]);

                    vertices[VertexFull.getNY(i)] /= nlen;
                    vertices[VertexFull.getNZ(i)] /= nlen;
                }
            }
        }

        // now fill indices: one triangle strip per cell row, joined by repeated (degenerate) indices
        int lastConnectedRow = fxaaHeight - 1;
        // Each cell row contributes 2 * cols indices, and each row but the last adds 4 separator
        // indices: a 2 by 2 grid (cols 3, rows 3) needs 18 - 6 + 4 = 16.
        indicesCount = verticesCount * 2 - cols * 2 // for grid
                + lastConnectedRow * 4;             // for separators

        eboBuffer = new short[indicesCount];

        short index = 0;
        // Rows of cells are walked right to left, emitting each vertex with the one below it
        // (lower = current + cols); for the 2 by 2 grid, row 0 gives 2,5,1,4,0,3 then the
        // separators 3,3,5,5, and row 1 gives 5,8,4,7,3,6.
        for (int y = 0; y < fxaaHeight; ++y) {
            for (int x = fxaaWidth; x >= 0; --x) {
                short current = (short) (y * cols + x);
                eboBuffer[index] = current;                                  // current
                int lower = current + fxaaWidth + 1;
                eboBuffer[index + 1] = (short) lower;                        // lower
                if (x == 0) { // add separators on the edge
                    // Only the last row's trailing separators fall past the end of the array, and
                    // these bounds checks drop them.
                    if (eboBuffer.length > index + 2)
                        eboBuffer[index + 2] = (short) lower;                // lower (repeat for separator)
                    if (eboBuffer.length > index + 3)
                        eboBuffer[index + 3] = (short) lower;                // lower (repeat for separator)
                    if (y < lastConnectedRow) {
                        if (eboBuffer.length > index + 4)
                            eboBuffer[index + 4] = (short) (lower + fxaaWidth);
                        if (eboBuffer.length > index + 5)
                            eboBuffer[index + 5] = (short) (lower + fxaaWidth);
                        // index is a short, so this fill relies on indicesCount staying below
                        // 32768.
                        index = (short) (index + 4);
                    } else {
                        index = (short) (index + 2);
                    }
                }
                index += 2;
            }
        }
        blendBuffersCreated = true;
    }


    // Returns the arc length of amp * sin(d * x) for x from uu0 to twAmount: with k = (d * amp)^2,
    // sqrt(1 + k cos^2) equals sqrt(1 + k) * sqrt(1 - m sin^2) with m = k / (1 + k), so the length
    // is sqrt(1 + k) / d times a difference of incomplete elliptic integrals of the second kind.
    // Here d = 0.5 and amp = 0.2 give k = 0.01 and m about 0.0099.
    private float sineWaveLengthFrom(float uu0, float twAmount, float d, float amp) {
        double alt_k = (double) (d * d) * (amp * amp);
        double alt_m = alt_k / (1 + alt_k); // <[0..1]

        final double[] L0E = ellipticIntegralSecondKind(uu0 * d, alt_m, 0.0, 0.0);

        // arc length: integrate( sqrt(1 + (dy/dx)**2) )dx ==
        //                    == sqrt(1+alt_k)*elliptic_integral_second_kind(u, alt_m, 0);
        final double c = Math.sqrt(1.0f + alt_k);
        final double ns0 = c * L0E[1];

        final double[] LIE = ellipticIntegralSecondKind(d * twAmount, alt_m, L0E[0], L0E[1]);

        final double nsi = c * LIE[1];

        return (float) (nsi / d - ns0 / d);
    }


    /* LANDEN TRANSFORM */

    static double[] ellipticIntegralSecondKind(double phi, double m,
                                               double previousComplete, double previousIncomplete) {

        // For phi of at least -pi/2, phi is brought into [-pi/2, pi/2) by whole multiples of pi,
        // using E(phi + n pi, m) = E(phi, m) + 2n E(m). For phi = 0.5 * 6.283184, about pi,
        // flipcurrent is (int) 1.5 = 1, phi becomes about 0, and the result is about twice the
        // complete integral. The method returns {complete, incomplete}.
        final double pi = 3.14159265358979323846;
        // current iteration on the circle
        final int flipcurrent = (int) ((pi / 2.0 + phi) / pi);
        // remainder until the second sector or next period
        phi -= flipcurrent * pi;
        // keep track of how many times have we flipped over
        final int flipcount = flipcurrent + flipcurrent;
        // landen transform works only for positive values
        final double absphi = Math.abs(phi);
        final double[] landen = landenTransform(absphi, m, 0.0, 0.0, previousIncomplete, previousComplete);
        return new double[]{landen[1],
                phi >= 0.0 ? landen[0] + flipcount * landen[1] : flipcount * landen[1] - landen[0]};
    }


    // Runs the arithmetic-geometric mean of 1 and sqrt(1 - m) until the two means agree to within
    // one ulp of al, folding each step's difference into limit_adjustment and gas, and returns
    // {incomplete, complete} for ellipticIntegralSecondKind. For m = 0 the means are equal at
    // once, and it returns {phi, pi / 2}.
    static double[] landenTransform(double phi, double m, double a, double b, double d, double twAmp) {
        double limit_adjustment, al, bl;
        double tg, landen_factor;
        double gas;
        double i;
        double separ_der;
        limit_adjustment = 2.0 * (2.0 - m);

        al = 1.0;      // arithmetic mean
        bl = Math.sqrt(1.0 - m); // geometric mean
        gas = 0.0;
        i = 1.0;
        while (true) {
            tg = Math.tan(i * phi);
            separ_der = al - bl;
            limit_adjustment -= i * separ_der * separ_der;
            i += i;
            /* landen transform modifier for phi */
            phi -= Math.tan((separ_der * tg) / (al + bl * tg * tg)) / i;
            /* combine last integral value with new one */
            gas += Math.sin(i * phi) * separ_der;
            // landen_factor is the next arithmetic mean; it is taken before bl is updated, so bl's
            // new geometric mean is still computed from the old al.
            landen_factor = (bl + al) * 0.5;
            /* next geometric average */
            bl = Math.sqrt(bl * al);
            /* early termination */
            if ((Math.abs(separ_der)) <= al * Math.ulp(1.0)) {
                return new double[]{gas * 0.5 + 0.25 * limit_adjustment * phi / bl,
                        Math.PI * 0.25 / landen_factor * limit_adjustment / 2.0};
            }
            al = landen_factor;
        }
    }


    /* END LANDEN TRANSFORM */


    public float getTextureScale() {
        return textureScale;
    }
}
