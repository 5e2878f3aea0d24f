#!/bin/bash
# The Android part of the build: unpacks the AARs that Maven copied, puts their classes on the class
# path, and links the resources with Debian's aapt, which writes R for the app, for common and for
# every library package, and the resource package (.ap_) that Robolectric loads, with the assets.
# Then it compiles the native library with gcc.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
framework=$2

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=com.meldenex.common:com.kizitonwose.calendarview
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
for aar in "$target"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
  unzip -qo "${aar%.aar}.jar" -d "$target/test-classes"
done
# androidx.core 1.9.0 declares an attribute this aapt can't link, and lifecycle 2.3 an <id> tag it can't read
sed -i '/name="android:lStar"/d' "$target"/aars/core-1.9.0/res/values/values.xml
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$target"/aars/*/res/values/values.xml

# The assets, with the bundled database made from our SQL (needs Debian's sqlite3)
rm -rf "$target/assets" && cp -r src/main/assets "$target/assets" && mkdir -p "$target/assets/database"
sqlite3 "$target/assets/database/database.db" < src/main/database/database.sql

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

# The native library "cwr" (VertexUtils), built for this machine's JVM with the JDK's JNI headers
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/cwr.c -o "$target/native/libcwr.so" -lm
