// Shared by every program. Positions and texture coordinates may come as shorts: POSITION_SCALE
// divides the position back, TEXTURE_SCALE scales the texture coordinates.
attribute vec4 position;
attribute vec3 normal;
attribute vec4 tangent;
attribute vec2 texCoord0;

uniform mat4 MATRIX_PROJECTION;
uniform mat4 MATRIX_VIEW;
uniform mat4 MATRIX_MODEL;
uniform mat3 SENSOR_ORIENTATION;
uniform vec4 POSITION_LIGHT_0;
uniform vec2 TEXTURE_SCALE;
uniform float POSITION_SCALE;

varying vec3 vNormal;
varying vec3 vTangent;
varying vec3 vToLight;
varying vec3 vToEye;
varying vec2 vTexCoord;

void main() {
    mat4 modelView = MATRIX_VIEW * MATRIX_MODEL;
    vec4 eye = modelView * vec4(position.xyz / POSITION_SCALE, 1.0);
    mat3 rotation = SENSOR_ORIENTATION * mat3(modelView[0].xyz, modelView[1].xyz, modelView[2].xyz);
    vNormal = rotation * normal;
    vTangent = rotation * tangent.xyz;
    vToLight = POSITION_LIGHT_0.xyz - eye.xyz;
    vToEye = -eye.xyz;
    vTexCoord = texCoord0 * TEXTURE_SCALE;
    gl_Position = MATRIX_PROJECTION * eye;
}
