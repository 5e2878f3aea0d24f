// A textured foil: the colour times TEXTURE_DIFFUSE and the normal bent by TEXTURE_NORMAL, each
// where its USE_ flag is 1; lit and mixed with the environment like shader_fragment.
precision mediump float;

uniform vec4 MATERIAL_COLOR_DIFFUSE;
uniform vec4 LIGHT_COLOUR_DIFFUSE;
uniform vec4 LIGHT_COLOUR_SPECULAR;
uniform float LIGHT_SPECULAR_EXPONENT;
uniform float ENVIRONMENT_STRENGTH;
uniform samplerCube ENVIRONMENT_MAP;
uniform sampler2D TEXTURE_DIFFUSE;
uniform sampler2D TEXTURE_NORMAL;
uniform float USE_TEXTURE_DIFFUSE;
uniform float USE_TEXTURE_NORMAL;

varying vec3 vNormal;
varying vec3 vTangent;
varying vec3 vToLight;
varying vec3 vToEye;
varying vec2 vTexCoord;

void main() {
    vec3 n = normalize(vNormal);
    if (USE_TEXTURE_NORMAL > 0.5) {
        vec3 t = normalize(vTangent);
        vec3 bump = texture2D(TEXTURE_NORMAL, vTexCoord).xyz * 2.0 - 1.0;
        n = normalize(t * bump.x + cross(n, t) * bump.y + n * bump.z);
    }
    vec4 base = MATERIAL_COLOR_DIFFUSE;
    if (USE_TEXTURE_DIFFUSE > 0.5) {
        base *= texture2D(TEXTURE_DIFFUSE, vTexCoord);
    }
    vec3 l = normalize(vToLight);
    vec3 e = normalize(vToEye);
    float diffuse = max(dot(n, l), 0.0);
    float specular = pow(max(dot(reflect(-l, n), e), 0.0), LIGHT_SPECULAR_EXPONENT);
    vec3 colour = base.rgb * (0.3 + 0.7 * diffuse * LIGHT_COLOUR_DIFFUSE.rgb)
            + specular * LIGHT_COLOUR_SPECULAR.rgb;
    vec3 environment = textureCube(ENVIRONMENT_MAP, reflect(-e, n)).rgb;
    gl_FragColor = vec4(mix(colour, environment, ENVIRONMENT_STRENGTH), base.a);
}
