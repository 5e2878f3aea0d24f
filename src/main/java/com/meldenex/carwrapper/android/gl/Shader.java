/*
 * Holds GLSL ES source for a textured-quad shader pair and compiles single shaders. The vertex
 * shader transforms each vertex by MVP and passes its UV on, and the fragment shader samples the
 * bound texture at that UV. BackgroundMash links the two into the program stored in sp_background.
 */
package com.meldenex.carwrapper.android.gl;

import static android.opengl.GLES20.*;

public class Shader {

    /**
     * Program handle, written by BackgroundMash.init and read by BackgroundMash.draw.
     */
    public static int sp_background;

    public static final String VS_TEXTURE =
            "attribute vec4 inVertex;" +
                    "attribute vec2 inTextureCoordinate;" +
                    "uniform mat4 MVP;" +
                    "varying vec2 textureCoordinate;" +
                    "void main() {" +
                    "gl_Position = MVP * inVertex;" +
                    "textureCoordinate = inTextureCoordinate;" +
                    "}";

    public static final String FS_TEXTURE =
            "precision mediump float;" +
                    "varying vec2 textureCoordinate;" +
                    "uniform sampler2D texture;" +
                    "void main() {" +
                    "gl_FragColor = texture2D(texture, textureCoordinate);" +
                    "}";

    /**
     * Returns the new shader's handle right after compiling. The compile status is not queried
     * before the caller attaches the shader.
     */
    public static int loadShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = glCreateShader(type);

        // add the source code to the shader and compile it
        glShaderSource(shader, shaderCode);
        glCompileShader(shader);
        return shader;
    }
}
