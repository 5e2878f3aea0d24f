#!/usr/bin/env python3
"""Writes the placeholder car model, a CW3D file (the format CarMesh reads), to the path given.
stubs/server-data/blobs/default-car-model, the blob the API server stand-in serves as a car model,
is made by: scripts/make-car-model.py stubs/server-data/blobs/default-car-model

The car is a few boxes: a red body and cabin that can be wrapped, blue translucent windows, black
wheels ("x", not wrappable) and a chrome grille ("q", left out of wrap-all). Units are those of
the designer's camera: 404 long (x), 190 wide (y) and 140 high (z).
"""
import struct
import sys

# name, diffuse r, g, b and the file's inverted alpha (0 is opaque)
MATERIALS = [("paint", (0.8, 0.1, 0.1, 0.0)), ("glass", (0.2, 0.3, 0.5, 0.6)),
             ("tyre", (0.1, 0.1, 0.1, 0.0)), ("chrome", (0.8, 0.8, 0.8, 0.0))]
# name, material index, box corners (x, y, z) low and high
MESHES = [("body", 0, (-200, -90, 20), (200, 90, 100)),
          ("roof", 0, (-100, -80, 100), (80, 80, 140)),
          ("window", 1, (-95, -82, 102), (75, 82, 135)),
          ("x_wheel_front", 2, (110, -95, 0), (160, 95, 50)),
          ("x_wheel_rear", 2, (-160, -95, 0), (-110, 95, 50)),
          ("q_grille", 3, (200, -50, 40), (204, 50, 70))]


def name(text):
    return text.encode("ascii").ljust(16, b"\0")


def box(low, high):
    """24 vertices of 12 floats (position, normal, normal map, texture) and 36 indices, wound
    counter-clockwise seen from outside."""
    vertices, indices = [], []
    for axis in range(3):
        u, v = (axis + 1) % 3, (axis + 2) % 3
        for sign in (-1, 1):
            normal = [0.0, 0.0, 0.0]
            normal[axis] = float(sign)
            tangent = [0.0, 0.0, 0.0, 1.0]
            tangent[u] = 1.0
            first = len(vertices)
            corners = [(0, 0), (1, 0), (1, 1), (0, 1)] if sign > 0 else [(0, 0), (0, 1), (1, 1), (1, 0)]
            for cu, cv in corners:
                position = [0.0, 0.0, 0.0]
                position[axis] = (high if sign > 0 else low)[axis]
                position[u] = (low, high)[cu][u]
                position[v] = (low, high)[cv][v]
                vertices.append(position + normal + tangent + [position[u] / 400.0, position[v] / 400.0])
            indices += [first, first + 1, first + 2, first, first + 2, first + 3]
    return vertices, indices


def main(path):
    out = b"CW3D" + struct.pack("<HHi", 1, 0xAFFF, len(MATERIALS))
    for material, diffuse in MATERIALS:
        out += name(material) + struct.pack("<4f", *diffuse) + name("")
    out += struct.pack("<Hi", 0x4000, len(MESHES))
    for mesh, material, low, high in MESHES:
        vertices, indices = box(low, high)
        out += name(mesh) + struct.pack("<HHi", len(vertices), len(indices) // 3, material)
        out += b"".join(struct.pack("<12f", *vertex) for vertex in vertices)
        out += struct.pack("<%dH" % len(indices), *indices)
    with open(path, "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main(sys.argv[1])
