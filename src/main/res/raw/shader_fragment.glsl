// A plain colour: lit, mixed with the environment, or flat while PICKING.
precision mediump float;

uniform vec4 MATERIAL_COLOR_DIFFUSE;
uniform vec4 LIGHT_COLOUR_DIFFUSE;
uniform vec4 LIGHT_COLOUR_SPECULAR;
uniform float LIGHT_SPECULAR_EXPONENT;
uniform float ENVIRONMENT_STRENGTH;
uniform float PICKING;
uniform samplerCube ENVIRONMENT_MAP;

varying vec3 vNormal;
varying vec3 vToLight;
varying vec3 vToEye;

void main() {
    if (PICKING > 0.5) {
        gl_FragColor = MATERIAL_COLOR_DIFFUSE;
        return;
    }
    vec3 n = normalize(vNormal);
    vec3 l = normalize(vToLight);
    vec3 e = normalize(vToEye);
    float diffuse = max(dot(n, l), 0.0);
    float specular = pow(max(dot(reflect(-l, n), e), 0.0), LIGHT_SPECULAR_EXPONENT);
    vec3 colour = MATERIAL_COLOR_DIFFUSE.rgb * (0.3 + 0.7 * diffuse * LIGHT_COLOUR_DIFFUSE.rgb)
            + specular * LIGHT_COLOUR_SPECULAR.rgb;
    vec3 environment = textureCube(ENVIRONMENT_MAP, reflect(-e, n)).rgb;
    gl_FragColor = vec4(mix(colour, environment, ENVIRONMENT_STRENGTH), MATERIAL_COLOR_DIFFUSE.a);
}
