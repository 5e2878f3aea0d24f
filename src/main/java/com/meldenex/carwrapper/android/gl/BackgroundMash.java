/*
 * Draws a full-screen textured quad behind the scene, using a bitmap as the texture. The
 * constructor first runs init, which links the shared background program and fills the vertex, UV
 * and index buffers. It then uploads the bundled drawable through setupBackground, and a new
 * bitmap can replace that texture later. draw binds the program, the buffers and texture unit 0,
 * then issues one four-index triangle strip. Every method issues GL calls, so each needs the
 * view's GL context to be current.
 */
package com.meldenex.carwrapper.android.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.meldenex.carwrapper.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;
import static com.meldenex.common.gl.GLUtils.checkGlError;

/**
 * Every field is filled by init, so init must run before setupBackground or draw.
 */
public class BackgroundMash {
    /**
     * Holds the MVP uniform, which init sets to identity. The quad's coordinates therefore go to
     * clip space unchanged.
     */
    private float[] matrix = new float[16];

    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;
    private ShortBuffer drawListBuffer;

    private float[] vertices;
    private float[] uvs;
    private short[] indices;

    /**
     * A one-element array, because the glGen/glDeleteTextures calls take an array and an offset.
     */
    private int[] textureIDs;

    public BackgroundMash(Context context) {
        init();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
        setupBackground(bitmap);
    }

    public void setupBackground(Bitmap bitmap) {
        // On the first call the id is still 0, and OpenGL ignores deleting texture 0. On later
        // calls the previous background texture is freed before a new one is made.
        glDeleteTextures(1, textureIDs, 0);
        glGetError(); // clear any pending GL error
        glGenTextures(1, textureIDs, 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureIDs[0]);
        // Nearest filtering with edge clamping, and no mipmaps are generated, since only level 0
        // is uploaded.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);
        // Uploads the bitmap with its first row at t = 0. This vertex layout therefore shows the
        // image upright.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError();
    }

    public void draw() {
        // Attribute and uniform locations are looked up on every frame rather than cached.
        glUseProgram(Shader.sp_background);

        int loc = glGetUniformLocation(Shader.sp_background, "MVP");
        glUniformMatrix4fv(loc, 1, false, this.matrix, 0);

        int vertexPointerLoc = glGetAttribLocation(Shader.sp_background, "inVertex");
        glEnableVertexAttribArray(vertexPointerLoc);
        // Three floats per vertex, tightly packed (stride 0), read from the client-side direct
        // buffer.
        glVertexAttribPointer(vertexPointerLoc, 3, GL_FLOAT, false, 0, this.vertexBuffer);

        int uvPointerLoc = glGetAttribLocation(Shader.sp_background, "inTextureCoordinate");
        glEnableVertexAttribArray(uvPointerLoc);
        glVertexAttribPointer(uvPointerLoc, 2, GL_FLOAT, false, 0, this.uvBuffer);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, this.textureIDs[0]);
        int samplerLoc = glGetUniformLocation(Shader.sp_background, "texture");
        // Points the sampler at unit 0, which matches the glActiveTexture call just above.
        glUniform1i(samplerLoc, 0);

        // Draw the triangles
        glDrawElements(GL_TRIANGLE_STRIP, this.indices.length, GL_UNSIGNED_SHORT, this.drawListBuffer);
        // Disable Vertex Array
        glDisableVertexAttribArray(vertexPointerLoc);
        // Turning both arrays off again keeps these client-side pointers from leaking into later
        // draws that use other programs.
        glDisableVertexAttribArray(uvPointerLoc);
    }

    private void init() {
        // compile shaders
        int vs_texture = Shader.loadShader(GL_VERTEX_SHADER, Shader.VS_TEXTURE);
        int fs_texture = Shader.loadShader(GL_FRAGMENT_SHADER, Shader.FS_TEXTURE);
        checkGlError();

        // Stores the handle in the static Shader field. draw reads it from there, so the last
        // BackgroundMash built sets the program that every instance draws with.
        Shader.sp_background = glCreateProgram();

        // attach shaders to program and link it
        glAttachShader(Shader.sp_background, vs_texture);
        glAttachShader(Shader.sp_background, fs_texture);
        glLinkProgram(Shader.sp_background);
        checkGlError();

        Matrix.setIdentityM(this.matrix, 0);

        // Only allocated here, so setupBackground cannot run before init.
        this.textureIDs = new int[1];
        // setup uvs
        this.uvs = new float[]{   0f, 0f,
                  0f, 1f,
                  1f, 0f,
                  1f, 1f };
        // map the uvs
        // buffer holding the texture coordinates
        this.uvBuffer = ByteBuffer.allocateDirect(this.uvs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // After put the position sits at the end, so it is reset to 0 for glVertexAttribPointer to
        // read from the start.
        this.uvBuffer.put(this.uvs);
        this.uvBuffer.position(0);

        // Corners span -1..1, which covers the whole viewport. A z of 0.9999999 puts the quad just
        // inside the far end of the depth range, so with depth testing on, anything nearer is
        // drawn over it. The top-left vertex (-1, 1) pairs with UV (0, 0).
        this.vertices = new float[]{-1f,  1f, 0.9999999f,
                -1f, -1f, 0.9999999f,
                1f,  1f, 0.9999999f,
                1f, -1f, 0.9999999f
        };
        // As a strip, these indices form triangles (0,1,2) and (1,2,3), which together make the
        // square.
        this.indices = new short[] {0, 1, 2, 3};

        // The vertex buffer.
        ByteBuffer bb = ByteBuffer.allocateDirect(
                this.vertices.length * 4);
        // Native byte order is required so GL reads the floats correctly from this direct buffer.
        bb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = bb.asFloatBuffer();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of indices * 2 bytes per short)
                this.indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        this.drawListBuffer = dlb.asShortBuffer();
        this.drawListBuffer.put(this.indices);
        this.drawListBuffer.position(0);
    }
}
