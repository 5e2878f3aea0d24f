/*
 * Renders a horizontally scrolling strip of foil cards with OpenGL ES 2.0, drawing only the active
 * card and the card after it in each frame. setSelectedFoils stores cards in tempData, and
 * onDrawFrame moves them into data on the GL thread. setScroll writes the scroll offset and active
 * index under the object's lock, and renderFoils reads both under the same lock. MaterialHelper
 * builds materials lazily into a three-slot ring, where card i sits in slot i % 3, and the
 * firstActiveFoilIndex/lastActiveFoilIndex window tracks which cards the ring holds.
 * onSurfaceChanged fills the projection, view, eye and light values that every draw uploads.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.GLCacheIdSupplier;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.helpers.MaterialHelper;
import com.meldenex.common.model.ColourCard;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;
import static com.meldenex.common.gl.GLUtils.checkGlErrorThrowWithComment;

public class GLSingleFoilRenderer implements GLSurfaceView.Renderer
{
	private static final Logger LOG = Logger.getLogger(GLSingleFoilRenderer.class.getName());

	private static final int FPS_ACCUMULATION_FRAMES = 0;
	/**
	 * Size of the material ring, so no more than three cards hold a material at once.
	 */
	private static final int FOILS_NUMBER = 3;
	/**
	 * On a fresh fill of the ring, how many cards before the requested one are also loaded.
	 */
	private static final int PRELOAD_FOILS_NUMBER = 1;

	private final Context mContext;
	private final GLCacheIdSupplier cacheIdSupplier;
	/**
	 * Cards being drawn; while null or empty, onDrawFrame only clears the screen and waits for
	 * tempData.
	 */
	private List<ColourCard> data;
	/**
	 * Cards passed to setSelectedFoils; they become data on the next frame, but only while data is
	 * null or empty.
	 */
	private List<ColourCard> tempData;
	private boolean isMultisampling;

	/**
	 * Environment mapping flag, passed to bindAttributes and renderFullScreen and sent to the
	 * material shader as 1 or 0.
	 */
	private boolean blended;
	private int width, height;
	private float ratio;
	private int activeFoilIndex;
	private float textureScale = 0.6f;

	private ShaderCache shaderCache;
	private TextureCache textureCache;
	private float scroll;
	private MaterialHelper materialHelper;
	/**
	 * Inclusive range of card indices whose materials sit in foilsMaterials; -1 at either end
	 * means the ring holds nothing usable.
	 */
	private int firstActiveFoilIndex;
	private int lastActiveFoilIndex;
	private List<BaseFoilMaterial> foilsMaterials;

	private FoilInterface foilInterface;

	private float[] matrixProjection = new float[16];
	private float[] matrixView = new float[16];

	// ------------------------------------------------------------------------------------
	// SENSOR TABLE
	// ------------------------------------------------------------------------------------
	// Untilted until the first rotation sample, and on devices without a rotation sensor
	public float[] deviceOrientationMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

	public GLSingleFoilRenderer(final Context context, final GLCacheIdSupplier cacheIdSupplier,
			final boolean isMultisampling,
			final TextureCache textureCache,
			final ShaderCache shaderCache, final IAppSettings settings)
	{
		this.mContext = context;
		this.cacheIdSupplier = cacheIdSupplier;
		this.isMultisampling = isMultisampling;

		this.textureCache = textureCache;
		this.shaderCache = shaderCache;
		this.materialHelper = new MaterialHelper(context, textureCache, shaderCache, settings);
		resetMagicValues();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// GL objects from an earlier context are not valid in a new one, so both caches are
		// emptied here whenever a surface is created.
		shaderCache.clearCache();
		textureCache.clearCache();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		this.width = width;
		this.height = height;
		ratio = (float) width / height;

		// The projection has a 30 degree vertical field of view, near 1000 and far 10000. The eye
		// distance below stays inside that range for heights from about 536 to 5359 pixels.
		Matrix.perspectiveM(matrixProjection, 0, 30, (float) width / height, 1000, 10000);

		eyePosition[0] = 0.5f * width;
		eyePosition[1] = 0.5f * height;
		// At a distance of (height/2)/tan(15°), half of the 30 degree view spans exactly height/2,
		// so one unit on the z = 0 plane is one pixel. For height 1920, z = 960 / 0.2679 ≈ 3583.
		// Note that height / 2 is integer division.
		eyePosition[2] = (float) (height / 2 / Math.tan(Math.toRadians(15.00)));
		eyePosition[3] = 1f;
		centerPosition[0] = 0.5f * width;
		centerPosition[1] = 0.5f * height;
		centerPosition[2] = 0;

		Matrix.setLookAtM(matrixView, 0,
				eyePosition[0], eyePosition[1], eyePosition[2],
				centerPosition[0], centerPosition[1], centerPosition[2],
				0, 1, 0);

		light0Position[0] = 0.5f * width;
		// The light sits 4000 pixels above the screen centre and 1000 units toward the viewer.
		light0Position[1] = 0.5f * height + 4000;
		light0Position[2] = 1000.0f;
		light0Position[3] = 1f;

		glClearColor(0.3f, 0.3f, 0.3f, 1f);

		checkGlErrorThrowWithComment("after setup");
	}

	// ------------------------------------------------------------------------------------
	// GENERAL
	// ------------------------------------------------------------------------------------

	@Override
	public void onDrawFrame(GL10 gl)
	{
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

		// The frame that moves tempData into data draws nothing; the foils first appear on the
		// following frame.
		if (null == data || data.isEmpty()) {
			if (tempData != null && !tempData.isEmpty()) {
				setData(tempData, activeFoilIndex);
				tempData = null;
			}
		} else {
			renderFoils();
		}
	}

	/**
	 * When non-null, this is applied to every MateColorFoilMaterial each time getFoilMaterial
	 * returns one.
	 */
	private float[] calibration = null;

	public void setUseCalibration(float[] calibration)
	{
		this.calibration = calibration;
	}

	// ------------------------------------------------------------------------------------
	// DRAWING
	// ------------------------------------------------------------------------------------

	private float[] eyePosition = new float[4];
	/**
	 * onSurfaceChanged fills these in pixel units, and bindGlslProgram uploads them for every foil
	 * draw.
	 */
	private float[] centerPosition = new float[3];
	private float[] light0Position = new float[4];

	private void renderFoils()
	{
		float[] matrix = new float[16];
		float scroll = 0;
		int cur = 0;
		// scroll and activeFoilIndex are read together under the lock setScroll writes with, so
		// the offset and index always belong to the same update.
		synchronized (this) {
			scroll = this.scroll;
			cur = this.activeFoilIndex;
		}

		BaseFoilMaterial cm = getFoilMaterial(cur);
		if (cm != null) {
			Matrix.setIdentityM(matrix, 0);
			// With width 1080, cur 1 and scroll -1620, the active card is shifted by -540 and the
			// next card below by 540, so both are half visible.
			Matrix.translateM(matrix, 0, (width * cur) + scroll, 0, 0);
			renderFoil(cm, matrix);
		}

		int next = cur + 1;

		// The card after the last one is skipped, so at the end of the list only the active card
		// is drawn.
		if (next < data.size()) {
			cm = getFoilMaterial(next);
			if (cm != null) {
				Matrix.setIdentityM(matrix, 0);
				Matrix.translateM(matrix, 0, (width * cur) + scroll + width, 0, 0);
				renderFoil(cm, matrix);
			}
		}

		checkGlErrorThrowWithComment("foil render");
	}

	private void renderFoil(BaseFoilMaterial material, float[] matrixModel)
	{
		BaseFoilMaterial glMaterial = null;

		if (material == null) {
			return;
		}

		// Until the material is ready, its fallbackMaterial is drawn in its place.
		glMaterial = material.isReady() ? material : material.fallbackMaterial;

		glMaterial.bindAttributes(blended);

		final int glslProgram = glMaterial.bindGlslProgram();
		// If the program is not a valid GL program, the program is unbound and all six attribute
		// arrays are disabled, so nothing is drawn for this foil.
		if (!glIsProgram(glslProgram)) {
			glUseProgram(0);
			glDisableVertexAttribArray(GLUtils.AttribVertexPosition);
			glDisableVertexAttribArray(GLUtils.AttribNormalPosition);
			glDisableVertexAttribArray(GLUtils.AttribTangentPosition);
			glDisableVertexAttribArray(GLUtils.AttribTexCoord0Position);
			glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
			glDisableVertexAttribArray(GLUtils.AttribColorPosition);
			return;
		}

		// Carbon and bump foils take their texture at 0.45, every other material at 0.6. Set before
		// bindGlslProgram, which uploads it.
		textureScale = material instanceof CarbonFiberFoilMaterial ||
				material instanceof CarbonFiber2FoilMaterial ||
				material instanceof BumpFoilMaterial ? 0.45f : 0.6f;

		bindGlslProgram(glslProgram, matrixProjection, matrixView, matrixModel, deviceOrientationMatrix);

		glMaterial.bindMaterialSpecificShaderUniforms(null, null, blended ? 1f : 0f);

		// Like the texture scale, this checks the requested material's type, even when the
		// fallback is the one drawn.
		if (material instanceof MateColorFoilMaterial) {
			glUniform1f(glGetUniformLocation(glslProgram, "PICKING"), 1.0f);
		} else {
			glUniform1f(glGetUniformLocation(glslProgram, "PICKING"), 0.0f);
		}

		glMaterial.renderFullScreen(blended);
	}

	// ------------------------------------------------------------------------------------
	// OPENGL GENERAL
	// ------------------------------------------------------------------------------------

	private void bindGlslProgram(int glslProgram, float[] matrixProjection, float[] matrixView, float[] matrixModel,
			float[] deviceOrientationMatrix)
	{
		// Uniforms are looked up by name on each call. A name the shader lacks gives location -1,
		// which GL ignores. Matrices are sent untransposed, in the column-major layout
		// android.opengl.Matrix produces.
		glUniformMatrix4fv(glGetUniformLocation(glslProgram, "MATRIX_PROJECTION"), 1, false, matrixProjection, 0);
		glUniformMatrix4fv(glGetUniformLocation(glslProgram, "MATRIX_VIEW"), 1, false, matrixView, 0);
		glUniformMatrix4fv(glGetUniformLocation(glslProgram, "MATRIX_MODEL"), 1, false, matrixModel, 0);
		glUniformMatrix3fv(glGetUniformLocation(glslProgram, "SENSOR_ORIENTATION"), 1, false, deviceOrientationMatrix,
				0);
		glUniform4fv(glGetUniformLocation(glslProgram, "POSITION_EYE"), 1, eyePosition, 0);
		glUniform4fv(glGetUniformLocation(glslProgram, "POSITION_LIGHT_0"), 1, light0Position, 0);
		// The x scale is negated and y is kept, so a scale of 0.6 is sent as (-0.6, 0.6).
		glUniform2f(glGetUniformLocation(glslProgram, "TEXTURE_SCALE"), -textureScale, textureScale);
	}

	// ------------------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------------------

	private void setData(List<ColourCard> data, int curFoil)
	{
		this.data = data;
		this.activeFoilIndex = curFoil;

		// Resetting the window makes the next getFoilMaterialImpl call refill the ring from the
		// new list.
		this.firstActiveFoilIndex = -1;
		this.lastActiveFoilIndex = -1;

		// An index outside the list clears data and sets the index to -1, so nothing is drawn
		// until cards are set again.
		if (activeFoilIndex > this.data.size() - 1 || activeFoilIndex < 0) {
			this.data = null;
			this.activeFoilIndex = -1;
			return;
		}
	}

	private BaseFoilMaterial getFoilMaterial(int index)
	{
		BaseFoilMaterial material = getFoilMaterialImpl(index);
		// The calibration is applied again on every fetch, which means every frame for each drawn
		// MateColor card.
		if (calibration != null && material instanceof MateColorFoilMaterial) {
			((MateColorFoilMaterial) material).calibrateMaterial(calibration);
		}

		return material;
	}

	private BaseFoilMaterial getFoilMaterialImpl(int index)
	{
		// This is a cache hit: the index lies inside the window, so its ring slot already holds
		// the card's material.
		if (index >= firstActiveFoilIndex && index <= lastActiveFoilIndex && firstActiveFoilIndex >= 0
				&& lastActiveFoilIndex >= 0) {
			return foilsMaterials.get(index % FOILS_NUMBER);
		}

		int start;
		int end;
		// On a fresh fill, one card before the index is also loaded. Index 5 with 10 cards loads 4
		// to 6; index 0 loads 0 to 2.
		if (firstActiveFoilIndex < 0 || lastActiveFoilIndex < 0) {
			start = Math.max(index - PRELOAD_FOILS_NUMBER, 0);
			end = Math.min(start + FOILS_NUMBER - 1, data.size() - 1);

			firstActiveFoilIndex = start;
			lastActiveFoilIndex = end;
		} else {
			if (index < firstActiveFoilIndex) {
				start = index;
				// When moving back, only the cards below the old window are loaded. A window of
				// 4–6 with index 3 loads 3 into slot 0, replacing card 6, and the window becomes
				// 3–5. A window of 18–20 with index 5 loads 5 to 7.
				end = Math.min((index + FOILS_NUMBER), firstActiveFoilIndex) - 1;

				firstActiveFoilIndex = start;
				lastActiveFoilIndex = index + FOILS_NUMBER - 1;
			} else {
				// When moving forward, only the cards past the old window are loaded. A window of
				// 4–6 with index 7 loads 7 into slot 1 and the window becomes 5–7. Index 20 loads
				// 18 to 20.
				start = Math.max(index - FOILS_NUMBER, lastActiveFoilIndex) + 1;
				end = index;

				if (start <= end) {
					firstActiveFoilIndex = index - FOILS_NUMBER + 1;
					lastActiveFoilIndex = end;
				}
			}
		}

		// materials are kept in a ring buffer of FOILS_NUMBER slots
		for (int i = start; i <= end; i++) {
			ColourCard card = data.get(i);
			if (card == null) {
				// A null card has no material, so its slot is emptied and nothing is drawn for it.
				foilsMaterials.set(i % FOILS_NUMBER, null);
				continue;
			}

			// Materials are built with the current surface size, so they depend on
			// onSurfaceChanged having run.
			BaseFoilMaterial material = materialHelper.createMaterial(card, width, height);
			foilsMaterials.set(i % FOILS_NUMBER, material);
		}

		return foilsMaterials.get(index % FOILS_NUMBER);
	}

	public void setScroll(float scroll, int width)
	{
		// The index is the number of whole pages in |scroll|, using the width passed in. For
		// example, -2160 with width 1080 gives index 2.
		int index = (int) (Math.abs(scroll) / width);
		// The listener is told only when scroll changes and lands exactly on a page boundary of
		// the surface width. The check runs before activeFoilIndex is updated below, so it tests
		// the previous index.
		if (this.scroll != scroll && Math.abs(scroll) == (this.width * index)) {
			onSelectedFoilIndexChanged(index);
		}

		synchronized (this) {
			this.scroll = scroll;

			if (index != activeFoilIndex) {
				activeFoilIndex = index;
			}
		}
	}

	public void setActiveEnvironmentMapping(boolean state)
	{
		// Takes effect from the next drawn foil, because renderFoil reads blended on each call.
		blended = state;
	}

	private ColourCard getActiveFoil()
	{
		return data.get(activeFoilIndex);
	}

	private ColourCard getFoilAtPosition(int position)
	{
		return data.get(position);
	}

	public void setSelectedFoils(List<ColourCard> data, int selectedFoilIndexInList, FoilInterface foilInterface)
	{
		this.foilInterface = foilInterface;
		this.activeFoilIndex = selectedFoilIndexInList;
		// The list takes effect only when onDrawFrame finds data null or empty; resetMagicValues
		// clears data.
		this.tempData = data;

		// activeFoilIndex was just set to the same value, so the listener fires only if the index
		// lies inside the new list.
		onSelectedFoilIndexChanged(selectedFoilIndexInList);
	}

	public void resetMagicValues()
	{
		// Restores the constructor state: no active foil, blending off, an empty window and three
		// null slots. tempData, scroll and calibration are left as they are.
		this.activeFoilIndex = -1;
		this.blended = false;

		this.firstActiveFoilIndex = -1;
		this.lastActiveFoilIndex = -1;

		foilsMaterials = new ArrayList<BaseFoilMaterial>();
		for (int i = 0; i < FOILS_NUMBER; i++) {
			foilsMaterials.add(null);
		}

		data = null;
	}

	private void onSelectedFoilIndexChanged(int selectedFoilIndexInList)
	{
		// The list size comes from data if it is set, otherwise from tempData, otherwise 0, so an
		// empty state never notifies.
		final int count = data != null
				? this.data.size()
				: tempData != null ? tempData.size() : 0;

		if (this.foilInterface != null && // ensure this is initialized
				this.activeFoilIndex > -1 && this.activeFoilIndex < count // ensure we have an active foil
		) {
			this.foilInterface.foilWasSet(selectedFoilIndexInList);
		}
	}
}
