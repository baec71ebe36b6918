/*
 * Builds the ShaderProgram for a colour effect chosen by index: 0 gives the default SpriteBatch
 * shader, 1 sepia, 2 greyscale and 3 an aged look that combines a vignette with sepia. The three
 * custom effects share one vertex shader that passes vertex colour and texture coordinates to
 * their fragment shaders. The Effect object owns one program at a time, since selectShader
 * disposes the old program before creating the new one. The aged shader reads a resolution uniform
 * that the caller has to supply.
 */
package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class Effect {

	public ShaderProgram shader;
	
	private String currentShader;
	
	/**
	 * Moves each vertex by u_projTrans and passes colour and texture coordinate on to the fragment
	 * stage unchanged.
	 */
	private final String vertexShader = "attribute vec4 a_position;\n" +
	"attribute vec4 a_color;\n" +
	"attribute vec2 a_texCoord0;\n" +
	"uniform mat4 u_projTrans;\n" +
	"varying vec4 vColor;\n" +
	"varying vec2 vTexCoord;\n" +
	"void main() {\n" +
	"\tvColor = a_color;\n" +
	"\tvTexCoord = a_texCoord0;\n" +
	"\tgl_Position = u_projTrans * a_position;\n" +
	"}";
	
	/**
	 * Luminance uses weights 0.3, 0.59 and 0.11; a white texel gives grey 1.0, tinted to (1.2,
	 * 1.0, 0.8), and the 95% mix gives (1.19, 1.0, 0.81).
	 */
	private final String sepiaFragmentShader = "#ifdef GL_ES                \n" +
	"\t#define LOWP lowp        \n" +
	"\t#define MEDP mediump     \n" +
	"\t#define HIGP highp       \n" +
	"\tprecision mediump float; \n" +
	"#else                       \n" +
	"\t#define LOWP             \n" +
	"\t#define MEDP             \n" +
	"\t#define HIGP             \n" +
	"#endif                      \n" +
	"uniform sampler2D u_texture;\n" +
	"varying LOWP vec4 vColor;   \n" +
	"varying vec2 vTexCoord;     \n" +
	"const vec3 SEPIA = vec3(1.2, 1.0, 0.8); \n" +
	"void main() {\n" +
	"\tvec4 texColor = texture2D(u_texture, vTexCoord);\n" +
	"\tvec3 sepiaColor = vec3(dot(texColor.rgb, vec3(0.3, 0.59, 0.11))) * SEPIA;\n" +
	"\ttexColor.rgb = mix(texColor.rgb, sepiaColor, 0.95);\n" +
	"\tgl_FragColor = texColor * vColor;\n" +
	"}";
	
	/**
	 * Multiplying by white and mixing at 1.0 replaces the colour fully with its luminance grey.
	 */
	private final String monoFragmentShader = "#ifdef GL_ES                \n" +
	"\t#define LOWP lowp        \n" +
	"\t#define MEDP mediump     \n" +
	"\t#define HIGP highp       \n" +
	"\tprecision mediump float; \n" +
	"#else                       \n" +
	"\t#define LOWP             \n" +
	"\t#define MEDP             \n" +
	"\t#define HIGP             \n" +
	"#endif                      \n" +
	"uniform sampler2D u_texture;\n" +
	"varying LOWP vec4 vColor;   \n" +
	"varying vec2 vTexCoord;     \n" +
	"const vec3 gray = vec3(1.0, 1.0, 1.0); \n" +
	"void main() {\n" +
	"\tvec4 texColor = texture2D(u_texture, vTexCoord);\n" +
	"\tvec3 grayColor = vec3(dot(texColor.rgb, vec3(0.3, 0.59, 0.11))) * gray;\n" +
	"\ttexColor.rgb = mix(texColor.rgb, grayColor, 1.0);\n" +
	"\tgl_FragColor = texColor * vColor;\n" +
	"}";	
	
	/**
	 * Dividing by resolution centres position on 0; a corner at distance about 0.707 gets vignette
	 * about 0.365, which the 75% mix turns into a brightness factor of about 0.52 before the 75%
	 * sepia blend.
	 */
	private final String oldFragmentShader = "#ifdef GL_ES                \n" +
	"\t#define LOWP lowp        \n" +
	"\t#define MEDP mediump     \n" +
	"\t#define HIGP highp       \n" +
	"\tprecision mediump float; \n" +
	"#else                       \n" +
	"\t#define LOWP             \n" +
	"\t#define MEDP             \n" +
	"\t#define HIGP             \n" +
	"#endif                      \n" +
	"uniform sampler2D u_texture;\n" +
	"varying LOWP vec4 vColor;\n" +
	"varying vec2 vTexCoord;\n" +
	"uniform vec2 resolution;\n" +
	"const float RADIUS = 0.85;\n" +
	"const float SOFTNESS = 0.35;\n" +
	"const vec3 SEPIA = vec3(1.2, 1.0, 0.8);\n" +
	"void main() {\n" +
	"\tvec4 texColor = texture2D(u_texture, vTexCoord);\n" +
	"\tvec2 position = (gl_FragCoord.xy / resolution.xy) - vec2(0.5);\n" +
	"\tfloat len = length(position);\n" +
	"\tfloat vignette = smoothstep(RADIUS, RADIUS - SOFTNESS, len);\n" +
	"\ttexColor.rgb = mix(texColor.rgb, texColor.rgb * vignette, 0.75);\n" +
	"\tfloat gray = dot(texColor.rgb, vec3(0.3, 0.59, 0.11));\n" +
	"\tvec3 sepiaColor = vec3(gray) * SEPIA;\n" +
	"\ttexColor.rgb = mix(texColor.rgb, sepiaColor, 0.75);\n" +
	"\tgl_FragColor = texColor * vColor;\n" +
	"}";	
	
	
	public Effect(int effectType) {
		// With pedantic off, setting a uniform that the active shader lacks, such as resolution on
		// the sepia shader, does not throw.
		ShaderProgram.pedantic = false;
		
		selectShader(effectType);
		// Only the program built here is checked; later selectShader calls do not test
		// compilation.
		if (!shader.isCompiled())
			throw new GdxRuntimeException("Shaders isn't compiled");
	}
	
	public void selectShader (int effectType) {		
		// Frees the previous GPU program so that switching effects does not leak it.
		if (shader != null) {
			shader.dispose();
		}
		
		if (effectType == 0) {			
			shader = SpriteBatch.createDefaultShader();
		} else {
			// An index outside 1 to 3 leaves currentShader at its earlier value.
			switch (effectType) {
			case 1:
				currentShader = sepiaFragmentShader;
				break;
			case 2:
				currentShader = monoFragmentShader;
				break;
			case 3:
				currentShader = oldFragmentShader;
				break;
			}
			
			shader = new ShaderProgram(vertexShader, currentShader);			
		}
	}
	
	public void dispose() {
		if (shader != null)
			shader.dispose();
	}
	
}
