/*
 * Static OpenGL ES 2.0 helpers for four jobs: GL error checks that log and may throw, texture
 * loading with filter and wrap setup, shader compiling and program linking, and packing a 24-bit
 * integer into an RGB colour and back. Programs bind their attributes to the fixed locations
 * declared here. createProgramFromShadersFile reads the shader sources and passes them to
 * createProgramFromShadersString. That method runs compileShader for each stage and then
 * linkProgram, and returns 0 on any failure. Every GL call here acts on the GL context current on
 * the calling thread.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLException;

import com.meldenex.common.gl.core.TextureLoader;
import com.meldenex.common.helpers.TextResourceReader;
import com.meldenex.common.utils.BitmapLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

import static android.opengl.GLES20.*;

@SuppressWarnings({ "PMD.AccessorClassGeneration", "PMD.ClassNamingConventions" })
public class GLUtils
{
	private static final Logger LOG = Logger.getLogger(GLUtils.class.getName());

	// These fixed attribute locations are bound by name before linking, and renderers enable or
	// disable arrays by the same numbers.
	public static final int AttribVertexPosition = 0;
	public static final int AttribNormalPosition = 1;
	public static final int AttribColorPosition = 2;
	public static final int AttribTexCoord0Position = 3;
	public static final int AttribTexCoord1Position = 4;
	public static final int AttribTangentPosition = 5;

	public static void checkGlError()
	{
		// glGetError returns and clears only one error flag, so only that error is reported. This
		// variant logs and does not throw.
		int errorCode = glGetError();
		if (errorCode != GL_NO_ERROR) {
			final GLException ex = new GLException(errorCode);
			LOG.log(Level.SEVERE, "glError (" + Integer.toHexString(errorCode) + ")", ex);
		}
	}

	public static void checkGlErrorWithComment(String comment)
	{
		int errorCode = glGetError();
		if (errorCode != GL_NO_ERROR) {
			final GLException ex = new GLException(errorCode);
			LOG.log(Level.SEVERE, comment + " (" + Integer.toHexString(errorCode) + ")", ex);
		}
	}

	public static void checkGlErrorThrowWithComment(String comment)
	{
		int errorCode = glGetError();
		// GLException is a RuntimeException, so the failing GL sequence stops unless the caller
		// catches it.
		if (errorCode != GL_NO_ERROR) {
			final GLException ex = new GLException(errorCode);
			LOG.log(Level.SEVERE, comment + " (" + Integer.toHexString(errorCode) + ")", ex);
			throw ex;
		}
	}

	public static TextureInfo loadTexture(final Context context, final Uri uri, boolean isMipMap)
			throws BitmapLoader.BitmapLoadException
	{
		TextureInfo textureInfo = TextureLoader.textureWithContentsOfUri(context, uri);
		initBaseTextureParams(textureInfo, isMipMap);
		// glFinish blocks until all GL commands issued so far, including the upload and any mipmap
		// generation, have completed.
		glFinish();

		return textureInfo;
	}

	private static void initBaseTextureParams(final TextureInfo textureInfo, boolean isMipMap)
	{
		// If the name is not a texture, the method returns without changing parameters.
		if (!glIsTexture(textureInfo.name.get(0))) {
			return;
		}

		// The texture stays bound to GL_TEXTURE_2D after this method returns.
		glBindTexture(GL_TEXTURE_2D, textureInfo.name.get(0));
		checkGlErrorThrowWithComment("Can't bind OGL texture");

		// In OpenGL ES 2.0, mipmap filtering and GL_REPEAT need power-of-two sizes; otherwise the
		// texture samples as incomplete. Without mipmaps the texture is clamped, so any size works.
		if (isMipMap) {
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
			glGenerateMipmap(GL_TEXTURE_2D);
		} else {
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		}

		checkGlErrorThrowWithComment("Can't setup OGL texture parameters");
	}

	public static int createProgramFromShadersFile(final Context context, int vertexShaderResourceId,
			int fragmentShaderResourceId)
	{
		final String vertexShaderSource =
				TextResourceReader.readTextFileFromResource(context, vertexShaderResourceId);
		final String fragmentShaderSource =
				TextResourceReader.readTextFileFromResource(context, fragmentShaderResourceId);

		return createProgramFromShadersString(vertexShaderSource, fragmentShaderSource);
	}

	public static int createProgramFromShadersString(String vertexShaderSource, String fragmentShaderSource)
	{
		int vertexResId = 0, fragmentResId = 0, programResId = 0;

		boolean isFaulty = false;

		// The fragment shader is compiled even when the vertex shader fails, so both failures get
		// logged before 0 is returned.
		vertexResId = compileShader(GL_VERTEX_SHADER, vertexShaderSource);
		if (vertexResId == 0) {
			LOG.severe("Failed to compile vertex shader");
			isFaulty = true;
		}

		fragmentResId = compileShader(GL_FRAGMENT_SHADER, fragmentShaderSource);
		if (fragmentResId == 0) {
			LOG.severe("Failed to compile fragment shader");
			isFaulty = true;
		}

		if (isFaulty) {
			// The shader that did compile is not kept.
			if (vertexResId > 0) {
				glDeleteShader(vertexResId);
			}
			if (fragmentResId > 0) {
				glDeleteShader(fragmentResId);
			}
			return 0;
		}

		programResId = glCreateProgram();
		checkGlErrorWithComment("create program");

		glAttachShader(programResId, vertexResId);
		checkGlErrorWithComment("attach vert shader");
		glAttachShader(programResId, fragmentResId);
		checkGlErrorWithComment("attach frag shader");
		// Attribute bindings only take effect at link time, so they must come before linkProgram.
		// position is always bound to location 0.
		glBindAttribLocation(programResId, AttribVertexPosition, "position");
		checkGlErrorWithComment("bind attrib position");

		// An attribute is bound only when its name followed by ';' appears anywhere in the vertex
		// source.
		if (vertexShaderSource.contains("texCoord0;")) {
			glBindAttribLocation(programResId, AttribTexCoord0Position, "texCoord0");
			checkGlErrorWithComment("bind attrib texCoord0");
		}

		if (vertexShaderSource.contains("texCoord1;")) {
			glBindAttribLocation(programResId, AttribTexCoord1Position, "texCoord1");
			checkGlErrorWithComment("bind attrib texCoord1");
		}

		if (vertexShaderSource.contains("normal;")) {
			glBindAttribLocation(programResId, GLUtils.AttribNormalPosition, "normal");
			checkGlErrorWithComment("bind attrib normal");
		}

		if (vertexShaderSource.contains("tangent;")) {
			glBindAttribLocation(programResId, GLUtils.AttribTangentPosition, "tangent");
			checkGlErrorWithComment("bind attrib tangent");
		}

		if (vertexShaderSource.contains("color;")) {
			glBindAttribLocation(programResId, GLUtils.AttribColorPosition, "color");
			checkGlErrorWithComment("bind attrib color");
		}

		boolean linkSuccess = linkProgram(programResId);
		if (!linkSuccess) {
			LOG.severe("Failed to link program: " + programResId);
			if (vertexResId > 0) {
				glDeleteShader(vertexResId);
			}
			if (fragmentResId > 0) {
				glDeleteShader(fragmentResId);
			}
			if (programResId > 0) {
				glDeleteProgram(programResId);
			}

			return 0;
		}

		// After a successful link, the program keeps its linked code, so the shader objects are
		// detached and deleted, and only the program id needs releasing later.
		if (vertexResId > 0) {
			glDetachShader(programResId, vertexResId);
			glDeleteShader(vertexResId);
		}

		if (fragmentResId > 0) {
			glDetachShader(programResId, fragmentResId);
			glDeleteShader(fragmentResId);
		}

		return programResId;
	}

	public static int compileShader(int shaderType, String shaderSource)
	{
		int shaderResId = 0;
		// Null or empty source returns 0 without any GL call. Any type other than GL_VERTEX_SHADER
		// is logged as FRAGMENT.
		if (null == shaderSource || 0 == shaderSource.length()) {
			LOG.severe("Failed to load shader: " + (shaderType == GL_VERTEX_SHADER ? "VERTEX" : "FRAGMENT"));
			return 0;
		}

		shaderResId = glCreateShader(shaderType);
		// GL errors here throw, while a source that merely fails to compile returns 0 after its
		// shader is deleted.
		checkGlErrorThrowWithComment("Can't create shader");

		glShaderSource(shaderResId, shaderSource);
		checkGlErrorThrowWithComment("Can't set shader source");

		glCompileShader(shaderResId);
		checkGlErrorThrowWithComment("Can't compile shader");

		final int[] compileStatus = new int[1];
		glGetShaderiv(shaderResId, GL_COMPILE_STATUS, compileStatus, 0);
		checkGlErrorThrowWithComment("Can't get shader compile status");

		if (compileStatus[0] == 0) {
			LOG.severe("Shader compilation failed. Deleting shader...");
			glDeleteShader(shaderResId);
			checkGlErrorWithComment("Can't delete shader");
			shaderResId = 0;
		}

		return shaderResId;
	}

	public static boolean linkProgram(int programResId)
	{
		final int[] linkStatus = new int[1];

		glLinkProgram(programResId);
		checkGlErrorThrowWithComment("Can't link program");

		glGetProgramiv(programResId, GL_LINK_STATUS, linkStatus, 0);
		checkGlErrorThrowWithComment("Can't get link program status");

		// GL_LINK_STATUS is GL_TRUE (nonzero) only when linking succeeded.
		return linkStatus[0] != 0;
	}

	// ---------------------------------------------------------------------------------
	// Util
	// ---------------------------------------------------------------------------------
	/**
	 * Encodes a number to an rgb color, one byte per channel; red holds the highest byte, blue the lowest.
	 *
	 * @param id number to encode
	 * @param rgb array where color is stored (size 3)
	 */
	public static void encodeNumber(int id, float[] rgb)
	{
		for (int i = 0; i < 3; i++) {
			// The shift goes 16, 8, 0 for red, green and blue, so only the low 24 bits are kept.
			// For example, 0x012345 gives 1/255, 35/255 and 69/255.
			int shiftedBy = ((16 - i * 8));
			// get value inside one byte.
			rgb[i] = ((id >>> shiftedBy) & 0xFF) / 255f;
		}
	}

	/**
	 * Decodes a number from rgb color bytes.
	 *
	 * @param red highest byte
	 * @param green middle byte
	 * @param blue lowest byte
	 * @return decoded number
	 */
	public static int decodeNumber(byte red, byte green, byte blue)
	{
		// The & 0xFF masks undo Java's sign extension of bytes, so (byte)0x80 counts as 128 and
		// not -128. The bytes 0x01, 0x23 and 0x45 give 0x012345 (74565), which reverses
		// encodeNumber once each channel is turned back into its byte.
		return (((red & 0xFF) << 16) |
				((green & 0xFF) << 8) |
				(blue & 0xFF));
	}
}
