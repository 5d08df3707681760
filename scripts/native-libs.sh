#!/usr/bin/env bash
# Stand-in native libraries: the app loads its JNI libraries with System.loadLibrary, and their
# Android builds can't load on a desktop JVM. The build compiles a stand-in shared library of each
# name (for the machine it runs on, Arm or x86) into <build dir>/native, which the tests put on
# java.library.path, so that loading succeeds. A library whose Java side is the project's own class
# with native methods gets its functions from scripts/native/<name>.c (a plain stand-in: no device,
# no codec, a log that writes nothing); the others are empty (the Java side of hicore-jni and
# securityutil is a stand-in class in stubs/). A library is built again when its source changes.
# Usage: native-libs.sh [build dir, default target]
set -euo pipefail
SELF=$(readlink -f "$0")
cd "$(dirname "$SELF")/.."
T=${1:-target}
OUT="$T/native"
mkdir -p "$OUT"
CC=$(command -v gcc || command -v cc || true)
if [ -z "$CC" ]; then
  echo "native-libs.sh: no C compiler (gcc); the stand-in native libraries are not built" >&2
  exit 0
fi
# jni.h of the JDK that builds the project
JDK=${JAVA_HOME:-}
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
  JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JDK/include/jni.h" ] || echo "native-libs.sh: no jni.h under $JDK; the libraries are built empty" >&2
EMPTY="$OUT/empty.c"
[ -f "$EMPTY" ] || echo "/* stand-in native library: holds nothing */" > "$EMPTY"
for name in hicore-jni rtinterphone-jni audiomessage-jni marsxlog stlport_shared securityutil \
            logencrypt BVCoderUtils BaiduSpeechEncoders amr_coder pl_droidsonroids_gif; do
  lib="$OUT/lib$name.so"
  src="scripts/native/$name.c"
  [ -f "$src" ] && [ -f "$JDK/include/jni.h" ] || src="$EMPTY"
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ] || [ "$SELF" -nt "$lib" ]; then
    "$CC" -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$lib" "$src"
  fi
done
